package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls of Bulk API 2.0 (/services/data/v{APIVersion}/jobs/ingest|query), with the session
 * as a bearer token: a job's JSON as a record, CSV data up and results down. Waiting for a job
 * polls it every BulkPollingInterval ms, for at most BulkQueryTimeout minutes.
 */
final class BulkV2Client {
    static final String JSON = "application/json; charset=UTF-8";
    static final String CSV = "text/csv; charset=UTF-8";

    private final RequestContext context;
    private final ServiceContext connection;
    private final JobFactory factory;

    BulkV2Client(RequestContext context) {
        this.context = context;
        this.connection = context.getAttribute("connection");
        this.factory = new JobFactory(context, false, new String[0]);
    }

    // jobs/{kind}/{path...}; kind is ingest or query.
    String url(String kind, String... path) throws SfException {
        // For example, url("query", id, "results") gives jobs/query/{id}/results under the data
        // URL.
        return ParamHelper.forConfig(context).dataBuilder().withIds(new String[] { kind }).withIds(path).toXml(false);
    }

    // The request; the body, when given, goes with it on send.
    JobRequest request(String url, String contentType, String body) throws SfException {
        JobRequest request = factory.newJob(url, contentType, SalesforceSoapAction.sessionId(context), connection.getLogger());
        if (body != null) {
            request.setBody(body);
        }
        return request;
    }

    // A call whose answer is a job's JSON.
    RecordMap job(String method, String url, String json) throws SfException {
        // The JSON content type is sent only with a body; a null json makes a bodiless call.
        return JsonReader.record(request(url, json == null ? null : JSON, json).send(method));
    }

    /**
     * Polls the job until it ends: JobComplete gives its record, Failed and Aborted fail with the
     * job's errorMessage.
     */
    RecordMap waitFor(String kind, String id) throws SfException {
        // Defaults are 500 ms between polls and 25 minutes in all.
        int interval = SettingsUtil.toInt(connection.get("BulkPollingInterval"), 500);
        // The minutes are multiplied by a long, so large values do not overflow an int. For
        // example, 25 * 60000L = 1,500,000 ms.
        long end = System.currentTimeMillis() + SettingsUtil.toInt(connection.get("BulkQueryTimeout"), 25) * 60000L;
        while (true) {
            RecordMap job = job("GET", url(kind, id), null);
            String state = job.get("state");
            if ("JobComplete".equals(state)) {
                return job;
            }
            if ("Failed".equals(state) || "Aborted".equals(state)) {
                throw new ServiceError(Messages.format("The Bulk job {0} is {1}: {2}", id, state, SettingsUtil.defaultIfEmpty(job.get("errorMessage"), "")));
            }
            // The state is checked before the deadline, so a job that ends on the last poll still
            // returns. The wait can run past the deadline by up to one interval and one call.
            if (System.currentTimeMillis() > end) {
                throw new SfException(Messages.format("The Bulk job {0} did not end within BulkQueryTimeout ({1} minutes).", id,
                        connection.get("BulkQueryTimeout")), "HYT00", 0);
            }
            SettingsUtil.sleep(this, interval, true);
        }
    }

    // The rows of a query job, in pages of BulkPageSize rows that the Sforce-Locator of each page leads on from.
    List<RecordMap> query(String soql, boolean queryAll) throws SfException {
        // The SOQL goes through quote, so its quotes, backslashes and line breaks stay valid JSON.
        String id = job("POST", url("query"), "{\"operation\":\"" + (queryAll ? "queryAll" : "query") + "\",\"query\":" + quote(soql) + "}").get("id");
        waitFor("query", id);
        List<RecordMap> rows = new ArrayList<RecordMap>();
        String locator = null;
        do {
            JobRequest page = request(url("query", id, "results") + "?maxRecords=" + SettingsUtil.toInt(connection.get("BulkPageSize"), 2000)
                    + (locator == null ? "" : "&locator=" + locator), null, null);
            // Every page is kept in memory until the last one is read.
            rows.addAll(CsvUploadStream.records(page.send("GET"), ','));
            locator = page.getResponseHeader("Sforce-Locator");
        } while (!SettingsUtil.isEmpty(locator) && !locator.equals("null"));
        return rows;
    }

    static String quote(String text) {
        // Null becomes the JSON literal null. Backslashes are doubled first, so the backslashes
        // added for quotes are not doubled again. For example, a"b becomes "a\"b".
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
