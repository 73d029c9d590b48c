/*
 * Runs one Bulk API 2.0 procedure, chosen by its lower-cased name, through a BulkV2Client made for
 * the request. The job calls go through onJob, which picks the ingest or the query URL, and give
 * turns their JSON answer into the output record. Upload and result reads send their own requests
 * and read CSV. Each branch adds its output columns and calls markDone once for each output row,
 * so the procedures with many rows mark each row separately.
 */
package CyroLor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The Bulk API 2.0 operations of the procedures CreateJobV2, UploadJobDataV2, CloseJobV2,
 * DeleteJobV2, GetJobInfoV2, QueryResultsV2 and QueryParallelResultsV2, and of the view
 * JobRecordResultsV2. A JobType of UNKNOWN (the default) tries the ingest job of the id, then the
 * query job.
 */
final class BulkV2Operation implements SoapCall {
    /**
     * The body's part separator; it is also named in the multipart Content-Type, so both places
     * use this one string.
     */
    private static final String BOUNDARY = "BulkJobV2Boundary";

    private final String name;

    BulkV2Operation(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * All procedures but the create and the upload take the JobId, and the message drops the
     * salesforce prefix, so SalesforceGetJobInfoV2 reports as GetJobInfoV2.
     */
    @Override
    public void execute(RequestContext context) throws SfException {
        BulkV2Client bulk = new BulkV2Client(context);
        String operation = name.toLowerCase();
        if (!operation.equals("salesforcecreatejobv2") && !operation.equals("salesforceuploadjobdatav2")) {
            SettingsUtil.check(context.param("JobId"), Messages.format("{0} needs the JobId of a Bulk 2.0 job.", name.substring("salesforce".length())));
        }
        String id = context.param("JobId");
        switch (operation) {
            case "salesforcecreatejobv2":
                give(context, createJob(context, bulk));
                break;
            case "salesforceuploadjobdatav2":
                SettingsUtil.check(context.param("ContentUrl"), Messages.get("UploadJobDataV2 needs the ContentUrl that CreateJobV2 gave."));
                // The ContentUrl is relative to the server: services/data/v66.0/jobs/ingest/{id}/batches
                String server = ParamHelper.forConfig(context).dataBuilder().toXml(false).replaceFirst("/services/data/.*$", "");
                // Leading slashes of the ContentUrl are stripped so the join has exactly one; the
                // CSV goes up as a PUT.
                bulk.request(server + "/" + context.param("ContentUrl").replaceFirst("^/+", ""), BulkV2Client.CSV, csv(context)).send("PUT");
                context.addOutput("Uploaded", "true");
                context.markDone();
                break;
            case "salesforceclosejobv2":
                SettingsUtil.check(context.param("State"), Messages.get("CloseJobV2 needs the State: UploadComplete or Aborted."));
                onJob(context, bulk, "PATCH", id, "{\"state\":" + BulkV2Client.quote(context.param("State")) + "}");
                context.addOutput("Closed", "true");
                context.markDone();
                break;
            case "salesforcedeletejobv2":
                onJob(context, bulk, "DELETE", id, null);
                context.addOutput("Deleted", "true");
                context.markDone();
                break;
            case "salesforcegetjobinfov2":
                // The job's object and retries are also given under ObjectName and NumberRetries,
                // beside the JSON's own names.
                RecordMap job = onJob(context, bulk, "GET", id, null);
                job.put("ObjectName", job.get("object"));
                job.put("NumberRetries", job.get("retries"));
                give(context, job);
                break;
            case "salesforcequeryresultsv2":
                queryResults(context, bulk, id);
                break;
            case "salesforcequeryparallelresultsv2":
                // Result pages exist only for a complete job, so this polls first; a Failed or
                // Aborted job throws here.
                bulk.waitFor("query", id);
                RecordMap pages = bulk.job("GET", bulk.url("query", id, "resultPages"), null);
                // Each resultLink gives one output row holding only its locator, taken from the
                // link's query string; a link ending in ?locator=ABC&maxRecords=5 gives ABC, and a
                // link without one gives null.
                for (int i = 0; i < pages.count("resultLink"); i++) {
                    java.util.regex.Matcher locator = java.util.regex.Pattern.compile("[?&]locator=([^&]*)").matcher(pages.get("resultLink", i));
                    context.addOutput("ResultLocator", locator.find() ? locator.group(1) : null);
                    context.markDone();
                }
                break;
            default:
                recordResults(context, bulk, id);
        }
    }

    // An ingest job of ObjectName, or with the Action query or queryAll a query job of Query; with
    // MultiPartRequest the CSV of CSVFilePath goes with it, which closes its upload.
    private static RecordMap createJob(RequestContext context, BulkV2Client bulk) throws SfException {
        // Only query and queryAll, in any case, make a query job; any other Action is sent as an
        // ingest operation.
        String action = context.param("Action");
        boolean query = action.equalsIgnoreCase("query") || action.equalsIgnoreCase("queryAll");
        StringBuilder json = new StringBuilder("{\"operation\":").append(BulkV2Client.quote(action));
        if (query) {
            SettingsUtil.check(context.param("Query"), Messages.get("A query job needs the Query."));
            json.append(",\"query\":").append(BulkV2Client.quote(context.param("Query")));
        } else {
            SettingsUtil.check(context.param("ObjectName"), Messages.get("An ingest job needs the ObjectName."));
            json.append(",\"object\":").append(BulkV2Client.quote(context.param("ObjectName"))).append(",\"contentType\":\"CSV\"");
            if (!SettingsUtil.isEmpty(context.param("ExternalIdColumn"))) {
                json.append(",\"externalIdFieldName\":").append(BulkV2Client.quote(context.param("ExternalIdColumn")));
            }
        }
        // The param names become the JSON keys columnDelimiter and lineEnding, their values
        // upper-cased: a ColumnDelimiter of pipe is sent as "columnDelimiter":"PIPE".
        for (String option : new String[] { "ColumnDelimiter", "LineEnding" }) {
            if (!SettingsUtil.isEmpty(context.param(option))) {
                json.append(",\"").append(Character.toLowerCase(option.charAt(0))).append(option.substring(1)).append("\":")
                        .append(BulkV2Client.quote(context.param(option).toUpperCase()));
            }
        }
        json.append('}');
        String url = bulk.url(query ? "query" : "ingest");
        // A plain JSON POST creates the job; the data of such an ingest job is sent later by
        // UploadJobDataV2 to its ContentUrl.
        if (query || !SettingsUtil.toBoolean(context.param("MultiPartRequest"), false)) {
            return bulk.job("POST", url, json.toString());
        }
        // Two parts, the job JSON named job and the CSV named content, each with its own
        // Content-Type; the boundary with two trailing dashes closes the body.
        String body = "--" + BOUNDARY + "\r\nContent-Type: application/json\r\nContent-Disposition: form-data; name=\"job\"\r\n\r\n" + json
                + "\r\n--" + BOUNDARY + "\r\nContent-Type: text/csv\r\nContent-Disposition: form-data; name=\"content\"; filename=\"content\"\r\n\r\n"
                + csv(context) + "\r\n--" + BOUNDARY + "--\r\n";
        return JsonReader.record(bulk.request(url, "multipart/form-data; boundary=" + BOUNDARY, body).send("POST"));
    }

    // The CSV of CSVFilePath, or the Content given.
    private static String csv(RequestContext context) throws SfException {
        // CSVFilePath wins when both are given; the file is read whole, as UTF-8.
        String path = context.param("CSVFilePath");
        if (SettingsUtil.isEmpty(path)) {
            SettingsUtil.check(context.param("Content"), Messages.get("The job's data is the CSVFilePath or the Content."));
            return context.param("Content");
        }
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e, Messages.format("The CSV file {0} could not be read: {1}", path, e.getMessage()));
        }
    }

    // The call on the job of the JobType; UNKNOWN tries the ingest job, then the query job.
    private static RecordMap onJob(RequestContext context, BulkV2Client bulk, String method, String id, String json) throws SfException {
        // Any JobType other than QUERY and UNKNOWN addresses the ingest job.
        String type = SettingsUtil.defaultIfEmpty(context.param("JobType"), "UNKNOWN").toUpperCase();
        if (!type.equals("UNKNOWN")) {
            return bulk.job(method, bulk.url(type.equals("QUERY") ? "query" : "ingest", id), json);
        }
        try {
            return bulk.job(method, bulk.url("ingest", id), json);
        } catch (ServiceError e) {
            // Only NOT_FOUND falls through to the query job; any other failure of the ingest call
            // is thrown as it is.
            if (!SettingsUtil.getMessage(e).startsWith("NOT_FOUND")) {
                throw e;
            }
            return bulk.job(method, bulk.url("query", id), json);
        }
    }

    // A page of the query job's results once it is complete: as Base64 (or plain with Encoding
    // NONE) in FileData, or in a file of LocalPath; Locator leads to the next page.
    private static void queryResults(RequestContext context, BulkV2Client bulk, String id) throws SfException {
        bulk.waitFor("query", id);
        StringBuilder url = new StringBuilder(bulk.url("query", id, "results"));
        String separator = "?";
        // The locator and maxRecords params, when given, are URL-encoded and appended after ? then
        // &: maxRecords 500 alone gives results?maxRecords=500.
        for (String option : new String[] { "locator", "maxRecords" }) {
            if (!SettingsUtil.isEmpty(context.param(option))) {
                url.append(separator).append(option).append('=').append(java.net.URLEncoder.encode(context.param(option), StandardCharsets.UTF_8));
                separator = "&";
            }
        }
        JobRequest request = bulk.request(url.toString(), null, null);
        String csv = request.send("GET");
        String next = request.getResponseHeader("Sforce-Locator");
        context.addOutput("Success", "true");
        // The last page carries the text null as its Sforce-Locator, which becomes an absent
        // Locator.
        context.addOutput("Locator", "null".equals(next) ? null : next);
        if (!SettingsUtil.isEmpty(context.param("LocalPath"))) {
            // FileName defaults to the job id plus .csv, so job ABC gives ABC.csv; missing folders
            // are created before the write.
            Path file = Paths.get(context.param("LocalPath"), SettingsUtil.defaultIfEmpty(context.param("FileName"), id + ".csv"));
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, csv.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw ExceptionUtil.wrap(e, Messages.format("The results could not be written to {0}: {1}", file, e.getMessage()));
            }
            context.addOutput("FullPath", file.toAbsolutePath().toString());
        } else {
            // Encoding defaults to BASE64; only NONE, in any case, gives plain text.
            boolean plain = "NONE".equalsIgnoreCase(SettingsUtil.defaultIfEmpty(context.param("Encoding"), "BASE64").trim());
            context.addOutput("FileData", plain ? csv : java.util.Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8)));
        }
        context.markDone();
    }

    // JobRecordResultsV2: the rows of an ingest job whose RecordState is Successful, Failed or Unprocessed.
    private static void recordResults(RequestContext context, BulkV2Client bulk, String id) throws SfException {
        // Successful, Failed and Unprocessed, in any case, map to successfulResults, failedResults
        // and unprocessedrecords; any other state, the empty one included, is refused.
        String state = SettingsUtil.defaultIfEmpty(context.param("RecordState"), "");
        String part = state.equalsIgnoreCase("Successful") ? "successfulResults" : state.equalsIgnoreCase("Failed") ? "failedResults"
                : state.equalsIgnoreCase("Unprocessed") ? "unprocessedrecords" : null;
        if (part == null) {
            throw ErrorFactory.invalidInput(Messages.format("JobRecordResultsV2 needs the RecordState Successful, Failed or Unprocessed, not ''{0}''.", state));
        }
        // Without a ColumnDelimiter param, the job's own columnDelimiter splits the results, as
        // the upload used it.
        String delimiter = SettingsUtil.defaultIfEmpty(context.param("ColumnDelimiter"), bulk.job("GET", bulk.url("ingest", id), null).get("columnDelimiter"));
        char separator = delimiterChar(delimiter);
        List<RecordMap> rows = CsvUploadStream.records(bulk.request(bulk.url("ingest", id, part), null, null).send("GET"), separator);
        // Each result row gives one output row: the sf__ columns fill ID, Created and Error, and
        // the other columns are joined again with the delimiter, escaped where needed, to rebuild
        // the uploaded row.
        for (RecordMap row : rows) {
            StringBuilder original = new StringBuilder();
            for (String column : row.names()) {
                if (!column.startsWith("sf__")) {
                    String value = row.get(column);
                    original.append(original.length() == 0 ? "" : String.valueOf(separator))
                            .append(value == null ? "" : SettingsUtil.escapeDelimited(value, String.valueOf(separator), false));
                }
            }
            context.addOutput("ID", row.get("sf__Id"));
            context.addOutput("Created", row.get("sf__Created"));
            context.addOutput("Error", row.get("sf__Error"));
            context.addOutput("RowFromOriginalCSV", original.toString());
            context.addOutput("JobId", id);
            context.addOutput("RecordState", state);
            context.markDone();
        }
    }

    /**
     * A name, in any case, maps to the character at its index in the string below: COMMA to a
     * comma, PIPE to a bar, TAB to a tab. An empty or null name counts as COMMA; an unknown one is
     * refused.
     */
    private static char delimiterChar(String delimiter) throws SfException {
        String[] names = { "COMMA", "BACKQUOTE", "CARET", "PIPE", "SEMICOLON", "TAB" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(SettingsUtil.defaultIfEmpty(delimiter, "COMMA"))) {
                return ",`^|;\t".charAt(i);
            }
        }
        throw ErrorFactory.invalidInput(Messages.format("The ColumnDelimiter {0} is none of COMMA, BACKQUOTE, CARET, PIPE, SEMICOLON and TAB.", delimiter));
    }

    // The job's record as the procedure's output.
    private static void give(RequestContext context, RecordMap job) {
        // The job record's fields become the output record's before it is marked done.
        SettingsUtil.copyParams(job, context.records(), true);
        context.markDone();
    }
}
