/*
 * Evaluates a comparison in SQL's three-valued logic: IS NULL and IS NOT NULL give true or false,
 * while any other operator gives null when either side is null. LIKE becomes a regular expression,
 * the ordered operators use the sign of ValueConverter.compare, and visitors may replace either
 * side.
 */
package CyroLor;

import java.util.regex.Pattern;

/**
 * A comparison of two values, LIKE, or IS [NOT] NULL (which has no right side). IS [NOT] DISTINCT
 * FROM is parsed here and rewritten by DistinctFromVisitor before the statement runs.
 */
class ComparisonPredicate extends Condition {
    private final ComparisonOperator operator;
    private SqlExpression left;
    private SqlExpression right;

    ComparisonPredicate(ComparisonOperator operator, SqlExpression left, SqlExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    ComparisonOperator getOperator() {
        return operator;
    }

    SqlExpression getLeft() {
        return left;
    }

    SqlExpression getRight() {
        return right;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        // Each side is replaced by what the visitor returns, so a rewrite can swap a subtree; the
        // right side is null for IS [NOT] NULL.
        left = left.visit(visitor);
        if (right != null) {
            right = right.visit(visitor);
        }
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        Object a = left.evaluate(context);
        if (operator == ComparisonOperator.IS_NULL || operator == ComparisonOperator.IS_NOT_NULL) {
            // Example: IS NOT NULL on 5 gives (false) == (false), which is true.
            return (a == null) == (operator == ComparisonOperator.IS_NULL);
        }
        Object b = right.evaluate(context);
        if (a == null || b == null) {
            // Unknown rather than false, as SQL has it.
            return null;
        }
        if (operator == ComparisonOperator.LIKE) {
            return likePattern(ValueConverter.toText(b, "")).matcher(ValueConverter.toText(a, "")).matches();
        }
        // Only the sign of c matters: LESS on 3 against 7 gives a negative c, so true.
        int c = ValueConverter.compare(a, b);
        switch (operator) {
            case EQUAL: return c == 0;
            case NOT_EQUAL: return c != 0;
            case LESS: return c < 0;
            case LESS_EQUAL: return c <= 0;
            case GREATER: return c > 0;
            case GREATER_EQUAL: return c >= 0;
            default:
                // The DISTINCT FROM operators land here, since they are rewritten before the
                // statement runs.
                throw new SfException(Messages.format("The operator {0} cannot be evaluated here.", operator.symbol), "42000", 0);
        }
    }

    // % is any run of characters and _ one character; the rest matches itself, in any case.
    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            // Each other character is quoted alone, so a . or * matches only itself: 'a_c%'
            // becomes a, any character, c, any run, and matches 'ABCdef'.
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    }

    @Override
    public String toString() {
        return left + " " + operator.symbol + (right == null ? "" : " " + right);
    }
}
