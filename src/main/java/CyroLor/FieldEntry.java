package CyroLor;

/**
 * An entry of a statement that names a field: a column, or a function over columns.
 */
interface FieldEntry {
    String getName();

    // The table that qualifies the entry, or null.
    String getTableName();

    // The name that the statement gives the entry (AS), or null.
    String getAlias();
}
