package CyroLor;

import java.util.ArrayList;

/**
 * The columns of a Bulk query's result, in order: each under the name that the result's header
 * gives it (a field of the query), with the name it has in the result (its column).
 */
final class ColumnMap {
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<String> columns = new ArrayList<String>();

    // A key given again names another column.
    void put(String key, String column) {
        // Keys ignore case: putting NAME after Name replaces the column but keeps Name and its
        // place.
        int index = indexOf(key);
        if (index < 0) {
            keys.add(key);
            columns.add(column);
        } else {
            columns.set(index, column);
        }
    }

    // The position of the key in any case, or -1.
    int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    boolean isEmpty() {
        return keys.isEmpty();
    }

    ArrayList<String> names() {
        // A copy of the columns, in the order the keys were first put.
        return new ArrayList<String>(columns);
    }
}
