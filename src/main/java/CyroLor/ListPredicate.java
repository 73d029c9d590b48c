package CyroLor;

/**
 * operand [NOT] IN (sub-query): an IN whose list the sub-query gives each time the statement runs
 * (a VectorList).
 */
final class ListPredicate extends InPredicate {
    ListPredicate(SqlExpression operand, InSubQuery subQuery, boolean negated) {
        // The value list is null because the sub-query fills it each time the statement runs.
        super(operand, null, subQuery, negated);
    }
}
