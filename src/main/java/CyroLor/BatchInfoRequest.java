package CyroLor;

/**
 * Lists the batches of a Bulk API job (GET job/{jobid}/batch): one batchInfo record (id, state)
 * per batch.
 */
final class BatchInfoRequest extends BulkApiCall {
    @Override
    public String getName() {
        return "salesforceGetJobBatchIds";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        // A GET with no body and no content type; each batchInfo element under batchInfoList
        // becomes one record.
        send(context, url(context, context.param("jobid"), "batch"), "GET", null, null, "/batchInfoList/batchInfo");
    }
}
