package CyroLor;

/**
 * Makes the requests of a Bulk job: to the Bulk API v1 (async, with the session in
 * X-SFDC-Session and XML bodies) or to Bulk 2.0 (REST, with the session as a bearer token and JSON
 * bodies). Each request also carries the job's headers, such as Sforce-Enable-PKChunking.
 */
final class JobFactory {
    private final RequestContext context;
    private final boolean async;
    private final String[] headers;

    JobFactory(RequestContext context, boolean async, String[] headers) {
        this.context = context;
        this.async = async;
        this.headers = headers;
    }

    JobRequest newJob(String url, String sessionId, MessageLogger logger) throws SfException {
        // Bulk API v1 bodies are XML and Bulk 2.0 bodies are JSON, both in UTF-8.
        return newJob(url, async ? "application/xml; charset=UTF-8" : "application/json; charset=UTF-8", sessionId, logger);
    }

    // A null contentType sends no body type, as a GET does.
    JobRequest newJob(String url, String contentType, String sessionId, MessageLogger logger) throws SfException {
        JobRequest job = new JobRequest(context.getSettings(), ConfigParser.getConfig(context));
        job.setUrl(url);
        job.setContentType(contentType);
        job.setLogger(logger);
        SalesforceSoapAction.configureSession(job, false);
        // v1 takes the bare session id; Bulk 2.0 takes it as a bearer token.
        String header = async ? "X-SFDC-Session" : "Authorization";
        job.setHeader(header, async ? sessionId : "Bearer " + sessionId);
        // The header is listed as sensitive because it carries the session id.
        job.sensitiveHeaders().add(header);
        for (String line : headers) {
            // Only lines with a name before the colon are added; a line with no colon, or one that
            // starts with a colon, is skipped.
            if (line.indexOf(':') > 0) {
                job.addHeader(line);
            }
        }
        return job;
    }

    // PK chunking splits the job's query: its own batch is then done (Not Processed) as soon as
    // the batches of its chunks are there.
    boolean isDone() {
        for (String line : headers) {
            // The name matches whatever its case, and any value that does not end in false turns
            // chunking on, e.g. "Sforce-Enable-PKChunking: chunkSize=50000".
            if (line.toLowerCase().startsWith("sforce-enable-pkchunking:") && !line.toLowerCase().endsWith("false")) {
                return true;
            }
        }
        return false;
    }
}
