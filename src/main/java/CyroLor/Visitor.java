package CyroLor;

/**
 * Walks the expressions of a statement, children first. What visit returns stands in place of
 * the expression, so a rewrite returns the new node and a plain walk returns its argument.
 */
interface Visitor {
    /**
     * Children are visited before their parent, so a parent sees its children already rewritten.
     */
    SqlExpression visit(SqlExpression expression) throws Exception;
}
