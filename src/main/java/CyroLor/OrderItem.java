package CyroLor;

/**
 * An ORDER BY item: an expression, or the position of a select item, and its direction.
 */
final class OrderItem {
    private SqlExpression expression;
    private final boolean descending;

    OrderItem(SqlExpression expression, boolean descending) {
        this.expression = expression;
        this.descending = descending;
    }

    SqlExpression getExpression() {
        return expression;
    }

    /**
     * Passes may swap the expression; the direction never changes after construction.
     */
    void setExpression(SqlExpression expression) {
        this.expression = expression;
    }

    boolean isDescending() {
        return descending;
    }

    @Override
    public String toString() {
        // Ascending is the default and is never written out: "a" rather than "a ASC".
        return expression + (descending ? " DESC" : "");
    }
}
