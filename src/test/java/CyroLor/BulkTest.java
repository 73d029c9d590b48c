/*
 * These tests drive the driver's Bulk API paths through plain JDBC against a SalesforceStandIn
 * that is started once for the whole class. A shared connection without bulk settings serves two
 * roles: it gives the reference rows for reads, and it checks what the bulk writes left behind.
 * Each test opens its own connection by appending settings to the shared URL and runs a statement.
 * It then reads per-job or per-row details from Info#TEMP or LastResultInfo#TEMP, or calls the job
 * procedures through EXEC. The org is shared by every test, so each test picks out its own rows by
 * distinctive names or keys.
 */
package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Bulk API through JDBC against the stand-in: SELECT and the writes with UseBulkAPI=true (v1
 * jobs, and Bulk 2.0 with BulkAPIVersion=v2), and the Bulk job procedures.
 */
class BulkTest {
    /**
     * Started once in start and stopped in stop. It is started with port 0, and its real port is
     * read back through getPort to build the URL.
     */
    private static SalesforceStandIn standIn;
    /**
     * Login settings that every connection shares. The value ends with ';' so that connect can
     * append more settings directly.
     */
    private static String base;
    /**
     * A connection without UseBulkAPI. Its rows are the expected answer for the bulk connections,
     * and it also runs the job procedures, which need no bulk setting.
     */
    private static Connection soap;

    @BeforeAll
    static void start() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        base = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;"
                + "LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;BulkPollingInterval=20;";
        soap = DriverManager.getConnection(base);
    }

    @AfterAll
    static void stop() throws Exception {
        soap.close();
        standIn.stop();
    }

    /**
     * The settings string must hold complete 'Name=value;' pairs, because it is appended as is
     * after the base settings.
     */
    private static Connection connect(String settings) throws SQLException {
        return DriverManager.getConnection(base + settings);
    }

    // The rows of a statement, each as column=value text, with its parameters.
    private static List<Map<String, String>> rows(Connection connection, String sql, Object... parameters) throws SQLException {
        // Parameters are bound by position, starting at 1. Each value is read with getString, so
        // rows from a bulk connection and a SOAP connection compare as text whatever types their
        // drivers report.
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        ResultSet result = statement.executeQuery();
        ResultSetMetaData meta = result.getMetaData();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        while (result.next()) {
            // Values are keyed by column name. A repeated column name would keep only its last
            // value.
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnName(i), result.getString(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Fails the test, showing the SQL and the rows it got, unless the statement returns exactly
     * one row.
     */
    private static Map<String, String> one(Connection connection, String sql, Object... parameters) throws SQLException {
        List<Map<String, String>> rows = rows(connection, sql, parameters);
        assertEquals(1, rows.size(), sql + " gave " + rows);
        return rows.get(0);
    }

    /**
     * Returns the driver's affected-row count. For the bulk connections below, that count is
     * checked against the number of records the job wrote.
     */
    private static int update(Connection connection, String sql, Object... parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement.executeUpdate();
    }

    /**
     * Rows that lack the column, or hold null in it, add a single null entry to the set.
     */
    private static Set<String> distinct(List<Map<String, String>> rows, String column) {
        Set<String> values = new HashSet<String>();
        for (Map<String, String> row : rows) {
            values.add(row.get(column));
        }
        return values;
    }

    // ---- SELECT

    @Test
    void selectWithTheBulkApiGivesTheRowsOfTheSoapApi() throws Exception {
        // The four queries cover a plain read, a parameter with ordering, an aggregate, and a
        // filter that matches nothing. Each query takes the parameters at the same index of the
        // array below.
        String[] queries = { "SELECT Id, Name, Industry, AnnualRevenue FROM Account",
            "SELECT Name, NumberOfEmployees FROM Account WHERE Industry = ? ORDER BY Name",
            "SELECT Industry, COUNT(*) AS n FROM Account GROUP BY Industry ORDER BY Industry",
            "SELECT Name FROM Account WHERE Name = ?" };
        Object[][] parameters = { {}, { "Energy" }, {}, { "No Such Account" } };
        // Three configurations are compared: a v1 job, a v1 job split into chunks of 2, and a Bulk
        // 2.0 job read in pages of 3. Each must give the same rows, in the same order, as the SOAP
        // connection.
        for (String settings : new String[] { "UseBulkAPI=true;", "UseBulkAPI=true;ChunkSize=2;", "UseBulkAPI=true;BulkAPIVersion=v2;BulkPageSize=3;" }) {
            try (Connection bulk = connect(settings)) {
                for (int i = 0; i < queries.length; i++) {
                    assertEquals(rows(soap, queries[i], parameters[i]), rows(bulk, queries[i], parameters[i]), settings + " " + queries[i]);
                }
            }
        }
    }

    @Test
    void pkChunkingSplitsTheQueryIntoABatchPerChunk() throws Exception {
        try (Connection bulk = connect("UseBulkAPI=true;ChunkSize=3;")) {
            int accounts = rows(soap, "SELECT Id FROM Account").size();
            assertEquals(accounts, rows(bulk, "SELECT Id FROM Account").size());
            List<Map<String, String>> batches = rows(bulk, "SELECT * FROM Info#TEMP");
            // Chunking gives one batch per started chunk of 3 ids, which is ceiling division. For
            // example, 7 accounts give (7 + 2) / 3 = 3 batches.
            assertEquals((accounts + 2) / 3, batches.size(), batches.toString());
            // All chunk batches belong to one job.
            assertEquals(1, distinct(batches, "JobId").size());

            // ORDER BY and LIMIT need the rows of one query, so they are not chunked.
            assertEquals(rows(soap, "SELECT Name FROM Account ORDER BY Name DESC LIMIT 4"), rows(bulk, "SELECT Name FROM Account ORDER BY Name DESC LIMIT 4"));
            // Info#TEMP now shows a single batch, so it describes only the latest query on the
            // connection.
            assertEquals(1, rows(bulk, "SELECT * FROM Info#TEMP").size());
        }
    }

    @Test
    void withoutChunkSizeTheQueryIsChunkedByTheDefault() throws Exception {
        try (Connection bulk = connect("UseBulkAPI=true;")) {
            // The rows are not needed; the query runs only so that Info#TEMP names its job.
            rows(bulk, "SELECT Id FROM Account");
            // PK chunking leaves the job's first batch Not Processed; a batch of up to 100000 ids takes its place.
            String job = one(bulk, "SELECT JobId FROM Info#TEMP").get("JobId");
            assertEquals(List.of("Not Processed", "Completed"),
                    rows(bulk, "EXEC GetJobBatchIds JobId = ?", job).stream().map(batch -> batch.get("State")).toList());
        }
    }

    // ---- writes

    @Test
    void aBatchOf300InsertsIsOneJobOfTwoBatches() throws Exception {
        // BatchSize=150 splits the 300 rows added below into exactly two batches of 150.
        try (Connection bulk = connect("UseBulkAPI=true;BatchSize=150;")) {
            PreparedStatement insert = bulk.prepareStatement("INSERT INTO Contact (LastName, Email) VALUES (?, ?)");
            for (int i = 0; i < 300; i++) {
                insert.setString(1, "Batched" + i);
                insert.setString(2, "batched" + i + "@example.com");
                insert.addBatch();
            }
            // executeBatch returns one count for each added row.
            assertEquals(300, insert.executeBatch().length);
            // Without WaitForBulkResults a row per batch tells its job and its rows.
            List<Map<String, String>> batches = rows(bulk, "SELECT JobId, BatchId, AffectedRows, BulkApiVersion FROM LastResultInfo#TEMP");
            assertEquals(2, batches.size(), batches.toString());
            assertEquals(1, distinct(batches, "JobId").size());
            assertEquals(Set.of("150"), distinct(batches, "AffectedRows"));
            assertEquals(Set.of("v1"), distinct(batches, "BulkApiVersion"));
            // The job takes the connection's concurrency mode, Serial unless BulkAPIConcurrencyMode says otherwise.
            assertEquals("Serial", one(bulk, "EXEC GetJob JobId = ?", batches.get(0).get("JobId")).get("ConcurrencyMode"));
        }
        // A second connection, this time with WaitForBulkResults, checks that all 300 contacts
        // from the job above were written.
        try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;")) {
            assertEquals("300", one(bulk, "SELECT COUNT(*) AS n FROM Contact WHERE LastName LIKE ?", "Batched%").get("n"));
        }
    }

    @Test
    void updateAndDeleteGoAsBulkJobs() throws Exception {
        // With BatchSize=2, the three leads below go into two batches, of 2 rows and 1 row, which
        // is why two distinct BatchIds are expected later.
        try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;BatchSize=2;")) {
            PreparedStatement insert = bulk.prepareStatement("INSERT INTO Lead (LastName, Company, Status) VALUES (?, ?, ?)");
            for (String name : new String[] { "Ames", "Boyd", "Cruz" }) {
                insert.setString(1, name);
                insert.setString(2, "Bulk Leads Inc");
                insert.setString(3, "Open - Not Contacted");
                insert.addBatch();
            }
            insert.executeBatch();
            // The UPDATE with a WHERE clause reports one affected row for each of the three leads
            // it matched.
            assertEquals(3, update(bulk, "UPDATE Lead SET Company = ? WHERE Company = ?", "Bulk Leads Ltd", "Bulk Leads Inc"));
            // With WaitForBulkResults, LastResultInfo#TEMP holds one row per record (3 here), not
            // one per batch as in the test above.
            List<Map<String, String>> updated = rows(bulk, "SELECT Id, Success, BatchId FROM LastResultInfo#TEMP");
            assertEquals(3, updated.size());
            assertEquals(2, distinct(updated, "BatchId").size());
            assertEquals(3, rows(soap, "SELECT Id FROM Lead WHERE Company = ?", "Bulk Leads Ltd").size());

            assertEquals(3, update(bulk, "DELETE FROM Lead WHERE Company = ?", "Bulk Leads Ltd"));
            assertEquals(Set.of("true"), distinct(rows(bulk, "SELECT Success FROM LastResultInfo#TEMP"), "Success"));
            assertEquals(0, rows(soap, "SELECT Id FROM Lead WHERE Company = ?", "Bulk Leads Ltd").size());
        }
    }

    @Test
    void upsertsMatchTheirRowsByTheExternalIdOrById() throws Exception {
        // The upsert path is tried once as a v1 CSV job and once as a Bulk 2.0 job.
        for (String settings : new String[] { "BulkAPIContentType=CSV;", "BulkAPIVersion=v2;" }) {
            try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;" + settings)) {
                // The key differs per setting through the setting's length: "UP-23" for the CSV
                // setting and "UP-18" for the v2 setting. The second pass therefore never matches
                // the first pass's company.
                String key = "UP-" + settings.length();
                assertEquals(1, update(bulk, "INSERT INTO c2g__codaCompany__c (ExternalIdColumn, c2g__ExternalId__c, Name) VALUES (?, ?, ?)", "c2g__ExternalId__c", key, "First"));
                assertEquals(1, update(bulk, "INSERT INTO c2g__codaCompany__c (ExternalIdColumn, c2g__ExternalId__c, Name) VALUES (?, ?, ?)", "c2g__ExternalId__c", key, "Second"));
                Map<String, String> company = one(soap, "SELECT Id, Name FROM c2g__codaCompany__c WHERE c2g__ExternalId__c = ?", key);
                assertEquals("Second", company.get("Name"));
                // Without ExternalIdColumn, the UPSERT matches the existing company by its Id.
                assertEquals(1, update(bulk, "UPSERT INTO c2g__codaCompany__c (Id, Name) VALUES (?, ?)", company.get("Id"), "Third"));
                assertEquals("Third", one(soap, "SELECT Name FROM c2g__codaCompany__c WHERE c2g__ExternalId__c = ?", key).get("Name"));
            }
        }
    }

    @Test
    void aRowThatTheServerRefusesShowsInTheResults() throws Exception {
        // The empty setting gives the default v1 job; the other setting gives a Bulk 2.0 job.
        for (String settings : new String[] { "", "BulkAPIVersion=v2;" }) {
            try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;" + settings)) {
                PreparedStatement insert = bulk.prepareStatement("INSERT INTO Account (Name, Industry) VALUES (?, ?)");
                // The setting is part of the name, so each pass finds only its own account.
                insert.setString(1, "Kept " + settings);
                insert.setString(2, "Media");
                insert.addBatch();
                // A null Name makes the server refuse this second row, while the first row is
                // still written.
                insert.setString(1, null);
                insert.setString(2, "Media");
                insert.addBatch();
                insert.executeBatch();
                // ORDER BY Success puts the refused row, whose Success is false, at index 0.
                List<Map<String, String>> results = rows(bulk, "SELECT Success, StatusCode, Message, AffectedRows, Id FROM LastResultInfo#TEMP ORDER BY Success");
                assertEquals(2, results.size(), settings + results);
                assertEquals("false", results.get(0).get("Success"));
                // StatusCode holds the status code and the server's message joined by ": ".
                assertEquals("REQUIRED_FIELD_MISSING: Required fields are missing: [Name]", results.get(0).get("StatusCode"));
                assertEquals("0", results.get(0).get("AffectedRows"));
                assertEquals("true", results.get(1).get("Success"));
                assertEquals(results.get(1).get("Id"), one(soap, "SELECT Id FROM Account WHERE Name = ?", "Kept " + settings).get("Id"));
            }
        }
    }

    @Test
    void everyContentTypeWritesTheRows() throws Exception {
        // Each content type writes one account whose name contains a double quote and a comma. For
        // example, the CSV pass writes Typed "CSV", Inc, which must come back unchanged and so
        // exercises quoting in both CSV and XML.
        for (String type : new String[] { "XML", "CSV", "ZIP_XML", "ZIP_CSV" }) {
            try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;BulkAPIConcurrencyMode=Parallel;BulkAPIContentType=" + type + ";")) {
                assertEquals(1, update(bulk, "INSERT INTO Account (Name, Industry, NumberOfEmployees) VALUES (?, ?, ?)", "Typed \"" + type + "\", Inc", "Media", 12));
                String id = one(bulk, "SELECT Id FROM LastResultInfo#TEMP").get("Id");
                Map<String, String> row = one(soap, "SELECT Name, NumberOfEmployees FROM Account WHERE Id = ?", id);
                assertEquals("Typed \"" + type + "\", Inc", row.get("Name"));
                assertEquals("12", row.get("NumberOfEmployees"));
                String job = one(bulk, "SELECT JobId FROM LastResultInfo#TEMP").get("JobId");
                Map<String, String> info = one(bulk, "EXEC GetJob JobId = ?", job);
                // The job records the content type and the concurrency mode taken from the
                // connection settings.
                assertEquals(type, info.get("ContentType"));
                assertEquals("Parallel", info.get("ConcurrencyMode"));
            }
        }
        // Bulk 2.0 takes CSV only.
        try (Connection bulk = connect("UseBulkAPI=true;BulkAPIVersion=v2;WaitForBulkResults=true;BulkAPIContentType=ZIP_XML;")) {
            // With Bulk 2.0 and a ZIP_XML setting, the insert must still write its row.
            assertEquals(1, update(bulk, "INSERT INTO Account (Name) VALUES (?)", "Typed v2"));
        }
    }

    @Test
    void aJobThatWasClosedIsReplacedByANewOne() throws Exception {
        try (Connection bulk = connect("UseBulkAPI=true;WaitForBulkResults=true;")) {
            update(bulk, "INSERT INTO Opportunity (Name, StageName, CloseDate) VALUES (?, ?, ?)", "Reused One", "Prospecting", "2025-01-31");
            String first = one(bulk, "SELECT JobId FROM LastResultInfo#TEMP").get("JobId");
            update(bulk, "INSERT INTO Opportunity (Name, StageName, CloseDate) VALUES (?, ?, ?)", "Reused Two", "Prospecting", "2025-01-31");
            // A second write on the same connection is added to the job that is still open.
            assertEquals(first, one(bulk, "SELECT JobId FROM LastResultInfo#TEMP").get("JobId"));
            // CloseJob closes that job from outside the connection's own writes.
            assertEquals("Closed", one(bulk, "EXEC CloseJob JobId = ?", first).get("State"));
            assertEquals(1, update(bulk, "INSERT INTO Opportunity (Name, StageName, CloseDate) VALUES (?, ?, ?)", "Reused Three", "Prospecting", "2025-01-31"));
            // The next write does not fail on the closed job; it runs in a different job.
            assertNotEquals(first, one(bulk, "SELECT JobId FROM LastResultInfo#TEMP").get("JobId"));
        }
    }

    // ---- procedures

    @Test
    void aJobOfBatchesRunsThroughTheV1Procedures() throws Exception {
        // The v1 procedures run on the plain SOAP connection. The job stays open until CloseJob is
        // called further down.
        Map<String, String> job = one(soap, "EXEC CreateJob ObjectName = ?, Action = ?, ContentType = ?", "Account", "insert", "CSV");
        // The procedure returns the job's id under both ID and JobID.
        assertEquals(job.get("ID"), job.get("JobID"));
        assertEquals("Open", job.get("State"));
        assertEquals("Account", job.get("ObjectName"));
        // The CSV holds a header and two rows. The second row has an empty Name, so the batch ends
        // with one success and one failure.
        Map<String, String> batch = one(soap, "EXEC CreateBatch JobId = ?, Aggregate = ?, ContentType = ?", job.get("ID"),
                "Name,Industry\nProcedure Co,Media\n,Media\n", "CSV");
        assertEquals("Queued", batch.get("State"));
        String state;
        // Polls without a pause until the batch leaves Queued. Any state other than Queued ends
        // the loop and must then be Completed.
        do {
            state = one(soap, "EXEC GetBatch JobId = ?, BatchId = ?", job.get("ID"), batch.get("ID")).get("State");
        } while (state.equals("Queued"));
        assertEquals("Completed", state);
        // Results come back in the order of the uploaded rows: the success first, then the refused
        // row.
        List<Map<String, String>> results = rows(soap, "EXEC GetBatchResults JobId = ?, BatchId = ?", job.get("ID"), batch.get("ID"));
        assertEquals(2, results.size());
        assertEquals("true", results.get(0).get("Success"));
        assertEquals(results.get(0).get("ID"), one(soap, "SELECT Id FROM Account WHERE Name = ?", "Procedure Co").get("Id"));
        // The error's status code is returned in its own column, Errors_StatusCode.
        assertEquals("REQUIRED_FIELD_MISSING", results.get(1).get("Errors_StatusCode"));
        assertEquals("Procedure Co", rows(soap, "EXEC GetBatchRecords JobId = ?, BatchId = ?", job.get("ID"), batch.get("ID")).get(0).get("Name"));
        assertEquals(batch.get("ID"), one(soap, "EXEC GetJobBatchIds JobId = ?", job.get("ID")).get("ID"));
        assertEquals("Closed", one(soap, "EXEC CloseJob JobId = ?", job.get("ID")).get("State"));
        // NumberRecordsFailed counts the one refused row.
        assertEquals("1", one(soap, "EXEC GetJob JobId = ?", job.get("ID")).get("NumberRecordsFailed"));

        // A second job, created without a ContentType, is aborted right away.
        String other = one(soap, "EXEC CreateJob ObjectName = ?, Action = ?", "Contact", "delete").get("ID");
        assertEquals("Aborted", one(soap, "EXEC AbortJob JobId = ?", other).get("State"));
        // Adding a batch to the aborted job fails, with a message that starts with
        // InvalidJobState.
        SQLException closed = assertThrows(SQLException.class, () -> rows(soap, "EXEC CreateBatch JobId = ?, Aggregate = ?", other, "<sObjects/>"));
        assertTrue(closed.getMessage().startsWith("InvalidJobState"), closed.getMessage());
    }

    @Test
    void queryBatchGivesTheRowsOfABulkQuery() throws Exception {
        // With only Query given, QueryBatch runs a whole bulk query job and returns its rows, each
        // tagged with the job it came from.
        List<Map<String, String>> rows = rows(soap, "EXEC QueryBatch Query = ?", "SELECT Id, Name FROM Account WHERE Industry = 'Energy'");
        assertEquals(rows(soap, "SELECT Id, Name FROM Account WHERE Industry = 'Energy'").size(), rows.size());
        assertEquals(1, distinct(rows, "QueryJobId").size());
        assertTrue(rows.get(0).get("Id").startsWith("001"));

        // A chunk without rows gives its job and batch alone.
        List<Map<String, String>> empty = rows(soap, "EXEC QueryBatch Query = ?, ChunkSize = ?", "SELECT Id FROM Account WHERE Name = 'None'", 100);
        assertEquals(1, empty.size());
        assertNull(empty.get(0).get("Id"));
        assertNotNull(empty.get(0).get("QueryBatchId"));

        // The rows that a batch has given already, and a SELECT that SOQL answers whole.
        String job = one(soap, "EXEC CreateJob ObjectName = ?, Action = ?, ContentType = ?", "Account", "query", "CSV").get("ID");
        String batch = one(soap, "EXEC CreateBatch JobId = ?, Aggregate = ?, ContentType = ?", job, "SELECT Name FROM Account WHERE Industry = 'Energy'", "CSV").get("ID");
        // Polls every 20 ms until the batch is Completed, because QueryBatch with JobId and
        // BatchId reads the results of an existing batch.
        while (!one(soap, "EXEC GetBatch JobId = ?, BatchId = ?", job, batch).get("State").equals("Completed")) {
            Thread.sleep(20);
        }
        // Compared as sets of names, because these reads do not promise an order.
        assertEquals(distinct(rows, "Name"), distinct(rows(soap, "EXEC QueryBatch JobId = ?, BatchId = ?", job, batch), "Name"));
        // QueryMode SQL answers the same query without a bulk job.
        assertEquals(distinct(rows, "Name"), distinct(rows(soap, "EXEC QueryBatch Query = ?, QueryMode = ?", "SELECT Name FROM Account WHERE Industry = 'Energy'", "SQL"), "Name"));
    }

    @Test
    void anIngestJobRunsThroughTheV2Procedures() throws Exception {
        // A Bulk 2.0 ingest job runs in a fixed order. It is created, its CSV is uploaded to the
        // ContentUrl it returned, it is closed with UploadComplete, and it is then polled until
        // JobComplete.
        Map<String, String> job = one(soap, "EXEC CreateJobV2 ObjectName = ?, Action = ?", "Account", "insert");
        assertEquals("Open", job.get("State"));
        assertEquals("true", one(soap, "EXEC UploadJobDataV2 ContentUrl = ?, Content = ?", job.get("ContentUrl"), "Name,Industry\nVersion Two Co,Media\n,Media\n").get("Uploaded"));
        assertEquals("true", one(soap, "EXEC CloseJobV2 JobId = ?, State = ?", job.get("ID"), "UploadComplete").get("Closed"));
        Map<String, String> info;
        do {
            info = one(soap, "EXEC GetJobInfoV2 JobId = ?", job.get("ID"));
        } while (!info.get("State").equals("JobComplete"));
        assertEquals("Account", info.get("ObjectName"));
        // Both rows count as processed, including the refused one.
        assertEquals("2", info.get("NumberRecordsProcessed"));

        // JobRecordResultsV2 is filtered by job and record state. Exactly one row succeeded.
        Map<String, String> written = one(soap, "SELECT ID, Created, RowFromOriginalCSV FROM JobRecordResultsV2 WHERE JobId = ? AND RecordState = ?", job.get("ID"), "Successful");
        assertEquals(one(soap, "SELECT Id FROM Account WHERE Name = ?", "Version Two Co").get("Id"), written.get("ID"));
        // RowFromOriginalCSV gives the uploaded line without its newline.
        assertEquals("Version Two Co,Media", written.get("RowFromOriginalCSV"));
        assertTrue(one(soap, "SELECT Error FROM JobRecordResultsV2 WHERE JobId = ? AND RecordState = ?", job.get("ID"), "Failed").get("Error").startsWith("REQUIRED_FIELD_MISSING"));
        assertEquals(0, rows(soap, "SELECT ID FROM JobRecordResultsV2 WHERE JobId = ? AND RecordState = ?", job.get("ID"), "Unprocessed").size());
        assertEquals("true", one(soap, "EXEC DeleteJobV2 JobId = ?", job.get("ID")).get("Deleted"));
    }

    @Test
    void aQueryJobGivesItsResultsThroughQueryResultsV2() throws Exception {
        // A Bulk 2.0 query job over the three Energy accounts, sorted by name.
        String job = one(soap, "EXEC CreateJobV2 Action = ?, Query = ?", "query", "SELECT Name FROM Account WHERE Industry = 'Energy' ORDER BY Name").get("ID");
        // MaxRecords=2 limits the first page to two rows and returns a Locator for the rest.
        Map<String, String> page = one(soap, "EXEC QueryResultsV2 JobId = ?, MaxRecords = ?", job, 2);
        // FileData arrives Base64-encoded by default and is decoded here as UTF-8. Every value is
        // quoted, and the header comes first.
        String csv = new String(Base64.getDecoder().decode(page.get("FileData")), StandardCharsets.UTF_8);
        assertEquals("\"Name\"\n\"Acme Energy\"\n\"Northwind Wind Power\"\n", csv);
        // Encoding NONE returns the CSV as plain text. The next page repeats the header and holds
        // the third row.
        Map<String, String> rest = one(soap, "EXEC QueryResultsV2 JobId = ?, Locator = ?, Encoding = ?", job, page.get("Locator"), "NONE");
        assertEquals("\"Name\"\n\"Sunrise Solar\"\n", rest.get("FileData"));
        // The last page has no Locator.
        assertNull(rest.get("Locator"));
        assertNotNull(one(soap, "EXEC QueryParallelResultsV2 JobId = ?", job).get("ResultLocator"));
    }

    @Test
    void theJobProceduresNeedTheirJobId() throws Exception {
        // Each procedure is listed with every parameter it needs except JobId.
        String[] procedures = { "CreateBatch Aggregate = ?", "GetBatch BatchId = ?", "GetBatchResults BatchId = ?", "GetBatchRecords BatchId = ?",
            "GetJob", "GetJobBatchIds", "CloseJob", "AbortJob", "CloseJobV2 State = ?", "DeleteJobV2", "GetJobInfoV2", "QueryResultsV2",
            "QueryParallelResultsV2" };
        for (String procedure : procedures) {
            // Entries that end in "?" get one bound value, "Aborted", which fills their other
            // parameter (for example State for CloseJobV2). That leaves JobId as the only missing
            // parameter.
            Object[] value = procedure.endsWith("?") ? new Object[] { "Aborted" } : new Object[0];
            SQLException missing = assertThrows(SQLException.class, () -> rows(soap, "EXEC " + procedure, value), procedure);
            // The error names the missing parameter in single quotes.
            assertTrue(missing.getMessage().contains("'JobId'"), missing.getMessage());
        }
        // A JobRecordResultsV2 read whose WHERE clause has no JobId fails.
        assertThrows(SQLException.class, () -> rows(soap, "SELECT * FROM JobRecordResultsV2 WHERE RecordState = ?", "Failed"));
        // QueryBatch with neither a Query nor a JobId fails.
        assertThrows(SQLException.class, () -> rows(soap, "EXEC QueryBatch ConcurrencyMode = ?", "Serial"));
        // A JobId that the org does not know gives an error that starts with InvalidJob.
        SQLException unknown = assertThrows(SQLException.class, () -> rows(soap, "EXEC GetJob JobId = ?", "750000000000999AAA"));
        assertTrue(unknown.getMessage().startsWith("InvalidJob"), unknown.getMessage());
    }
}
