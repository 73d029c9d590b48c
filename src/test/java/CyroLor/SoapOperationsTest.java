package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SOAP operations through their SoapCall, on a connection that DriverManager opened against the stand-in.
 */
class SoapOperationsTest {
    private static SalesforceStandIn standIn;
    private static String url;
    /**
     * One connection shared by the tests that do not change its session.
     */
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:"
                + standIn.getPort() + "/services/Soap/c/66.0;";
        connection = DriverManager.getConnection(url);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    /**
     * The inputs alternate name and value; an odd count throws on inputs[i + 1]. The cast requires
     * the connection to be a FinancialForceConnection.
     */
    private static RequestContext context(Connection on, String... inputs) {
        RecordMap values = new RecordMap();
        for (int i = 0; i < inputs.length; i += 2) {
            values.add(inputs[i], inputs[i + 1]);
        }
        return new RequestContext(new RequestOptions(((FinancialForceConnection) on).getSettings(), values));
    }

    private static List<RecordMap> run(SoapCall operation, String... inputs) throws SfException {
        RequestContext context = context(connection, inputs);
        operation.execute(context);
        return context.getOutputs();
    }

    @Test
    void listIndexesGivesThePrimaryKeyAndTheExternalIds() throws Exception {
        // The order is checked too: the primary key Id comes before the external-id field.
        List<RecordMap> indexes = run(new ListIndexesHandler(), "TableName", "c2g__codaCompany__c");
        assertEquals(List.of("Id", "c2g__ExternalId__c"), indexes.stream().map(r -> r.get("ColumnName")).collect(Collectors.toList()));
        assertEquals("true", indexes.get(0).get("IsPrimary"));
        assertEquals("true", indexes.get(0).get("IsUnique"));
        assertEquals("false", indexes.get(1).get("IsPrimary"));
    }

    @Test
    void aSoapFaultBecomesAnSfExceptionWithTheFaultString() {
        SfException field = assertThrows(SfException.class,
                () -> new SalesforceSoapAction().runSoapAction(context(connection, "query", "SELECT Bogus FROM Account"), "query", "Account"));
        assertTrue(field.getMessage().startsWith("INVALID_FIELD: "), field.getMessage());
        SfException table = assertThrows(SfException.class, () -> run(new ListColumnsHandler(), "TableName", "NoSuchTable"));
        assertTrue(table.getMessage().startsWith("INVALID_TYPE: sObject type 'NoSuchTable'"), table.getMessage());
    }

    @Test
    void anExpiredSessionLogsInAgainAndTheCallIsRepeated() throws Exception {
        // A connection of its own, so that the broken session id cannot affect the shared one.
        try (Connection expired = DriverManager.getConnection(url)) {
            ConnectionSettings settings = ((FinancialForceConnection) expired).getSettings();
            // The session is opened first, so the put below replaces a live session id instead of
            // coming before one.
            settings.openSession();
            settings.put("_sessionid", "00D000000000001EAA!expired");
            RequestContext context = context(expired, "query", "SELECT Id FROM Contact");
            new SalesforceSoapAction().runSoapAction(context, "query", "Contact");
            // The call still returns all 4 Contact rows, and the stored session id has changed,
            // which shows the call was repeated after a new login.
            assertEquals(4, context.getOutputs().size());
            assertNotEquals("00D000000000001EAA!expired", settings.get("_sessionid"));
        }
    }
}
