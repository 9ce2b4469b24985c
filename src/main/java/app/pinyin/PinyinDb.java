package app.pinyin;

import com.b.a.a.d;
import com.b.a.a.m;
import com.b.a.a.q;

import java.io.FileNotFoundException;
import java.io.IOException;

class PinyinDb {

    /**
     * Class initialization runs the load once, on the first getInstance() call, and the JVM
     * serializes it across threads.
     */
    private static class InstanceHolder {
        static final PinyinDb INSTANCE = new PinyinDb();
    }

    private PinyinDb() {
        loadDocument();
    }

    private d document;

    private void setDocument(final d document) {
        this.document = document;
    }

    static PinyinDb getInstance() { return InstanceHolder.INSTANCE; }

    /**
     * Failures are only printed, so the document stays null and getDocument() returns null.
     */
    private void loadDocument() {
        try {
            setDocument(
                q.a("",
                    ClasspathResources.openStream(
                            "/pinyindb/pinyin_mapping.xml"
                    )
                )
            );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (m e) {
            e.printStackTrace();
        }
    }

    d getDocument() { return this.document; }

}
