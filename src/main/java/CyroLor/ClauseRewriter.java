package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the rules to every expression of a query: the first rule that matches an expression
 * rewrites it.
 */
final class ClauseRewriter implements Visitor {
    private final List<ClauseRule> rules;
    private final ExprContext context;

    ClauseRewriter(List<ClauseRule> rules, ExprContext context) {
        this.rules = rules;
        this.context = context;
    }

    // The FROM clause of a select block goes through FlagRewriter, which drops the parentheses of
    // an aliased nested join: its tables keep their own names, as the query names them.
    void visit(QueryHolder holder) throws Exception {
        holder.getCommand().visit(this);
        RowSource command = holder.getCommand();
        if (command instanceof QueryBlock && command.getTable() != null) {
            command.setTable(rewriteFrom(command.getTable(), new FlagRewriter(true)));
        }
    }

    static TableReference rewriteFrom(TableReference first, TableClauseRewriter policy) {
        List<TableReference> tables = new ArrayList<TableReference>();
        List<Join> joins = new ArrayList<Join>();
        Join via = null;
        for (TableReference t = first; t != null; via = t.getJoin(), t = via == null ? null : via.getTable()) {
            TableClauseType type = t.hasNestedTable() ? TableClauseType.NestedJoin : t.getQuery() != null
                    ? TableClauseType.NestedQuery : tables.isEmpty() && joins.isEmpty() ? TableClauseType.SimpleTable : TableClauseType.JoinPart;
            TableClause clause = TableClause.of(t);
            // An opened nested join that an inner or cross join brings in is joined without a
            // condition, and that join's ON condition moves to the last of its tables; behind an
            // outer join the parentheses hold the meaning, so it stays whole.
            boolean inner = via == null || via.getJoinType() == JoinType.INNER || via.getJoinType() == JoinType.CROSS;
            if (type == TableClauseType.NestedJoin && inner && policy.isNestedJoinDropped(clause, type)) {
                Join part = via == null ? null : new Join(via.getJoinType(), t, null, via.getColumns(), via.getOptions());
                for (TableReference n = rewriteFrom(t.getNestedTable(), policy); n != null; part = n.getJoin(), n = part == null ? null : part.getTable()) {
                    tables.add(n);
                    joins.add(part);
                }
                Join last = joins.get(joins.size() - 1);
                if (via != null && via.getCondition() != null) {
                    Condition on = last.getCondition() == null ? via.getCondition()
                            : new BinaryCondition(last.getCondition(), LogicalOperator.And, via.getCondition());
                    joins.set(joins.size() - 1, new Join(last.getJoinType(), last.getTable(), on, last.getColumns(), last.getOptions()));
                }
            } else if (via == null || type == TableClauseType.NestedJoin || policy.shouldKeep(clause, type)) {
                // The policy rebuilds the clause from parts that hold no hint, so the table keeps its own.
                tables.add(policy.rewrite(clause, type).toReference(null).toBuilder().hint(t.getHint()).build());
                joins.add(via);
            }
        }
        Join next = null;
        for (int i = tables.size() - 1; i >= 0; i--) {
            TableReference table = tables.get(i).toBuilder().join(next).build();
            Join join = joins.get(i);
            next = join == null ? null : new Join(join.getJoinType(), table, join.getCondition(), join.getColumns(), join.getOptions());
            if (i == 0) {
                return table;
            }
        }
        return null;
    }

    @Override
    public SqlExpression visit(SqlExpression expression) throws Exception {
        for (ClauseRule rule : rules) {
            if (rule.matches(expression)) {
                return rule.rewrite(expression);
            }
        }
        return expression;
    }
}
