/*
 * Evaluates a function call in an SQL expression tree. evaluate first checks the name, without
 * regard to case, against the five aggregate names: aggregates fold over the rows of the group
 * held by the EvaluationContext, while any other name is resolved through SqlFunction.forName and
 * gets its arguments evaluated left to right against the same context. The distinct flag is set
 * after construction and only changes the aggregate path. visitChildren hands a visitor on to the
 * argument list.
 */
package CyroLor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A call of an SQL function or of an aggregate. An aggregate reads the rows of the group; the
 * scalar functions are looked up by name.
 */
final class FunctionCall extends SqlExpression {
    /**
     * Names are stored upper-case; isAggregate upper-cases the call's name, so count(x) matches
     * too.
     */
    private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX"));

    private final String name;
    private final ExpressionList args;
    private boolean distinct;

    FunctionCall(String name, ExpressionList args) {
        this.name = name;
        this.args = args;
    }

    FunctionCall(String name, String alias, ExpressionList args) {
        this(name, args);
        setAlias(alias);
    }

    @Override
    public String getName() {
        return name;
    }

    ExpressionList getArguments() {
        return args;
    }

    void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    boolean isDistinct() {
        return distinct;
    }

    boolean isAggregate() {
        return AGGREGATES.contains(name.toUpperCase());
    }

    @Override
    protected void visitChildren(Visitor visitor) throws Exception {
        args.visit(visitor);
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        if (isAggregate()) {
            return aggregate(context);
        }
        SqlFunction function = SqlFunction.forName(name);
        if (function == null) {
            // An unknown name fails only when evaluated, not when the call is built.
            throw new SfException(Messages.format("Unknown function '{0}'.", name), "42000", 0);
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(i).evaluate(context);
        }
        return function.evaluate(context, values);
    }

    // Nulls are skipped, as SQL does; COUNT(*) counts every row.
    private Object aggregate(EvaluationContext context) throws Exception {
        List<Object[]> group = context.getGroup();
        // A null group means the context holds no grouped rows, so the aggregate is refused.
        if (group == null) {
            throw new SfException(Messages.format("The aggregate {0} is not allowed here.", name), "42000", 0);
        }
        String fn = name.toUpperCase();
        // COUNT(*) is recognised by a lone all-columns field; each row then yields TRUE, so no row
        // is skipped as null.
        boolean star = args.size() == 1 && args.get(0) instanceof ColumnField && ((ColumnField) args.get(0)).isAllColumns();
        if (args.size() != 1) {
            throw new SfException(Messages.format("The aggregate {0} takes one argument.", name), "42000", 0);
        }
        Set<Object> seen = new HashSet<Object>();
        long count = 0;
        Object best = null;
        BigDecimal sum = BigDecimal.ZERO;
        for (Object[] row : group) {
            Object value = star ? Boolean.TRUE : args.get(0).evaluate(context.forRow(row));
            // With DISTINCT, a repeated value fails seen.add and is skipped: values 2, 2, null, 3
            // count 3 plainly and 2 with DISTINCT.
            if (value == null || (distinct && !seen.add(value))) {
                continue;
            }
            count++;
            if (fn.equals("MIN") || fn.equals("MAX")) {
                // On the first value c stays 0, and the null test on best takes that value.
                int c = best == null ? 0 : ValueConverter.compare(value, best);
                if (best == null || (fn.equals("MIN") ? c < 0 : c > 0)) {
                    best = value;
                }
            } else if (!fn.equals("COUNT")) {
                // Each value passes through a double and its decimal text into BigDecimal, so the
                // sum adds the printed double values exactly.
                sum = sum.add(new BigDecimal(NumericConverter.toDouble(value, 0) + ""));
            }
        }
        switch (fn) {
            case "COUNT": return count;
            case "MIN":
            case "MAX": return best;
            // An empty or all-null group gives null for SUM, AVG, MIN and MAX, but 0 for COUNT.
            case "SUM": return count == 0 ? null : sum.stripTrailingZeros();
            // Only AVG reaches here; DECIMAL64 keeps 16 digits, so 1, 2, 2 give 5 / 3 =
            // 1.666666666666667, and 2, 4 give 3.
            default: return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), java.math.MathContext.DECIMAL64).stripTrailingZeros();
        }
    }

    @Override
    public String toString() {
        return name + "(" + (distinct ? "DISTINCT " : "") + args + ")";
    }
}
