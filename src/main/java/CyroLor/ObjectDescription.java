/*
 * Holds the ORDER BY items, LIMIT and OFFSET that both select blocks and set operations carry,
 * while subclasses supply the select list and GROUP BY. visit walks the base row source first and
 * then the order expressions. copyFrom copies the base state, clones the order list and takes over
 * the limit and offset expressions. trailingText renders these clauses at the end of the statement
 * text.
 */
package CyroLor;

/**
 * A query: a select block, or a set operation of queries. Either may be ordered and limited.
 */
public abstract class ObjectDescription extends RowSource implements QuerySource {
    protected ItemList<OrderItem> orderBy = new ItemList<OrderItem>();
    protected SqlExpression limit;
    protected SqlExpression offset;

    protected ObjectDescription(ParentStatement parent) {
        super(parent);
    }

    abstract ItemList<SelectItem> getSelectList();

    abstract ExpressionList getGroupBy();

    ItemList<OrderItem> getOrderBy() {
        return orderBy;
    }

    void setOrderBy(ItemList<OrderItem> orderBy) {
        this.orderBy = orderBy;
    }

    SqlExpression getLimit() {
        return limit;
    }

    SqlExpression getOffset() {
        return offset;
    }

    void setLimit(SqlExpression limit, SqlExpression offset) {
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        super.visit(visitor);
        for (OrderItem item : orderBy) {
            // The visitor may return a different expression, which replaces the item's own.
            item.setExpression(item.getExpression().visit(visitor));
        }
    }

    @Override
    protected void copyFrom(RowSource other) {
        super.copyFrom(other);
        ObjectDescription query = (ObjectDescription) other;
        orderBy = (ItemList<OrderItem>) query.orderBy.clone();
        limit = query.limit;
        offset = query.offset;
    }

    // ORDER BY and LIMIT as they end the statement text.
    protected String trailingText() {
        StringBuilder text = new StringBuilder();
        for (OrderItem item : orderBy) {
            // The first item opens with " ORDER BY " and each later one follows ", ", so two items
            // give " ORDER BY " plus both item texts joined by a comma.
            text.append(text.length() == 0 ? " ORDER BY " : ", ").append(item);
        }
        // LIMIT and OFFSET are each added only when set, so OFFSET can appear without LIMIT; with
        // neither set and no order items the text is empty.
        return text + (limit == null ? "" : " LIMIT " + limit) + (offset == null ? "" : " OFFSET " + offset);
    }
}
