package CyroLor;

/**
 * Reads the results of a Bulk API batch (GET job/{jobid}/batch/{batchid}/result): one record per
 * row (id, success, created and its errors), from a CSV or an XML result as contenttype says.
 */
final class BatchResultRequest extends BulkApiCall {
    @Override
    public String getName() {
        return "salesforceGetBatchResults";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        boolean csv = "CSV".equalsIgnoreCase(context.param("contenttype"));
        send(context, url(context, context.param("jobid"), "batch", context.param("batchid"), "result"), "GET", null, null,
                csv ? null : "/results/result");
    }
}
