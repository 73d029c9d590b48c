package CyroLor;

/**
 * Reads the results of a Bulk API batch (GET job/{jobid}/batch/{batchid}/result): one record per
 * row (id, success, created and its errors), from a CSV or an XML result as contenttype says, or
 * as the result reads when it is not given; for a query batch, a record per result file (result).
 */
final class BatchResultRequest extends BulkApiCall {
    @Override
    public String getName() {
        return "salesforceGetBatchResults";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        String response = new HttpRequestFactory(context).create(url(context, context.param("jobid"), "batch", context.param("batchid"), "result")).send("GET");
        String type = context.param("contenttype");
        // Without contenttype, a response whose text starts with '<' is read as XML; any
        // contenttype other than CSV also means XML.
        boolean xml = SettingsUtil.isEmpty(type) ? response.trim().startsWith("<") : !"CSV".equalsIgnoreCase(type);
        org.w3c.dom.Element root = xml ? HttpCall.root(response) : null;
        // A query batch answers with a result-list instead of rows, so each result element gives
        // one record holding a result file id.
        if (root != null && root.getLocalName().equals("result-list")) {
            for (org.w3c.dom.Element result : HttpCall.children(root)) {
                context.addOutput("result", result.getTextContent());
                context.markDone();
            }
            return;
        }
        read(context, response, xml ? "/results/result" : null);
    }
}
