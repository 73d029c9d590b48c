/*
 * Evaluates a SELECT or UNION on this side over rows that the statement runner supplies for each
 * base table. run sends set operations to union; for a query block it builds the FROM rows (from,
 * factor and join, recursing through run for queries in FROM). It then returns the server's rows
 * as they stand when they already are the answer, or else filters by WHERE, groups, projects,
 * removes duplicates, and hands the rows to order for ORDER BY, OFFSET and LIMIT. The only state
 * is the runner, and output column types are settled only after the rows are evaluated.
 */
package CyroLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates a query on this side: joins, WHERE, GROUP BY with the aggregates, HAVING, the
 * select list, DISTINCT, ORDER BY and LIMIT, over the rows that the runner reads for each table.
 */
final class QueryEvaluator {
    private final StatementRunner runner;

    QueryEvaluator(StatementRunner runner) {
        this.runner = runner;
    }

    ResultTable run(ObjectDescription query) throws Exception {
        if (query instanceof SetOperation) {
            return union((SetOperation) query);
        }
        QueryBlock block = (QueryBlock) query;
        // A query without FROM reads a single row with no columns, so a select such as SELECT 1+1
        // yields exactly one row.
        ResultTable source = block.getTable() == null
                ? new ResultTable(new ResultColumn[0], Collections.singletonList(new Object[0])) : from(block.getTable(), block);
        // The server already gave the select's own result, so no WHERE, grouping or projection
        // runs here.
        if (source.isAnswer()) {
            return answer(block, source);
        }
        ResultColumn[] columns = source.getColumns();
        // Each row whose WHERE is true becomes a context; these contexts are what grouping,
        // projection and ORDER BY expressions evaluate against.
        List<EvaluationContext> contexts = new ArrayList<EvaluationContext>();
        for (Object[] row : source.getRows()) {
            EvaluationContext context = new EvaluationContext(columns, row, null);
            if (block.getWhere() == null || block.getWhere().isTrue(context)) {
                contexts.add(context);
            }
        }
        // Grouping runs on GROUP BY or on an aggregate in the select list or HAVING; afterwards
        // each context stands for one group.
        if (!block.getGroupBy().isEmpty() || hasAggregate(block)) {
            contexts = group(block, columns, contexts);
        }

        List<SqlExpression> items = new ArrayList<SqlExpression>();
        List<ResultColumn> output = new ArrayList<ResultColumn>();
        for (SelectItem item : block.getSelectList()) {
            SqlExpression e = (SqlExpression) item;
            // A * expands to every source column, or with a qualifier only to that table's columns
            // (matched case-insensitively), keeping each column's own table and type.
            if (e instanceof ColumnField && ((ColumnField) e).isAllColumns()) {
                for (ResultColumn column : columns) {
                    if (e.getTableName() == null || e.getTableName().equalsIgnoreCase(column.getTable())) {
                        items.add(new ColumnField(column.getTable(), column.getName()));
                        output.add(column);
                    }
                }
                continue;
            }
            items.add(e);
            // The type may come back as Types.NULL here; withTypes fills it in from the values.
            output.add(new ResultColumn(null, e.hasAlias() ? e.getAlias() : e.getName(), declaredType(e, columns)));
        }

        List<Object[]> rows = new ArrayList<Object[]>();
        List<EvaluationContext> kept = new ArrayList<EvaluationContext>();
        // Arrays.asList views compare by element, so DISTINCT keeps the first of rows with equal
        // values; kept stays parallel to rows so ORDER BY can evaluate over the rows before the
        // select.
        Set<List<Object>> seen = new HashSet<List<Object>>();
        for (EvaluationContext context : contexts) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).evaluate(context);
            }
            if (!block.isDistinct() || seen.add(Arrays.asList(values))) {
                rows.add(values);
                kept.add(context);
            }
        }
        ResultColumn[] outputColumns = withTypes(output, rows);
        // source.isComplete() is passed as limited, so rows the server already cut are not cut
        // again by OFFSET and LIMIT.
        return order(query, outputColumns, rows, kept, source.isComplete());
    }

    private ResultTable union(SetOperation operation) throws Exception {
        ResultTable left = run(operation.getLeft());
        ResultTable right = run(operation.getRight());
        // Only the column counts are compared, not the types; the result takes the left query's
        // columns.
        if (left.getColumns().length != right.getColumns().length) {
            throw new SfException(Messages.get("The queries of a UNION must select the same number of columns."), "21000", 0);
        }
        List<Object[]> rows = new ArrayList<Object[]>(left.getRows());
        rows.addAll(right.getRows());
        if (!operation.isAll()) {
            Set<List<Object>> seen = new HashSet<List<Object>>();
            // The set keeps the first occurrence of each row, so left rows win over equal right
            // rows.
            rows.removeIf(row -> !seen.add(Arrays.asList(row)));
        }
        // With no contexts, ORDER BY expressions are evaluated over the output columns.
        return order(operation, left.getColumns(), rows, null, false);
    }

    // The server's rows are the answer: each column is a select item, named as the select names it.
    private static ResultTable answer(QueryBlock block, ResultTable source) {
        // Column i takes its name from select item i and its type from the server's column i.
        ResultColumn[] columns = new ResultColumn[source.getColumns().length];
        for (int i = 0; i < columns.length; i++) {
            SqlExpression item = (SqlExpression) block.getSelectList().get(i);
            columns[i] = new ResultColumn(null, item.hasAlias() ? item.getAlias() : item.getName(), source.getColumns()[i].getType());
        }
        return new ResultTable(columns, source.getRows());
    }

    // Sorted by the ORDER BY items, then cut by OFFSET and LIMIT. An item is the position of an
    // output column, an output column's name, or an expression over the rows before the select.
    private ResultTable order(ObjectDescription query, ResultColumn[] columns, List<Object[]> rows,
            List<EvaluationContext> contexts, boolean limited) throws Exception {
        // Keys are computed once per row and paired with it as [keys, row], so sorting compares
        // them without evaluating again.
        List<Object[]> keyed = new ArrayList<Object[]>();
        for (int r = 0; r < rows.size(); r++) {
            EvaluationContext outputContext = new EvaluationContext(columns, rows.get(r), null);
            Object[] keys = new Object[query.getOrderBy().size()];
            for (int k = 0; k < keys.length; k++) {
                SqlExpression e = query.getOrderBy().get(k).getExpression();
                int position = position(e, columns);
                // A position or output name reads the output row, e.g. ORDER BY 2 reads value
                // index 1; anything else is evaluated over that row's context.
                keys[k] = position >= 0 ? rows.get(r)[position]
                        : e.evaluate(contexts == null ? outputContext : contexts.get(r));
            }
            keyed.add(new Object[] {keys, rows.get(r)});
        }
        // The comparator cannot throw a checked exception, so a failed comparison counts as equal
        // and the first failure is thrown after the sort.
        final List<Exception> failures = new ArrayList<Exception>();
        keyed.sort((a, b) -> {
            for (int k = 0; k < query.getOrderBy().size(); k++) {
                Object x = ((Object[]) a[0])[k];
                Object y = ((Object[]) b[0])[k];
                // Nulls come first, as the lowest values.
                int c;
                try {
                    c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ValueConverter.compare(x, y);
                } catch (SfException e) {
                    failures.add(e);
                    c = 0;
                }
                if (c != 0) {
                    // Negating the result also moves nulls last for DESC.
                    return query.getOrderBy().get(k).isDescending() ? -c : c;
                }
            }
            return 0;
        });
        if (!failures.isEmpty()) {
            throw failures.get(0);
        }
        // Rows that the server limited are not limited again: its OFFSET is done.
        int offset = query.getOffset() == null || limited ? 0 : count(query.getOffset());
        int limit = query.getLimit() == null || limited ? Integer.MAX_VALUE : count(query.getLimit());
        List<Object[]> result = new ArrayList<Object[]>();
        for (int r = offset; r < keyed.size() && result.size() < limit; r++) {
            result.add((Object[]) keyed.get(r)[1]);
        }
        return new ResultTable(columns, result);
    }

    private static int position(SqlExpression e, ResultColumn[] columns) throws Exception {
        if (e instanceof Literal && ((Literal) e).getType() == LiteralType.NUMBER) {
            // Positions are 1-based and truncated, so 2.7 reads as 2; 0 or a position past the
            // last column fails with 42000.
            int position = (int) NumericConverter.toDouble(e.evaluate(null), 0);
            if (position < 1 || position > columns.length) {
                throw new SfException(Messages.format("ORDER BY position {0} is not in the select list.", position), "42000", 0);
            }
            return position - 1;
        }
        // An unqualified name matches the first output column that has no table, ignoring case;
        // columns expanded from * keep their table and so are not matched here.
        if (e instanceof ColumnField && e.getTableName() == null) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].getTable() == null && columns[i].getName().equalsIgnoreCase(e.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int count(SqlExpression e) throws Exception {
        // Evaluated over a context with no columns and no row; a negative value becomes 0, so
        // LIMIT -5 returns no rows.
        return Math.max(0, (int) NumericConverter.toDouble(e.evaluate(new EvaluationContext(new ResultColumn[0], null, null)), 0));
    }

    // One context per group, holding the group's rows. Without GROUP BY all rows are one group,
    // even when there are none, so that COUNT(*) gives 0.
    private static List<EvaluationContext> group(QueryBlock block, ResultColumn[] columns,
            List<EvaluationContext> contexts) throws Exception {
        // The map keeps groups in the order of their first row, and rows with equal key lists
        // share one group.
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
        if (block.getGroupBy().isEmpty()) {
            // Seeding the empty key yields one group even when no row passed WHERE.
            groups.put(Collections.emptyList(), new ArrayList<Object[]>());
        }
        for (EvaluationContext context : contexts) {
            List<Object> key = new ArrayList<Object>();
            for (SqlExpression e : block.getGroupBy()) {
                key.add(e.evaluate(context));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(context.getRow());
        }
        List<EvaluationContext> result = new ArrayList<EvaluationContext>();
        for (List<Object[]> rows : groups.values()) {
            // The context's row is the group's first row, or null for an empty group; its row list
            // feeds the aggregates.
            EvaluationContext context = new EvaluationContext(columns, rows.isEmpty() ? null : rows.get(0), rows);
            // HAVING is applied per group here, not in run.
            if (block.getHaving() == null || block.getHaving().isTrue(context)) {
                result.add(context);
            }
        }
        return result;
    }

    private static boolean hasAggregate(QueryBlock block) throws Exception {
        final boolean[] found = new boolean[1];
        Visitor finder = e -> {
            // Only the select list and HAVING are searched; an aggregate only in ORDER BY does not
            // start grouping.
            found[0] |= e instanceof FunctionCall && ((FunctionCall) e).isAggregate();
            return e;
        };
        for (SelectItem item : block.getSelectList()) {
            ((SqlExpression) item).visit(finder);
        }
        if (block.getHaving() != null) {
            block.getHaving().visit(finder);
        }
        return found[0];
    }

    // A column keeps its table's type and a function gives its own; for the rest the values tell.
    private static int declaredType(SqlExpression e, ResultColumn[] columns) throws SfException {
        if (e instanceof ColumnField) {
            // The column's type is looked up by the same name resolution that evaluation uses.
            return columns[new EvaluationContext(columns, null, null).indexOf(e.getTableName(), e.getName())].getType();
        }
        if (e instanceof FunctionCall) {
            // A known function's declared type wins; otherwise COUNT is BIGINT, SUM and AVG
            // DECIMAL, and MIN and MAX take their first argument's type.
            SqlFunction function = SqlFunction.forName(e.getName());
            if (function != null) {
                return function.getType();
            }
            switch (e.getName().toUpperCase()) {
                case "COUNT": return Types.BIGINT;
                case "SUM":
                case "AVG": return Types.DECIMAL;
                case "MIN":
                case "MAX": return declaredType(((FunctionCall) e).getArguments().get(0), columns);
                default: break;
            }
        }
        // Types.NULL marks the type as unknown until withTypes looks at the values.
        return Types.NULL;
    }

    private static ResultColumn[] withTypes(List<ResultColumn> output, List<Object[]> rows) {
        ResultColumn[] columns = new ResultColumn[output.size()];
        for (int i = 0; i < columns.length; i++) {
            ResultColumn c = output.get(i);
            int type = c.getType();
            // The first non-null value decides; a column with only nulls, or no rows, becomes
            // VARCHAR.
            for (int r = 0; type == Types.NULL && r < rows.size(); r++) {
                type = rows.get(r)[i] == null ? Types.NULL : ResultColumn.typeOf(rows.get(r)[i]);
            }
            columns[i] = new ResultColumn(c.getTable(), c.getName(), type == Types.NULL ? Types.VARCHAR : type);
        }
        return columns;
    }

    // The rows of the FROM clause, each table joined to those before it.
    private ResultTable from(TableReference table, QueryBlock block) throws Exception {
        // The block goes to the runner only for a lone table with no joins, so what it reads can
        // be shaped by that query.
        ResultTable rows = factor(table, table.getJoin() == null ? block : null);
        // Each joined table carries the next join, forming a chain applied left to right.
        for (Join join = table.getJoin(); join != null; join = join.getTable().getJoin()) {
            rows = join(rows, factor(join.getTable(), null), join);
        }
        return rows;
    }

    private ResultTable factor(TableReference table, QueryBlock block) throws Exception {
        if (table.getQuery() != null) {
            // A query in FROM runs recursively, its columns tagged with the alias.
            return run(table.getQuery()).withTable(table.getAlias());
        }
        if (table.hasNestedTable()) {
            ResultTable rows = from(table.getNestedTable(), null);
            return table.getAlias() == null ? rows : rows.withTable(table.getAlias());
        }
        // The table's columns are tagged with its reference name so qualified fields resolve
        // against it.
        return runner.readTable(table, block).withTable(table.getReferenceName());
    }

    private static ResultTable join(ResultTable left, ResultTable right, Join join) throws Exception {
        int l = left.getColumns().length;
        int r = right.getColumns().length;
        ResultColumn[] columns = Arrays.copyOf(left.getColumns(), l + r);
        System.arraycopy(right.getColumns(), 0, columns, l, r);
        List<Object[]> rows = new ArrayList<Object[]>();
        // Records which right rows matched at least once, for the RIGHT join pass.
        boolean[] rightMatched = new boolean[right.getRows().size()];
        for (Object[] a : left.getRows()) {
            boolean matched = false;
            for (int j = 0; j < right.getRows().size(); j++) {
                // Every left and right pair is concatenated and tested; with no condition every
                // pair is kept, e.g. 3 left rows and 4 right rows give 12.
                Object[] row = Arrays.copyOf(a, l + r);
                System.arraycopy(right.getRows().get(j), 0, row, l, r);
                if (join.getCondition() == null || join.getCondition().isTrue(new EvaluationContext(columns, row, null))) {
                    rows.add(row);
                    matched = true;
                    rightMatched[j] = true;
                }
            }
            if (!matched && join.getJoinType() == JoinType.LEFT) {
                // An unmatched left row is kept with nulls in the right columns.
                rows.add(Arrays.copyOf(a, l + r));
            }
        }
        for (int j = 0; join.getJoinType() == JoinType.RIGHT && j < rightMatched.length; j++) {
            if (!rightMatched[j]) {
                // An unmatched right row gets nulls in the left columns and comes after all other
                // rows.
                Object[] row = new Object[l + r];
                System.arraycopy(right.getRows().get(j), 0, row, l, r);
                rows.add(row);
            }
        }
        return new ResultTable(columns, rows);
    }
}
