package CyroLor;

/**
 * What a statement does to the rows of an object, as SalesforceDmlWriter sends it.
 */
enum OperationType {
    /**
     * Add new kinds at the end, so that code relying on ordinal() keeps its meaning.
     */
    INSERT, UPDATE, DELETE, UPSERT, UNKNOWN
}
