package CyroLor;

/**
 * Kinds of script element, by their name without the prefix.
 */
enum ElementTypes {
    SCRIPT("script");

    private final String type;

    ElementTypes(String type) {
        this.type = type;
    }

    /**
     * Compared ignoring case, like Element.type(), which already gives lower case.
     */
    boolean isAllowed(String elementType) {
        return type.equalsIgnoreCase(elementType);
    }
}
