package app.pinyin;

/**
 * Splits a numbered pinyin such as "zhong1" into its letters and its tone digit.
 */
class PinyinSplitter {

    static String extractPinyin(final String s) {
        return s.substring(0, s.length() - 1);
    }

    static String extractTone(final String s) {
        return s.substring(s.length() - 1);
    }
}
