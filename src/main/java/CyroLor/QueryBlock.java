/*
 * Holds a parsed SELECT's select list, DISTINCT flag, GROUP BY and HAVING, on top of what
 * ObjectDescription keeps, such as the table and WHERE. A visitor walks each part and may replace
 * it. clone copies each part through that part's own clone, and toString writes the statement back
 * as SQL text.
 */
package CyroLor;

/**
 * SELECT [DISTINCT] items [FROM tables] [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT].
 */
public class QueryBlock extends ObjectDescription {
    private ItemList<SelectItem> selectList = new ItemList<SelectItem>();
    private boolean distinct;
    private ExpressionList groupBy = new ExpressionList();
    private Condition having;

    public QueryBlock(ParentStatement parent) {
        super(parent);
    }

    @Override
    ItemList<SelectItem> getSelectList() {
        return selectList;
    }

    void setSelectList(ItemList<SelectItem> selectList) {
        this.selectList = selectList;
    }

    boolean isDistinct() {
        return distinct;
    }

    void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    ExpressionList getGroupBy() {
        return groupBy;
    }

    void setGroupBy(ExpressionList groupBy) {
        this.groupBy = groupBy;
    }

    Condition getHaving() {
        return having;
    }

    void setHaving(Condition having) {
        this.having = having;
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        for (int i = 0; i < selectList.size(); i++) {
            // Each item is replaced by what its visit returns, so a visitor can rewrite items in
            // place; the cast expects every item to be a SqlExpression.
            selectList.set(i, ((SqlExpression) selectList.get(i)).visit(visitor));
        }
        // The parent's parts are visited after the select list and before GROUP BY and HAVING, so
        // a visitor that keeps state sees them in that order.
        super.visit(visitor);
        groupBy.visit(visitor);
        if (having != null) {
            having = (Condition) having.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        // The copy starts with no parent statement; copyFrom fills in everything else.
        QueryBlock query = new QueryBlock(null);
        query.copyFrom(this);
        return query;
    }

    @Override
    protected void copyFrom(RowSource other) {
        super.copyFrom(other);
        QueryBlock query = (QueryBlock) other;
        selectList = (ItemList<SelectItem>) query.selectList.clone();
        distinct = query.distinct;
        groupBy = (ExpressionList) query.groupBy.clone();
        having = query.having == null ? null : (Condition) query.having.clone();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < selectList.size(); i++) {
            SqlExpression item = (SqlExpression) selectList.get(i);
            // Items are joined by commas, and each gets AS and its alias when it has one, giving
            // for example: SELECT a, b AS x.
            text.append(i == 0 ? "" : ", ").append(item).append(item.hasAlias() ? " AS " + item.getAlias() : "");
        }
        text.append(tableRef == null ? "" : " FROM " + tableRef).append(getWhere() == null ? "" : " WHERE " + getWhere());
        text.append(groupBy.isEmpty() ? "" : " GROUP BY " + groupBy).append(having == null ? "" : " HAVING " + having);
        return text + trailingText();
    }
}
