package CyroLor;

/**
 * One row that a ResultWriter is given, filled cell by cell: a value per column of the writer, and
 * which of them have been set since the row was last reset.
 */
final class RowBuffer {
    private final String[] values;
    private final boolean[] set;
    private int count;

    RowBuffer(int columns) {
        values = new String[columns];
        set = new boolean[columns];
    }

    void reset() {
        java.util.Arrays.fill(values, null);
        java.util.Arrays.fill(set, false);
        count = 0;
    }

    void set(int column, String value) throws SfException {
        if (column < 0 || column >= values.length) {
            throw new SfException(Messages.format("The row has {0} columns and no column {1}.", values.length, column + 1), "07009", 0);
        }
        // A column counts once however often it is set, so count never exceeds the column count.
        if (!set[column]) {
            set[column] = true;
            count++;
        }
        // A null value still marks its column as set.
        values[column] = value;
    }

    String get(int column) {
        return values[column];
    }

    // The columns set since the last reset.
    int size() {
        return count;
    }

    // Every column has its value.
    boolean isFull() {
        // True once each column has been set since the reset, even when a value is null.
        return count == values.length;
    }
}
