/*
 * Opens a named class-path resource as a buffered stream, turning a missing resource into
 * FileNotFoundException.
 */
package app.pinyin;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the pinyin4j data files from the class path.
 */
class ClasspathResources {

    static InputStream openStream(final String name) throws FileNotFoundException {
        // A name without a leading slash resolves relative to this class's package.
        final InputStream in = ClasspathResources.class.getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return new BufferedInputStream(in);
    }
}
