/*
 * Parses one XML mapping resource from the classpath into a Sparta Document when the class is
 * first used, and keeps it for later XPath queries. The private holder class makes the first
 * getInstance call build the single instance. If opening or parsing fails, the error is printed
 * and getDocument returns null.
 */
package app.pinyin;

import com.hp.hpl.sparta.Document;
import com.hp.hpl.sparta.ParseException;
import com.hp.hpl.sparta.Parser;

import java.io.FileNotFoundException;
import java.io.IOException;

class PinyinDb {

    private static class InstanceHolder {
        static final PinyinDb INSTANCE = new PinyinDb();
    }

    private PinyinDb() {
        loadDocument();
    }

    private Document document;

    private void setDocument(final Document document) {
        this.document = document;
    }

    static PinyinDb getInstance() { return InstanceHolder.INSTANCE; }

    /**
     * Errors are not rethrown, so construction still succeeds and document stays null.
     */
    private void loadDocument() {
        try {
            setDocument(
                Parser.parse("",
                    ClasspathResources.openStream(
                            "/pinyindb/pinyin_mapping.xml"
                    )
                )
            );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    Document getDocument() { return this.document; }

}
