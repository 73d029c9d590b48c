package CyroLor;

/**
 * The Bulk API v1 calls of the job procedures: salesforceGetJob (GET job/{id}), salesforceCloseJob
 * and salesforceAbortJob (POST job/{id} with the state Closed or Aborted), salesforceGetBatch
 * (GET job/{jobid}/batch/{batchid}) and salesforceGetBatchRecords (GET .../request: the rows that
 * the batch was given, from its XML or CSV). Each gives the jobInfo or batchInfo record.
 */
final class BulkJobRequest extends BulkApiCall {
    /**
     * The jobInfo body that sets the job's state to Aborted; the POST to job/{id} carries it.
     */
    private static final String ABORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Aborted</state></jobInfo>";

    private final String name;

    BulkJobRequest(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        // Any name not matched below, salesforceGetBatchRecords among them, reads the batch's
        // request rows.
        switch (name.toLowerCase()) {
            case "salesforcegetjob":
                send(context, url(context, context.param("id")), "GET", null, null, "/jobInfo");
                break;
            case "salesforceclosejob":
                SalesforceSoapAction close = new SalesforceSoapAction();
                // closeBulkJob works through the context set on request, so it is assigned before
                // the call.
                close.request = context;
                read(context, close.closeBulkJob(context.param("id")), "/jobInfo");
                break;
            case "salesforceabortjob":
                send(context, url(context, context.param("id")), "POST", ABORT, null, "/jobInfo");
                break;
            case "salesforcegetbatch":
                send(context, url(context, context.param("jobid"), "batch", context.param("batchid")), "GET", null, null, "/batchInfo");
                break;
            default:
                String rows = new HttpRequestFactory(context).create(url(context, context.param("jobid"), "batch", context.param("batchid"), "request")).send("GET");
                // XML rows (the text starts with '<') are read at /sObjects/sObject; any other
                // text is read with a null path.
                read(context, rows, rows.trim().startsWith("<") ? "/sObjects/sObject" : null);
        }
    }
}
