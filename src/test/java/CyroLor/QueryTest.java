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

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        connection = DriverManager.getConnection("jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;"
                + "Password=Secret123;SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    // The values of one column of every row.
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    void metadataListsTablesViewsColumnsAndProcedures() throws Exception {
        DatabaseMetaData md = connection.getMetaData();
        List<String> tables = column(md.getTables(null, null, "%", new String[] {"TABLE"}), "TABLE_NAME");
        assertTrue(tables.contains("Account") && tables.contains("c2g__codaInvoice__c"), tables.toString());
        assertEquals(List.of("Formulas", "JobRecordResultsV2", "PickListValues", "PolymorphicColumnsRelationships",
                "TableRelationships"), column(md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME"));
        assertEquals(List.of(), column(md.getTables("OtherCatalog", null, "%", null), "TABLE_NAME"));

        ResultSet columns = md.getColumns(null, null, "Account", "Annual%");
        assertTrue(columns.next());
        assertEquals("AnnualRevenue", columns.getString("COLUMN_NAME"));
        assertEquals(Types.DOUBLE, columns.getInt("DATA_TYPE"));
        assertFalse(columns.next());
        assertEquals(List.of("TableName", "ColumnName", "Formula"), column(md.getColumns(null, null, "Formulas", null), "COLUMN_NAME"));
        assertEquals(List.of("Id"), column(md.getPrimaryKeys(null, null, "c2g__codaCompany__c"), "COLUMN_NAME"));

        List<String> procedures = column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME");
        assertTrue(procedures.contains("ConvertLead"), procedures.toString());
        for (String name : ScriptEngine.procedureNames()) {
            ScriptInfo info = ScriptEngine.info(name + ".rsb");
            assertEquals(!info.isHidden() && !info.isInternal(), procedures.contains(name), name);
        }
        ResultSet parameters = md.getProcedureColumns(null, null, "ConvertLead", "LeadId");
        assertTrue(parameters.next());
        assertEquals(DatabaseMetaData.procedureColumnIn, parameters.getInt("COLUMN_TYPE"));
    }

    @Test
    void systemTablesAnswerSelect() throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM Sys_Connect");
        assertTrue(rs.next());
        assertEquals("true", rs.getString(1));
        rs = connection.createStatement().executeQuery(
                "SELECT ColumnName, IsKey FROM Sys_TableColumns WHERE TableName = 'Account' AND IsKey = true");
        assertTrue(rs.next());
        assertEquals("Id", rs.getString("ColumnName"));
        assertTrue(rs.getBoolean("IsKey"));
        assertFalse(rs.next());
        SQLException e = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery(
                "SELECT * FROM Sys_TableColumns WHERE TableName = 'Nope__c'"));
        assertTrue(e.getMessage().startsWith("INVALID_TYPE"), e.getMessage());
    }
}
