package CyroLor;

/**
 * The catalog and schema that an unqualified table belongs to.
 */
interface SchemaContext {
    /**
     * This and getDefaultSchema fill in what a table name without a catalog or schema leaves out.
     */
    String getDefaultCatalog();

    String getDefaultSchema();
}
