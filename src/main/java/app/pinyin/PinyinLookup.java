package app.pinyin;

import com.b.a.a.f;
import com.b.a.a.m;

class PinyinLookup {

    private static String[] toneSuffixes = new String[] {
        "_I", "_II", "_III", "_IV", "_V"
    };

    /**
     * Returns null when no pinyin entry matches or the query throws m.
     */
    static String lookupText(final String target) {
        final String nineVowels = PinyinSplitter.extractPinyin(target);
        final String tone = PinyinSplitter.extractTone(target);

        String text = null;

        try {
            String xpath =
                "//" + XmlTags.PINYIN.tagName()
                + "[text()='" + nineVowels + "']";
            f nodes = GwoyeuDb.getInstance().getDocument().b(xpath);

            if (nodes != null) {
                // read the sibling entry that matches the tone number (1-based)
                xpath = "../" + XmlTags.GWOYEU.tagName()
                        + toneSuffixes[Integer.parseInt(tone) - 1]
                        + "/text()";
                text = nodes.c(xpath);
            }
        } catch (m e) {
            e.printStackTrace();
        }

        return text;
    }

}
