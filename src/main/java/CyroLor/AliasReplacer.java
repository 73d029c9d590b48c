/*
 * Replaces, in one clause of a select block, each unqualified column reference whose name matches
 * a select-list alias (ignoring case) with a copy of the aliased expression. The clause is GROUP
 * BY, ORDER BY, or otherwise HAVING. replace must run first, because it sets the query whose
 * select list visit reads. Failures go into the shared error list instead of propagating.
 */
package CyroLor;

import java.util.List;

/**
 * Puts the expressions of the select list in place of their aliases in one clause. The columns
 * of the tables are not known here, so an alias wins over a column of the same name.
 */
final class AliasReplacer implements Visitor {
    private final List<Exception> errors;
    private final ClauseType clause;
    private QueryBlock query;

    AliasReplacer(SchemaContext schema, List<Exception> errors, ClauseType clause) {
        this.errors = errors;
        this.clause = clause;
    }

    void replace(RowSource rowSource, QueryContext context, Statement statement) {
        query = (QueryBlock) rowSource;
        try {
            if (clause == ClauseType.GROUPBY) {
                query.getGroupBy().visit(this);
                for (SqlExpression e : query.getGroupBy()) {
                    // An aggregate call in the GROUP BY list is reported with SQLSTATE 42000.
                    if (e instanceof FunctionCall && ((FunctionCall) e).isAggregate()) {
                        throw new SfException(Messages.format("Cannot group by the aggregate {0}.", e), "42000", 0);
                    }
                }
            } else if (clause == ClauseType.ORDERBY) {
                for (OrderItem item : query.getOrderBy()) {
                    item.setExpression(item.getExpression().visit(this));
                }
            } else if (query.getHaving() != null) {
                query.setHaving((Condition) query.getHaving().visit(this));
            }
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    public SqlExpression visit(SqlExpression expression) {
        // Qualified names such as t.total are never replaced. The first select item whose alias
        // matches wins.
        if (expression instanceof ColumnField && expression.getTableName() == null) {
            for (SelectItem item : query.getSelectList()) {
                SqlExpression aliased = (SqlExpression) item;
                if (aliased.hasAlias() && aliased.getAlias().equalsIgnoreCase(expression.getName())) {
                    // The select item is cloned so the item itself stays unchanged in the select
                    // list. The copy's alias is cleared because it now stands inside an
                    // expression.
                    SqlExpression copy = (SqlExpression) aliased.clone();
                    copy.setAlias(null);
                    return copy;
                }
            }
        }
        return expression;
    }
}
