package CyroLor;

import java.util.List;

/**
 * Reads the rows of a table of the local store one after the other. Columns are numbered from 1,
 * as in JDBC; 0 stands for a column that the table does not have, whose value is null.
 */
final class RecordIterator {
    private final String[] names;
    private final List<String[]> rows;
    /**
     * -1 is before the first row and rows.size() is past the last, where it stays.
     */
    private int position = -1;

    RecordIterator(String[] names, List<String[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    String[] getColumnNames() {
        return names.clone();
    }

    // Moves to the next row; false when there is none.
    boolean next() {
        // Stops at rows.size(), so next keeps returning false after the end.
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    String getString(int index) {
        // Null for an index outside 1..names.length, and before the first next or after the end.
        return index < 1 || index > names.length || position < 0 || position >= rows.size() ? null : rows.get(position)[index - 1];
    }
}
