package CyroLor;

/**
 * The policy of the FROM-clause rewrite: what each table of the clause becomes, whether it stays,
 * and whether the parentheses of a nested join are dropped so that its tables join the clause.
 */
interface TableClauseRewriter {
    /**
     * Returns the clause that takes the place of the one given. type tells which kind of table it
     * is.
     */
    TableClause rewrite(TableClause clause, TableClauseType type);

    boolean shouldKeep(TableClause clause, TableClauseType type);

    boolean isNestedJoinDropped(TableClause clause, TableClauseType type);
}
