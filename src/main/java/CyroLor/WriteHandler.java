package CyroLor;

/**
 * salesforceadoAdd, salesforceadoUpdate and salesforceadoDelete, the POST, MERGE and DELETE of
 * Sys_Data: SalesforceDmlWriter sends the rows of the request's statement (its "query" attribute),
 * which the connection's local store holds, by SOAP create, update, upsert or delete calls of at
 * most 200 rows (or BatchSize), or by the Bulk API when UseBulkAPI is set (v1 jobs, or Bulk 2.0 with
 * BulkAPIVersion=v2). The outcome of each row is a record of the operation and a row of
 * LastResultInfo#TEMP; with the Bulk API that table holds a row per batch, or per row with
 * WaitForBulkResults, and the operation gives @affectedrows.
 */
final class WriteHandler implements SoapCall {
    private final String name;
    private final String rowOperation;

    // rowOperation names the operation that sends one call's rows, such as salesforceAddRow.
    WriteHandler(String name, String rowOperation) {
        this.name = name;
        this.rowOperation = rowOperation;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        // Only requests with a statement can be written; this check runs before any table is
        // prepared.
        if (context.getAttribute("query") == null) {
            throw ErrorFactory.invalidInput(Messages.format("{0} writes the rows of an INSERT, UPDATE or DELETE statement.", name));
        }
        ServiceContext connection = context.getAttribute("connection");
        SforceConnection store = connection.getConnection();
        if (BaseSalesforceOperation.usesBulkApi(connection)) {
            // The outcome of each row or batch is a row of LastResultInfo#TEMP; the write gives the sum of their AffectedRows.
            SalesforceDmlWriter.prepareTempInfoTable(SforceConnection.RESULT_TABLE, SforceConnection.BULK_RESULT_COLUMNS, store);
            // Any value other than v2, in any case, uses v1 jobs.
            if ("v2".equalsIgnoreCase(connection.get("BulkAPIVersion"))) {
                new BulkIngestWriter().write(context);
            } else {
                SalesforceDmlWriter bulk = new SalesforceDmlWriter();
                bulk.prepare(context);
                bulk.runBulkOperation(null);
            }
            int affected = 0;
            // Index 4 of each row is read as its count; null counts as zero, and a value that is
            // not a number fails the cast.
            for (Object[] row : store.read(SforceConnection.RESULT_TABLE).getRows()) {
                affected += row[4] == null ? 0 : ((Number) row[4]).intValue();
            }
            context.addOutput("@affectedrows", String.valueOf(affected));
            context.markDone();
            // The Bulk path ends here, so none of the SOAP steps below run.
            return;
        }
        // SOAP results use RESULT_COLUMNS, not the Bulk layout.
        SalesforceDmlWriter.prepareTempInfoTable(SforceConnection.RESULT_TABLE, SforceConnection.RESULT_COLUMNS, store);
        SalesforceDmlWriter writer = new SalesforceDmlWriter();
        writer.prepare(context);
        // Each result of the calls passes through ResultHandler to the request's cursor.
        ProgressListener results = new ResultHandler(new ResultCursor(context));
        // An UPSERT, or an INSERT that names its external id column, is an upsert.
        String call = writer.operation.getUpsert() != null || !SettingsUtil.isEmpty(context.param("ExternalIdColumn")) ? "salesforceUpsertRow" : rowOperation;
        writer.executeOperation(call, results);
        // Runs after every call has been sent, over the records the writer collected, under the
        // same operation name.
        writer.processResults(writer.resultRecords, call);
    }
}
