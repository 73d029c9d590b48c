/*
 * Builds a CSV header from the mapped columns, turns each source row into a CSV line, and starts a
 * new upload when the next line would push the current one past the byte limit. Each upload gets
 * its own ingest job: the job is created, the data is PUT, and the job is marked UploadComplete.
 * Then the result table gets one summary row per job, or, when waiting, one row per line of each
 * job's successful and failed results. Metadata for the object is refreshed only if a job was
 * made.
 */
package CyroLor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Writes the rows of an INSERT, UPSERT, UPDATE or DELETE through Bulk API 2.0 (BulkAPIVersion=v2):
 * the rows as CSV, in ingest jobs of at most BulkUploadLimit MB of data each (one upload per job).
 * LastResultInfo#TEMP gets a row per job, or with WaitForBulkResults one per row written or refused.
 */
final class BulkIngestWriter extends BaseSalesforceOperation {
    void write(RequestContext ctx) throws SfException {
        prepare(ctx);
        ServiceContext connection = (ServiceContext) config;
        RowSource statement = operation.getRowSource();
        String object = resolveObjectName(decodeNames, config, statement.getObjectName());
        // An ExternalIdColumn parameter makes any statement an upsert; otherwise the statement
        // kind decides, and delete is what remains.
        String action = operation.getUpsert() != null || !SettingsUtil.isEmpty(ctx.param("ExternalIdColumn")) ? "upsert"
                : operation.getInsert() != null ? "insert" : operation.getUpdate() != null ? "update" : "delete";
        SforceConnection store = connection.getConnection();
        RecordIterator rows = store.openRecords(ConfigParser.describeObject(statement));
        ColumnMapping cmap = new ColumnMapping(rows, operation, config);
        BulkBatchWriter writer = new BulkBatchWriter(connection, ApiVersion.BULK_API_V2);
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < cmap.columnNames.length; i++) {
            // A relation column is named by its two parts joined with a dot; a column with neither
            // a relation nor a mapped Column is left out of the header, and the row loop skips it
            // the same way.
            String name = cmap.relations[i] != null ? cmap.relations[i][0] + "." + cmap.relations[i][1] : cmap.columns[i] == null ? null : cmap.fieldNames[i];
            if (name != null) {
                header.append(header.length() == 0 ? "" : ",").append(name);
            }
        }
        // BulkUploadLimit is in MB and defaults to 100, which is 100 * 1024 * 1024 = 104857600
        // bytes.
        long limit = SettingsUtil.toInt(connection.get("BulkUploadLimit"), 100) * 1024L * 1024L;
        String externalId = SettingsUtil.isEmpty(ctx.param("ExternalIdColumn")) ? "Id" : ctx.param("ExternalIdColumn");
        List<String> uploads = new ArrayList<String>();
        List<Integer> counts = new ArrayList<Integer>();
        StringBuilder data = new StringBuilder(header).append('\n');
        int count = 0;
        while (rows.next()) {
            StringBuilder line = new StringBuilder();
            boolean first = true;
            for (int i = 0; i < cmap.columnNames.length; i++) {
                if (cmap.relations[i] == null && cmap.columns[i] == null) {
                    continue;
                }
                String text = rows.getString(cmap.valueIndexes[i]);
                String value = cmap.relations[i] != null ? writer.formatRelationValue(text) : writer.formatValue(cmap.columns[i], text);
                // An empty value leaves a field as it is; #N/A sets it to null.
                value = value == null ? (action.equals("insert") ? "" : "#N/A") : writer.isEscaped(value) ? value : SettingsUtil.escapeDelimited(value, ",", false);
                line.append(first ? "" : ",").append(value);
                first = false;
            }
            line.append('\n');
            // A UTF-8 character takes at most 3 bytes: the bytes are counted only near the limit.
            if (count > 0 && (data.length() + line.length()) * 3L > limit && bytes(data) + bytes(line) > limit) {
                // A row is never split. The count > 0 test puts a single line larger than the
                // limit into an upload of its own rather than leaving an upload with only a
                // header. At 100 MB, UTF-8 bytes are counted only past about 34.9 million chars
                // (104857600 / 3).
                uploads.add(data.toString());
                counts.add(count);
                data = new StringBuilder(header).append('\n');
                count = 0;
            }
            data.append(line);
            count++;
        }
        // No rows at all means no uploads, so no job is created and no metadata is refreshed.
        if (count > 0) {
            uploads.add(data.toString());
            counts.add(count);
        }
        BulkV2Client bulk = new BulkV2Client(ctx);
        List<String> jobs = new ArrayList<String>();
        for (String upload : uploads) {
            // lineEnding LF matches the '\n' that ends each line built above.
            String json = "{\"object\":" + BulkV2Client.quote(object) + ",\"operation\":\"" + action + "\",\"contentType\":\"CSV\",\"lineEnding\":\"LF\""
                    + (action.equals("upsert") ? ",\"externalIdFieldName\":" + BulkV2Client.quote(resolveFieldName(decodeNames, config, statement.getObjectName(), externalId)) : "") + "}";
            String id = bulk.job("POST", bulk.url("ingest"), json).get("id");
            // The whole upload goes in one PUT, and the server starts processing only after the
            // PATCH to UploadComplete.
            bulk.request(bulk.url("ingest", id, "batches"), BulkV2Client.CSV, upload).send("PUT");
            bulk.job("PATCH", bulk.url("ingest", id), "{\"state\":\"UploadComplete\"}");
            jobs.add(id);
        }
        boolean wait = SettingsUtil.toBoolean(config.get("WaitForBulkResults"), false);
        for (int j = 0; j < jobs.size(); j++) {
            if (!wait) {
                // Without waiting, the row reports only the job, its row count and success true.
                store.insertRow(SforceConnection.RESULT_TABLE, result(true, null, null, counts.get(j), jobs.get(j), object, null));
                continue;
            }
            // Results are read only after waitFor returns for this job.
            bulk.waitFor("ingest", jobs.get(j));
            for (String kind : new String[] { "successfulResults", "failedResults" }) {
                for (RecordMap row : CsvUploadStream.records(bulk.request(bulk.url("ingest", jobs.get(j), kind), null, null).send("GET"), ',')) {
                    String error = row.get("sf__Error");
                    // sf__Error reads STATUS_CODE:message, so "X:bad" gives the status "X: bad"
                    // and the message "bad"; a row with no error is written as one successful row.
                    int colon = error == null ? -1 : error.indexOf(':');
                    store.insertRow(SforceConnection.RESULT_TABLE, result(error == null, colon < 0 ? error : error.substring(0, colon) + ": " + error.substring(colon + 1),
                            colon < 0 ? error : error.substring(colon + 1), error == null ? 1 : 0, jobs.get(j), object, row.get("sf__Id")));
                }
            }
        }
        if (!jobs.isEmpty()) {
            MetadataRefresher.refresh(connection, statement.getObjectName(), null);
        }
    }

    // A row of LastResultInfo#TEMP in the Bulk layout (SforceConnection.BULK_RESULT_COLUMNS).
    private static Vector<String> result(boolean success, String status, String message, int rows, String jobId, String object, String id) {
        Vector<String> row = new Vector<String>();
        row.add(String.valueOf(success));
        // This column is null only for a summary row (success, no status, no id); otherwise it is
        // 1 or 0, following success.
        row.add(id == null && status == null && success ? null : success ? "1" : "0");
        row.add(status);
        row.add(message);
        row.add(String.valueOf(rows));
        row.add("v2");
        row.add(null);
        row.add(jobId);
        row.add(object);
        row.add(id);
        return row;
    }

    private static long bytes(CharSequence text) {
        // Gives the exact UTF-8 size, used only when the cheap length check says the limit may be
        // near.
        return text.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
