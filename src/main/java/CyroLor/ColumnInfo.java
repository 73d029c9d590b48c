package CyroLor;

import java.util.List;

/**
 * The fields that a command reads from its table: by name as the command writes them, or all of
 * them for *.
 */
final class ColumnInfo {
    private final String tableName;
    private final List<String> columnNames;
    private final boolean allColumns;

    /**
     * The list is kept as given, not copied: the caller's changes show here.
     */
    ColumnInfo(String tableName, List<String> columnNames, boolean allColumns) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.allColumns = allColumns;
    }

    String getTableName() {
        return tableName;
    }

    List<String> getColumnNames() {
        return columnNames;
    }

    boolean isAllColumns() {
        return allColumns;
    }
}
