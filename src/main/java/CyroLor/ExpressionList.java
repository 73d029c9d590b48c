package CyroLor;

/**
 * The arguments of a function call, or the values of an IN list.
 */
class ExpressionList extends ItemList<SqlExpression> {
    // Each argument is visited in place.
    void visit(Visitor visitor) throws Exception {
        for (int i = 0; i < size(); i++) {
            set(i, get(i).visit(visitor));
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (SqlExpression e : this) {
            text.append(text.length() == 0 ? "" : ", ").append(e);
        }
        return text.toString();
    }
}
