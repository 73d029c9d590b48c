package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SOAP operations through their SoapCall, on a connection that DriverManager opened against the stand-in.
 */
class SoapOperationsTest {
    private static SalesforceStandIn standIn;
    private static String url;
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

    private static RecordMap row(List<RecordMap> rows, String column, String value) {
        return rows.stream().filter(r -> value.equals(r.get(column))).findFirst().orElseThrow();
    }

    @Test
    void listTablesGivesEachSObjectAsATable() throws Exception {
        List<RecordMap> tables = run(new ListTablesHandler());
        assertEquals(12, tables.size());
        RecordMap invoice = row(tables, "TableName", "c2g__codaInvoice__c");
        assertEquals("FinancialForce", invoice.get("CatalogName"));
        assertEquals("FinancialForce", invoice.get("SchemaName"));
        assertEquals("TABLE", invoice.get("TableType"));
    }

    @Test
    void listColumnsGivesEachFieldWithItsType() throws Exception {
        List<RecordMap> columns = run(new ListColumnsHandler(), "TableName", "c2g__codaInvoice__c");
        assertEquals(13, columns.size());
        RecordMap id = row(columns, "ColumnName", "Id");
        assertEquals("true", id.get("IsKey"));
        assertEquals("id", id.get("SystemDataType"));
        assertEquals("true", id.get("IsReadOnly"));
        RecordMap total = row(columns, "ColumnName", "c2g__InvoiceTotal__c");
        assertEquals("currency", total.get("SystemDataType"));
        assertEquals("true", total.get("IsDBGenerated"));
        assertEquals("Invoice Total", total.get("Description"));
        RecordMap account = row(columns, "ColumnName", "c2g__Account__c");
        assertEquals("reference", account.get("SystemDataType"));
        assertEquals("false", account.get("IsNullable"));
        assertEquals("false", account.get("IsReadOnly"));
    }

    @Test
    void listIndexesGivesThePrimaryKeyAndTheExternalIds() throws Exception {
        List<RecordMap> indexes = run(new ListIndexesHandler(), "TableName", "c2g__codaCompany__c");
        assertEquals(List.of("Id", "c2g__ExternalId__c"), indexes.stream().map(r -> r.get("ColumnName")).collect(Collectors.toList()));
        assertEquals("true", indexes.get(0).get("IsPrimary"));
        assertEquals("true", indexes.get(0).get("IsUnique"));
        assertEquals("false", indexes.get(1).get("IsPrimary"));
    }

    @Test
    void testConnectionLogsIn() throws Exception {
        try (Connection fresh = DriverManager.getConnection(url)) {
            RequestContext context = context(fresh);
            new TestConnectionHandler().execute(context);
            assertEquals("true", context.getOutputs().get(0).get("Connected"));
            assertFalse(SettingsUtil.isEmpty(((FinancialForceConnection) fresh).getSettings().get("_sessionid")));
        }
        try (Connection refused = DriverManager.getConnection(url.replace("Secret123", "wrong"))) {
            SfException error = assertThrows(SfException.class, () -> new TestConnectionHandler().execute(context(refused)));
            assertTrue(error.getMessage().startsWith("INVALID_LOGIN"), error.getMessage());
        }
    }

    @Test
    void queryPagesThroughQueryMoreByTheLocatorOfEachRow() throws Exception {
        List<String> names = new ArrayList<String>();
        RequestContext page = context(connection, "query", "SELECT Id, Name, Phone FROM Account ORDER BY Name", "batchsize", "3");
        new SalesforceSoapAction().runSoapAction(page, "query", "Account");
        List<RecordMap> first = page.getOutputs();
        assertNull(row(first, "Name", "Dickenson plc").get("Phone"));
        assertEquals("(212) 555-0101", row(first, "Name", "Acme Energy").get("Phone"));
        while (true) {
            List<RecordMap> rows = page.getOutputs();
            rows.forEach(r -> names.add(r.get("Name")));
            String locator = rows.get(rows.size() - 1).get("queryLocator");
            if ("true".equals(rows.get(0).get("done"))) {
                assertNull(locator);
                break;
            }
            page = context(connection, "querylocator", locator, "batchsize", "3");
            new SalesforceSoapAction().runSoapAction(page, "queryMore", "Account");
        }
        assertEquals(7, names.size());
        assertEquals("Acme Energy", names.get(0));
        RequestContext all = context(connection, "query", "SELECT Id FROM Account");
        new SalesforceSoapAction().runSoapAction(all, "queryAll", "Account");
        assertEquals(8, all.getOutputs().size());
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
        try (Connection expired = DriverManager.getConnection(url)) {
            ConnectionSettings settings = ((FinancialForceConnection) expired).getSettings();
            settings.openSession();
            settings.put("_sessionid", "00D000000000001EAA!expired");
            RequestContext context = context(expired, "query", "SELECT Id FROM Contact");
            new SalesforceSoapAction().runSoapAction(context, "query", "Contact");
            assertEquals(4, context.getOutputs().size());
            assertNotEquals("00D000000000001EAA!expired", settings.get("_sessionid"));
        }
    }
}
