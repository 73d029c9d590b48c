package CyroLor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Collections;
import java.util.List;

/**
 * Runs SQL for one connection. prepare parses a text and runs the passes that make it ready:
 * default catalog and schema, select-list aliases in GROUP BY, HAVING and ORDER BY, IS [NOT]
 * DISTINCT FROM, and the rewrite rules. execute runs it as often as asked, each time with the
 * values bound then; IN sub-queries run at that time, since their criteria may hold parameters.
 */
public final class StatementRunner implements StatementVisitor, QueryContext {
    private static final List<ClauseRule> CLAUSE_RULES = Collections.<ClauseRule>singletonList(new TimestampAddRewriter());

    private final ConnectionSettings2 settings;
    private final QueryEvaluator evaluator = new QueryEvaluator(this);
    private ResultTable result;

    public StatementRunner(ConnectionSettings2 settings) {
        this.settings = settings;
    }

    public SqlCommand prepare(String sql) throws SQLException {
        try {
            SqlCommand command = SqlParser.parse(sql);
            if (command instanceof RowSource) {
                RowSource rowSource = (RowSource) command;
                Statement statement = Statement.of(rowSource);
                List<Exception> errors = new ArrayList<Exception>();
                new ReferenceQualifier(null, errors).visit(rowSource, settings, statement);
                for (QueryBlock block : blocks(rowSource)) {
                    for (RewriteOperation operation : RewriteOperation.values()) {
                        AliasReplacementVisitor aliases = new AliasReplacementVisitor(this, errors, operation);
                        if (aliases.shouldVisit(block)) {
                            aliases.visit(block, statement);
                        }
                    }
                }
                DistinctFromVisitor distinctFrom = new DistinctFromVisitor(settings, errors);
                if (distinctFrom.accepts(rowSource)) {
                    distinctFrom.visit(rowSource, statement);
                }
                RewriteVisitor rewrite = new RewriteVisitor(settings, settings, null, errors, CLAUSE_RULES);
                if (rewrite.accepts(rowSource)) {
                    rewrite.visit(rowSource, new TraversalState(statement));
                }
                if (!errors.isEmpty()) {
                    throw errors.get(0);
                }
            }
            return command;
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    public int getParameterCount(SqlCommand command) {
        return command instanceof RowSource ? ((RowSource) command).getBindings().size() : 0;
    }

    // index counts from 1, as JDBC does.
    public void bind(SqlCommand command, int index, Object value) throws SQLException {
        if (index < 1 || index > getParameterCount(command)) {
            throw new SQLException(Messages.format("The parameter index {0} is out of range.", index), "07009");
        }
        ((RowSource) command).getBindings().get(index - 1).setValue(value);
    }

    public void clearBindings(SqlCommand command) {
        if (command instanceof RowSource) {
            for (Binding binding : ((RowSource) command).getBindings()) {
                binding.clear();
            }
        }
    }

    // The rows of a query, or null when the command returns none.
    public ResultTable execute(SqlCommand command) throws SQLException {
        result = null;
        try {
            command.accept(this);
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
        return result;
    }

    @Override
    public void visit(RowSource statement) throws Exception {
        if (statement instanceof ObjectDescription) {
            result = runQuery((ObjectDescription) statement);
        } else if (statement instanceof ExecCommand) {
            result = runProcedure((ExecCommand) statement);
        } else {
            readTable(statement.getTable(), null);
        }
    }

    @Override
    public ResultTable runQuery(ObjectDescription query) throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        Statement statement = Statement.of(query);
        for (QueryBlock block : blocks(query)) {
            SubQueryCriteriaNode criteria = new SubQueryCriteriaNode(this, errors);
            if (criteria.accepts(block)) {
                criteria.apply(block, statement);
            }
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        return evaluator.run(query);
    }

    // The rows of a table: a view or system table of the schema scripts, or a table of the org.
    // The query, when the table is its only source, gives the inputs a script reads from WHERE.
    ResultTable readTable(TableReference table, QueryBlock query) throws Exception {
        String name = table.getName();
        if (!name.equalsIgnoreCase("Sys_Data") && FinancialForceSchemas.getDefault().hasSchema(name + ".RSD")) {
            return readScript(name, query);
        }
        return readObject(table, query);
    }

    // The rows of an object, page by page through Sys_Data (salesforceadoSelect). The plan decides
    // what the SOQL query does; when it does it all, its rows come back marked so.
    private ResultTable readObject(TableReference table, QueryBlock query) throws Exception {
        ServiceContext connection = (ServiceContext) settings;
        ColumnSet columns = ConfigParser.loadColumnSet(connection, table.getName());
        QueryBlock block = query != null ? query : SqlParser.selectAll(table, null);
        SoqlPlan plan = SoqlPlan.plan(connection, block, columns, new RecordMap());
        RequestContext context = new RequestContext(new RequestOptions(connection, new RecordMap()));
        context.setAttribute("query", new QueryHolder(block));
        context.setAttribute("soqlplan", plan);
        RecordMap where = new RecordMap();
        if (query != null) {
            collectInputs(query.getWhere(), where);
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("Table", columns.getTableName());
        if (where.get("SOQL") != null) {
            params.put("SOQL", where.get("SOQL"));
        }
        PagedResultSet cursor = new PagedResultSet(new QueryInfo("SYS_DATA.RSD", "GET"), connection, context, params,
                new StatementHandle(), new ResultOptions(false), null, 0);
        List<RecordMap> records;
        try {
            records = cursor.readAll(0);
        } finally {
            cursor.close();
        }
        String[] names = plan.getResultColumns();
        List<ResultColumn> result = new ArrayList<ResultColumn>();
        if (names == null) {
            for (Column column : columns.getColumns()) {
                result.add(new ResultColumn(null, column.getName(), column.getType() == Types.OTHER ? Types.VARCHAR : column.getType()));
            }
        } else {
            for (String name : names) {
                Column column = columns.getColumn(name);
                result.add(new ResultColumn(null, name, column == null ? Types.NULL : column.getType()));
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap record : records) {
            Object[] row = new Object[result.size()];
            for (int i = 0; i < row.length; i++) {
                ResultColumn column = result.get(i);
                String text = record.get(column.getName());
                // An aggregate (expr0...) is a number, but MIN and MAX of a text field.
                row[i] = column.getType() != Types.NULL ? column.parse(text)
                        : text == null || !text.matches("-?\\d+(\\.\\d+)?") ? text : Literal.toNumber(text);
            }
            rows.add(row);
        }
        // The SOQL pseudo column reads back as the SOQL that the statement gave.
        if (names == null && where.get("SOQL") != null) {
            result.add(new ResultColumn(null, "SOQL", Types.VARCHAR));
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, Arrays.copyOf(rows.get(i), result.size()));
                rows.get(i)[result.size() - 1] = where.get("SOQL");
            }
        }
        return new ResultTable(result.toArray(new ResultColumn[0]), rows).done(plan.isComplete(), names != null);
    }

    // The columns are the script's attributes, then its inputs, which read back as the value the
    // WHERE clause gave them; a script that declares none has the names of its records.
    private ResultTable readScript(String name, QueryBlock query) throws Exception {
        RecordMap inputs = new RecordMap();
        if (query != null) {
            collectInputs(query.getWhere(), inputs);
        }
        RequestContext context = new RequestContext(new RequestOptions((ServiceContext) settings, inputs));
        context.setAttribute("query", query == null ? null : new QueryHolder(query));
        List<RecordMap> records = ScriptEngine.run(name, "GET", context);
        ScriptInfo info = ScriptEngine.info(name);
        List<ResultColumn> columns = new ArrayList<ResultColumn>();
        for (List<RecordMap> declared : Arrays.asList(info.getColumns(), info.getInputs())) {
            for (RecordMap column : declared) {
                String columnName = column.get("name").replace("#", "");
                if (!columnName.equals("*")) {
                    columns.add(new ResultColumn(null, columnName, ResultColumn.typeOfXsd(column.get("xs:type"))));
                }
            }
        }
        if (columns.isEmpty() && !records.isEmpty()) {
            for (String recordName : records.get(0).names()) {
                columns.add(new ResultColumn(null, recordName, Types.VARCHAR));
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap record : records) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                String column = columns.get(i).getName();
                row[i] = columns.get(i).parse(record.count(column) > 0 ? record.get(column) : inputs.get(column));
            }
            rows.add(row);
        }
        return new ResultTable(columns.toArray(new ResultColumn[0]), rows);
    }

    // The records of a stored procedure, in the columns its script declares as outputs. Inputs
    // that are not given take their declared default; a required one must be given.
    ResultTable runProcedure(ExecCommand exec) throws Exception {
        RecordMap named = exec.getNamedInputs();
        String script = exec.getProcedure() + ".rsb";
        if (!FinancialForceSchemas.getDefault().hasSchema(script)) {
            throw new SfException(Messages.format("Unknown stored procedure '{0}'.", exec.getProcedure()), "42000", 0);
        }
        ScriptInfo info = ScriptEngine.info(script);
        RecordMap inputs = new RecordMap();
        for (int i = 0; i < exec.getValues().size(); i++) {
            String name = exec.getNames().get(i);
            if (name == null) {
                if (i >= info.getInputs().size()) {
                    throw new SfException(Messages.format("The procedure {0} takes {1} input(s).", exec.getProcedure(), info.getInputs().size()), "07009", 0);
                }
                name = info.getInputs().get(i).get("name");
            }
            inputs.put(name, ValueConverter.toText(exec.getValues().get(i).evaluate(null), null));
        }
        for (String name : named.names()) {
            inputs.put(name, named.get(name));
        }
        for (RecordMap input : info.getInputs()) {
            String name = input.get("name");
            if (inputs.get(name) == null && input.get("default") != null) {
                inputs.put(name, input.get("default"));
            } else if (inputs.get(name) == null && SettingsUtil.toBoolean(input.get("required"), false)) {
                throw new SfException(Messages.format("The input '{0}' of {1} is required.", name, exec.getProcedure()), "07002", 0);
            }
        }
        RequestContext context = new RequestContext(new RequestOptions((ServiceContext) settings, inputs));
        // An operation finds a stream as the attribute stream:Name, such as stream:Content.
        for (java.util.Map.Entry<String, Object> stream : exec.getStreams().entrySet()) {
            context.setAttribute("stream:" + stream.getKey(), stream.getValue());
        }
        List<RecordMap> records = ScriptEngine.run(script, "GET", context);
        List<ResultColumn> columns = new ArrayList<ResultColumn>();
        for (RecordMap output : info.getOutputs()) {
            if (!output.get("name").equals("*")) {
                columns.add(new ResultColumn(null, output.get("name").replace("#", ""), ResultColumn.typeOfXsd(output.get("xs:type"))));
            }
        }
        if (columns.isEmpty() && !records.isEmpty()) {
            for (String name : records.get(0).names()) {
                columns.add(new ResultColumn(null, name, Types.VARCHAR));
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap record : records) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = columns.get(i).parse(record.get(columns.get(i).getName()));
            }
            rows.add(row);
        }
        return new ResultTable(columns.toArray(new ResultColumn[0]), rows);
    }

    // column = value under AND, with a constant or a bound value.
    private static void collectInputs(Condition where, RecordMap inputs) throws Exception {
        if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
            collectInputs(((BinaryCondition) where).getLeft(), inputs);
            collectInputs(((BinaryCondition) where).getRight(), inputs);
        } else if (where instanceof ComparisonPredicate && ((ComparisonPredicate) where).getOperator() == ComparisonOperator.EQUAL) {
            ComparisonPredicate p = (ComparisonPredicate) where;
            if (p.getLeft() instanceof ColumnField && (p.getRight() instanceof Literal || p.getRight() instanceof Binding)) {
                inputs.put(p.getLeft().getName(), ValueConverter.toText(p.getRight().evaluate(null), null));
            }
        }
    }

    // The select blocks of a statement: those of a UNION, of the derived tables and its own.
    private static List<QueryBlock> blocks(RowSource rowSource) {
        List<QueryBlock> blocks = new ArrayList<QueryBlock>();
        if (rowSource instanceof SetOperation) {
            blocks.addAll(blocks(((SetOperation) rowSource).getLeft()));
            blocks.addAll(blocks(((SetOperation) rowSource).getRight()));
        } else if (rowSource instanceof QueryBlock) {
            addDerived(rowSource.getTable(), blocks);
            blocks.add((QueryBlock) rowSource);
        }
        return blocks;
    }

    private static void addDerived(TableReference table, List<QueryBlock> blocks) {
        for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
            if (table.getQuery() != null) {
                blocks.addAll(blocks(table.getQuery()));
            }
            addDerived(table.getNestedTable(), blocks);
        }
    }
}
