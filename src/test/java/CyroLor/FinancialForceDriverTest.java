/*
 * Starts a SalesforceStandIn server once, on the port it picks when given 0, and drives the JDBC
 * driver's connect path through DriverManager. The tests cover basic login, a failed login,
 * property validation and its opt-out, getPropertyInfo's list, a session opened only on request,
 * an OAuth access token used as the session, and ConfigParser's quoting. standIn and login are
 * static state that startStandIn sets before any test and stopStandIn ends after all. Each test
 * appends its own properties to login.
 */
package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;
import cdata.jdbc.financialforce.IDriverSQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The driver's start, through DriverManager against the stand-in.
 */
class FinancialForceDriverTest {
    private static SalesforceStandIn standIn;
    private static String login;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        // The login URL carries the port actually chosen, so the driver talks to this server. The
        // string ends with ';' so that further properties can be appended directly.
        login = "AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:"
                + standIn.getPort() + "/services/Soap/c/66.0;";
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @Test
    void connectsWithBasicLogin() throws Exception {
        // ConnectOnOpen=true makes getConnection log in at once; afterwards the _serverurl setting
        // points back at this server's port.
        Connection connection = DriverManager.getConnection("jdbc:financialforce:" + login + "ConnectOnOpen=true");
        assertFalse(connection.isClosed());
        assertTrue(((FinancialForceConnection) connection).getSettings().get("_serverurl").startsWith("http://127.0.0.1:" + standIn.getPort()));
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    void wrongPasswordFailsWithTheServersMessage() {
        // Only the password is replaced. The error must be of both driver exception types and
        // start with the server's fault code.
        SQLException error = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:financialforce:" + login.replace("Secret123", "wrong") + "ConnectOnOpen=true"));
        assertInstanceOf(FinancialForceSqlException.class, error);
        assertInstanceOf(IDriverSQLException.class, error);
        assertTrue(error.getMessage().startsWith("INVALID_LOGIN"), error.getMessage());
    }

    @Test
    void unknownPropertyFailsValidationUnlessTurnedOff() throws Exception {
        // A name containing a space, given through Properties, is reported lower-cased and without
        // the space as bogusname. The same unknown name in the URL fails too, and the novalidation
        // prefix lets both through.
        Properties bogus = new Properties();
        bogus.setProperty("Bogus Name", "1");
        SQLException error = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:financialforce:" + login, bogus));
        assertTrue(error.getMessage().contains("bogusname"), error.getMessage());
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:financialforce:" + login + "Bogus=1"));
        DriverManager.getConnection("jdbc:financialforce:novalidation:" + login + "Bogus=1", bogus).close();
    }

    @Test
    void propertyInfoListsTheDocumentedProperties() throws Exception {
        Properties provided = new Properties();
        provided.setProperty("authscheme", "Basic");
        // The value of AuthScheme comes from the Properties object and the value of User from the
        // URL, so both sources are merged into the result.
        DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:financialforce:").getPropertyInfo("jdbc:financialforce:user=bob;", provided);
        // Exact count and positions are checked: AuthScheme first with 11 choices, then the entry
        // named "User " with its trailing space, marked required. Adding or reordering properties
        // changes these assertions.
        assertEquals(98, info.length);
        assertEquals("AuthScheme", info[0].name);
        assertEquals("Basic", info[0].value);
        assertEquals(11, info[0].choices.length);
        assertEquals("User ", info[1].name);
        assertEquals("bob", info[1].value);
        assertTrue(info[1].required);
        // APIVersion defaults to 66.0, is optional and has no choices list.
        DriverPropertyInfo apiVersion = Arrays.stream(info).filter(p -> p.name.equals("APIVersion")).findFirst().get();
        assertEquals("66.0", apiVersion.value);
        assertFalse(apiVersion.required);
        assertNull(apiVersion.choices);
    }

    @Test
    void sessionOpensOnlyWhenAskedAtConnect() throws Exception {
        // Without ConnectOnOpen nothing is sent, so an unreachable login URL still connects.
        String unreachable = login.replace(":" + standIn.getPort() + "/", ":1/");
        DriverManager.getConnection("jdbc:financialforce:" + unreachable).close();
        SQLException error = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:financialforce:" + unreachable + "ConnectOnOpen=true"));
        assertTrue(error.getMessage().startsWith("Could not reach"), error.getMessage());
    }

    @Test
    void anOAuthAccessTokenIsTheSession() throws Exception {
        // With InitiateOAuth=OFF and no user credentials, the given access token becomes
        // _sessionid directly. The server URL is LoginURL with the services path for version 66.0
        // appended.
        String oauth = "jdbc:financialforce:AuthScheme=OAuth;InitiateOAuth=OFF;ConnectOnOpen=true;LoginURL=http://127.0.0.1:" + standIn.getPort() + ";";
        Connection connection = DriverManager.getConnection(oauth + "OAuthAccessToken=00Dtoken");
        ConnectionSettings settings = ((FinancialForceConnection) connection).getSettings();
        assertEquals("00Dtoken", settings.get("_sessionid"));
        assertEquals("http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0", settings.get("_serverurl"));
        // The same URL without OAuthAccessToken fails at connect.
        SQLException error = assertThrows(SQLException.class, () -> DriverManager.getConnection(oauth));
        assertTrue(error.getMessage().startsWith("No OAuthAccessToken"), error.getMessage());
    }

    @Test
    void connectionStringValuesMayBeQuoted() throws Exception {
        // Single or double quotes may hold ';' and '='. Inside double quotes a doubled quote gives
        // one quote, so say ""hi"" becomes say "hi". The empty segment between ';;' adds nothing,
        // and a name followed by '=' alone maps to "".
        Hashtable<String, String> parsed = ConfigParser.parse("User=bob; Password='a;b=c'; Other=\"say \"\"hi\"\"\";;Empty=");
        assertEquals("bob", parsed.get("User"));
        assertEquals("a;b=c", parsed.get("Password"));
        assertEquals("say \"hi\"", parsed.get("Other"));
        assertEquals("", parsed.get("Empty"));
        // A name without '=' and an unclosed quote both throw SfException.
        assertThrows(SfException.class, () -> ConfigParser.parse("User=bob;Password"));
        assertThrows(SfException.class, () -> ConfigParser.parse("Password='open"));
    }
}
