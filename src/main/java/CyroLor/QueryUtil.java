package CyroLor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers that the push-down asks about a query and its object.
 */
final class QueryUtil {
    // The driver's own tables: their scripts read them, not a SOQL query.
    private static final List<String> SPECIAL_OBJECTS = Arrays.asList("formulas", "picklistvalues",
            "polymorphiccolumnsrelationships", "tablerelationships");

    private QueryUtil() {
    }

    static boolean isSpecialObject(String name) {
        // The name is matched in any case; any name starting with sys_, such as SYS_DATA, is
        // special.
        return name != null && (SPECIAL_OBJECTS.contains(name.toLowerCase()) || name.toLowerCase().startsWith("sys_"));
    }

    // COUNT(*) counts rows; COUNT(field) needs a field that SOQL counts.
    static boolean isCountable(ServiceContext context, String table, FunctionCall count) throws SfException {
        ExpressionList args = count.getArguments();
        // Only a single * argument counts as COUNT(*).
        if (args.size() == 1 && args.get(0) instanceof ColumnField && ((ColumnField) args.get(0)).isAllColumns()) {
            return true;
        }
        return areArgumentsCountable(context, table, args);
    }

    // Each argument is a field of the table that SOQL can count: not long text, binary or compound.
    static boolean areArgumentsCountable(ServiceContext context, String table, ExpressionList args) throws SfException {
        ColumnSet columns = ConfigParser.loadColumnSet(context, table);
        for (SqlExpression arg : args) {
            Column c = arg instanceof ColumnField ? columns.getColumn(arg.getName()) : null;
            // An argument that is not a field, a field the table lacks, or a field of category
            // OTHER cannot be counted.
            if (c == null || c.getDataType().getCategory() == DataCategory.OTHER) {
                return false;
            }
        }
        // With no arguments nothing is counted.
        return !args.isEmpty();
    }

    // The java.sql.Types code of what an aggregate reads (ofArgument) or of what it gives.
    static int aggregateCode(ExprEvaluator evaluator, ExprContext scope, ObjectDescription query, FunctionCall function, boolean ofArgument) throws SfException {
        // With ofArgument, SUM(Amount) gives the type of Amount. A function with no arguments
        // gives its own type.
        return evaluator.typeOf(ofArgument && !function.getArguments().isEmpty() ? function.getArguments().get(0) : function);
    }

    // The fields that a command reads from its table, named as the command writes them.
    static ColumnInfo describeColumns(SqlCommand command) throws SfException {
        final List<String> names = new ArrayList<String>();
        if (!(command instanceof RowSource) || ((RowSource) command).getTable() == null) {
            // A command without a table reads no fields, and not all of them.
            return new ColumnInfo(null, names, false);
        }
        RowSource rowSource = (RowSource) command;
        final String reference = rowSource.getTable().getReferenceName();
        boolean all = false;
        if (rowSource instanceof QueryBlock) {
            for (SelectItem item : ((QueryBlock) rowSource).getSelectList()) {
                // Only * or the table's own T.* sets all; another table's .* does not.
                all |= item instanceof ColumnField && ((ColumnField) item).isAllColumns() && ownField((ColumnField) item, reference);
            }
        }
        visit(expressions(rowSource), e -> {
            if (e instanceof ColumnField && !((ColumnField) e).isAllColumns() && ownField((ColumnField) e, reference)
                    && !SettingsUtil.containsName(names, e.getName(), true)) {
                names.add(e.getName());
            }
            return e;
        });
        return new ColumnInfo(rowSource.getObjectName(), names, all);
    }

    // The expressions of a statement's clauses: select list, WHERE, GROUP BY, HAVING, ORDER BY.
    static List<SqlExpression> expressions(RowSource rowSource) {
        List<SqlExpression> parts = new ArrayList<SqlExpression>();
        if (rowSource instanceof QueryBlock) {
            for (SelectItem item : ((QueryBlock) rowSource).getSelectList()) {
                parts.add((SqlExpression) item);
            }
        }
        parts.add(rowSource.getWhere());
        if (rowSource instanceof QueryBlock) {
            QueryBlock block = (QueryBlock) rowSource;
            parts.addAll(block.getGroupBy());
            parts.add(block.getHaving());
            for (OrderItem item : block.getOrderBy()) {
                parts.add(item.getExpression());
            }
        }
        // Clauses the statement does not have are left out.
        parts.removeIf(e -> e == null);
        return parts;
    }

    // A field of the table: unqualified, or qualified by the table's alias or name.
    static boolean ownField(ColumnField field, String reference) {
        // Owner.Name is not a field of the table unless Owner is the table's alias or name.
        return field.getTableName() == null || field.getTableName().equalsIgnoreCase(reference);
    }

    // A walk over expressions with a visitor that only reads.
    static void visit(List<? extends SqlExpression> expressions, Visitor visitor) throws SfException {
        try {
            for (SqlExpression e : expressions) {
                e.visit(visitor);
            }
        } catch (SfException error) {
            // An SfException passes through unchanged; any other failure becomes HY000 with the
            // failure as its cause.
            throw error;
        } catch (Exception error) {
            throw wrap(error);
        }
    }

    // The parts of a condition that AND joins at its top.
    static List<Condition> conjuncts(Condition condition) {
        List<Condition> parts = new ArrayList<Condition>();
        // Only the AND at the top is split: a AND (b OR c) gives [a, b OR c].
        if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == LogicalOperator.And) {
            parts.addAll(conjuncts(((BinaryCondition) condition).getLeft()));
            parts.addAll(conjuncts(((BinaryCondition) condition).getRight()));
        } else if (condition != null) {
            parts.add(condition);
        }
        return parts;
    }

    // The value of a constant or of a bound parameter.
    static Object valueOf(SqlExpression e) throws SfException {
        if (!(e instanceof Literal) && !(e instanceof Binding)) {
            throw new SfException(Messages.format("{0} is not a value.", e), "0A000", 0);
        }
        try {
            // No row is given, so only constants and bound parameters get here.
            return e.evaluate(null);
        } catch (SfException error) {
            throw error;
        } catch (Exception error) {
            throw wrap(error);
        }
    }

    private static SfException wrap(Exception error) {
        SfException wrapped = new SfException(error.getMessage(), "HY000", 0);
        wrapped.initCause(error);
        return wrapped;
    }
}
