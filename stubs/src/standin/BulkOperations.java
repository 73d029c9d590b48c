// The stand-in's Bulk API, done on its tables: Bulk v1 (/services/async/{version}/job...) with XML, CSV, ZIP_XML and
// ZIP_CSV batches and query batches (PK chunking too), and Bulk 2.0 (/services/data/v{version}/jobs/ingest|query...).
// Rows are written through DmlOperations, in calls of at most 200 as the SOAP API takes them, and queries run through
// Soql. A batch (or a 2.0 job) waits in the queue a moment and then runs on the server's one thread, so that a client
// that polls sees it queued first and done a poll or two later.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class BulkOperations {
    private static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NO_RECORDS = "Records not found for this query";
    private static final long QUEUE_MILLIS = 50;
    private static final int DEFAULT_CHUNK_SIZE = 100000;
    // The rows of one page of a 2.0 query's results when the client names no maxRecords.
    private static final int RESULT_PAGE = 1000;

    private final Map<String, SObjectTable> tables;
    private final DmlOperations dml;
    private final Predicate<String> sessions;
    private final String userId;
    // The server's one thread: it answers every request and runs the batches, so they never meet.
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "salesforce-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /** A job: v1 with its batches, or 2.0 with its one unit of work (the upload or the query) in batches.get(0). */
    private static final class Job {
        final String id;
        final boolean v2;
        final String apiVersion;
        final String created = now();
        String modified = created;
        String operation;
        String object;
        String externalId;
        String concurrency = "Parallel";
        String contentType = "CSV";
        String state = "Open";
        String delimiter = "COMMA";
        String lineEnding = "LF";
        int chunkSize;
        final List<Batch> batches = new ArrayList<>();

        Job(String id, boolean v2, String apiVersion) {
            this.id = id;
            this.v2 = v2;
            this.apiVersion = apiVersion;
        }

        boolean isQuery() {
            return operation.startsWith("query");
        }
    }

    /** A batch: its request as text, and once it has run the outcome of each row, or the CSV pages of a query. */
    private static final class Batch {
        final String id;
        final Job job;
        final String request;
        final String created = now();
        String modified = created;
        String state = "Queued";
        String message;
        // The Id range of a PK chunk, from (inclusive) to (exclusive; null for no end).
        String from;
        String to;
        List<String> header = new ArrayList<>();
        final List<List<String>> rows = new ArrayList<>();
        // For each row: Id, Success, Created, Error ("CODE:message"); null for a row that did not run.
        final List<String[]> outcomes = new ArrayList<>();
        // The CSV of a query by result id, in order.
        final Map<String, String> results = new LinkedHashMap<>();
        int failed;

        Batch(String id, Job job, String request) {
            this.id = id;
            this.job = job;
            this.request = request;
        }
    }

    /** An answer that the client gets as an error: its HTTP status, code and text. */
    private static final class BulkError extends Exception {
        final int status;
        final String code;

        BulkError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    BulkOperations(Map<String, SObjectTable> tables, DmlOperations dml, Predicate<String> sessions, String userId) {
        this.tables = tables;
        this.dml = dml;
        this.sessions = sessions;
        this.userId = userId;
    }

    // The server answers its requests on this thread too.
    ScheduledExecutorService executor() {
        return thread;
    }

    // Bulk v1: /services/async/{version}/job[/{job}[/batch[/{batch}[/result[/{result}]|/request]]]]
    void handleAsync(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        try {
            if (!sessions.test(header(exchange, "X-SFDC-Session"))) {
                throw new BulkError(400, "InvalidSessionId", "Invalid session id");
            }
            if (path.length < 5 || !path[4].equals("job")) {
                throw new BulkError(404, "InvalidUrl", "Destination URL not reset. The URL returned from login must be set");
            }
            if (path.length == 5 && method.equals("POST")) {
                reply(exchange, 201, "application/xml", jobInfo(createJob(text(body), path[3], header(exchange, "Sforce-Enable-PKChunking"))));
                return;
            }
            Job job = job(path.length > 5 ? path[5] : "", false);
            if (path.length == 6) {
                if (method.equals("POST")) {
                    changeState(job, child(parseXml(text(body)), "state"));
                }
                reply(exchange, 200, "application/xml", jobInfo(job));
            } else if (path.length == 7 && method.equals("POST")) {
                reply(exchange, 201, "application/xml", batchInfo(addBatch(job, body, header(exchange, "Content-Type"))));
            } else if (path.length == 7) {
                StringBuilder xml = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
                for (Batch batch : job.batches) {
                    xml.append(batchInfo(batch).replace(" xmlns=\"" + NS + "\"", ""));
                }
                reply(exchange, 200, "application/xml", xml.append("</batchInfoList>").toString());
            } else {
                Batch batch = batch(job, path[7]);
                if (path.length == 8) {
                    reply(exchange, 200, "application/xml", batchInfo(batch));
                } else if (path.length == 9 && path[8].equals("request")) {
                    reply(exchange, 200, job.contentType.endsWith("CSV") ? "text/csv" : "application/xml", batch.request);
                } else if (path.length == 9 && path[8].equals("result")) {
                    reply(exchange, 200, resultType(job), results(batch));
                } else if (path.length == 10 && path[8].equals("result") && batch.results.containsKey(path[9])) {
                    reply(exchange, 200, "text/csv", batch.results.get(path[9]));
                } else {
                    throw new BulkError(404, "InvalidUrl", "No resource at " + exchange.getRequestURI().getPath());
                }
            }
        } catch (BulkError e) {
            reply(exchange, e.status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error xmlns=\"" + NS + "\"><exceptionCode>"
                    + e.code + "</exceptionCode><exceptionMessage>" + escape(e.getMessage()) + "</exceptionMessage></error>");
        }
    }

    // Bulk 2.0: /services/data/v{version}/jobs/ingest|query[/{job}[/batches|/successfulResults|/failedResults|
    // /unprocessedrecords|/results|/resultPages]]. PATCH may come as a POST with ?_HttpMethod=PATCH.
    void handleData(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = queryParameters(exchange.getRequestURI().getRawQuery());
        String method = query.containsKey("_HttpMethod") ? query.get("_HttpMethod") : exchange.getRequestMethod();
        try {
            String authorization = header(exchange, "Authorization");
            if (!sessions.test(authorization.replaceFirst("^(?i)(Bearer|OAuth)\\s+", ""))) {
                throw new BulkError(401, "INVALID_SESSION_ID", "Session expired or invalid");
            }
            if (path.length < 6 || !path[4].equals("jobs") || !(path[5].equals("ingest") || path[5].equals("query"))) {
                throw new BulkError(404, "NOT_FOUND", "The requested resource does not exist");
            }
            boolean ingest = path[5].equals("ingest");
            if (path.length == 6 && method.equals("POST")) {
                Job job = createJobV2(ingest, path[3].substring(1), header(exchange, "Content-Type"), body);
                reply(exchange, 200, "application/json", jobJson(job));
                return;
            }
            Job job = path.length > 6 ? job(path[6], true) : null;
            if (job == null || job.isQuery() == ingest) {
                throw new BulkError(404, "NOT_FOUND", "The requested resource does not exist");
            }
            String part = path.length > 7 ? path[7] : "";
            if (part.isEmpty() && method.equals("PATCH")) {
                changeStateV2(job, json(text(body)).get("state"));
                reply(exchange, 200, "application/json", jobJson(job));
            } else if (part.isEmpty() && method.equals("DELETE")) {
                if (job.state.equals("Open") || job.state.equals("InProgress")) {
                    throw new BulkError(400, "API_ERROR", "Job with Id: " + job.id + " has a status of " + job.state + " and cannot be deleted");
                }
                jobs.remove(job.id);
                reply(exchange, 204, null, "");
            } else if (part.isEmpty()) {
                reply(exchange, 200, "application/json", jobJson(job));
            } else if (part.equals("batches") && method.equals("PUT")) {
                upload(job, text(body));
                reply(exchange, 201, null, "");
            } else if (part.equals("successfulResults") || part.equals("failedResults") || part.equals("unprocessedrecords")) {
                reply(exchange, 200, "text/csv", ingestResults(job, part));
            } else if (part.equals("results")) {
                queryResults(exchange, job, query);
            } else if (part.equals("resultPages")) {
                reply(exchange, 200, "application/json", resultPages(job, path[3]));
            } else {
                throw new BulkError(404, "NOT_FOUND", "The requested resource does not exist");
            }
        } catch (BulkError e) {
            reply(exchange, e.status, "application/json", "[{\"errorCode\":\"" + e.code + "\",\"message\":\"" + jsonEscape(e.getMessage()) + "\"}]");
        }
    }

    // ---- v1 jobs and batches

    private Job createJob(String xml, String version, String chunking) throws BulkError {
        Element info = parseXml(xml);
        Job job = new Job(newId("750"), false, version);
        job.operation = child(info, "operation");
        job.object = objectName(child(info, "object"));
        job.externalId = child(info, "externalIdFieldName");
        // The concurrency mode is only stored and echoed back: every batch runs on the one thread
        // whatever it says. This differs from Salesforce, which can run the batches of a Parallel
        // job at the same time.
        job.concurrency = child(info, "concurrencyMode").isEmpty() ? "Parallel" : child(info, "concurrencyMode");
        job.contentType = child(info, "contentType").isEmpty() ? "XML" : child(info, "contentType");
        operation(job);
        if (!List.of("XML", "CSV", "ZIP_XML", "ZIP_CSV").contains(job.contentType)) {
            throw new BulkError(400, "InvalidJob", "Unknown content type " + job.contentType);
        }
        // Sforce-Enable-PKChunking: true, or chunkSize=50000
        if (chunking != null && !chunking.isEmpty() && !chunking.equalsIgnoreCase("false") && job.isQuery()) {
            java.util.regex.Matcher size = java.util.regex.Pattern.compile("(?i)chunkSize=(\\d+)").matcher(chunking);
            job.chunkSize = size.find() ? Integer.parseInt(size.group(1)) : DEFAULT_CHUNK_SIZE;
            if (job.chunkSize < 1 || job.chunkSize > 250000) {
                throw new BulkError(400, "InvalidJob", "chunkSize must be from 1 to 250000: " + chunking);
            }
        }
        jobs.put(job.id, job);
        return job;
    }

    // Closed stops new batches; Aborted also keeps the queued ones from running.
    private void changeState(Job job, String state) throws BulkError {
        if (!job.state.equals("Open") && !(state.equals("Aborted") && job.state.equals("Closed"))) {
            throw new BulkError(400, "InvalidJobState", "Job " + job.id + " is " + job.state + " and cannot be " + state);
        }
        if (!state.equals("Closed") && !state.equals("Aborted")) {
            throw new BulkError(400, "InvalidJobState", "A job can only be Closed or Aborted, not " + state);
        }
        job.state = state;
        job.modified = now();
        for (Batch batch : state.equals("Aborted") ? job.batches : List.<Batch>of()) {
            if (batch.state.equals("Queued")) {
                batch.state = "Not Processed";
                batch.message = "The job was aborted";
            }
        }
    }

    private Batch addBatch(Job job, byte[] body, String contentType) throws BulkError {
        if (!job.state.equals("Open")) {
            throw new BulkError(400, "InvalidJobState", "Job " + job.id + " is not open (" + job.state + ")");
        }
        String type = contentType == null ? "" : contentType.toLowerCase().split(";")[0].trim();
        String expected = Map.of("XML", "application/xml", "CSV", "text/csv", "ZIP_XML", "zip/xml", "ZIP_CSV", "zip/csv").get(job.contentType);
        if (!type.equals(expected) && !(type.equals("text/xml") && job.contentType.equals("XML"))) {
            throw new BulkError(400, "InvalidBatch", "The Content-Type " + contentType + " does not match the job's content type " + job.contentType);
        }
        Batch batch = new Batch(newId("751"), job, job.contentType.startsWith("ZIP") ? unzip(body) : text(body));
        job.batches.add(batch);
        queue(batch);
        return batch;
    }

    private void queue(Batch batch) {
        thread.schedule(() -> run(batch), QUEUE_MILLIS, TimeUnit.MILLISECONDS);
    }

    // ---- running a batch

    private void run(Batch batch) {
        if (!batch.state.equals("Queued")) {
            return;
        }
        try {
            if (batch.job.isQuery() && batch.job.chunkSize > 0 && batch.from == null) {
                chunk(batch);
                return;
            }
            if (batch.job.isQuery()) {
                query(batch);
            } else {
                write(batch);
            }
            batch.state = "Completed";
        } catch (BulkError | SalesforceStandIn.SoapFault e) {
            batch.state = "Failed";
            batch.message = e instanceof BulkError ? ((BulkError) e).code + " : " + e.getMessage() : e.getMessage();
        } catch (RuntimeException e) {
            batch.state = "Failed";
            batch.message = "InvalidBatch : " + e;
        }
        batch.modified = now();
        if (batch.job.v2) {
            batch.job.state = batch.state.equals("Completed") ? "JobComplete" : "Failed";
            batch.job.modified = batch.modified;
        }
    }

    // PK chunking: the batch itself is not processed; a batch for each range of chunkSize ids takes its place.
    private void chunk(Batch batch) throws SalesforceStandIn.SoapFault {
        List<String> keys = new ArrayList<>();
        for (Map<String, String> record : Soql.parse(batch.request, tables).table.records) {
            keys.add(record.get("Id"));
        }
        keys.sort(Comparator.naturalOrder());
        for (int i = 0; i == 0 || i < keys.size(); i += batch.job.chunkSize) {
            Batch part = new Batch(newId("751"), batch.job, batch.request);
            part.from = keys.isEmpty() ? "" : keys.get(i);
            part.to = i + batch.job.chunkSize < keys.size() ? keys.get(i + batch.job.chunkSize) : null;
            batch.job.batches.add(part);
            queue(part);
        }
        batch.state = "Not Processed";
        batch.modified = now();
    }

    private void query(Batch batch) throws SalesforceStandIn.SoapFault, BulkError {
        Soql soql = Soql.parse(batch.request, tables);
        if (soql.count || soql.recordType().equals("AggregateResult")) {
            throw new BulkError(400, "InvalidBatch", "Failed to process query: FUNCTIONALITY_NOT_ENABLED: Aggregate queries are not supported by the Bulk API");
        }
        List<List<String>> rows = new ArrayList<>();
        for (Map<String, String> record : soql.run(batch.job.operation.equals("queryAll"), userId)) {
            String id = record.get("Id");
            if (batch.from != null && (id == null || id.compareTo(batch.from) < 0 || (batch.to != null && id.compareTo(batch.to) >= 0))) {
                continue;
            }
            List<String> row = new ArrayList<>();
            for (String column : soql.columns) {
                row.add(record.get(column));
            }
            rows.add(row);
        }
        batch.header = soql.columns;
        batch.rows.addAll(rows);
        batch.results.put(newId("752"), rows.isEmpty() && !batch.job.v2 ? NO_RECORDS : csv(soql.columns, rows, ","));
    }

    // The rows in calls of at most 200: create, update, upsert or delete, as the job's operation says.
    private void write(Batch batch) throws SalesforceStandIn.SoapFault, BulkError {
        Job job = batch.job;
        List<List<String[]>> records = job.contentType.endsWith("XML") ? xmlRecords(batch.request) : csvRecords(batch, job.v2 ? delimiter(job) : ",");
        // hardDelete is sent as an ordinary delete call in this stub, unlike Salesforce, where a
        // hard delete skips the Recycle Bin.
        String call = job.operation.equals("insert") ? "create" : job.operation.equals("hardDelete") ? "delete" : job.operation;
        for (int from = 0; from < records.size(); from += 200) {
            List<List<String[]>> part = records.subList(from, Math.min(records.size(), from + 200));
            StringBuilder xml = new StringBuilder("<" + call + " xmlns:xsi=\"" + XSI + "\">");
            if (call.equals("upsert")) {
                xml.append("<externalIDFieldName>").append(escape(job.externalId)).append("</externalIDFieldName>");
            }
            for (List<String[]> record : part) {
                if (call.equals("delete")) {
                    xml.append("<ids>").append(escape(value(record, "Id"))).append("</ids>");
                    continue;
                }
                xml.append("<sObjects xsi:type=\"").append(job.object).append("\">");
                for (String[] field : record) {
                    // A relationship field (Owner.Email) goes as a nested element, which the SOAP code refuses as it does.
                    String[] names = field[0].split("\\.", 2);
                    String element = names.length == 2 ? "<" + names[0] + "><" + names[1] + ">" + escape(field[1]) + "</" + names[1] + "></" + names[0] + ">"
                            : field[1] == null ? "<fieldsToNull>" + field[0] + "</fieldsToNull>" : "<" + field[0] + ">" + escape(field[1]) + "</" + field[0] + ">";
                    xml.append(element);
                }
                xml.append("</sObjects>");
            }
            Element request = parseXml(xml.append("</").append(call).append(">").toString());
            Element response = parseXml("<r xmlns:xsi=\"" + XSI + "\">" + dml.answer(call, request, null, userId) + "</r>");
            for (Node n = firstElement(firstElement(response)); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    outcome(batch, (Element) n, call);
                }
            }
        }
    }

    private static void outcome(Batch batch, Element result, String call) {
        boolean success = child(result, "success").equals("true");
        String created = call.equals("create") ? String.valueOf(success) : call.equals("upsert") ? child(result, "created") : "false";
        String error = "";
        for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equals("errors")) {
                error += (error.isEmpty() ? "" : "; ") + child((Element) n, "statusCode") + ":" + child((Element) n, "message");
            }
        }
        batch.outcomes.add(new String[] { child(result, "id"), String.valueOf(success), success ? created : "false", error });
        batch.failed += success ? 0 : 1;
    }

    // <sObjects><sObject><Name>..</Name><Phone xsi:nil="true"/>...</sObject>...</sObjects>
    private static List<List<String[]>> xmlRecords(String text) throws BulkError {
        List<List<String[]>> records = new ArrayList<>();
        for (Node n = parseXml(text).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            List<String[]> record = new ArrayList<>();
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f instanceof Element) {
                    Element field = (Element) f;
                    Element nested = firstElement(firstElement(field));
                    String name = nested == null ? field.getLocalName() : field.getLocalName() + "." + nested.getLocalName();
                    boolean nil = "true".equals(field.getAttributeNS(XSI, "nil"));
                    record.add(new String[] { name, nil ? null : nested == null ? field.getTextContent() : nested.getTextContent() });
                }
            }
            records.add(record);
        }
        return records;
    }

    // A header of field names, then a row per record: an empty value leaves the field out, #N/A sets it to null.
    private static List<List<String[]>> csvRecords(Batch batch, String delimiter) {
        List<List<String>> rows = parseCsv(batch.request, delimiter);
        List<List<String[]>> records = new ArrayList<>();
        batch.header = rows.isEmpty() ? List.of() : rows.get(0);
        for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            List<String[]> record = new ArrayList<>();
            for (int i = 0; i < batch.header.size() && i < row.size(); i++) {
                if (!row.get(i).isEmpty()) {
                    record.add(new String[] { batch.header.get(i), row.get(i).equals("#N/A") ? null : row.get(i) });
                }
            }
            batch.rows.add(row);
            records.add(record);
        }
        return records;
    }

    // v1 results: XML for XML jobs, CSV for CSV jobs, the list of result ids for a query.
    private static String results(Batch batch) throws BulkError {
        if (!batch.state.equals("Completed")) {
            throw new BulkError(400, "InvalidBatch", "Batch not completed");
        }
        if (batch.job.isQuery()) {
            StringBuilder xml = new StringBuilder("<result-list xmlns=\"" + NS + "\">");
            for (String id : batch.results.keySet()) {
                xml.append("<result>").append(id).append("</result>");
            }
            return xml.append("</result-list>").toString();
        }
        if (batch.job.contentType.endsWith("CSV")) {
            List<List<String>> rows = new ArrayList<>();
            for (String[] outcome : batch.outcomes) {
                rows.add(List.of(outcome));
            }
            return csv(List.of("Id", "Success", "Created", "Error"), rows, ",");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results xmlns=\"" + NS + "\" xmlns:xsi=\"" + XSI + "\">");
        for (String[] outcome : batch.outcomes) {
            xml.append("<result>");
            if (!outcome[3].isEmpty()) {
                for (String error : outcome[3].split("; ")) {
                    int colon = error.indexOf(':');
                    xml.append("<errors><message>").append(escape(error.substring(colon + 1))).append("</message><statusCode>")
                            .append(error, 0, colon).append("</statusCode></errors>");
                }
            }
            xml.append(outcome[0].isEmpty() ? "<id xsi:nil=\"true\"/>" : "<id>" + outcome[0] + "</id>").append("<success>").append(outcome[1])
                    .append("</success><created>").append(outcome[2]).append("</created></result>");
        }
        return xml.append("</results>").toString();
    }

    private static String resultType(Job job) {
        return job.isQuery() || !job.contentType.endsWith("CSV") ? "application/xml" : "text/csv";
    }

    private String jobInfo(Job job) {
        int[] counts = new int[5];
        int records = 0;
        int failed = 0;
        for (Batch batch : job.batches) {
            counts[List.of("Queued", "InProgress", "Completed", "Failed", "Not Processed").indexOf(batch.state)]++;
            records += job.isQuery() ? batch.rows.size() : batch.outcomes.size();
            failed += batch.failed;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\">");
        xml.append("<id>").append(job.id).append("</id><operation>").append(job.operation).append("</operation><object>").append(job.object)
                .append("</object><createdById>").append(userId).append("</createdById><createdDate>").append(job.created)
                .append("</createdDate><systemModstamp>").append(job.modified).append("</systemModstamp><state>").append(job.state).append("</state>");
        if (job.externalId != null && !job.externalId.isEmpty()) {
            xml.append("<externalIdFieldName>").append(job.externalId).append("</externalIdFieldName>");
        }
        // numberRetries and the three processing times are always written as 0 in this stub,
        // unlike Salesforce, which reports the retries made and the milliseconds a job took.
        xml.append("<concurrencyMode>").append(job.concurrency).append("</concurrencyMode><contentType>").append(job.contentType)
                .append("</contentType><numberBatchesQueued>").append(counts[0]).append("</numberBatchesQueued><numberBatchesInProgress>")
                .append(counts[1]).append("</numberBatchesInProgress><numberBatchesCompleted>").append(counts[2])
                .append("</numberBatchesCompleted><numberBatchesFailed>").append(counts[3]).append("</numberBatchesFailed><numberBatchesTotal>")
                .append(job.batches.size()).append("</numberBatchesTotal><numberRecordsProcessed>").append(records)
                .append("</numberRecordsProcessed><numberRetries>0</numberRetries><apiVersion>").append(job.apiVersion)
                .append("</apiVersion><numberRecordsFailed>").append(failed).append("</numberRecordsFailed>")
                .append("<totalProcessingTime>0</totalProcessingTime><apiActiveProcessingTime>0</apiActiveProcessingTime>")
                .append("<apexProcessingTime>0</apexProcessingTime></jobInfo>");
        return xml.toString();
    }

    private static String batchInfo(Batch batch) {
        StringBuilder xml = new StringBuilder("<batchInfo xmlns=\"" + NS + "\"><id>" + batch.id + "</id><jobId>" + batch.job.id + "</jobId><state>"
                + batch.state + "</state>");
        if (batch.message != null) {
            xml.append("<stateMessage>").append(escape(batch.message)).append("</stateMessage>");
        }
        int records = batch.job.isQuery() ? batch.rows.size() : batch.outcomes.size();
        // The processing times of a batch are fixed at 0 here, while Salesforce reports the
        // milliseconds it spent.
        return xml.append("<createdDate>").append(batch.created).append("</createdDate><systemModstamp>").append(batch.modified)
                .append("</systemModstamp><numberRecordsProcessed>").append(records).append("</numberRecordsProcessed><numberRecordsFailed>")
                .append(batch.failed).append("</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime>")
                .append("<apiActiveProcessingTime>0</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></batchInfo>").toString();
    }

    // ---- 2.0 jobs

    // The job's JSON; a multipart body (a "job" part and a "content" part of CSV) also uploads the data and closes it.
    private Job createJobV2(boolean ingest, String version, String contentType, byte[] body) throws BulkError {
        String text = text(body);
        String content = null;
        int boundary = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (ingest && boundary >= 0) {
            Map<String, String> parts = multipart(text, contentType.substring(boundary + 9).replace("\"", "").split(";")[0].trim());
            text = parts.getOrDefault("job", "");
            content = parts.get("content");
        }
        Map<String, String> info = json(text);
        Job job = new Job(newId("750"), true, version);
        job.operation = info.getOrDefault("operation", "");
        job.delimiter = info.getOrDefault("columnDelimiter", "COMMA");
        job.lineEnding = info.getOrDefault("lineEnding", "LF");
        if (delimiter(job) == null || !List.of("LF", "CRLF").contains(job.lineEnding)) {
            throw new BulkError(400, "INVALIDJOB", "Unknown columnDelimiter or lineEnding: " + job.delimiter + ", " + job.lineEnding);
        }
        if (ingest) {
            job.object = objectName(info.getOrDefault("object", ""));
            job.externalId = info.get("externalIdFieldName");
            operation(job);
            if (job.isQuery()) {
                throw new BulkError(400, "INVALIDJOB", "A query job is created at jobs/query");
            }
        } else {
            if (!job.operation.equals("query") && !job.operation.equals("queryAll")) {
                throw new BulkError(400, "INVALIDJOB", "The operation of a query job is query or queryAll, not " + job.operation);
            }
            try {
                job.object = Soql.parse(info.getOrDefault("query", ""), tables).table.name;
            } catch (SalesforceStandIn.SoapFault e) {
                throw new BulkError(400, "INVALIDJOB", e.getMessage());
            }
            job.state = "UploadComplete";
            job.batches.add(new Batch(newId("751"), job, info.get("query")));
            queue(job.batches.get(0));
        }
        jobs.put(job.id, job);
        if (content != null) {
            upload(job, content);
            changeStateV2(job, "UploadComplete");
        }
        return job;
    }

    // One upload of CSV data while the job is open.
    private static void upload(Job job, String csv) throws BulkError {
        if (!job.state.equals("Open") || !job.batches.isEmpty()) {
            throw new BulkError(400, "INVALIDJOBSTATE", "The job " + job.id + " is " + job.state + (job.batches.isEmpty() ? "" : " and has its data") + ": no more data can be uploaded");
        }
        job.batches.add(new Batch(job.id, job, csv));
    }

    private void changeStateV2(Job job, String state) throws BulkError {
        boolean upload = "UploadComplete".equals(state) && job.state.equals("Open") && !job.isQuery();
        boolean abort = "Aborted".equals(state) && List.of("Open", "UploadComplete", "InProgress").contains(job.state);
        if (!upload && !abort) {
            throw new BulkError(400, "INVALIDJOBSTATE", "The job " + job.id + " is " + job.state + " and cannot change to " + state);
        }
        job.state = state;
        job.modified = now();
        if (upload && job.batches.isEmpty()) {
            job.state = "Failed";
            job.batches.add(new Batch(job.id, job, ""));
            job.batches.get(0).state = "Failed";
            job.batches.get(0).message = "InvalidBatch : No data was uploaded";
        } else if (upload) {
            queue(job.batches.get(0));
        }
        for (Batch batch : abort ? job.batches : List.<Batch>of()) {
            batch.state = batch.state.equals("Queued") ? "Not Processed" : batch.state;
        }
    }

    private String jobJson(Job job) {
        Batch work = job.batches.isEmpty() ? null : job.batches.get(0);
        int records = work == null ? 0 : job.isQuery() ? work.rows.size() : work.outcomes.size();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("id", job.id);
        info.put("operation", job.operation);
        info.put("object", job.object);
        info.put("createdById", userId);
        info.put("createdDate", job.created);
        info.put("systemModstamp", job.modified);
        info.put("state", job.state);
        info.put("externalIdFieldName", job.externalId);
        info.put("concurrencyMode", job.concurrency);
        info.put("contentType", job.contentType);
        info.put("apiVersion", job.apiVersion);
        info.put("jobType", "V2" + (job.isQuery() ? "Query" : "Ingest"));
        info.put("contentUrl", job.isQuery() || !job.state.equals("Open") ? null : "services/data/v" + job.apiVersion + "/jobs/ingest/" + job.id + "/batches");
        info.put("lineEnding", job.lineEnding);
        info.put("columnDelimiter", job.delimiter);
        info.put("numberRecordsProcessed", String.valueOf(records));
        info.put("numberRecordsFailed", String.valueOf(work == null ? 0 : work.failed));
        // retries and totalProcessingTime of a 2.0 job are fixed at 0 in this stub, unlike
        // Salesforce, which counts them.
        info.put("retries", "0");
        info.put("totalProcessingTime", "0");
        info.put("isPkChunkingSupported", job.isQuery() ? "true" : null);
        info.put("errorMessage", work == null || work.message == null ? null : work.message);
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : info.entrySet()) {
            if (entry.getValue() != null) {
                boolean literal = entry.getValue().matches("\\d+|true|false") && !entry.getKey().equals("apiVersion");
                json.append(json.length() == 1 ? "" : ",").append('"').append(entry.getKey()).append("\":")
                        .append(literal ? entry.getValue() : "\"" + jsonEscape(entry.getValue()) + "\"");
            }
        }
        return json.append('}').toString();
    }

    // sf__Id, sf__Created and the row for the rows written; sf__Id, sf__Error and the row for those refused; the rows that
    // did not run.
    private static String ingestResults(Job job, String kind) throws BulkError {
        if (!job.state.equals("JobComplete") && !job.state.equals("Failed") && !job.state.equals("Aborted")) {
            throw new BulkError(400, "INVALIDJOBSTATE", "The job " + job.id + " is " + job.state + ": its results are not there yet");
        }
        Batch work = job.batches.get(0);
        String delimiter = delimiter(job);
        List<String> header = new ArrayList<>();
        header.addAll(kind.equals("successfulResults") ? List.of("sf__Id", "sf__Created") : kind.equals("failedResults") ? List.of("sf__Id", "sf__Error") : List.of());
        header.addAll(work.header);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < work.rows.size(); i++) {
            String[] outcome = i < work.outcomes.size() ? work.outcomes.get(i) : null;
            boolean wanted = kind.equals("unprocessedrecords") ? outcome == null
                    : outcome != null && outcome[1].equals("true") == kind.equals("successfulResults");
            if (wanted) {
                List<String> row = new ArrayList<>();
                if (outcome != null) {
                    row.add(outcome[0]);
                    row.add(kind.equals("successfulResults") ? outcome[2] : outcome[3]);
                }
                row.addAll(work.rows.get(i));
                rows.add(row);
            }
        }
        return csv(header, rows, delimiter).replace("\n", job.lineEnding.equals("CRLF") ? "\r\n" : "\n");
    }

    // A page of maxRecords rows from the locator (the offset in Base64); Sforce-Locator leads to the next, or is "null".
    private void queryResults(HttpExchange exchange, Job job, Map<String, String> query) throws IOException, BulkError {
        if (!job.state.equals("JobComplete")) {
            throw new BulkError(400, "INVALIDJOBSTATE", "The job " + job.id + " is " + job.state + ": its results are not there yet");
        }
        Batch work = job.batches.get(0);
        int from;
        int max;
        try {
            String locator = query.getOrDefault("locator", "");
            from = locator.isEmpty() ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(locator), StandardCharsets.UTF_8));
            max = Integer.parseInt(query.getOrDefault("maxRecords", String.valueOf(RESULT_PAGE)));
        } catch (IllegalArgumentException e) {
            throw new BulkError(400, "INVALIDLOCATOR", "Invalid locator or maxRecords: " + query);
        }
        int to = Math.min(work.rows.size(), from + Math.max(1, max));
        exchange.getResponseHeaders().set("Sforce-Locator", to < work.rows.size() ? locator(to) : "null");
        exchange.getResponseHeaders().set("Sforce-NumberOfRecords", String.valueOf(Math.max(0, to - from)));
        List<List<String>> rows = from > work.rows.size() ? List.of() : work.rows.subList(from, to);
        reply(exchange, 200, "text/csv", csv(work.header, rows, delimiter(job)).replace("\n", job.lineEnding.equals("CRLF") ? "\r\n" : "\n"));
    }

    // The pages of a query's results, RESULT_PAGE rows each, by the link that reads each.
    private static String resultPages(Job job, String version) throws BulkError {
        if (!job.state.equals("JobComplete")) {
            throw new BulkError(400, "INVALIDJOBSTATE", "The job " + job.id + " is " + job.state + ": its results are not there yet");
        }
        StringBuilder json = new StringBuilder("{\"resultPages\":[");
        int size = job.batches.get(0).rows.size();
        for (int from = 0; from == 0 || from < size; from += RESULT_PAGE) {
            json.append(from == 0 ? "" : ",").append("{\"resultLink\":\"/services/data/").append(version).append("/jobs/query/").append(job.id)
                    .append("/results?locator=").append(locator(from)).append("&maxRecords=").append(RESULT_PAGE).append("\"}");
        }
        return json.append("],\"done\":true,\"nextRecordsUrl\":null}").toString();
    }

    private static String locator(int offset) {
        return Base64.getEncoder().withoutPadding().encodeToString(String.valueOf(offset).getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers

    private Job job(String id, boolean v2) throws BulkError {
        Job job = jobs.get(id);
        if (job == null || job.v2 != v2) {
            throw v2 ? new BulkError(404, "NOT_FOUND", "The requested resource does not exist")
                    : new BulkError(400, "InvalidJob", "Unable to find object: " + id);
        }
        return job;
    }

    private static Batch batch(Job job, String id) throws BulkError {
        for (Batch batch : job.batches) {
            if (batch.id.equals(id)) {
                return batch;
            }
        }
        throw new BulkError(400, "InvalidBatch", "Unable to find batch " + id + " of job " + job.id);
    }

    private String objectName(String name) throws BulkError {
        SObjectTable table = tables.get(SObjectTable.key(name.trim()));
        if (table == null) {
            throw new BulkError(400, "InvalidJob", "Unable to find object: " + name);
        }
        return table.name;
    }

    private static void operation(Job job) throws BulkError {
        if (!List.of("insert", "update", "upsert", "delete", "hardDelete", "query", "queryAll").contains(job.operation)) {
            throw new BulkError(400, "InvalidJob", "Invalid operation: " + job.operation);
        }
        if (job.operation.equals("upsert") && (job.externalId == null || job.externalId.isEmpty())) {
            throw new BulkError(400, "InvalidJob", "External ID was blank for " + job.object + ". An External ID must be specified for upsert.");
        }
    }

    private static String delimiter(Job job) {
        return Map.of("COMMA", ",", "BACKQUOTE", "`", "CARET", "^", "PIPE", "|", "SEMICOLON", ";", "TAB", "\t").get(job.delimiter);
    }

    private String newId(String prefix) {
        return prefix + String.format("%012d", ids.incrementAndGet()) + "AAA";
    }

    private static String value(List<String[]> record, String name) {
        for (String[] field : record) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1] == null ? "" : field[1];
            }
        }
        return "";
    }

    private static String unzip(byte[] body) throws BulkError {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only request.txt is read and every other entry of the zip is skipped, unlike
                // Salesforce, which also takes binary attachments from the other files of a zip
                // batch.
                if (entry.getName().equals("request.txt")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new BulkError(400, "InvalidBatch", "The batch is no zip file: " + e.getMessage());
        }
        throw new BulkError(400, "InvalidBatch", "The zip file of the batch has no request.txt");
    }

    static String csv(List<String> header, List<List<String>> rows, String delimiter) {
        StringBuilder csv = new StringBuilder();
        List<List<String>> all = new ArrayList<>();
        all.add(header);
        all.addAll(rows);
        for (List<String> row : all) {
            for (int i = 0; i < row.size(); i++) {
                csv.append(i == 0 ? "" : delimiter);
                if (row.get(i) != null) {
                    csv.append('"').append(row.get(i).replace("\"", "\"\"")).append('"');
                }
            }
            csv.append('\n');
        }
        return csv.toString();
    }

    static List<List<String>> parseCsv(String text, String delimiter) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                cell.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (!quoted && text.startsWith(delimiter, i)) {
                row.add(cell.toString());
                cell.setLength(0);
                any = true;
            } else if (!quoted && (c == '\n' || c == '\r')) {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                if (any || cell.length() > 0) {
                    row.add(cell.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                cell.setLength(0);
                any = false;
            } else {
                cell.append(c);
                any = true;
            }
        }
        if (any || cell.length() > 0) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    // A flat JSON object: its names and the text of their values (null for null).
    private static Map<String, String> json(String text) throws BulkError {
        Map<String, String> values = new LinkedHashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1").replace("\\n", "\n") : m.group(2).equals("null") ? null : m.group(2);
            values.put(m.group(1), value);
        }
        if (!text.trim().startsWith("{")) {
            throw new BulkError(400, "JSON_PARSER_ERROR", "The request body is no JSON object");
        }
        return values;
    }

    private static Map<String, String> multipart(String text, String boundary) {
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find()) {
                parts.put(name.group(1), part.substring(end + 4).replaceFirst("\r\n$", ""));
            }
        }
        return parts;
    }

    private static Map<String, String> queryParameters(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Element parseXml(String text) throws BulkError {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            throw new BulkError(400, "InvalidBatch", "The XML could not be read: " + e.getMessage());
        }
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) {
                out.write(bytes);
            }
        }
    }
}
