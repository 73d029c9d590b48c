package CyroLor;

/**
 * A statement that holds another one and may take the clauses that follow the inner statement.
 */
interface ParentStatement {
    void parseChildClauses(SqlParser parser, ClauseContext context) throws Exception;
}
