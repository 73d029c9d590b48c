package CyroLor;

/**
 * A hint written after a table, WITH (text), that the engine passes on without reading it.
 */
final class TableHint {
    private final String text;

    TableHint(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // The text is written back as given, between the parentheses.
        return "WITH (" + text + ")";
    }
}
