/*
 * Evaluates both operands, then either joins their text or does exact BigDecimal arithmetic. It
 * picks the result's type from the operand types: Long for a whole result of whole operands,
 * double when any operand is a Double, else BigDecimal.
 */
package CyroLor;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic on two operands, or the concatenation of their text. A null operand gives null, as
 * does a division by zero.
 */
final class BinaryExpression extends SqlExpression implements UnsupportedEntry {
    private final BinaryOperator operator;
    private SqlExpression left;
    private SqlExpression right;

    BinaryExpression(BinaryOperator operator, SqlExpression left, SqlExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        left = left.visit(visitor);
        right = right.visit(visitor);
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        Object a = left.evaluate(context);
        Object b = right.evaluate(context);
        if (a == null || b == null) {
            return null;
        }
        if (operator == BinaryOperator.CONCAT) {
            return ValueConverter.toText(a, "") + ValueConverter.toText(b, "");
        }
        BigDecimal x = new BigDecimal(ValueConverter.toText(a instanceof Number ? a : NumericConverter.toDouble(a, 0), ""));
        BigDecimal y = new BigDecimal(ValueConverter.toText(b instanceof Number ? b : NumericConverter.toDouble(b, 0), ""));
        BigDecimal result;
        switch (operator) {
            case ADD: result = x.add(y); break;
            case SUBTRACT: result = x.subtract(y); break;
            case MULTIPLY: result = x.multiply(y); break;
            default:
                // Both DIVIDE and MODULO reach this branch, and a zero divisor returns null before
                // BigDecimal can throw ArithmeticException.
                if (y.signum() == 0) {
                    return null;
                }
                // DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333 instead
                // of failing on an endless expansion.
                result = operator == BinaryOperator.DIVIDE ? x.divide(y, MathContext.DECIMAL64) : x.remainder(y);
        }
        // Whole operands keep a whole result where it is one: 5000 / 1000 is 5.
        if (isWhole(a) && isWhole(b) && result.stripTrailingZeros().scale() <= 0) {
            // With Integer operands 7 / 2 gives 3.5, whose scale stays positive, so it skips this
            // and falls through as a BigDecimal.
            return result.longValue();
        }
        return a instanceof Double || b instanceof Double ? (Object) result.doubleValue() : result;
    }

    /**
     * Only Integer and Long count as whole; a Short or BigInteger operand leaves the result a
     * BigDecimal.
     */
    private static boolean isWhole(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator.symbol + " " + right + ")";
    }
}
