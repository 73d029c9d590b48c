/*
 * Reads the org's tables, views, system tables and JDBC metadata through the driver against a
 * local SalesforceStandIn server, over one static connection shared by the tests. Metadata tests
 * compare table, view, column, key, index, procedure and type listings with what the stub org and
 * the scripts define. Query tests clear the server's record of SOQL, run SQL, and then check both
 * the rows and the SOQL that was sent, to see which clauses go to the server and which the driver
 * computes itself (regular expressions, HAVING over a function, very long IN lists). Paging, the
 * row cap and the errors for unknown tables and columns are checked last.
 */
package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tables, views and metadata of the org through JDBC, against the stand-in.
 */
class QueryTest {
    private static SalesforceStandIn standIn;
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

    // The values of one column of every row.
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        // Starts from the cursor's current place, so a row already read with next is not included.
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    void metadataListsTablesViewsColumnsAndProcedures() throws Exception {
        DatabaseMetaData md = connection.getMetaData();
        // Only TABLE type is asked for, so the views listed next must not appear here.
        List<String> tables = column(md.getTables(null, null, "%", new String[] {"TABLE"}), "TABLE_NAME");
        assertTrue(tables.contains("Account") && tables.contains("c2g__codaInvoice__c"), tables.toString());
        assertEquals(List.of("Formulas", "JobRecordResultsV2", "PickListValues", "PolymorphicColumnsRelationships",
                "TableRelationships"), column(md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME"));
        // Any catalog but the connection's own yields no tables.
        assertEquals(List.of(), column(md.getTables("OtherCatalog", null, "%", null), "TABLE_NAME"));

        // Annual% is a LIKE pattern, matching AnnualRevenue as the single Account column checked
        // here.
        ResultSet columns = md.getColumns(null, null, "Account", "Annual%");
        assertTrue(columns.next());
        assertEquals("AnnualRevenue", columns.getString("COLUMN_NAME"));
        assertEquals(Types.DECIMAL, columns.getInt("DATA_TYPE"));
        assertFalse(columns.next());
        assertEquals(List.of("TableName", "ColumnName", "Formula"), column(md.getColumns(null, null, "Formulas", null), "COLUMN_NAME"));
        assertEquals(List.of("Id"), column(md.getPrimaryKeys(null, null, "c2g__codaCompany__c"), "COLUMN_NAME"));

        List<String> procedures = column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME");
        assertTrue(procedures.contains("ConvertLead"), procedures.toString());
        // Every procedure script is listed by getProcedures exactly when it is neither hidden nor
        // internal.
        for (String name : ScriptEngine.procedureNames()) {
            ScriptInfo info = ScriptEngine.info(name + ".rsb");
            assertEquals(!info.isHidden() && !info.isInternal(), procedures.contains(name), name);
        }
        ResultSet parameters = md.getProcedureColumns(null, null, "ConvertLead", "LeadId");
        assertTrue(parameters.next());
        assertEquals(DatabaseMetaData.procedureColumnIn, parameters.getInt("COLUMN_TYPE"));
    }

    @Test
    void indexesKeysAndTypesAnswerFromTheScripts() throws Exception {
        DatabaseMetaData md = connection.getMetaData();
        // unique=true asks only for unique indexes; Account's is its Id.
        ResultSet indexes = md.getIndexInfo(null, null, "Account", true, false);
        assertTrue(indexes.next());
        assertEquals("Id", indexes.getString("COLUMN_NAME"));
        assertFalse(indexes.getBoolean("NON_UNIQUE"));
        assertEquals(List.of(), column(md.getIndexInfo(null, null, "PickListValues", false, false), "INDEX_NAME"));

        ResultSet imported = md.getImportedKeys(null, null, "Contact");
        assertTrue(imported.next());
        assertEquals("Account", imported.getString("PKTABLE_NAME"));
        assertEquals("AccountId", imported.getString("FKCOLUMN_NAME"));
        // Deleting the parent account clears AccountId rather than deleting the contact.
        assertEquals(DatabaseMetaData.importedKeySetNull, imported.getInt("DELETE_RULE"));
        // A reference to several objects is a key to each.
        assertEquals(List.of("Account", "Contact", "Opportunity", "User"), column(md.getImportedKeys(null, null, "Attachment"), "PKTABLE_NAME"));
        List<String> children = column(md.getExportedKeys(null, null, "Account"), "FKTABLE_NAME");
        assertTrue(children.containsAll(List.of("Contact", "Opportunity", "c2g__codaInvoice__c")), children.toString());
        // getCrossReference with parent Account and child Contact gives the one relationship,
        // whose name appears as FK_NAME.
        assertEquals(List.of("Contacts"), column(md.getCrossReference(null, null, "Account", null, null, "Contact"), "FK_NAME"));
        // An unknown table yields an empty list here, not an error.
        assertEquals(List.of(), column(md.getExportedKeys(null, null, "Nope__c"), "FKTABLE_NAME"));

        List<String> types = column(md.getTypeInfo(), "TYPE_NAME");
        // Every type name used by an Account column must be listed in getTypeInfo.
        for (ResultSet columns = md.getColumns(null, null, "Account", null); columns.next(); ) {
            assertTrue(types.contains(columns.getString("TYPE_NAME")), columns.getString("TYPE_NAME"));
        }
    }

    @Test
    void systemTablesAnswerSelect() throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM Sys_Connect");
        assertTrue(rs.next());
        // Sys_Connect answers true in its first column while the session is connected.
        assertEquals("true", rs.getString(1));
        rs = connection.createStatement().executeQuery(
                "SELECT ColumnName, IsKey FROM Sys_TableColumns WHERE TableName = 'Account' AND IsKey = true");
        assertTrue(rs.next());
        assertEquals("Id", rs.getString("ColumnName"));
        assertTrue(rs.getBoolean("IsKey"));
        assertFalse(rs.next());
        // A view's columns come from its script, with no describe.
        assertEquals(List.of("ChildsObject", "RelationshipName", "Field", "ParentObject", "DeprecatedAndHidden", "CascadeDelete"),
                column(connection.createStatement().executeQuery("SELECT * FROM Sys_TableColumns WHERE TableName = 'TableRelationships'"), "ColumnName"));
        // A system-table query for an unknown table passes on the server's INVALID_TYPE error.
        SQLException e = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery(
                "SELECT * FROM Sys_TableColumns WHERE TableName = 'Nope__c'"));
        assertTrue(e.getMessage().startsWith("INVALID_TYPE"), e.getMessage());
    }

    private static List<String> names(String sql) throws SQLException {
        return column(connection.createStatement().executeQuery(sql), "Name");
    }

    @Test
    void selectSendsWhereAndOrderByInTheSoql() throws Exception {
        // Cleared so that getQueries().get(0) is the SOQL of the query below.
        standIn.clearQueries();
        ResultSet rs = connection.createStatement().executeQuery(
                "SELECT Id, Name, AnnualRevenue FROM Account WHERE Industry = 'Energy' ORDER BY Name");
        assertTrue(rs.next());
        assertEquals("001000000000001AAA", rs.getString("Id"));
        assertEquals(35000000.0, rs.getDouble("AnnualRevenue"));
        // The first of the three Energy accounts was read above, so column collects only the other
        // two.
        assertEquals(List.of("Northwind Wind Power", "Sunrise Solar"), column(rs, "Name"));
        String soql = standIn.getQueries().get(0);
        assertTrue(soql.contains("WHERE Industry = 'Energy'") && soql.endsWith("ORDER BY Name"), soql);
    }

    @Test
    void pagesAreReadWithQueryMoreAndMaxRowsCapsThem() throws Exception {
        // PageSize=2 splits the 7 accounts into pages of 2, 2, 2 and 1, fetched with queryMore;
        // the result must equal an unpaged read.
        try (Connection paged = DriverManager.getConnection(url + "PageSize=2")) {
            ResultSet rs = paged.createStatement().executeQuery("SELECT Name FROM Account ORDER BY Name");
            List<String> all = column(rs, "Name");
            assertEquals(7, all.size());
            assertEquals(names("SELECT Name FROM Account ORDER BY Name"), all);
        }
        try (Connection capped = DriverManager.getConnection(url + "MaxRows=3")) {
            // MaxRows=3 caps the rows returned no matter how many the org holds.
            assertEquals(3, column(capped.createStatement().executeQuery("SELECT Name FROM Account"), "Name").size());
        }
    }

    @Test
    void whatSoqlCannotDoIsComputedHere() throws Exception {
        standIn.clearQueries();
        // REGEXP_REPLACE turns H into h, so Hospitality equals hospitality; SOQL has no such
        // function, so the filter runs locally and the SOQL has no WHERE.
        assertEquals(List.of("Grand Hotels & Resorts"), names("SELECT Name FROM Account WHERE LOWER(Industry) = 'hospitality'"
                .replace("LOWER(Industry)", "REGEXP_REPLACE(Industry, 'H', 'h')")));
        assertFalse(standIn.getQueries().get(0).contains("WHERE"), standIn.getQueries().get(0));
        ResultSet rs = connection.createStatement().executeQuery(
                "SELECT REGEXP_REPLACE(Name, ' .*', '') AS First FROM Account WHERE Industry = 'Energy' ORDER BY First");
        assertEquals(List.of("Acme", "Northwind", "Sunrise"), column(rs, "First"));
        // SQUARE(COUNT(*)) > 1 keeps groups of more than one row; only Energy, with 3 accounts,
        // does.
        rs = connection.createStatement().executeQuery("SELECT Industry, COUNT(*) AS n FROM Account"
                + " GROUP BY Industry HAVING SQUARE(COUNT(*)) > 1 ORDER BY Industry");
        assertTrue(rs.next());
        assertEquals("Energy", rs.getString(1));
        assertEquals(3, rs.getInt(2));
        assertFalse(rs.next());
    }

    @Test
    void longInListsAreLimitedAndTheResultStaysRight() throws Exception {
        StringBuilder ids = new StringBuilder("'001000000000002AAA'");
        // Over 99000 characters of SOQL: InClauseLimiter leaves the list to the engine.
        for (int i = 0; i < 5000; i++) {
            // Each entry is , plus an 18-character quoted id, 22 characters; i = 0 gives
            // '001000000100000AAA', and 5000 entries add 110000 characters.
            ids.append(String.format(", '001%012dAAA'", 100000 + i));
        }
        standIn.clearQueries();
        assertEquals(List.of("Burlington Textiles"), names("SELECT Name FROM Account WHERE Id IN (" + ids + ")"));
        String soql = standIn.getQueries().get(0);
        // The SOQL carries no IN list; the driver filters the rows itself and still finds the one
        // match.
        assertFalse(soql.contains(" IN ("), soql.substring(0, Math.min(200, soql.length())));
    }

    @Test
    void unknownTablesAndColumnsFailClearly() {
        SQLException e = assertThrows(SQLException.class, () -> names("SELECT Name FROM Nope__c"));
        // An unknown table passes on the server's error; an unknown column is refused with the
        // driver's own message.
        assertEquals("INVALID_TYPE: sObject type 'Nope__c' is not supported.", e.getMessage());
        e = assertThrows(SQLException.class, () -> names("SELECT Bogus AS Name FROM Account"));
        assertEquals("Unknown column 'Bogus'.", e.getMessage());
    }
}
