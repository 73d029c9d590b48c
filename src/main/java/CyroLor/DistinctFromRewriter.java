package CyroLor;

/**
 * Rewrites a IS [NOT] DISTINCT FROM b into comparisons that SQL and SOQL both have, where null
 * counts as a value:
 * a IS DISTINCT FROM b becomes (a <> b OR a IS NULL OR b IS NULL) AND NOT (a IS NULL AND b IS NULL);
 * a IS NOT DISTINCT FROM b becomes (a = b AND a IS NOT NULL AND b IS NOT NULL) OR (a IS NULL AND b IS NULL).
 */
final class DistinctFromRewriter implements Visitor {
    /**
     * Every comparison in the command, at any depth, goes through visit.
     */
    void rewrite(QueryHolder holder) throws Exception {
        holder.getCommand().visit(this);
    }

    @Override
    public SqlExpression visit(SqlExpression expression) {
        if (!(expression instanceof ComparisonPredicate)) {
            return expression;
        }
        ComparisonPredicate p = (ComparisonPredicate) expression;
        // Other comparisons, IS NULL and IN among them, may have no right side.
        if (p.getOperator() != ComparisonOperator.DISTINCT_FROM && p.getOperator() != ComparisonOperator.NOT_DISTINCT_FROM) {
            return expression;
        }
        SqlExpression a = p.getLeft();
        SqlExpression b = p.getRight();
        Condition bothNull = and(is(ComparisonOperator.IS_NULL, a), is(ComparisonOperator.IS_NULL, b));
        Condition result;
        if (p.getOperator() == ComparisonOperator.DISTINCT_FROM) {
            // When both sides are null, a <> b is unknown but each IS NULL is true, so differ is
            // true. The NOT of bothNull then makes the result false.
            Condition differ = or(or(compare(ComparisonOperator.NOT_EQUAL, a, b), is(ComparisonOperator.IS_NULL, a)),
                    is(ComparisonOperator.IS_NULL, b));
            result = and(differ, new NotPredicate(bothNull));
        } else {
            // The IS NOT NULL tests make equal false rather than unknown when one side is null, so
            // the OR never yields unknown.
            Condition equal = and(and(compare(ComparisonOperator.EQUAL, a, b), is(ComparisonOperator.IS_NOT_NULL, a)),
                    is(ComparisonOperator.IS_NOT_NULL, b));
            result = or(equal, bothNull);
        }
        // The alias moves to the new condition, so a select-list name stays the same.
        result.setAlias(p.getAlias());
        return result;
    }

    private static Condition compare(ComparisonOperator op, SqlExpression a, SqlExpression b) {
        // Each use gets its own copies of a and b. In the DISTINCT form, a appears three times.
        return new ComparisonPredicate(op, (SqlExpression) a.clone(), (SqlExpression) b.clone());
    }

    private static Condition is(ComparisonOperator op, SqlExpression a) {
        return new ComparisonPredicate(op, (SqlExpression) a.clone(), null);
    }

    private static Condition and(Condition a, Condition b) {
        return new BinaryCondition(a, LogicalOperator.And, b);
    }

    private static Condition or(Condition a, Condition b) {
        return new BinaryCondition(a, LogicalOperator.Or, b);
    }
}
