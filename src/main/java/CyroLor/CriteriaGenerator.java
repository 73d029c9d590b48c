package CyroLor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a condition as SOQL, with the same meaning as in SQL. A condition that SOQL cannot
 * express throws an SfException with SQL state 0A000; the driver then evaluates it itself.
 *
 * SOQL compares null as a value: Name != 'a' holds for a null Name, where SQL's Name <> 'a' is
 * unknown. So a negation is pushed down to the comparisons, and a comparison that would let nulls
 * through gets "AND field != null".
 */
final class CriteriaGenerator {
    private static final DateTimeFormatter SOQL_DATETIME = DateTimeFormatter.ISO_INSTANT;

    // In HAVING an aggregate stands where a field may.
    private final boolean aggregates;

    CriteriaGenerator(boolean aggregates) {
        this.aggregates = aggregates;
    }

    String generate(CriteriaNodeContext context) throws SfException {
        return write(context.getNode(), context.isNegated(), context.getExpressionContext());
    }

    private String write(Condition c, boolean negated, ExpressionContext context) throws SfException {
        if (c instanceof BinaryCondition) {
            BinaryCondition b = (BinaryCondition) c;
            // NOT (a AND b) is NOT a OR NOT b, and the other way round.
            boolean and = (b.getOperator() == LogicalOperator.And) != negated;
            return "(" + write(b.getLeft(), negated, context) + (and ? " AND " : " OR ") + write(b.getRight(), negated, context) + ")";
        }
        if (c instanceof NotPredicate) {
            return write(((NotPredicate) c).getInner(), !negated, context);
        }
        if (c instanceof InPredicate) {
            return writeIn((InPredicate) c, negated, context);
        }
        if (c instanceof ComparisonPredicate) {
            return writeComparison((ComparisonPredicate) c, negated, context);
        }
        throw unsupported(context);
    }

    private String writeComparison(ComparisonPredicate p, boolean negated, ExpressionContext context) throws SfException {
        QueryBridge bridge = context.getBridge();
        ComparisonOperator op = p.getOperator();
        ValueHolder field = new ValueHolder();
        ValueHolder value = new ValueHolder();
        String name;
        DataCategory category;
        // This branch handles a column compared with a value. It fills field with the column name
        // and value with the other side.
        if (ConfigParser.extractFilter(p, field, value, columns(bridge), op, reference(bridge))) {
            name = field.getValue();
            category = category(bridge, name);
        } else if (aggregates && (p.getLeft() instanceof FunctionCall || p.getRight() instanceof FunctionCall)) {
            FunctionCall f = (FunctionCall) (p.getLeft() instanceof FunctionCall ? p.getLeft() : p.getRight());
            SqlExpression other = f == p.getLeft() ? p.getRight() : p.getLeft();
            // Against an aggregate, the other side may only be a literal or a binding, or nothing
            // at all. A column or an expression there is left to the driver.
            if (other != null && !(other instanceof Literal) && !(other instanceof Binding)) {
                throw unsupported(context);
            }
            name = aggregate(bridge, f);
            value.setValue(other);
            // A COUNT is always a number. Every other aggregate takes the category of its
            // argument.
            category = f.getName().toUpperCase().startsWith("COUNT") ? DataCategory.NUMBER
                    : category(bridge, f.getArguments().get(0).getName());
        } else {
            throw unsupported(context);
        }
        // The value on the left: 5 < Amount is Amount > 5.
        if (value.getValue() != null && value.getValue() == p.getLeft()) {
            op = flip(op);
        }
        switch (op) {
            // A null test needs no guard, because it means the same in SOQL as in SQL.
            case IS_NULL: return name + (negated ? " != null" : " = null");
            case IS_NOT_NULL: return name + (negated ? " = null" : " != null");
            case LIKE:
                if (category != DataCategory.TEXT) {
                    throw unsupported(context);
                }
                String like = name + " LIKE " + literal(QueryUtil.valueOf(value.getValue()), DataCategory.TEXT);
                // In SOQL, NOT LIKE lets null fields through, so the negated form gets the null
                // guard.
                return negated ? guard("(NOT " + like + ")", name, context) : like;
            case DISTINCT_FROM:
            case NOT_DISTINCT_FROM:
                // SOQL has no form for IS [NOT] DISTINCT FROM.
                throw unsupported(context);
            default:
                break;
        }
        Object v = QueryUtil.valueOf(value.getValue());
        // A comparison with null is unknown in SQL and never passes.
        if (v == null) {
            throw unsupported(context);
        }
        // The negation folds into the operator, so NOT (Amount < 5) becomes Amount >= 5. Only !=
        // lets nulls through, so only != gets the guard.
        ComparisonOperator effective = negated ? negate(op) : op;
        if (effective == ComparisonOperator.NOT_EQUAL) {
            return guard(name + " != " + literal(v, category), name, context);
        }
        return name + " " + effective.symbol + " " + literal(v, category);
    }

    private String writeIn(InPredicate in, boolean negated, ExpressionContext context) throws SfException {
        QueryBridge bridge = context.getBridge();
        ValueHolder field = new ValueHolder();
        if (in.getValueList() == null || !ConfigParser.extractFilter(in, field, new ValueHolder(), columns(bridge), in.getOperator(), reference(bridge))) {
            throw unsupported(context);
        }
        String name = field.getValue();
        DataCategory category = category(bridge, name);
        // NOT IN results when exactly one of these holds: the predicate is NOT IN, or it is
        // negated. A negated NOT IN becomes a plain IN.
        boolean not = negated != (in.getOperator() == ComparisonOperator.NOT_EQUAL);
        List<String> values = new ArrayList<String>();
        boolean hasNull = false;
        for (SqlExpression e : in.getValueList()) {
            Object v = QueryUtil.valueOf(e);
            if (v == null) {
                hasNull = true;
            } else {
                values.add(literal(v, category));
            }
        }
        // A null in the list matches nothing; in NOT IN it makes every row unknown.
        if (values.isEmpty() || (not && hasNull)) {
            throw unsupported(context);
        }
        String list = "(" + String.join(", ", values) + ")";
        return not ? guard(name + " NOT IN " + list, name, context) : name + " IN " + list;
    }

    // Keeps the nulls out, as SQL does, when the optimizer lets conditions be rewritten.
    private static String guard(String text, String name, ExpressionContext context) throws SfException {
        // With no bridge, the guard is written. A bridge that forbids rewriting makes the whole
        // condition the driver's work.
        if (context.getBridge() != null && !context.getBridge().isRewritable()) {
            throw unsupported(context);
        }
        return "(" + text + " AND " + name + " != null)";
    }

    // An aggregate of the object's fields as SOQL: COUNT(*) counts the key, COUNT(DISTINCT x) is
    // COUNT_DISTINCT(x).
    String aggregate(QueryBridge bridge, FunctionCall f) throws SfException {
        ExprInfo info = bridge.getScope().evaluate(f, true);
        // Only single-argument aggregates are accepted. DISTINCT is accepted only where the scope
        // names the function COUNT_DISTINCT.
        if (!info.isAggregate() || f.getArguments().size() != 1 || (f.isDistinct() && !info.getFunctionName().equals("COUNT_DISTINCT"))) {
            throw unsupported(f);
        }
        SqlExpression arg = f.getArguments().get(0);
        if (arg instanceof ColumnField && ((ColumnField) arg).isAllColumns() && info.getFunctionName().equals("COUNT")) {
            return "COUNT(" + bridge.getKeyName() + ")";
        }
        if (!(arg instanceof ColumnField)) {
            throw unsupported(f);
        }
        return info.getFunctionName() + "(" + field(bridge, (ColumnField) arg) + ")";
    }

    // A field of the object by the name the column listing gives it.
    String field(QueryBridge bridge, ColumnField f) throws SfException {
        // A column that is *, belongs to another table, is unknown or has category OTHER has no
        // SOQL field.
        Column c = f.isAllColumns() || !QueryUtil.ownField(f, bridge.getReference()) ? null : bridge.getColumns().getColumn(f.getName());
        if (c == null || c.getDataType().getCategory() == DataCategory.OTHER) {
            throw unsupported(f);
        }
        return c.getName();
    }

    private static ColumnSet columns(QueryBridge bridge) throws SfException {
        return bridge == null ? null : bridge.getColumns();
    }

    private static String reference(QueryBridge bridge) {
        return bridge == null ? null : bridge.getReference();
    }

    // The category of a field; null without a query, when the values tell their own.
    private static DataCategory category(QueryBridge bridge, String name) throws SfException {
        Column c = bridge == null ? null : bridge.getColumns().getColumn(name);
        return c == null ? null : c.getDataType().getCategory();
    }

    private static ComparisonOperator flip(ComparisonOperator op) {
        switch (op) {
            case LESS: return ComparisonOperator.GREATER;
            case LESS_EQUAL: return ComparisonOperator.GREATER_EQUAL;
            case GREATER: return ComparisonOperator.LESS;
            case GREATER_EQUAL: return ComparisonOperator.LESS_EQUAL;
            default: return op;
        }
    }

    // NOT (a < v) is a >= v: a null a fails both.
    private static ComparisonOperator negate(ComparisonOperator op) {
        switch (op) {
            case EQUAL: return ComparisonOperator.NOT_EQUAL;
            case NOT_EQUAL: return ComparisonOperator.EQUAL;
            case LESS: return ComparisonOperator.GREATER_EQUAL;
            case LESS_EQUAL: return ComparisonOperator.GREATER;
            case GREATER: return ComparisonOperator.LESS_EQUAL;
            default: return ComparisonOperator.LESS; // GREATER_EQUAL
        }
    }

    /**
     * A value as a SOQL literal of the category: text quoted with \ before ' and \, numbers
     * plain, dates as 2024-01-31 and datetimes as 2024-01-31T10:00:00Z, both unquoted. A datetime
     * written without a zone is the JVM's local time, as the driver reads it.
     */
    static String literal(Object value, DataCategory category) throws SfException {
        // Without a category, the value's own Java type decides how it is written.
        DataCategory as = category == null ? categoryOf(value) : category;
        String text = ValueConverter.toText(value, "");
        switch (as) {
            case TEXT:
                // The value it's is written as 'it\'s', and a line break as \n.
                return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\t", "\\t") + "'";
            case NUMBER:
                if (value instanceof Number || value instanceof String) {
                    try {
                        // The text is trimmed and written in plain notation, so "1E+3" becomes
                        // 1000. A Boolean or a Date is not accepted as a number.
                        return new BigDecimal(text.trim()).toPlainString();
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
                break;
            case BOOLEAN:
                if (value instanceof Boolean || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    // TRUE and "False" are written as true and false.
                    return text.toLowerCase();
                }
                break;
            case DATE:
                // Only text already in the form yyyy-MM-dd is accepted as a date.
                if ((value instanceof java.sql.Date || value instanceof String) && text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return text;
                }
                break;
            case DATETIME:
                // java.sql.Date and java.sql.Time are refused here, because they hold only a date
                // or only a time.
                if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
                    return datetime(((java.util.Date) value).toInstant());
                }
                // Text that already has Z or an offset is passed through unchanged.
                if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})")) {
                    return text;
                }
                if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?)?")) {
                    // Text without a zone is read in the JVM's zone. With the JVM at +01:00,
                    // "2024-01-31" is written as 2024-01-30T23:00:00Z.
                    return datetime(Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text).toInstant());
                }
                break;
            default:
                break;
        }
        // SQL state 0A000 is the signal that the driver evaluates the condition itself.
        throw new SfException(Messages.format("The value {0} cannot be written in SOQL for a {1} field.", text,
                as.name().toLowerCase()), "0A000", 0);
    }

    // SOQL datetimes have whole seconds.
    private static String datetime(Instant instant) throws SfException {
        // For example, 10:00:00.5 is refused rather than rounded.
        if (instant.getNano() != 0) {
            throw new SfException(Messages.format("The datetime {0} has fractions of a second, which SOQL does not write.", instant), "0A000", 0);
        }
        return SOQL_DATETIME.format(instant);
    }

    private static DataCategory categoryOf(Object value) {
        if (value instanceof Number) {
            return DataCategory.NUMBER;
        } else if (value instanceof Boolean) {
            return DataCategory.BOOLEAN;
        } else if (value instanceof java.sql.Date) {
            return DataCategory.DATE;
        } else if (value instanceof java.util.Date) {
            return DataCategory.DATETIME;
        }
        return value instanceof String ? DataCategory.TEXT : DataCategory.OTHER;
    }

    private static SfException unsupported(ExpressionContext context) {
        return unsupported(context.getRoot());
    }

    static SfException unsupported(Object part) {
        return new SfException(Messages.format("SOQL cannot express {0}; the driver evaluates it.", part), "0A000", 0);
    }
}
