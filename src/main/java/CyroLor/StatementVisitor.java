package CyroLor;

/**
 * What is done with a statement. A statement that changes nothing does not call it.
 */
interface StatementVisitor {
    /**
     * The statement arrives as a RowSource, so its FROM clause can be read through getTable.
     */
    void visit(RowSource statement) throws Exception;
}
