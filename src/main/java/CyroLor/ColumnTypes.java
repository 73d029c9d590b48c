package CyroLor;

/**
 * The lists of column types that a plan tries in order.
 */
final class ColumnTypes {
    private ColumnTypes() {
    }

    // Strict types take only the values of their own kind; otherwise TEXT takes all the others.
    static ColumnType[] defaultTypes(boolean strict) {
        // TEXT comes last because it accepts everything and would hide the others.
        return strict ? new ColumnType[] {ColumnType.TIMESTAMP, ColumnType.DECIMAL}
                : new ColumnType[] {ColumnType.TIMESTAMP, ColumnType.DECIMAL, ColumnType.TEXT};
    }
}
