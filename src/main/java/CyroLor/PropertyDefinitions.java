package CyroLor;

/**
 * A cursor over one property table. hasMore moves to the next 19-string row; the getters read
 * the current row.
 */
class PropertyDefinitions {
    static final int ROW_SIZE = 19;

    private final String[] table;
    private int row = -1;

    PropertyDefinitions(String[] table) {
        this.table = table;
    }

    boolean hasMore() {
        // Advances before testing, so the first call lands on row 0; a partial last row counts as
        // absent: 40 strings give two rows.
        row++;
        return (row + 1) * ROW_SIZE <= table.length;
    }

    String getField(int index) {
        // Row 2, index 8 reads table[46].
        return table[row * ROW_SIZE + index];
    }

    /**
     * Slot 8 marks the documented properties. These are the ones every connection carries, with
     * their defaults; slot 6 only flags the four that a login form must ask for.
     */
    boolean isRequired() {
        return getField(8).equalsIgnoreCase("true");
    }
}
