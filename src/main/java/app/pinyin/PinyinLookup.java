/*
 * Splits the target into a syllable and a tone with PinyinSplitter. It finds the pinyin element
 * whose text equals that syllable in the GwoyeuDb document, then reads the text of a sibling
 * element chosen by the tone.
 */
package app.pinyin;

import com.hp.hpl.sparta.Element;
import com.hp.hpl.sparta.ParseException;

class PinyinLookup {

    /**
     * Index 0 holds tone 1, so a tone of "3" selects "_III".
     */
    private static String[] toneSuffixes = new String[] {
        "_I", "_II", "_III", "_IV", "_V"
    };

    /**
     * Returns null when no pinyin entry matches or the query throws ParseException.
     */
    static String lookupText(final String target) {
        final String pinyin = PinyinSplitter.extractPinyin(target);
        final String tone = PinyinSplitter.extractTone(target);

        String text = null;

        try {
            String xpath =
                "//" + XmlTags.PINYIN.tagName()
                + "[text()='" + pinyin + "']";
            Element hanyuNode = GwoyeuDb.getInstance().getDocument().xpathSelectElement(xpath);

            if (hanyuNode != null) {
                // read the sibling entry that matches the tone number (1-based)
                xpath = "../" + XmlTags.GWOYEU.tagName()
                        + toneSuffixes[Integer.parseInt(tone) - 1]
                        + "/text()";
                text = hanyuNode.xpathSelectString(xpath);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return text;
    }

}
