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
    /**
     * One rule instance serves every runner and every prepare, and the list is immutable.
     */
    private static final List<ClauseRule> CLAUSE_RULES = Collections.<ClauseRule>singletonList(new TimestampAddRewriter());

    private final ConnectionSettings2 settings;
    private final QueryEvaluator evaluator = new QueryEvaluator(this);
    /**
     * The visit methods set this and execute hands it back, so a runner runs one command at a
     * time.
     */
    private ResultTable result;

    public StatementRunner(ConnectionSettings2 settings) {
        this.settings = settings;
    }

    public SqlCommand prepare(String sql) throws SQLException {
        try {
            SqlCommand command = SqlParser.parse(sql);
            // A command that is no RowSource skips every pass and comes back as parsed.
            if (command instanceof RowSource) {
                RowSource rowSource = (RowSource) command;
                Statement statement = Statement.of(rowSource);
                // The passes add their errors here instead of throwing, so all of them run; only
                // the first is thrown, after the last pass.
                List<Exception> errors = new ArrayList<Exception>();
                // Qualification runs before the other passes, so they see its changes.
                new ReferenceQualifier(null, errors).visit(rowSource, settings, statement);
                for (QueryBlock block : blocks(rowSource)) {
                    // Every rewrite operation gets its own visitor on every block, and a derived
                    // table's blocks come before the outer one.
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
        // A command that is no RowSource has 0 parameters, so any index fails here and the cast
        // below only meets a RowSource. 07009 is the SQLSTATE for an invalid descriptor index.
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
        // Both are reset first, so a command that sets neither, such as DDL, gives null and 0
        // instead of the previous command's.
        result = null;
        updateCount = 0;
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
        } else if (statement instanceof SqlTableDdl) {
            runTableDdl((SqlTableDdl) statement);
        } else if (isWrite(statement)) {
            // A single write is a batch of one entry with the values bound now, and its one count
            // is the update count.
            updateCount = write(statement, Collections.singletonList(rowsToWrite(statement)))[0];
        }
    }

    @Override
    public ResultTable runQuery(ObjectDescription query) throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        Statement statement = Statement.of(query);
        // IN sub-queries run here, on every execute, so they see the values bound now.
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

    // The rows of a table: a #TEMP table of the connection's local store, a view or system table of
    // the schema scripts, or a table of the org.
    // The query, when the table is its only source, gives the inputs a script reads from WHERE.
    ResultTable readTable(TableReference table, QueryBlock query) throws Exception {
        String name = table.getName();
        // The match ignores case, so Orders#temp also reads the local store.
        if (name.toUpperCase().endsWith("#TEMP")) {
            return ((ServiceContext) settings).getConnection().read(name);
        }
        if (ScriptEngine.hasTable(name)) {
            return readScript(name, query);
        }
        return readObject(table, query);
    }

    // The rows of an object, page by page through Sys_Data (salesforceadoSelect). The plan decides
    // what the SOQL query does; when it does it all, its rows come back marked so.
    private ResultTable readObject(TableReference table, QueryBlock query) throws Exception {
        ServiceContext connection = (ServiceContext) settings;
        // Offline, the cache database answers without logging in.
        if (connection.getBoolean("Offline", false)) {
            return new CacheDatabase(connection).read(table.getName());
        }
        ColumnSet columns = ConfigParser.loadColumnSet(connection, table.getName());
        RecordMap where = new RecordMap();
        if (query != null) {
            // Only column = constant terms joined by AND become inputs; see collectInputs.
            collectInputs(query.getWhere(), where);
        }
        // With AutoCache the whole table is read, for the cache database to keep, and the engine
        // runs the query over its rows; a statement that gives its SOQL is not cached.
        boolean cache = where.get("SOQL") == null && connection.getBoolean("AutoCache", false);
        // With the cache on, the plan is made for SELECT * and the query block is not sent.
        QueryBlock block = query != null && !cache ? query : SqlParser.selectAll(table, null);
        RecordMap options = new RecordMap();
        // The Bulk API runs no aggregate queries: with it the driver aggregates (as after the id-limit error).
        if (BaseSalesforceOperation.usesBulkApi(connection)) {
            options.put("exceededIdLimitError", "true");
        }
        SoqlPlan plan = SoqlPlan.plan(connection, block, columns, options);
        RequestContext context = new RequestContext(new RequestOptions(connection, new RecordMap()));
        context.setAttribute("query", new QueryHolder(block));
        context.setAttribute("soqlplan", plan);
        // A Hashtable refuses null values, hence the check before SOQL goes in.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("Table", columns.getTableName());
        if (where.get("SOQL") != null) {
            params.put("SOQL", where.get("SOQL"));
        }
        PagedResultSet cursor = new PagedResultSet(new QueryInfo("SYS_DATA.RSD", "GET"), connection, context, params,
                new StatementHandle(), new ResultOptions(false), null, 0);
        List<RecordMap> records;
        // The cursor closes even when a page fails to read.
        try {
            records = cursor.readAll(0);
        } finally {
            cursor.close();
        }
        String[] names = plan.getResultColumns();
        List<ResultColumn> result = new ArrayList<ResultColumn>();
        // When the plan gives no column list, every field of the table is read in the column set's
        // order, and OTHER fields report as VARCHAR.
        if (names == null) {
            for (Column column : columns.getColumns()) {
                result.add(new ResultColumn(null, column.getName(), column.getType() == Types.OTHER ? Types.VARCHAR : column.getType()));
            }
        } else {
            for (String name : names) {
                Column column = columns.getColumn(name);
                // A name the column set lacks, such as an aggregate's expr0, gets Types.NULL and
                // takes its type from its text below.
                result.add(new ResultColumn(null, name, column == null ? Types.NULL : column.getType()));
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap record : records) {
            Object[] row = new Object[result.size()];
            for (int i = 0; i < row.length; i++) {
                ResultColumn column = result.get(i);
                // For a Types.NULL column, text such as 42, -7 or 3.50 becomes a number; 1e5, .5,
                // 12abc and null stay as they are.
                String text = record.get(column.getName());
                // An aggregate (expr0...) is a number, but MIN and MAX of a text field.
                row[i] = column.getType() != Types.NULL ? column.parse(text)
                        : text == null || !text.matches("-?\\d+(\\.\\d+)?") ? text : Literal.toNumber(text);
            }
            rows.add(row);
        }
        // The SOQL pseudo column reads back as the SOQL that the statement gave.
        if (names == null && where.get("SOQL") != null) {
            // Each row is copied one cell longer and gets the SOQL text last, so 5 fields give
            // rows of 6.
            result.add(new ResultColumn(null, "SOQL", Types.VARCHAR));
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, Arrays.copyOf(rows.get(i), result.size()));
                rows.get(i)[result.size() - 1] = where.get("SOQL");
            }
        }
        // The rows count as complete only when the plan did all of the query on the block that was
        // asked for. With the cache on, the SELECT * block differs, so the engine still runs the
        // query. The second flag marks columns that came from the plan.
        ResultTable answer = new ResultTable(result.toArray(new ResultColumn[0]), rows).done(
                (block == query || query == null) && plan.isComplete(), names != null);
        if (cache) {
            // The rows are stored after they are built; with the cache on they are the whole
            // table.
            new CacheDatabase(connection).store(columns, answer);
        }
        return answer;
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
        // Declared attributes come first, then inputs. '#' is removed from each name, and '*' adds
        // no column.
        for (List<RecordMap> declared : Arrays.asList(info.getColumns(), info.getInputs())) {
            for (RecordMap column : declared) {
                String columnName = column.get("name").replace("#", "");
                if (!columnName.equals("*")) {
                    columns.add(new ResultColumn(null, columnName, ResultColumn.typeOfXsd(column.get("xs:type"))));
                }
            }
        }
        // With nothing declared, the first record's names set the columns, all VARCHAR; a field
        // that only later records have is left out.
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
                // count is used, not get: a field the record holds stays even when it is null, and
                // only a missing one falls back to the WHERE value.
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
        // This is checked before the script's info is read, so an unknown name gives 42000.
        if (!FinancialForceSchemas.getDefault().hasSchema(script)) {
            throw new SfException(Messages.format("Unknown stored procedure '{0}'.", exec.getProcedure()), "42000", 0);
        }
        ScriptInfo info = ScriptEngine.info(script);
        RecordMap inputs = new RecordMap();
        // Unnamed values fill the declared inputs by position; named ones go in under their own
        // name.
        for (int i = 0; i < exec.getValues().size(); i++) {
            String name = exec.getNames().get(i);
            if (name == null) {
                if (i >= info.getInputs().size()) {
                    throw new SfException(Messages.format("The procedure {0} takes {1} input(s).", exec.getProcedure(), info.getInputs().size()), "07009", 0);
                }
                name = info.getInputs().get(i).get("name");
            }
            // The value is evaluated without a row context and kept as text.
            inputs.put(name, ValueConverter.toText(exec.getValues().get(i).evaluate(null), null));
        }
        // Named inputs go in last, so they win over a positional value for the same input.
        for (String name : named.names()) {
            inputs.put(name, named.get(name));
        }
        for (RecordMap input : info.getInputs()) {
            String name = input.get("name");
            // Default and required apply only to an input that is still null, so an input with a
            // default is never reported missing.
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
        // An output's value may come under its other:internalname, such as object for ObjectName.
        RecordMap internal = new RecordMap();
        for (RecordMap output : info.getOutputs()) {
            if (!output.get("name").equals("*")) {
                columns.add(new ResultColumn(null, output.get("name").replace("#", ""), ResultColumn.typeOfXsd(output.get("xs:type"))));
                internal.put(output.get("name").replace("#", ""), output.get("other:internalname"));
            }
        }
        // A procedure that pages the rows of a query (input Rows@Next, as QueryBatch) gives their fields too.
        boolean queryRows = false;
        for (RecordMap input : info.getInputs()) {
            // Any input named Rows@Next, in any case, turns this on.
            queryRows |= "Rows@Next".equalsIgnoreCase(input.get("name"));
        }
        // Undeclared fields become VARCHAR columns only when no output is declared or the
        // procedure pages query rows. A null entry in internal marks a name that is already added.
        for (int r = 0; r < records.size() && (columns.isEmpty() || queryRows); r++) {
            for (String name : records.get(r).names()) {
                if (internal.count(name) == 0) {
                    columns.add(new ResultColumn(null, name, Types.VARCHAR));
                    internal.put(name, null);
                }
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap record : records) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                String name = columns.get(i).getName();
                String alias = internal.get(name);
                // The internal name is read only when the record lacks the column under its own
                // name.
                row[i] = columns.get(i).parse(record.count(name) == 0 && alias != null ? record.get(alias) : record.get(name));
            }
            rows.add(row);
        }
        return new ResultTable(columns.toArray(new ResultColumn[0]), rows);
    }

    // column = value under AND, with a constant or a bound value.
    private static void collectInputs(Condition where, RecordMap inputs) throws Exception {
        // Only AND is descended; under OR, NOT or any other operator nothing is taken.
        if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
            collectInputs(((BinaryCondition) where).getLeft(), inputs);
            collectInputs(((BinaryCondition) where).getRight(), inputs);
        } else if (where instanceof ComparisonPredicate && ((ComparisonPredicate) where).getOperator() == ComparisonOperator.EQUAL) {
            ComparisonPredicate p = (ComparisonPredicate) where;
            if (p.getLeft() instanceof ColumnField && (p.getRight() instanceof Literal || p.getRight() instanceof Binding)) {
                // A later term for the same column overwrites an earlier one, and a binding gives
                // the value bound at this call.
                inputs.put(p.getLeft().getName(), ValueConverter.toText(p.getRight().evaluate(null), null));
            }
        }
    }

    // The select blocks of a statement: those of a UNION, of the derived tables and its own.
    private static List<QueryBlock> blocks(RowSource rowSource) {
        List<QueryBlock> blocks = new ArrayList<QueryBlock>();
        // Left goes before right, so the blocks keep the statement's order.
        if (rowSource instanceof SetOperation) {
            blocks.addAll(blocks(((SetOperation) rowSource).getLeft()));
            blocks.addAll(blocks(((SetOperation) rowSource).getRight()));
        } else if (rowSource instanceof QueryBlock) {
            // A block's derived tables come before the block itself.
            addDerived(rowSource.getTable(), blocks);
            blocks.add((QueryBlock) rowSource);
        }
        return blocks;
    }

    private static void addDerived(TableReference table, List<QueryBlock> blocks) {
        // This walks the join chain, and each table's nested table is searched too.
        for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
            if (table.getQuery() != null) {
                blocks.addAll(blocks(table.getQuery()));
            }
            addDerived(table.getNestedTable(), blocks);
        }
    }

    // CREATE, ALTER and DROP TABLE run the Sys_Tables script; the table's fields are listed anew
    // afterwards, even when only some of the changes were made.
    private void runTableDdl(SqlTableDdl ddl) throws Exception {
        ServiceContext connection = (ServiceContext) settings;
        // POST checks create, MERGE checks alter, and any other method checks drop.
        connection.checkConstraint(ddl.getMethod().equals("POST") ? "create" : ddl.getMethod().equals("MERGE") ? "alter" : "drop", ddl.getObjectName());
        try {
            ScriptEngine.run("Sys_Tables", ddl.getMethod(), new RequestContext(new RequestOptions(connection, ddl.getInputs())));
        } finally {
            // This runs in finally: a failed script may still have changed the table, so its
            // cached fields are dropped anyway.
            connection.clearColumnSets(ddl.getObjectName());
        }
    }

    // Members for the writes: INSERT, UPSERT, UPDATE and DELETE.

    private int updateCount;
    // The rows of the entries of a batch that write, each with the values bound when it was added.
    private final List<WriteRows> batch = new ArrayList<WriteRows>();

    /** The rows that a write sends: the columns, and the text of each row's values. */
    private static final class WriteRows {
        final List<String> columns;
        final List<String[]> rows = new ArrayList<String[]>();

        WriteRows(List<String> columns) {
            this.columns = columns;
        }
    }

    // The rows that the last command changed.
    public int getUpdateCount() {
        return updateCount;
    }

    public boolean isWrite(SqlCommand command) {
        return command instanceof SqlInsert || command instanceof SqlUpdate || command instanceof SqlDelete;
    }

    // Keeps the rows that the write gives with the values bound now, for executeBatch; an entry
    // that fails ends the batch.
    public void addBatch(SqlCommand command) throws SQLException {
        try {
            // The values are read at this call, so binding later does not change a kept entry.
            batch.add(rowsToWrite((RowSource) command));
        } catch (Exception e) {
            // One failing entry also drops the entries added before it.
            batch.clear();
            throw ConnectionUtil.toSQLException(e);
        }
    }

    /**
     * Sends the rows of every entry added to the batch in one write, and gives the count of each
     * entry. When rows fail, a BatchUpdateException says which entries (EXECUTE_FAILED).
     */
    public int[] executeBatch(SqlCommand command) throws SQLException {
        // The batch is copied and cleared first, so it is empty afterwards even when the write
        // fails.
        List<WriteRows> entries = new ArrayList<WriteRows>(batch);
        batch.clear();
        try {
            return write((RowSource) command, entries);
        } catch (SQLException e) {
            // The exception is passed on as is, so a BatchUpdateException keeps its counts.
            throw e;
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    /**
     * Writes the rows of the entries through SYS_DATA.RSD (POST, MERGE or DELETE): the rows wait
     * in the connection's local store under the object's name while the operation sends them.
     * Gives each entry's count of the rows that Salesforce took; rows that it refused fail the
     * write with its errors.
     */
    private int[] write(RowSource statement, List<WriteRows> entries) throws Exception {
        // A Readonly connection refuses the write before it sends a row.
        ((ServiceContext) settings).checkConstraint(statement instanceof SqlInsert ? (((SqlInsert) statement).isUpsert() ? "upsert" : "insert")
                : statement instanceof SqlUpdate ? "update" : "delete", statement.getObjectName());
        int[] counts = new int[entries.size()];
        // At least one entry is needed, and the first entry's columns are those every entry must
        // write.
        WriteRows all = new WriteRows(entries.get(0).columns);
        for (WriteRows entry : entries) {
            // List.equals needs the same names in the same order, case included.
            if (!entry.columns.equals(all.columns)) {
                throw new SfException(Messages.get("The entries of a batch must write the same columns."), "HY000", 0);
            }
            all.rows.addAll(entry.rows);
        }
        // Nothing to send gives all-zero counts, though the constraint above was still checked.
        if (all.rows.isEmpty()) {
            return counts;
        }
        ServiceContext connection = (ServiceContext) settings;
        SforceConnection store = connection.getConnection();
        String table = statement.getObjectName();
        Column[] columns = new Column[all.columns.size()];
        for (int i = 0; i < columns.length; i++) {
            // Every value goes to the store as text, so every column is VARCHAR.
            columns[i] = new Column(all.columns.get(i), Types.VARCHAR, 0);
        }
        RecordMap inputs = new RecordMap();
        inputs.put("Table", table);
        int external = indexOfIgnoreCase(all.columns, "ExternalIdColumn");
        if (external >= 0) {
            // The first row's ExternalIdColumn value serves the whole write.
            inputs.put("ExternalIdColumn", all.rows.get(0)[external]);
        }
        RequestContext context = new RequestContext(new RequestOptions(connection, inputs));
        context.setAttribute("query", new QueryHolder(statement));
        List<RecordMap> results;
        // The temp table is named after the object, so writes through one store hold its lock from
        // creating the table until it is dropped.
        synchronized (store) {
            SalesforceDmlWriter.prepareTempInfoTable(table, columns, store);
            try {
                for (String[] row : all.rows) {
                    store.insertRow(table, new java.util.Vector<String>(Arrays.asList(row)));
                }
                // INSERT and UPSERT both POST.
                String method = statement instanceof SqlInsert ? "POST" : statement instanceof SqlUpdate ? "MERGE" : "DELETE";
                results = ScriptEngine.run("SYS_DATA.RSD", method, context);
            } finally {
                // The table is dropped even when the script fails, so the next write starts with
                // no rows left over.
                store.dropTable(table);
            }
        }
        return counts(entries, results);
    }

    // The successes of each entry's rows, whose results come in the order of the rows; with the
    // Bulk API only their sum (@affectedrows) is known.
    private static int[] counts(List<WriteRows> entries, List<RecordMap> results) throws Exception {
        int[] counts = new int[entries.size()];
        for (RecordMap record : results) {
            if (record.get("@affectedrows") != null) {
                // Each entry gets -2, except that a single entry gets the number itself, for
                // example {7} instead of {-2}.
                Arrays.fill(counts, java.sql.Statement.SUCCESS_NO_INFO);
                if (counts.length == 1) {
                    counts[0] = Integer.parseInt(record.get("@affectedrows"));
                }
                return counts;
            }
        }
        SalesforceSoapAction errors = new SalesforceSoapAction();
        int next = 0;
        for (int e = 0; e < counts.length; e++) {
            // Results match rows in order across entries, so entries of 2 and 3 rows take results
            // 0-1 and 2-4. A row without a result adds nothing.
            for (int r = 0; r < entries.get(e).rows.size() && next < results.size(); r++, next++) {
                RecordMap result = results.get(next);
                if (SettingsUtil.toBoolean(result.get("success"), false)) {
                    // An entry already at EXECUTE_FAILED (-3) stays so, whatever its later rows
                    // do.
                    counts[e] += counts[e] < 0 ? 0 : 1;
                } else {
                    counts[e] = java.sql.Statement.EXECUTE_FAILED;
                    errors.recordErrors(result, false);
                }
            }
        }
        if (errors.pendingError == null) {
            return counts;
        }
        // A single write throws the error itself; a batch wraps it with each entry's count.
        if (counts.length == 1) {
            throw errors.pendingError;
        }
        SQLException cause = ConnectionUtil.toSQLException(errors.pendingError);
        throw new java.sql.BatchUpdateException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), counts, cause);
    }

    // The rows of a write with the values bound now. UPDATE and DELETE name their rows by Id: those
    // of WHERE Id = value or Id IN (values), or else those that their query finds.
    private WriteRows rowsToWrite(RowSource statement) throws Exception {
        EvaluationContext constants = new EvaluationContext(new ResultColumn[0], null, null);
        if (statement instanceof SqlInsert) {
            return insertRows((SqlInsert) statement, constants);
        }
        ObjectDescription query = statement instanceof SqlUpdate ? ((SqlUpdate) statement).getQuery() : ((SqlDelete) statement).getQuery();
        // When WHERE gives no usable Ids, the query runs now to find the rows, and their Id column
        // gives the ids.
        List<String> ids = idsOf(query.getWhere());
        ResultTable matched = null;
        if (ids == null) {
            matched = runQuery(query);
            ids = new ArrayList<String>();
            int id = new EvaluationContext(matched.getColumns(), null, null).indexOf(null, "Id");
            for (Object[] row : matched.getRows()) {
                ids.add(ValueConverter.toText(row[id], null));
            }
        }
        // Id is always the first column, and DELETE writes only it.
        List<String> columns = new ArrayList<String>(Collections.singletonList("Id"));
        SqlUpdate update = statement instanceof SqlUpdate ? (SqlUpdate) statement : null;
        for (int i = 0; update != null && i < update.getColumns().size(); i++) {
            columns.add(update.getColumns().get(i).getName());
        }
        WriteRows rows = new WriteRows(columns);
        for (int r = 0; r < ids.size(); r++) {
            String[] row = new String[columns.size()];
            row[0] = ids.get(r);
            // A value may read the row's fields, as the query found them.
            EvaluationContext context = matched == null ? constants : new EvaluationContext(matched.getColumns(), matched.getRows().get(r), null);
            // The ids were read from matched in row order, so row r of matched is the row for ids
            // entry r.
            for (int i = 1; i < row.length; i++) {
                // update is never null here, because only UPDATE gives rows longer than the Id.
                row[i] = text(update.getValues().get(i - 1).evaluate(context));
            }
            rows.rows.add(row);
        }
        return rows;
    }

    private WriteRows insertRows(SqlInsert insert, EvaluationContext constants) throws Exception {
        // INSERT ... SELECT runs its query at this call.
        ResultTable selected = insert.getQuery() == null ? null : runQuery(insert.getQuery());
        List<String> columns = new ArrayList<String>(insert.getColumns());
        // Without a column list, the names of the selected columns are used.
        for (int i = 0; columns.isEmpty() && selected != null && i < selected.getColumns().length; i++) {
            columns.add(selected.getColumns()[i].getName());
        }
        if (columns.isEmpty()) {
            throw new SfException(Messages.format("INSERT INTO {0} needs the names of its columns.", insert.getObjectName()), "42000", 0);
        }
        List<Object[]> values = new ArrayList<Object[]>();
        if (selected != null) {
            // Selected rows come before the rows of VALUES.
            values.addAll(selected.getRows());
        }
        for (ExpressionList row : insert.getRows()) {
            Object[] evaluated = new Object[row.size()];
            for (int i = 0; i < evaluated.length; i++) {
                evaluated[i] = row.get(i).evaluate(constants);
            }
            values.add(evaluated);
        }
        WriteRows rows = new WriteRows(columns);
        for (Object[] row : values) {
            if (row.length != columns.size()) {
                // 21S01 means the value list does not match the column list.
                throw new SfException(Messages.format("INSERT INTO {0} names {1} columns but gives {2} values.", insert.getObjectName(), columns.size(), row.length), "21S01", 0);
            }
            String[] texts = new String[row.length];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = text(row[i]);
            }
            rows.rows.add(texts);
        }
        return rows;
    }

    // The values of WHERE Id = value or Id IN (values), or null for any other condition.
    private static List<String> idsOf(Condition where) throws Exception {
        // An IN list gets past this check only as a ComparisonPredicate whose operator is EQUAL.
        if (!(where instanceof ComparisonPredicate) || !(((ComparisonPredicate) where).getLeft() instanceof ColumnField)
                || !"Id".equalsIgnoreCase(((ComparisonPredicate) where).getLeft().getName())
                || ((ComparisonPredicate) where).getOperator() != ComparisonOperator.EQUAL) {
            return null;
        }
        List<SqlExpression> values = where instanceof InPredicate ? ((InPredicate) where).getValueList()
                : Collections.singletonList(((ComparisonPredicate) where).getRight());
        List<String> ids = new ArrayList<String>();
        for (SqlExpression value : values == null ? Collections.<SqlExpression>emptyList() : values) {
            // Any other value, such as a column, sends the statement to its query. Id = 'a' gives
            // [a], Id IN ('a', ?) gives a and the bound value, and Id = Name gives null.
            if (!(value instanceof Literal || value instanceof Binding)) {
                return null;
            }
            ids.add(text(value.evaluate(null)));
        }
        // An IN without a value list also gives null.
        return values == null ? null : ids;
    }

    // A value as the store keeps it: a date-time as an instant of ISO 8601, a date as yyyy-MM-dd.
    private static String text(Object value) {
        // The instant prints in UTC and ends in Z.
        return value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).toInstant().toString() : ValueConverter.toText(value, null);
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
