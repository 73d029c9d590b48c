/*
 * Drives the driver's stored procedures and script-backed views through JDBC against a local
 * SalesforceStandIn server, one static connection shared by every test. Each operation is called
 * with EXEC or a CallableStatement, and its result row is checked; where records are made, the ids
 * in that row are followed back with SELECTs to confirm what the server stored. File tests write
 * real files under a JUnit temp directory and compare the bytes that come back. Further tests
 * check the messages for missing or conflicting inputs, failures the server reports inside the
 * result row instead of throwing, the OAuth authorization URL, and what happens to an OAuth token
 * the server refuses.
 */
package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SalesforceStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The stored procedures and views with their own code (ConvertLead, the file procedures, TableRelationships, the OAuth
 * authorization URL) through JDBC, against the stand-in.
 */
class ProcedureOperationsTest {
    /**
     * Account id that uploads link their files and attachments to.
     */
    private static final String ACCOUNT = "001000000000001AAA";
    private static SalesforceStandIn standIn;
    /**
     * Opened once in connect and closed in stop, so tests that create records leave them for later
     * tests in the same run.
     */
    private static Connection connection;
    private static String url;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;"
                + "LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;";
        connection = DriverManager.getConnection(url);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    /**
     * Leaves the cursor on the first row, so callers read columns at once without calling next.
     */
    private static ResultSet exec(String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    /**
     * Uses do-while because exec has already moved to the first row; reading first and then
     * advancing keeps that row.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        do {
            values.add(rs.getString(name));
        } while (rs.next());
        return values;
    }

    /**
     * Binds the single ? placeholder; the caller must call next before reading.
     */
    private static ResultSet select(String sql, String value) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        statement.setString(1, value);
        return statement.executeQuery();
    }

    @Test
    void convertLeadMakesAnAccountContactAndOpportunity() throws Exception {
        // One row reports the conversion and carries the ids of the account, contact and
        // opportunity it made.
        ResultSet rs = exec("EXEC ConvertLead LeadId = '00Q000000000001AAA', ConvertedStatus = 'Closed - Converted'");
        assertTrue(rs.getBoolean("Success"));
        assertEquals("00Q000000000001AAA", rs.getString("LeadId"));
        ResultSet account = select("SELECT Name FROM Account WHERE Id = ?", rs.getString("AccountId"));
        assertTrue(account.next());
        // The new account takes its name from the lead's company in the stub org.
        assertEquals("Farmers Coop. of Florida", account.getString(1));
        ResultSet contact = select("SELECT LastName, AccountId FROM Contact WHERE Id = ?", rs.getString("ContactId"));
        assertTrue(contact.next());
        assertEquals("Boxer", contact.getString(1));
        assertEquals(rs.getString("AccountId"), contact.getString(2));
        assertTrue(select("SELECT Id FROM Opportunity WHERE Id = ?", rs.getString("OpportunityId")).next());
        ResultSet lead = select("SELECT IsConverted, Status FROM Lead WHERE Id = ?", "00Q000000000001AAA");
        assertTrue(lead.next());
        assertTrue(lead.getBoolean(1));
        assertEquals("Closed - Converted", lead.getString(2));

        // DoNotCreateOpportunity still makes a contact but leaves OpportunityId null.
        rs = exec("EXEC ConvertLead LeadId = '00Q000000000002AAA', ConvertedStatus = 'Closed - Converted', DoNotCreateOpportunity = 'true'");
        assertTrue(rs.getBoolean("Success"));
        assertNotNull(rs.getString("ContactId"));
        assertNull(rs.getString("OpportunityId"));
    }

    @Test
    void uploadContentDocumentFromAFileAndFromBase64AndDownloadIt(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "minutes of the meeting");
        // The file's path is put into the statement as a quoted literal.
        ResultSet rs = exec("EXEC UploadContentDocument FullPath = '" + file + "', LinkedObjectId = '" + ACCOUNT + "'");
        assertTrue(rs.getBoolean("Success"), rs.getString("Errors"));
        // For a file upload FileIdentifier echoes the path; for a Base64 upload it echoes the
        // Title, as checked further down.
        assertEquals(file.toString(), rs.getString("FileIdentifier"));
        String document = rs.getString("ContentDocumentId");
        ResultSet version = select("SELECT Title, FileExtension, ContentDocumentId FROM ContentVersion WHERE Id = ?", rs.getString("Id"));
        assertTrue(version.next());
        // Title and extension come from splitting the file name notes.txt at its last dot.
        assertEquals("notes", version.getString(1));
        assertEquals("txt", version.getString(2));
        assertEquals(document, version.getString(3));
        // The link row ties the new document to ACCOUNT.
        assertTrue(column(exec("SELECT LinkedEntityId FROM ContentDocumentLink WHERE ContentDocumentId = '" + document + "'"), "LinkedEntityId")
                .contains(ACCOUNT));

        ResultSet download = exec("EXEC DownloadContentDocument Id = '" + document + "'");
        assertEquals("notes.txt", download.getString("FileName"));
        // Without an Encoding input the download returns FileData as Base64, so it is decoded
        // before comparing.
        assertEquals("minutes of the meeting", new String(Base64.getDecoder().decode(download.getString("FileData")), StandardCharsets.UTF_8));

        rs = exec("EXEC UploadContentDocument Base64Data = 'aGVsbG8=', Title = 'Greeting', FileExtension = 'txt', LinkedObjectId = '" + ACCOUNT + "'");
        assertTrue(rs.getBoolean("Success"));
        assertEquals("Greeting", rs.getString("FileIdentifier"));
        // The document is found by Title alone, and Encoding = 'NONE' returns the content as plain
        // text.
        download = exec("EXEC DownloadContentDocument Title = 'Greeting', Encoding = 'NONE'");
        assertEquals(rs.getString("ContentDocumentId"), download.getString("FileId"));
        assertEquals("hello", download.getString("FileData"));
    }

    @Test
    void aFolderUploadsEachOfItsFiles(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.csv"), "1,2");
        Files.writeString(dir.resolve("b.csv"), "3,4");
        // A folder gives one result row per file, expected here in the order a.csv, b.csv.
        ResultSet rs = exec("EXEC UploadContentDocument FolderPath = '" + dir + "'");
        assertEquals(List.of(dir.resolve("a.csv").toString(), dir.resolve("b.csv").toString()), column(rs, "FileIdentifier"));
    }

    @Test
    void attachmentsAndDocumentsRoundTrip(@TempDir Path dir) throws Exception {
        // Bytes 0 and 0xFF are included so that a text conversion along the way would change the
        // round trip.
        byte[] bytes = {0, 1, 2, (byte) 0xFF, 'x'};
        Path file = Files.write(dir.resolve("data.bin"), bytes);
        ResultSet rs = exec("EXEC UploadAttachment FullPath = '" + file + "', ObjectId = '" + ACCOUNT + "'");
        assertTrue(rs.getBoolean("Success"), rs.getString("Errors"));
        String attachment = rs.getString("Id");
        // LocalPath names a directory under the temp dir; the row's FullPath says where the file
        // was written.
        rs = exec("EXEC DownloadAttachment Id = '" + attachment + "', LocalPath = '" + dir.resolve("out") + "'");
        assertEquals("data.bin", rs.getString("FileName"));
        assertArrayEquals(bytes, Files.readAllBytes(Path.of(rs.getString("FullPath"))));

        // Inputs are set by name; Content is supplied as a stream instead of a path or Base64.
        CallableStatement upload = connection.prepareCall("{call UploadDocument()}");
        upload.setString("Name", "Price List 2025");
        upload.setString("FolderId", "005000000000001AAA");
        upload.setBinaryStream("Content", new ByteArrayInputStream(bytes));
        assertTrue(upload.execute());
        assertTrue(upload.getBoolean("Success"));
        CallableStatement download = connection.prepareCall("{call DownloadDocument()}");
        download.setString("Id", upload.getString("Id"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The procedure writes the document into the stream passed as FileStream, so out holds the
        // bytes after execute.
        download.setObject("FileStream", out);
        download.execute();
        assertTrue(download.getBoolean("Success"));
        assertArrayEquals(bytes, out.toByteArray());
    }

    @Test
    void tableRelationshipsListsTheChildRelationships() throws Exception {
        ResultSet rs = exec("SELECT ChildsObject, RelationshipName, Field, ParentObject FROM TableRelationships WHERE TableName = 'Account'");
        List<String> rows = new ArrayList<String>();
        do {
            // Builds rows such as Contact.AccountId Contacts -> Account; String.valueOf turns a
            // null child into the text null, which replace then strips, so such a row starts with
            // a dot.
            rows.add(String.valueOf(rs.getString(1)).replace("null", "") + "." + rs.getString(3) + " " + rs.getString(2) + " -> " + rs.getString(4));
        } while (rs.next());
        assertTrue(rows.contains("Contact.AccountId Contacts -> Account"), rows.toString());
        assertTrue(rows.contains("c2g__codaInvoice__c.c2g__Account__c c2g__Invoices__r -> Account"), rows.toString());
        // No row may have Account as its child or lack a child object.
        assertFalse(rows.stream().anyMatch(r -> r.startsWith("Account.") || r.startsWith(".")), rows.toString());
    }

    @Test
    void getOAuthAuthorizationUrlNamesTheAppCallbackAndScope() throws Exception {
        // OAuthClientId is required; without it the call fails, as checked in
        // inputsThatTheOperationsCheck.
        try (Connection oauth = DriverManager.getConnection(url + "OAuthClientId=3MVG9StandInClientId")) {
            ResultSet rs = oauth.createStatement().executeQuery(
                    "EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:33333', Scope = 'api refresh_token', State = 's1'");
            assertTrue(rs.next());
            // The callback is percent-encoded and the space in the scope becomes +, as form
            // encoding does; the host is the LoginURL's.
            assertEquals("http://127.0.0.1:" + standIn.getPort() + "/services/oauth2/authorize?response_type=code&client_id=3MVG9StandInClientId"
                    + "&redirect_uri=http%3A%2F%2Flocalhost%3A33333&scope=api+refresh_token&state=s1", rs.getString("Url"));
            rs = oauth.createStatement().executeQuery("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:33333', PKCEVerifier = 'v1'");
            assertTrue(rs.next());
            // Given a PKCEVerifier, the URL ends with its challenge from
            // ServiceUrlRequest.challenge and the S256 method.
            assertTrue(rs.getString("Url").endsWith("&code_challenge=" + ServiceUrlRequest.challenge("v1") + "&code_challenge_method=S256"));
        }
    }

    @Test
    void inputsThatTheOperationsCheck() throws Exception {
        // Each bad input fails before any request, with the message pinned here.
        assertEquals("The 'leadid' input attribute must be specified.",
                assertThrows(SQLException.class, () -> exec("EXEC ConvertLead ConvertedStatus = 'Closed - Converted'")).getMessage());
        assertEquals("When providing content as Base64 data, title and extension must be provided.",
                assertThrows(SQLException.class, () -> exec("EXEC UploadContentDocument Base64Data = 'aGVsbG8='")).getMessage());
        assertTrue(assertThrows(SQLException.class, () -> exec("EXEC UploadContentDocument Description = 'none'")).getMessage()
                .startsWith("You must specify either the Base64Data"));
        assertEquals("When providing content as Base64 data or as a stream, FileName must be provided.",
                assertThrows(SQLException.class, () -> exec("EXEC UploadAttachment Base64Data = 'aGVsbG8=', ObjectId = '" + ACCOUNT + "'")).getMessage());
        assertEquals("The 'TableName' input attribute must be specified.",
                assertThrows(SQLException.class, () -> exec("SELECT * FROM TableRelationships")).getMessage());
        assertTrue(assertThrows(SQLException.class, () -> exec("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://localhost:33333'"))
                .getMessage().startsWith("Set the OAuthClientId"));
        try (Connection readOnly = DriverManager.getConnection(url + "Readonly=true")) {
            SQLException e = assertThrows(SQLException.class,
                    () -> readOnly.createStatement().executeQuery("EXEC UploadContentDocument Base64Data = 'aGVsbG8=', Title = 'x', FileExtension = 'txt'"));
            // Under Readonly=true an upload is refused even when its inputs are complete.
            assertTrue(e.getMessage().startsWith("The connection is read-only"), e.getMessage());
        }
    }

    @Test
    void whatSalesforceRefusesIsReportedInTheRow() throws Exception {
        // Refusals by the server come back as a row with Success false and the reason in Errors,
        // not as an exception.
        ResultSet rs = exec("EXEC ConvertLead LeadId = '00Q000000000003AAA', ConvertedStatus = 'Closed - Converted'");
        assertFalse(rs.getBoolean("Success"));
        assertEquals("cannot reference converted lead", rs.getString("Errors"));

        rs = exec("EXEC UploadContentDocument Base64Data = 'aGVsbG8=', Title = 'Lost', FileExtension = 'txt', LinkedObjectId = '001000000000999AAA'");
        assertFalse(rs.getBoolean("Success"));
        // When the link fails the row carries no Id, and Errors names the object that failed
        // first.
        assertNull(rs.getString("Id"));
        assertTrue(rs.getString("Errors").startsWith("ContentDocumentLink: INVALID_CROSS_REFERENCE_KEY"), rs.getString("Errors"));

        rs = exec("EXEC UploadAttachment Base64Data = 'aGVsbG8=', FileName = 'orphan.txt'");
        assertFalse(rs.getBoolean("Success"));
        assertEquals("Attachment: REQUIRED_FIELD_MISSING : Required fields are missing: [ParentId]", rs.getString("Errors"));

        rs = exec("EXEC DownloadAttachment Id = '00P000000000003AAA'");
        assertFalse(rs.getBoolean("Success"));
        // DownloadAttachment reports its failure in FailureMessage, not in Errors.
        assertEquals("NOT_FOUND: The requested resource does not exist", rs.getString("FailureMessage"));
    }

    @Test
    void anOAuthTokenThatTheServerRefusesIsDropped() throws Exception {
        // InitiateOAuth=OFF makes the driver use only the access token in the URL.
        String oauth = "jdbc:financialforce:AuthScheme=OAuth;InitiateOAuth=OFF;LoginURL=http://127.0.0.1:" + standIn.getPort() + ";";
        try (Connection expired = DriverManager.getConnection(oauth + "OAuthAccessToken=00D000000000001EAA!expired")) {
            SQLException e = assertThrows(SQLException.class, () -> expired.createStatement().executeQuery("SELECT Id FROM Account"));
            assertTrue(e.getMessage().startsWith("[INVALID_SESSION_ID]"), e.getMessage());
            // After the server refuses the token it is removed from the connection's settings, so
            // the next query fails for a missing token rather than sending the refused one again.
            assertNull(((FinancialForceConnection) expired).getSettings().get("OAuthAccessToken"));
            e = assertThrows(SQLException.class, () -> expired.createStatement().executeQuery("SELECT Id FROM Account"));
            assertTrue(e.getMessage().startsWith("No OAuthAccessToken"), e.getMessage());
        }
    }
}
