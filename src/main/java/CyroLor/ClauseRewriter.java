package CyroLor;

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

    void visit(QueryHolder holder) throws Exception {
        holder.getCommand().visit(this);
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
