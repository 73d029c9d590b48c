/*
 * Runs the driver's procedures and system views against a SalesforceStandIn server, mostly through
 * one shared connection with Basic login. The cases are the OAuth authorize, token and refresh
 * calls, token connections that sign in again by themselves, user and limit information, the
 * picklist, formula and polymorphic views, metadata cache clearing, and the licence procedures.
 * connect sets the static server prefix, the app client credentials and the shared connection
 * before any test; stop closes the connection and the server after all. Tests needing other
 * authentication open extra connections from server and close them with try-with-resources.
 */
package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SalesforceStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The OAuth token procedures, the user and limit information, the metadata views, the metadata cache and the licence
 * procedures through JDBC, against the stand-in.
 */
class InformationProceduresTest {
    /**
     * Redirect target given as CallbackUrl. authorize reads the code from the server's redirect
     * toward it without following it, so nothing needs to listen there.
     */
    private static final String CALLBACK = "http://localhost:33333";
    private static SalesforceStandIn standIn;
    private static Connection connection;
    /**
     * Holds only the JDBC prefix and login URL, and ends with ';' so authentication properties can
     * follow.
     */
    private static String server;
    /**
     * Client id and secret, needed by the OAuth procedures and by connections that sign in
     * themselves; also ends with ';'.
     */
    private static String app;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        server = "jdbc:financialforce:LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;";
        app = "OAuthClientId=3MVG9StandInClientId;OAuthClientSecret=StandInSecret42;";
        // The shared connection includes app, so it can run the OAuth procedures.
        // mistakesThatTheOperationsCheck opens one without app to get the missing-client error.
        connection = DriverManager.getConnection(server + app + "AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    /**
     * Leaves the result on its first row, failing with the SQL as message if there is none, so
     * callers read columns at once.
     */
    private static ResultSet exec(Connection on, String sql) throws SQLException {
        ResultSet rs = on.createStatement().executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    /**
     * Returns the message of the SQLException raised by running sql on the shared connection; the
     * test fails if none is thrown.
     */
    private static String failure(String sql) {
        return assertThrows(SQLException.class, () -> exec(connection, sql)).getMessage();
    }

    /**
     * The loop is do/while because exec has already moved to row one; a result set not yet moved
     * would add a value read before any row.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        do {
            values.add(rs.getString(name));
        } while (rs.next());
        return values;
    }

    // The code that the stand-in's authorize step calls back with, for the URL of GetOAuthAuthorizationURL.
    private static String authorize(String pkceVerifier) throws Exception {
        // Asks the driver for the authorize URL with PKCE. The same verifier must be passed again
        // to GetOAuthAccessToken for the exchange to succeed.
        String url = exec(connection, "EXEC GetOAuthAuthorizationURL CallbackUrl = '" + CALLBACK + "', Scope = 'api refresh_token', PKCEVerifier = '"
                + pkceVerifier + "'").getString("Url");
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // instead of a request to the callback address.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        String location = http.getHeaderField("Location");
        assertTrue(location.startsWith(CALLBACK + "?code="), location);
        // The code is everything after the first "code=" in Location, URL-decoded.
        return URLDecoder.decode(location.substring(location.indexOf("code=") + 5), StandardCharsets.UTF_8);
    }

    /**
     * Opens a separate connection from url, counts the Account rows read and closes it. The seeded
     * server returns 7.
     */
    private static int accounts(String url) throws SQLException {
        try (Connection oauth = DriverManager.getConnection(url)) {
            return column(exec(oauth, "SELECT Name FROM Account"), "Name").size();
        }
    }

    @Test
    void getOAuthAccessTokenExchangesTheAuthorizeCodeAndRefreshOAuthAccessTokenRenewsIt() throws Exception {
        String verifier = "a-verifier-of-more-than-forty-three-characters-0123456789";
        // Exchanges the code with the same CallbackUrl and PKCE verifier used for the URL. The row
        // gives access and refresh tokens, the granted scope, and an instance URL of scheme, host
        // and port only.
        ResultSet rs = exec(connection, "EXEC GetOAuthAccessToken Verifier = '" + authorize(verifier) + "', CallbackUrl = '" + CALLBACK
                + "', PKCEVerifier = '" + verifier + "'");
        String token = rs.getString("OAuthAccessToken");
        String refreshToken = rs.getString("OAuthRefreshToken");
        assertNotNull(refreshToken);
        assertEquals("api refresh_token", rs.getString("Scope"));
        assertEquals("http://127.0.0.1:" + standIn.getPort(), rs.getString("Instance_Url"));
        String oauth = server + "AuthScheme=OAuth;InitiateOAuth=OFF;";
        // The token alone, as OAuthAccessToken of a new connection, must read all 7 accounts.
        assertEquals(7, accounts(oauth + "OAuthAccessToken=" + token));

        // Refreshing must give a different access token that also works.
        rs = exec(connection, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + refreshToken + "'");
        assertNotEquals(token, rs.getString("OAuthAccessToken"));
        assertEquals(7, accounts(oauth + "OAuthAccessToken=" + rs.getString("OAuthAccessToken")));

        // The PASSWORD grant needs no authorize step and still yields a working token.
        rs = exec(connection, "EXEC GetOAuthAccessToken GrantType = 'PASSWORD'");
        assertEquals(7, accounts(oauth + "OAuthAccessToken=" + rs.getString("OAuthAccessToken")));
    }

    @Test
    void sysConnectHasTheServerCheckTheSession() throws Exception {
        // The token is appended right after this prefix.
        String oauth = server + "AuthScheme=OAuth;InitiateOAuth=OFF;OAuthAccessToken=";
        // The connection opens with a token the server never issued because no session is checked
        // before a query. Sys_Connect then relays the server's INVALID_SESSION_ID.
        try (Connection forged = DriverManager.getConnection(oauth + "00D000000000001EAA!forged")) {
            SQLException e = assertThrows(SQLException.class, () -> exec(forged, "SELECT * FROM Sys_Connect"));
            assertTrue(e.getMessage().startsWith("[INVALID_SESSION_ID]"), e.getMessage());
        }
        String token = exec(connection, "EXEC GetOAuthAccessToken GrantType = 'PASSWORD'").getString("OAuthAccessToken");
        try (Connection granted = DriverManager.getConnection(oauth + token)) {
            // A granted token makes Sys_Connect return Connected as true.
            assertEquals("true", exec(granted, "SELECT * FROM Sys_Connect").getString("Connected"));
        }
    }

    @Test
    void aConnectionSignsInWithItsOwnGrantAndAgainWhenItsTokenExpires() throws Exception {
        // The verifier 'v' is used for both the URL and the exchange; only the refresh token is
        // kept.
        String refreshToken = exec(connection, "EXEC GetOAuthAccessToken Verifier = '" + authorize("v") + "', CallbackUrl = '" + CALLBACK
                + "', PKCEVerifier = 'v'").getString("OAuthRefreshToken");
        // Two connections sign in on their own: one from a refresh token with
        // InitiateOAuth=REFRESH, one from user credentials with AuthScheme=OAuthPassword and
        // GETANDREFRESH. Both carry app for the client credentials.
        for (String url : new String[] {server + app + "AuthScheme=OAuth;InitiateOAuth=REFRESH;OAuthRefreshToken=" + refreshToken,
                server + app + "AuthScheme=OAuthPassword;InitiateOAuth=GETANDREFRESH;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42"}) {
            try (Connection oauth = DriverManager.getConnection(url)) {
                assertEquals(7, column(exec(oauth, "SELECT Name FROM Account"), "Name").size());
                ConnectionSettings settings = ((FinancialForceConnection) oauth).getSettings();
                // The session, and the token it came from when the connection keeps it as OAuthAccessToken, expire.
                settings.put("_sessionid", "00D000000000001EAA!expired");
                if (settings.get("OAuthAccessToken") != null) {
                    settings.put("OAuthAccessToken", "00D000000000001EAA!expired");
                }
                // The query must still read 7 rows after the forced expiry, so the connection
                // signed in again and replaced _sessionid.
                assertEquals(7, column(exec(oauth, "SELECT Name FROM Account"), "Name").size(), url);
                assertNotEquals("00D000000000001EAA!expired", settings.get("_sessionid"));
            }
        }
        // A refresh token that the server refuses is dropped too.
        try (Connection revoked = DriverManager.getConnection(server + app + "AuthScheme=OAuth;InitiateOAuth=REFRESH;OAuthRefreshToken=5Aepbogus")) {
            // The server's invalid_grant text is the whole message, and afterwards the
            // connection's OAuthRefreshToken setting is null.
            SQLException e = assertThrows(SQLException.class, () -> exec(revoked, "SELECT Name FROM Account"));
            assertEquals("invalid_grant: expired access/authorization grant", e.getMessage());
            assertNull(((FinancialForceConnection) revoked).getSettings().get("OAuthRefreshToken"));
        }
    }

    @Test
    void getUserInformationGivesTheSeededUser() throws Exception {
        // The full call returns the seeded user, organization, currency, sandbox flag, and a
        // ServerURL on this server's services path.
        ResultSet rs = exec(connection, "EXEC GetUserInformation");
        assertEquals("005000000000001AAA", rs.getString("UserID"));
        assertEquals("Ada Admin", rs.getString("UserFullName"));
        assertEquals("Example Financials", rs.getString("OrganizationName"));
        assertEquals("USD", rs.getString("OrgDefaultCurrencyIsoCode"));
        assertEquals("false", rs.getString("Sandbox"));
        assertTrue(rs.getString("ServerURL").startsWith("http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/"));
        // BasicInfoOnly = 'true' still gives the organization ID but leaves UserID null.
        rs = exec(connection, "EXEC GetUserInformation BasicInfoOnly = 'true'");
        assertEquals("00D000000000001EAA", rs.getString("OrganizationId"));
        assertNull(rs.getString("UserID"));
    }

    @Test
    void getLimitInfoListsTheLimits() throws Exception {
        // Row one is DailyApiRequests with limit 15000 and a positive current count. column starts
        // at that row, so subList(1, 3) holds rows two and three.
        ResultSet rs = exec(connection, "EXEC GetLimitInfo");
        assertEquals("DailyApiRequests", rs.getString("Type"));
        assertEquals(15000, rs.getInt("Limit"));
        assertTrue(rs.getInt("Current") > 0);
        assertEquals(List.of("DataStorageMB", "FileStorageMB"), column(rs, "Type").subList(1, 3));
    }

    @Test
    void theMetadataViewsReadTheDescribe() throws Exception {
        // PickListValues needs TableName. ID joins column name and value with '|', and the five
        // values come in this order.
        ResultSet rs = exec(connection, "SELECT ID, PickList_Value, PickList_IsActive FROM PickListValues WHERE TableName = 'Account' AND ColumnName = 'Type'");
        assertEquals(List.of("Type|Prospect", "Type|Customer - Direct", "Type|Customer - Channel", "Type|Partner", "Type|Other"), column(rs, "ID"));
        // The PickList_Value filter narrows the view to one row; Other is the inactive value.
        rs = exec(connection, "SELECT PickList_IsActive FROM PickListValues WHERE TableName = 'Account' AND ColumnName = 'Type' AND PickList_Value = 'Other'");
        assertFalse(rs.getBoolean(1));
        // Opportunity has exactly one formula column, which the false next() below confirms.
        rs = exec(connection, "SELECT ColumnName, Formula FROM Formulas WHERE TableName = 'Opportunity'");
        assertEquals("IsWon", rs.getString(1));
        assertEquals("ISPICKVAL(StageName, 'Closed Won')", rs.getString(2));
        assertFalse(rs.next());
        // Attachment's polymorphic column references these three tables in this order.
        rs = exec(connection, "SELECT ColumnName, ReferencedTableName FROM PolymorphicColumnsRelationships WHERE TableName = 'Attachment'");
        assertEquals(List.of("Account", "Contact", "Opportunity"), column(rs, "ReferencedTableName"));
        // executeQuery is called directly because exec would fail on no rows. The view is empty
        // here, yet its metadata still names NextPageToken first.
        rs = connection.createStatement().executeQuery("SELECT * FROM Sys_ExtensionColumns");
        assertEquals("NextPageToken", rs.getMetaData().getColumnName(1));
        assertFalse(rs.next());
    }

    @Test
    void clearMetadataCacheMakesTheNextQueryDescribeAgain() throws Exception {
        // The shared connection's settings hold the column sets that queries cache.
        ConnectionSettings settings = ((FinancialForceConnection) connection).getSettings();
        exec(connection, "SELECT Name FROM Account");
        exec(connection, "SELECT Name FROM Contact");
        // Clearing TableColumns for Account alone removes its column set and leaves Contact's.
        exec(connection, "EXEC SYS_CLEARMETADATACACHE CacheType = 'TableColumns', Name = 'Account'");
        assertNull(settings.getColumnSet("Account"));
        assertNotNull(settings.getColumnSet("Contact"));
        // With no inputs every column set is cleared and Success is true. The next Contact query
        // describes it again and caches it.
        assertTrue(exec(connection, "EXEC SYS_CLEARMETADATACACHE").getBoolean("Success"));
        assertNull(settings.getColumnSet("Contact"));
        exec(connection, "SELECT Name FROM Contact");
        assertNotNull(settings.getColumnSet("Contact"));
    }

    @Test
    void theLicenceProceduresAreRefused(@TempDir Path dir) throws Exception {
        // Only a target path; it must still not exist at the end, since every install here fails.
        Path file = dir.resolve("licence.lic");
        // With no licence server property set, activation fails with this exact message.
        assertEquals("The licence was not installed: no licence server is set (system property financialforce.licenseServer).",
                failure("EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY-1', FileLocation = '" + file + "'"));
        // A system property is global to the JVM, so it is cleared in finally to keep it from
        // other tests.
        System.setProperty(LicenseOperation.SERVER_PROPERTY, "http://127.0.0.1:" + standIn.getPort() + "/license");
        try {
            // The server's refusal code and text are relayed after the same prefix for trial
            // install and activation alike.
            assertEquals("The licence was not installed: license_refused: This licence server stand-in refuses every request.",
                    failure("EXEC SYS_INSTALLTRIALLICENSE Name = 'Ada', Email = 'admin@example.com', FileLocation = '" + file + "'"));
            assertTrue(failure("EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY-1', FileLocation = '" + file + "'").endsWith("refuses every request."));
        } finally {
            System.clearProperty(LicenseOperation.SERVER_PROPERTY);
        }
        assertFalse(Files.exists(file));
    }

    @Test
    void mistakesThatTheOperationsCheck() throws Exception {
        // Without Verifier the procedure fails before calling the server. An unknown code gives
        // the server's invalid_grant text.
        assertEquals("Give as Verifier the code that the URL of GetOAuthAuthorizationURL called back with.", failure("EXEC GetOAuthAccessToken"));
        assertEquals("invalid_grant: invalid authorization code", failure("EXEC GetOAuthAccessToken Verifier = 'nope', CallbackUrl = '" + CALLBACK + "'"));
        String code = authorize("right");
        // The code from authorize("right") is valid, but the PKCE verifier given now differs from
        // the one used for the URL.
        assertEquals("invalid_grant: invalid code verifier",
                failure("EXEC GetOAuthAccessToken Verifier = '" + code + "', CallbackUrl = '" + CALLBACK + "', PKCEVerifier = 'wrong'"));
        assertEquals("The input 'OAuthRefreshToken' of RefreshOAuthAccessToken is required.", failure("EXEC RefreshOAuthAccessToken"));
        assertEquals("invalid_grant: expired access/authorization grant", failure("EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'x'"));
        // A connection without OAuthClientId and secret cannot run the PASSWORD grant and says
        // which setting is missing.
        try (Connection noApp = DriverManager.getConnection(server + "AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42")) {
            assertTrue(assertThrows(SQLException.class, () -> exec(noApp, "EXEC GetOAuthAccessToken GrantType = 'PASSWORD'")).getMessage()
                    .startsWith("Set the OAuthClientId"));
        }
        // Required inputs and allowed values are checked: TableName for PickListValues, CacheType
        // against its list, ProductKey for activation.
        assertEquals("The 'TableName' input attribute must be specified.", failure("SELECT * FROM PickListValues"));
        assertTrue(failure("EXEC SYS_CLEARMETADATACACHE CacheType = 'Everything'").startsWith("CacheType must be one of All"));
        assertEquals("The input 'ProductKey' of SYS_ACTIVATELICENSE is required.", failure("EXEC SYS_ACTIVATELICENSE FileLocation = 'x'"));
    }
}
