/*
 * The operators of a comparison predicate, each with the SQL text that toString writes for it.
 */
package CyroLor;

enum ComparisonOperator {
    EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"),
    IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL"), DISTINCT_FROM("IS DISTINCT FROM"),
    NOT_DISTINCT_FROM("IS NOT DISTINCT FROM");

    final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }
}
