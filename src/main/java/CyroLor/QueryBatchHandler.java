package CyroLor;

import java.util.List;

/**
 * salesforceadoQueryBatch, the QueryBatch procedure: runs a query as a Bulk API v1 job through
 * BulkQueryJob and gives its rows, each with the QueryJobId and QueryBatchId it came from (a batch
 * without rows gives a record of the two alone). The Query is SOQL, or with QueryMode=SQL a SELECT
 * over one object that SOQL answers whole. ChunkSize splits the query by PK chunking; with
 * JobId and BatchId the rows are those that the batch has given already.
 */
final class QueryBatchHandler implements SoapCall {
    @Override
    public String getName() {
        return "salesforceadoQueryBatch";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        // Without a Query, JobId and BatchId together read an existing batch; if either is missing
        // the Query check below fails.
        if (SettingsUtil.isEmpty(context.param("Query")) && !SettingsUtil.isEmpty(context.param("JobId")) && !SettingsUtil.isEmpty(context.param("BatchId"))) {
            readBatch(context, context.param("JobId"), context.param("BatchId"));
            return;
        }
        SettingsUtil.check(context.param("Query"), Messages.get("QueryBatch needs the Query, or the JobId and BatchId of a query batch."));
        String soql = "SQL".equalsIgnoreCase(context.param("QueryMode")) ? soqlOf(connection, context.param("Query")) : context.param("Query");
        // The object is the first word after the first FROM, in any case and across line breaks:
        // "select Id\nfrom Account" gives Account.
        java.util.regex.Matcher from = java.util.regex.Pattern.compile("(?is)\\bFROM\\s+(\\w+)").matcher(soql);
        if (!from.find()) {
            throw ErrorFactory.invalidInput(Messages.format("The query names no object to read: {0}", soql));
        }
        // Any ConcurrencyMode but Serial, including none, runs in parallel; serial ordering is set
        // only when it does not.
        boolean parallel = !"Serial".equalsIgnoreCase(context.param("ConcurrencyMode"));
        BulkRequest request = new BulkRequest(from.group(1), soql, null);
        request.setAliases(true);
        request.setParallel(parallel);
        request.setSerialOrdering(!parallel);
        // In archive mode the job reads with queryAll, which includes deleted and archived rows.
        request.setQueryAll(SalesforceSoapAction.isArchiveMode(connection));
        request.setChunkSize(SettingsUtil.toInt(context.param("ChunkSize"), 0));
        // The job runs in a context of its own with a fresh state store; its rows are copied back
        // after it ends.
        RequestContext job = new RequestContext(new RequestOptions(connection, new RecordMap()));
        job.setAttribute("statestore", new StateStore());
        new BulkQueryJob(request).execute(job);
        for (RecordMap row : job.getOutputs()) {
            SettingsUtil.copyParams(row, context.records(), true);
            // Each copied row becomes a result row of its own.
            context.markDone();
        }
    }

    // The SOQL of a SELECT over one object, when it does all that the SELECT asks.
    private static String soqlOf(ServiceContext connection, String sql) throws SfException {
        SqlCommand command;
        try {
            command = new StatementRunner(connection).prepare(sql);
        } catch (java.sql.SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
        if (!(command instanceof QueryBlock) || ((QueryBlock) command).getObjectName() == null) {
            throw ErrorFactory.invalidInput(Messages.format("With QueryMode=SQL the Query is a SELECT over one object: {0}", sql));
        }
        QueryBlock query = (QueryBlock) command;
        RecordMap options = new RecordMap();
        options.put("exceededIdLimitError", "true");
        SoqlPlan plan = SoqlPlan.plan(connection, query, ConfigParser.loadColumnSet(connection, query.getObjectName()), options);
        // A plan that leaves part of the query to the driver is refused, since the bulk job runs
        // only the SOQL.
        if (!plan.isComplete()) {
            throw ErrorFactory.invalidInput(Messages.format("SOQL cannot do all that the Query asks ({0}): give it as SOQL, or run it as a SELECT with UseBulkAPI=true.", sql));
        }
        return plan.getSoql();
    }

    // The rows of each result file of the batch.
    private static void readBatch(RequestContext context, String jobId, String batchId) throws SfException {
        RecordMap inputs = new RecordMap();
        inputs.put("jobid", jobId);
        inputs.put("batchid", batchId);
        boolean any = false;
        for (RecordMap result : context.query(new BatchResultRequest(), inputs)) {
            // The path jobId/batch/batchId/result/resultId names one result file of the batch.
            String url = ParamHelper.forConfig(context).builder().withIds(new String[] { jobId, "batch", batchId, "result", result.get("result") }).toXml(false);
            // Each result file is read as comma-separated CSV.
            List<RecordMap> rows = CsvUploadStream.records(new HttpRequestFactory(context).create(url).send("GET"), ',');
            for (RecordMap row : rows) {
                SettingsUtil.copyParams(row, context.records(), true);
                // Each row carries the job and batch ids it came from.
                context.addOutput("QueryJobId", jobId);
                context.addOutput("QueryBatchId", batchId);
                context.markDone();
                any = true;
            }
        }
        // A batch without rows still gives one record with the two ids.
        if (!any) {
            context.addOutput("QueryJobId", jobId);
            context.addOutput("QueryBatchId", batchId);
            context.markDone();
        }
    }
}
