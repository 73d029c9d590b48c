package CyroLor;

/**
 * Checks of a script's structure made while a keyword is configured.
 */
final class Validation {
    private Validation() {
    }

    // A keyword stands inside an element; at the top of a script it has none.
    static void check(Element parent) throws FeedConfigException {
        // Only a missing parent is checked, not the kind of element.
        if (parent == null) {
            throw new FeedConfigException("script", "A keyword must stand inside rsb:script.", null);
        }
    }
}
