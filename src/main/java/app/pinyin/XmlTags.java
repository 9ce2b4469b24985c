package app.pinyin;

/**
 * Element names in the pinyin4j mapping files.
 */
enum XmlTags {
    PINYIN("Hanyu"),
    GWOYEU("Gwoyeu");

    private final String tagName;

    XmlTags(final String tagName) {
        this.tagName = tagName;
    }

    String tagName() {
        return tagName;
    }
}
