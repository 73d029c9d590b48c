package CyroLor;

/**
 * Opens a Bulk API job (POST job) for the inputs ObjectName, Action, ConcurrencyMode,
 * ContentType, ExternalIdColumn and ChunkSize (PK chunking of a query job), and gives its jobInfo
 * record. With ReuseJob, a job that the connection keeps open for the same work is given instead.
 */
final class CreateJobRequest extends BulkApiCall {
    private static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

    @Override
    public String getName() {
        return "salesforceCreateJob";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        String action = context.param("Action");
        String externalId = context.param("ExternalIdColumn");
        // Two requests map to one cached job only when all five inputs match. A missing
        // ExternalIdColumn and an empty one give the same key.
        String key = JobKeyBuilder.build(action, context.param("ObjectName"), SettingsUtil.defaultIfEmpty(externalId, ""),
                context.param("ConcurrencyMode"), context.param("ContentType"));
        // ReuseJob is off by default. A cache hit returns the cached id without sending a request.
        if (SettingsUtil.toBoolean(context.param("ReuseJob"), false) && connection.getJobCache().find(key) != null) {
            context.addOutput("id", connection.getJobCache().find(key));
            context.markDone();
            return;
        }
        StringBuilder job = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\">");
        job.append("<operation>").append(SettingsUtil.escapeXml(action)).append("</operation>");
        job.append("<object>").append(SettingsUtil.escapeXml(context.param("ObjectName"))).append("</object>");
        // Only upsert names an external id field. For any other action, ExternalIdColumn still
        // goes into the key but not into the job.
        if (action.equalsIgnoreCase("upsert") && !SettingsUtil.isEmpty(externalId)) {
            job.append("<externalIdFieldName>").append(SettingsUtil.escapeXml(externalId)).append("</externalIdFieldName>");
        }
        job.append("<concurrencyMode>").append(context.param("ConcurrencyMode")).append("</concurrencyMode>");
        job.append("<contentType>").append(context.param("ContentType")).append("</contentType></jobInfo>");
        HttpRequest request = new HttpRequestFactory(context).create(url(context));
        request.setBody(job.toString());
        // A query job with ChunkSize splits its query by ranges of that many ids (PK chunking).
        if (action.toLowerCase().startsWith("query") && SettingsUtil.toInt(context.param("ChunkSize"), 0) > 0) {
            request.setHeader("Sforce-Enable-PKChunking", "chunkSize=" + SettingsUtil.toInt(context.param("ChunkSize"), 0));
        }
        read(context, request.send("POST"), "/jobInfo");
        // The job is cached only after the reply has given an output. Its id comes from the first
        // output row, under the key built before the request.
        if (SettingsUtil.toBoolean(context.param("ReuseJob"), false) && !context.getOutputs().isEmpty()) {
            connection.getJobCache().put(key, context.getOutputs().get(0).get("id"));
        }
    }
}
