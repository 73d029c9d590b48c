/*
 * Writes records through JDBC against a SalesforceStandIn server, started once for the class with
 * the records of stubs/org.xml on the port it reports back. All tests share that server and one
 * connection, so records stay around between tests; each test picks names that its own queries
 * alone will match. After a write, the pseudo-table LastResultInfo#TEMP holds one row per record
 * written (Id, Success, Action), and lastIds reads the new ids back from it. Batching is checked
 * through standIn.getWrites(), a log of calls in the form "operation:row count", sliced from the
 * size it had before the write. Tests that need options such as BatchSize, AllOrNone or Readonly
 * open an extra connection from url and close it with try-with-resources.
 */
package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * INSERT, UPDATE, DELETE, upserts and the record procedures through JDBC, against the stand-in.
 */
class WriteTest {
    private static SalesforceStandIn standIn;
    private static Connection connection;
    /**
     * The URL ends with ";", so a test can append another option such as "BatchSize=100;".
     */
    private static String url;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        // LoginURL points the driver at the SOAP endpoint of the local server, on the port it was
        // started on.
        url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;"
                + "LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;";
        connection = DriverManager.getConnection(url);
    }

    @AfterAll
    static void stop() throws Exception {
        // The connection is closed before the server stops.
        connection.close();
        standIn.stop();
    }

    /**
     * Reads the named column of every remaining row as a string, in result order.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    private static List<String> select(String sql) throws SQLException {
        return column(connection.createStatement().executeQuery(sql), "Name");
    }

    // The ids of the rows of the last write.
    private static List<String> lastIds() throws SQLException {
        return column(connection.createStatement().executeQuery("SELECT Id FROM LastResultInfo#TEMP"), "Id");
    }

    /**
     * Returns the update count, which for these writes is the number of records written.
     */
    private static int update(String sql) throws SQLException {
        return connection.createStatement().executeUpdate(sql);
    }

    @Test
    void insertCreatesARecordWhoseIdReadsBack() throws Exception {
        PreparedStatement insert = connection.prepareStatement("INSERT INTO Account (Name, Industry) VALUES (?, ?)");
        insert.setString(1, "Zephyr Media");
        insert.setString(2, "Media");
        assertEquals(1, insert.executeUpdate());

        // The last write was a single insert, so LastResultInfo#TEMP has exactly one row.
        ResultSet result = connection.createStatement().executeQuery("SELECT * FROM LastResultInfo#TEMP");
        assertTrue(result.next());
        assertTrue(result.getBoolean("Success"));
        assertEquals("CREATED", result.getString("Action"));
        String id = result.getString("Id");
        // The new id has the prefix 001 and 18 characters.
        assertTrue(id.startsWith("001") && id.length() == 18, id);
        assertFalse(result.next());

        ResultSet account = connection.createStatement().executeQuery("SELECT Name, Industry FROM Account WHERE Id = '" + id + "'");
        assertTrue(account.next());
        assertEquals("Zephyr Media", account.getString("Name"));
        assertEquals("Media", account.getString("Industry"));
    }

    @Test
    void updateAndDeleteNameTheirRowsByIdOrByQuery() throws Exception {
        // A multi-row VALUES writes three records in one statement and reports 3.
        assertEquals(3, update("INSERT INTO Account (Name) VALUES ('Quarry One'), ('Quarry Two'), ('Quartz Three')"));
        // The ids come in VALUES order: Quarry One, Quarry Two, Quartz Three.
        List<String> ids = lastIds();
        assertEquals(1, update("UPDATE Account SET Industry = 'Media' WHERE Id = '" + ids.get(0) + "'"));
        // LIKE 'Qua%' matches all three records, but only the first was set to Media.
        assertEquals(List.of("Quarry One"), select("SELECT Name FROM Account WHERE Industry = 'Media' AND Name LIKE 'Qua%'"));

        // The ids come from a query first.
        assertEquals(2, update("UPDATE Account SET Industry = 'Mining', NumberOfEmployees = 7 WHERE Name LIKE 'Quarry%'"));
        // Only the two Quarry names match the LIKE, so Quartz Three keeps its old values.
        assertEquals(List.of("Quarry One", "Quarry Two"), select("SELECT Name FROM Account WHERE Industry = 'Mining' AND NumberOfEmployees = 7 ORDER BY Name"));
        // No row matches, so nothing is written and the count is 0.
        assertEquals(0, update("UPDATE Account SET Industry = 'Mining' WHERE Name = 'No Such Account'"));

        // Deleting by a list of ids removes the first two records.
        assertEquals(2, update("DELETE FROM Account WHERE Id IN ('" + ids.get(0) + "', '" + ids.get(1) + "')"));
        // The remaining Quartz Three record is found by query and deleted.
        assertEquals(1, update("DELETE FROM Account WHERE Name LIKE 'Quartz%'"));
        assertEquals(List.of(), select("SELECT Name FROM Account WHERE Name LIKE 'Qua%'"));
    }

    @Test
    void batchesSendAtMost200RowsOrBatchSizeACall() throws Exception {
        PreparedStatement insert = connection.prepareStatement("INSERT INTO Account (Name) VALUES (?)");
        // 250 rows in one batch, which is more than one call of 200 can hold.
        for (int i = 0; i < 250; i++) {
            insert.setString(1, "Batch Row " + i);
            insert.addBatch();
        }
        // The write log is sliced from this size on, so only the calls of this batch are compared.
        int before = standIn.getWrites().size();
        int[] counts = insert.executeBatch();
        assertEquals(250, counts.length);
        // Each row of the batch counts as 1 record written.
        assertTrue(java.util.Arrays.stream(counts).allMatch(c -> c == 1));
        // The 250 rows go out as 200 + 50.
        assertEquals(List.of("create:200", "create:50"), standIn.getWrites().subList(before, standIn.getWrites().size()));
        // LastResultInfo#TEMP covers all the calls of the batch, not only the last one.
        assertEquals(250, lastIds().size());

        // BatchSize lowers the limit, and cannot raise it.
        try (Connection small = DriverManager.getConnection(url + "BatchSize=100;")) {
            before = standIn.getWrites().size();
            // BatchSize=100 splits the 250 rows found by the LIKE into 100 + 100 + 50.
            assertEquals(250, small.createStatement().executeUpdate("UPDATE Account SET Industry = 'Energy' WHERE Name LIKE 'Batch Row%'"));
            assertEquals(List.of("update:100", "update:100", "update:50"), standIn.getWrites().subList(before, standIn.getWrites().size()));
        }
        try (Connection large = DriverManager.getConnection(url + "BatchSize=500;")) {
            before = standIn.getWrites().size();
            // BatchSize=500 stays capped at 200, so the split is again 200 + 50.
            assertEquals(250, large.createStatement().executeUpdate("DELETE FROM Account WHERE Name LIKE 'Batch Row%'"));
            assertEquals(List.of("delete:200", "delete:50"), standIn.getWrites().subList(before, standIn.getWrites().size()));
        }
    }

    @Test
    void rowsTheServerRefusesFailWithItsErrors() throws Exception {
        // The server's status code and message come back as the message of the SQLException, in
        // the form "CODE : message".
        SQLException missing = assertThrows(SQLException.class, () -> update("INSERT INTO Contact (FirstName) VALUES ('Nolast')"));
        assertEquals("REQUIRED_FIELD_MISSING : Required fields are missing: [LastName]", missing.getMessage());
        // An id that names no record fails the delete with the server's error.
        assertEquals("INVALID_CROSS_REFERENCE_KEY : invalid cross reference id",
                assertThrows(SQLException.class, () -> update("DELETE FROM Account WHERE Id = '001000000000999AAA'")).getMessage());

        // Without AllOrNone the other rows are written; the batch's counts tell which failed.
        PreparedStatement insert = connection.prepareStatement("INSERT INTO Contact (FirstName, LastName) VALUES (?, ?)");
        // The null last name makes the second row fail.
        for (String last : new String[] {"Rowan", null, "Rivers"}) {
            insert.setString(1, "Refused");
            insert.setString(2, last);
            insert.addBatch();
        }
        BatchUpdateException batch = assertThrows(BatchUpdateException.class, insert::executeBatch);
        // The counts follow the order of the batch: the failed row is EXECUTE_FAILED and the
        // others are 1.
        assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, batch.getUpdateCounts());
        // Both valid contacts were written; ORDER BY LastName lists Rivers before Rowan.
        assertEquals(List.of("Rivers", "Rowan"), column(connection.createStatement().executeQuery(
                "SELECT LastName FROM Contact WHERE FirstName = 'Refused' ORDER BY LastName"), "LastName"));
        // LastResultInfo#TEMP keeps one row per record, the failed one included. Success is read
        // as a string and mapped through parseBoolean, which ignores case, before it is compared.
        assertEquals(List.of("True", "False", "True"), column(connection.createStatement().executeQuery("SELECT Success FROM LastResultInfo#TEMP"), "Success")
                .stream().map(s -> Boolean.parseBoolean(s) ? "True" : "False").toList());
    }

    @Test
    void anUpdateWithoutAnIdForARowFails() throws Exception {
        // A null Id means the row names no record, so the update is refused with this message
        // before any call is made.
        PreparedStatement update = connection.prepareStatement("UPDATE Account SET Industry = 'Media' WHERE Id = ?");
        update.setNull(1, Types.VARCHAR);
        assertEquals("The Id column was not specified for all the rows to be updated or deleted.",
                assertThrows(SQLException.class, update::executeUpdate).getMessage());
    }

    @Test
    void allOrNoneRollsTheWholeCallBack() throws Exception {
        try (Connection allOrNone = DriverManager.getConnection(url + "AllOrNone=true;")) {
            SQLException error = assertThrows(SQLException.class, () -> allOrNone.createStatement().executeUpdate(
                    "INSERT INTO Contact (FirstName, LastName) VALUES ('Rolled', 'Back'), ('Rolled', NULL)"));
            // Under AllOrNone both errors appear, one per line: the rollback of the valid row and
            // the error of the invalid one.
            assertEquals("ALL_OR_NONE_OPERATION_ROLLED_BACK : Record rolled back because not all records were valid and the request was using AllOrNone header\n"
                    + "REQUIRED_FIELD_MISSING : Required fields are missing: [LastName]", error.getMessage());
            // The shared connection finds no Rolled contact, because the valid row was rolled back
            // too.
            assertEquals(List.of(), select("SELECT Name FROM Contact WHERE FirstName = 'Rolled'"));
        }
    }

    @Test
    void anInsertWithExternalIdColumnUpserts() throws Exception {
        // ExternalIdColumn is no field of the object: its value names the external id field to
        // match on, and that turns the insert into an upsert.
        assertEquals(2, update("INSERT INTO c2g__codaCompany__c (ExternalIdColumn, c2g__ExternalId__c, Name) VALUES "
                + "('c2g__ExternalId__c', 'MAUK', 'Merlin Auto Britain'), ('c2g__ExternalId__c', 'MADE', 'Merlin Auto Germany')"));
        // MAUK matched an existing company and was updated; MADE was new and was created.
        assertEquals(List.of("UPDATED", "CREATED"), column(connection.createStatement().executeQuery("SELECT Action FROM LastResultInfo#TEMP"), "Action"));
        assertEquals(List.of("Merlin Auto Britain", "Merlin Auto Germany"),
                select("SELECT Name FROM c2g__codaCompany__c WHERE c2g__ExternalId__c IN ('MAUK', 'MADE') ORDER BY Name"));
        // Both rows went out in one upsert call.
        assertEquals(List.of("upsert:2"), standIn.getWrites().subList(standIn.getWrites().size() - 1, standIn.getWrites().size()));

        // UPSERT INTO names its rows by Id; a row without one is created.
        String id = lastIds().get(1);
        // The second id of the last write belongs to MADE, which is renamed here; the row with a
        // NULL Id creates a new company.
        assertEquals(2, update("UPSERT INTO c2g__codaCompany__c (Id, Name) VALUES ('" + id + "', 'Merlin Auto DE'), (NULL, 'Merlin Auto FR')"));
        assertEquals(List.of("Merlin Auto DE", "Merlin Auto FR"), select("SELECT Name FROM c2g__codaCompany__c WHERE Name IN ('Merlin Auto DE', 'Merlin Auto FR') ORDER BY Name"));
    }

    @Test
    void readonlyRefusesEveryWriteAndKeepsTheReads() throws Exception {
        // Each statement runs on this connection and is refused; the reads afterwards go through
        // the shared connection.
        try (Connection readonly = DriverManager.getConnection(url + "Readonly=true")) {
            // An insert, a CREATE TABLE and a procedure that converts a lead are all refused.
            for (String sql : new String[] {"INSERT INTO Account (Name) VALUES ('Read Only Co')", "CREATE TABLE Project__c (Name VARCHAR(80))",
                "EXEC ConvertLead LeadId = '00Q000000000002AAA', ConvertedStatus = 'Closed - Converted'"}) {
                SQLException e = assertThrows(SQLException.class, () -> readonly.createStatement().execute(sql));
                assertTrue(e.getMessage().startsWith("The connection is read-only (Readonly=true): "), e.getMessage());
                // 25006 is the SQLSTATE for a read-only SQL transaction.
                assertEquals("25006", e.getSQLState());
            }
            // The refused insert left no record behind.
            assertEquals(List.of(), select("SELECT Name FROM Account WHERE Name = 'Read Only Co'"));
            // The lead is still unconverted, so ConvertLead did not run.
            assertEquals(List.of("false"), column(readonly.createStatement().executeQuery("SELECT IsConverted FROM Lead WHERE Id = '00Q000000000002AAA'"), "IsConverted"));
            // A procedure that only reads still runs on the read-only connection.
            assertTrue(readonly.createStatement().executeQuery("EXEC GetUserInformation BasicInfoOnly = 'true'").next());
        }
    }

    @Test
    void recordProceduresRunByExecAndByCall() throws Exception {
        // The ids come in VALUES order: 0 is the master, 1 is merged by {call}, and 2 and 3 are
        // deleted, restored and then merged by EXEC.
        assertEquals(4, update("INSERT INTO Account (Name) VALUES ('Proc Master'), ('Proc Merged'), ('Proc Gone'), ('Proc Back')"));
        List<String> ids = lastIds();
        // The contact is moved to account 1, so merging that account has a related record to move.
        assertEquals(1, update("UPDATE Contact SET AccountId = '" + ids.get(1) + "' WHERE Id = '003000000000004AAA'"));
        assertEquals(2, update("DELETE FROM Account WHERE Name IN ('Proc Gone', 'Proc Back')"));

        ResultSet deleted = connection.createStatement().executeQuery(
                "EXEC GetDeleted ObjectType = 'Account', StartDate = '2024-03-01T00:00:00Z', EndDate = '2099-01-01T00:00:00Z'");
        List<String> deletedIds = column(deleted, "Id");
        // The window runs far ahead, so both records just deleted show, along with one deleted in
        // the org data; the master was never deleted.
        assertTrue(deletedIds.containsAll(List.of("001000000000008AAA", ids.get(2), ids.get(3))) && !deletedIds.contains(ids.get(0)), deletedIds.toString());
        // A narrower window, bound by position through {call}, finds only the deletion from the
        // org data, with its deletion time.
        CallableStatement getDeleted = connection.prepareCall("{call GetDeleted(?, ?, ?)}");
        getDeleted.setString(1, "Account");
        getDeleted.setString(2, "2024-03-01T00:00:00Z");
        getDeleted.setString(3, "2024-04-01T00:00:00Z");
        // execute returns true for a result, and its columns are then read by name from the
        // CallableStatement itself.
        assertTrue(getDeleted.execute());
        assertEquals("001000000000008AAA", getDeleted.getString("Id"));
        assertEquals("2024-03-05T10:00:00.000Z", getDeleted.getString("DeletedDate"));

        ResultSet updated = connection.createStatement().executeQuery(
                "EXEC GetUpdated ObjectType = 'Contact', StartDate = '2025-01-01T00:00:00Z', EndDate = '2099-01-01T00:00:00Z'");
        List<String> updatedIds = column(updated, "Id");
        // Contact 004 was just updated and falls in the window; contact 001 does not.
        assertTrue(updatedIds.contains("003000000000004AAA") && !updatedIds.contains("003000000000001AAA"), updatedIds.toString());
        CallableStatement getUpdated = connection.prepareCall("{call GetUpdated(?, ?, ?)}");
        getUpdated.setString(1, "c2g__codaInvoice__c");
        getUpdated.setString(2, "2024-02-01T00:00:00Z");
        getUpdated.setString(3, "2024-02-02T00:00:00Z");
        assertTrue(getUpdated.execute());
        assertEquals("a0B000000000001AAA", getUpdated.getString("Id"));

        // Undelete takes the id as the named input ID and answers with Success and the ID.
        ResultSet restored = connection.createStatement().executeQuery("EXEC Undelete ID = '" + ids.get(2) + "'");
        assertTrue(restored.next());
        assertTrue(restored.getBoolean("Success"));
        assertEquals(ids.get(2), restored.getString("ID"));
        CallableStatement undelete = connection.prepareCall("{call Undelete(?, ?)}");
        // The first input is left null, and the second one carries the id inside <Ids><Id>
        // elements.
        undelete.setNull(1, Types.VARCHAR);
        undelete.setString(2, "<Ids><Id>" + ids.get(3) + "</Id></Ids>");
        assertTrue(undelete.execute());
        assertTrue(undelete.getBoolean("Success"));
        // Both deleted accounts are back.
        assertEquals(List.of("Proc Back", "Proc Gone"), select("SELECT Name FROM Account WHERE Name IN ('Proc Gone', 'Proc Back') ORDER BY Name"));
        // Account 0 was never deleted, so it is not in the recycle bin and cannot be restored.
        assertEquals("UNDELETE_FAILED : Entity is not in the recycle bin",
                assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("EXEC Undelete ID = '" + ids.get(0) + "'")).getMessage());

        // The inputs are the object type, the master and the record to merge into it.
        CallableStatement merge = connection.prepareCall("{call Merge(?, ?, ?)}");
        merge.setString(1, "Account");
        merge.setString(2, ids.get(0));
        merge.setString(3, ids.get(1));
        assertTrue(merge.execute());
        assertTrue(merge.getBoolean("Success"));
        // MergedRecordIds names the merged account, and UpdatedRelatedIds names the contact moved
        // from it.
        assertEquals(ids.get(1), merge.getString("MergedRecordIds"));
        assertEquals("003000000000004AAA", merge.getString("UpdatedRelatedIds"));
        // Several records to merge are passed as one comma-separated list.
        ResultSet merged = connection.createStatement().executeQuery("EXEC Merge ObjectType = 'Account', MasterRecordId = '" + ids.get(0)
                + "', RecordToMergeIds = '" + ids.get(2) + "," + ids.get(3) + "'");
        assertTrue(merged.next());
        assertEquals(ids.get(2) + "," + ids.get(3), merged.getString("MergedRecordIds"));
        // After both merges, only the master remains of the four Proc accounts.
        assertEquals(List.of("Proc Master"), select("SELECT Name FROM Account WHERE Name LIKE 'Proc%'"));
        // The contact now points at the master.
        assertEquals(List.of(ids.get(0)), column(connection.createStatement().executeQuery(
                "SELECT AccountId FROM Contact WHERE Id = '003000000000004AAA'"), "AccountId"));
    }
}
