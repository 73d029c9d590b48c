/*
 * A statement constant holding its type and text. evaluate turns the text into a Java value by
 * type, and toString writes it back as SQL.
 */
package CyroLor;

import java.math.BigDecimal;

/**
 * A constant of the statement: its type and its text.
 */
final class Literal extends SqlExpression implements ConstantStringValue, UnsupportedEntry {
    private final LiteralType type;
    private final String value;

    Literal(LiteralType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    LiteralType getType() {
        return type;
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        switch (type) {
            case STRING: return value;
            case BOOLEAN: return Boolean.valueOf(value);
            case NULL: return null;
            // NUMBER reaches this branch, and toNumber picks the narrowest type.
            default: return toNumber(value);
        }
    }

    // Whole numbers become Integer or Long, numbers with an exponent Double, the rest BigDecimal.
    static Object toNumber(String text) {
        if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return Double.valueOf(text);
        }
        BigDecimal number = new BigDecimal(text);
        // A decimal point keeps BigDecimal, as does a whole number over 63 bits:
        // 9223372036854775808 has bitLength 64.
        if (text.indexOf('.') >= 0 || number.toBigInteger().bitLength() > 63) {
            return number;
        }
        long whole = number.longValue();
        // The int cast keeps the value only within int range: 42 gives Integer, 3000000000 gives
        // Long.
        return whole == (int) whole ? (Object) Integer.valueOf((int) whole) : Long.valueOf(whole);
    }

    @Override
    public String toString() {
        // Quotes are doubled, so it's is written as 'it''s'.
        return type == LiteralType.STRING ? "'" + value.replace("'", "''") + "'" : value;
    }
}
