package CyroLor;

/**
 * salesforceadoSelect, the GET of Sys_Data: one page of the rows of an object. The first page runs
 * the SOQL query of the statement's plan (SoqlPlan), or the SOQL that the statement gives as its
 * SOQL pseudo column; later pages run queryMore with the locator that the page before left in its
 * last row as rows@next. ArchiveMode reads deleted rows too (queryAll). With UseBulkAPI a Bulk API query
 * job gives all the rows at once.
 */
final class SelectHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoSelect";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        String table = context.param("Table");
        if (BaseSalesforceOperation.usesBulkApi(connection)) {
            for (RecordMap row : bulkRows(context, connection, table)) {
                // Each bulk row becomes one output record.
                SettingsUtil.copyParams(row, context.records(), true);
                context.markDone();
            }
            return;
        }
        RecordMap inputs = new RecordMap();
        // PageSize is sent as the batch size of the SOAP call.
        inputs.put("batchsize", connection.get("PageSize"));
        String action;
        // A locator left by the page before wins over building a new query.
        if (!SettingsUtil.isEmpty(context.param("rows@next"))) {
            action = "queryMore";
            inputs.put("querylocator", context.param("rows@next"));
        } else {
            action = SalesforceSoapAction.isArchiveMode(connection) ? "queryAll" : "query";
            inputs.put("query", soql(context, connection, table));
        }
        RequestContext call = new RequestContext(new RequestOptions(connection, inputs));
        call.inherit(context);
        new SalesforceSoapAction().runSoapAction(call, action, table);
        java.util.List<RecordMap> rows = call.getOutputs();
        for (int i = 0; i < rows.size(); i++) {
            RecordMap row = rows.get(i);
            for (String name : row.names()) {
                // Only the first value of each field is copied.
                context.addOutput(name, row.get(name));
            }
            // Only the last row of a page carries rows@next, and only while the server has not
            // reported done. An empty page sets none.
            if (i == rows.size() - 1 && !"true".equals(row.get("done"))) {
                context.addOutput("rows@next", row.get("queryLocator"));
            }
            context.markDone();
        }
    }

    /**
     * With UseBulkAPI the rows come from a Bulk API query job in one go: a v1 job through
     * BulkQueryJob (PK chunking of ChunkSize ids unless EnablePKChunking=false or the query sorts
     * or limits its rows, whose order chunks would break), or with BulkAPIVersion=v2 a Bulk 2.0
     * query job.
     */
    private static java.util.List<RecordMap> bulkRows(RequestContext context, ServiceContext connection, String table) throws SfException {
        String soql = soql(context, connection, table);
        boolean queryAll = SalesforceSoapAction.isArchiveMode(connection);
        if ("v2".equalsIgnoreCase(connection.get("BulkAPIVersion"))) {
            return new BulkV2Client(context).query(soql, queryAll);
        }
        // The fields are the text between SELECT and the first FROM that follows it.
        java.util.regex.Matcher select = java.util.regex.Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s").matcher(soql);
        QueryBlock fields = new QueryBlock(null);
        fields.setTable(((QueryHolder) context.getAttribute("query")).getCommand().getTable());
        // When nothing matches, the field list stays empty.
        for (String field : select.find() ? SettingsUtil.split(select.group(1), ",") : new String[0]) {
            fields.getSelectList().add(new ColumnField(null, field.trim()));
        }
        ResultWriter writer = new ResultWriter();
        BulkRequest request = new BulkRequest(table, soql, writer);
        request.setQueryAll(queryAll);
        request.setParallel("Parallel".equalsIgnoreCase(connection.get("BulkAPIConcurrencyMode")));
        // ORDER BY, LIMIT or OFFSET anywhere in the text, in any case, turns chunking off.
        boolean ordered = soql.matches("(?is).*\\b(ORDER\\s+BY|LIMIT|OFFSET)\\b.*");
        // ChunkSize defaults to 100000; 0 sends the job without PK chunking.
        request.setChunkSize(connection.getBoolean("EnablePKChunking", true) && !ordered ? SettingsUtil.toInt(connection.get("ChunkSize"), 100000) : 0);
        // The job gets its own empty inputs and a fresh state store, and its rows come back
        // through the writer.
        RequestContext job = new RequestContext(new RequestOptions(connection, new RecordMap()));
        job.setAttribute("query", new QueryHolder(fields));
        job.setAttribute("statestore", new StateStore());
        new BulkQueryJob(request).execute(job);
        return writer.getRecords();
    }

    private static String soql(RequestContext context, ServiceContext connection, String table) throws SfException {
        QueryHolder holder = context.getAttribute("query");
        // A SOQL pseudo column takes precedence over the plan.
        if (!SettingsUtil.isEmpty(context.param("SOQL"))) {
            QueryBlock query = (QueryBlock) holder.getCommand();
            ObjectQuery provider = new ObjectQuery(new ExecutionRequest(query, context.inputs()),
                    new QueryBuilder(connection, query, null), query.getTable().getAlias(), table, false);
            return provider.build(context);
        }
        // Without one, the soqlplan attribute must hold the plan.
        return ((SoqlPlan) context.getAttribute("soqlplan")).getSoql();
    }

    // The SOQL that a statement gives as its SOQL pseudo column, after the object's fields.
    private static final class ObjectQuery extends QueryProvider {
        ObjectQuery(ExecutionRequest request, QueryBuilder builder, String alias, String objectName, boolean strict) {
            super(request, builder, alias, objectName, strict);
        }

        String build(RequestContext context) throws SfException {
            return buildQuery(context, context.inputs());
        }
    }
}
