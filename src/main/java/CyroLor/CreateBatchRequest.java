package CyroLor;

/**
 * Adds a batch to a Bulk API job (POST job/{id}/batch): the inputs id (the job), aggregate (the
 * batch's rows) and contenttype (CSV or XML). It gives the batchInfo record.
 */
final class CreateBatchRequest extends BulkApiCall {
    private final String endpoint;

    // The job URL of the server, such as https://host/services/async/66.0/job.
    CreateBatchRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getName() {
        return "salesforceCreateBatch";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        String type = context.param("contenttype").toUpperCase();
        if (!type.equals("CSV") && !type.equals("XML")) {
            throw ErrorFactory.invalidInput(Messages.format("A batch of type {0} cannot be sent: the type must be CSV or XML.", type));
        }
        send(context, endpoint + "/" + context.param("id") + "/batch", "POST", context.param("aggregate"),
                type.equals("CSV") ? "text/csv; charset=UTF-8" : "application/xml; charset=UTF-8", "/batchInfo");
    }
}
