package CyroLor;

/**
 * Renews what the connection knows of an object's fields after a write that may change them.
 */
final class MetadataRefresher {
    private MetadataRefresher() {
    }

    // The fields become columns, or are listed again at their next use when columns is null.
    static void refresh(ServiceContext connection, String table, Object columns) {
        // Anything but a ColumnSet, null included, drops what the connection holds for the table.
        if (columns instanceof ColumnSet) {
            connection.putColumnSet(table, (ColumnSet) columns);
        } else {
            connection.clearColumnSets(table);
        }
    }
}
