/*
 * Changes the server's schema through DDL statements and the driver's Metadata procedures, then
 * checks each change through DatabaseMetaData, queries or written files. The server is a
 * SalesforceStandIn started once; one shared connection uses a Location under folder for schema
 * files. folder is a JUnit temporary directory shared by every test: it also holds the zips built
 * for deploy and those retrieved. Every test changes the same server, so each creates its own
 * names, such as Project__c, the A and B Contact fields, Region__c and Invoice__c. connect runs
 * before any test and stop after all.
 */
package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SalesforceStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tables and fields by DDL, and the Metadata API procedures, through JDBC against the stand-in.
 */
class MetadataTest {
    @TempDir
    static Path folder;
    private static SalesforceStandIn standIn;
    private static String url;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        // Location puts schema files under folder/schemas. The URL ends with ';' so
        // continueOnAlterException can append an option.
        url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:"
                + standIn.getPort() + "/services/Soap/c/66.0;Location=" + folder.resolve("schemas") + ";";
        connection = DriverManager.getConnection(url);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    /**
     * Uses execute rather than executeQuery because DDL and CREATE USER return no result set.
     */
    private static void run(Connection on, String sql) throws SQLException {
        on.createStatement().execute(sql);
    }

    private static String error(String sql) {
        return assertThrows(SQLException.class, () -> run(connection, sql)).getMessage();
    }

    // The values of one column of every row.
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    /**
     * Column names of a table as DatabaseMetaData reports them, for any catalog and schema.
     */
    private static List<String> columns(String table) throws SQLException {
        return column(connection.getMetaData().getColumns(null, null, table, null), "COLUMN_NAME");
    }

    /**
     * Leaves the result on its first row and fails if there is none.
     */
    private static ResultSet exec(String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs;
    }

    /**
     * files alternates entry name and content: i steps by 2 and reads files[i + 1], so they must
     * come in pairs. Content is written as UTF-8.
     */
    private static Path zip(String name, String... files) throws Exception {
        Path path = folder.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return path;
    }

    /**
     * Entry names in stored order, read from the path string that the procedures return.
     */
    private static List<String> entries(String path) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(path)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void createAlterAndDropATable() throws Exception {
        // The new table must show its declared fields plus Id and OwnerId, report Budget__c as
        // Types.DOUBLE, and return no rows.
        run(connection, "CREATE TABLE Project__c (Name VARCHAR(80), Budget__c DOUBLE)");
        assertTrue(column(connection.getMetaData().getTables(null, null, "Project__c", null), "TABLE_NAME").contains("Project__c"));
        ResultSet rs = connection.createStatement().executeQuery("SELECT Name, Budget__c FROM Project__c");
        assertFalse(rs.next());
        ResultSet budget = connection.getMetaData().getColumns(null, null, "Project__c", "Budget__c");
        assertTrue(budget.next());
        assertEquals(Types.DOUBLE, budget.getInt("DATA_TYPE"));
        assertTrue(columns("Project__c").containsAll(List.of("Id", "Name", "OwnerId", "Budget__c")));

        // The SELECT above listed the fields: the ALTER must not leave the new one out of the next.
        run(connection, "ALTER TABLE Project__c ADD Phase__c VARCHAR(40) NOT NULL");
        assertTrue(columns("Project__c").contains("Phase__c"));
        // The new field is queryable at once, and the table is still empty.
        assertFalse(connection.createStatement().executeQuery("SELECT Phase__c FROM Project__c").next());
        // One ALTER holds several clauses. Changing the length to 100 is reported as COLUMN_SIZE
        // 100.
        run(connection, "ALTER TABLE Project__c ALTER COLUMN Phase__c VARCHAR(100), DROP COLUMN Budget__c");
        ResultSet phase = connection.getMetaData().getColumns(null, null, "Project__c", "Phase__c");
        assertTrue(phase.next());
        assertEquals(100, phase.getInt("COLUMN_SIZE"));
        assertFalse(columns("Project__c").contains("Budget__c"));

        // After the drop, the table is gone from getTables with pattern '%', and querying it gives
        // the server's INVALID_TYPE.
        run(connection, "DROP TABLE Project__c");
        assertFalse(column(connection.getMetaData().getTables(null, null, "%", null), "TABLE_NAME").contains("Project__c"));
        assertTrue(error("SELECT Name FROM Project__c").startsWith("INVALID_TYPE"));
    }

    @Test
    void failedDdlSaysWhatFailed() throws Exception {
        // The message names the statement and the failed clause, then the server's fault code and
        // text.
        assertEquals("ALTER TABLE Nope__c ADD Phase__c failed: INVALID_CROSS_REFERENCE_KEY : In field: fullName - no CustomObject named Nope__c found",
                error("ALTER TABLE Nope__c ADD Phase__c VARCHAR(40)"));
        assertTrue(error("DROP TABLE Nope__c").startsWith("DROP TABLE Nope__c failed: INVALID_CROSS_REFERENCE_KEY"));
        // BLOB maps to no field type and is refused before anything is sent.
        assertEquals("The column Blob__c has the type BLOB, which no Salesforce field has.", error("CREATE TABLE Blob__c (Blob__c BLOB)"));
        // The parser accepts only ADD, ALTER or DROP after the table name.
        assertTrue(error("ALTER TABLE Account RENAME Name").startsWith("Expected ADD, ALTER or DROP but found RENAME"));
        // The name is already an object on the server, so creating it gives
        // DUPLICATE_DEVELOPER_NAME.
        assertTrue(error("CREATE TABLE c2g__codaCompany__c (Name VARCHAR(80))").contains("DUPLICATE_DEVELOPER_NAME"));
        // A standard object cannot be dropped; the message ends with the __c rule.
        assertTrue(error("DROP TABLE Account").endsWith("The name of a custom object or field ends in __c, unlike Account."));
        // CREATE USER and DROP USER are read as before.
        run(connection, "CREATE USER u IDENTIFIED BY 'p'");
        run(connection, "DROP USER u");
    }

    @Test
    void continueOnAlterExceptionRunsTheRestOfAnAlter() throws Exception {
        // Messages.format fills {0} with A or B so each run adds distinct fields. The middle
        // clause fails every time because Missing__c does not exist.
        String alter = "ALTER TABLE Contact ADD {0}First__c INT, DROP COLUMN Missing__c, ADD {0}Last__c DATE";
        // Without ContinueOnAlterException the ALTER stops at the failed DROP: AFirst__c exists
        // but ALast__c was never added.
        assertTrue(error(Messages.format(alter, "A")).contains("DROP Missing__c failed"));
        assertTrue(columns("Contact").contains("AFirst__c"));
        assertFalse(columns("Contact").contains("ALast__c"));
        // With ContinueOnAlterException=true the error is still thrown, but only after the later
        // clauses ran, so both B fields exist.
        try (Connection continuing = DriverManager.getConnection(url + "ContinueOnAlterException=true")) {
            SQLException e = assertThrows(SQLException.class, () -> run(continuing, Messages.format(alter, "B")));
            assertTrue(e.getMessage().contains("DROP Missing__c failed"), e.getMessage());
        }
        assertTrue(columns("Contact").containsAll(List.of("BFirst__c", "BLast__c")));
    }

    @Test
    void createCustomFieldAddsAField() throws Exception {
        // Picklist field with two values. The row names it Account.Region__c, and getColumns then
        // reports Region as its REMARKS.
        ResultSet rs = exec("EXEC CreateCustomField ObjectName = 'Account', FieldName = 'Region__c', Type = 'Picklist', ValueSet = 'North,South'");
        assertEquals("Account.Region__c", rs.getString("FullName"));
        assertEquals("true", rs.getString("Success"));
        ResultSet region = connection.getMetaData().getColumns(null, null, "Account", "Region__c");
        assertTrue(region.next());
        assertEquals("Region", region.getString("REMARKS"));
        // Creating the same name again fails whatever the type.
        assertTrue(error("EXEC CreateCustomField ObjectName = 'Account', FieldName = 'Region__c', Type = 'Text', Length = 10")
                .startsWith("DUPLICATE_DEVELOPER_NAME"));
        assertEquals("The input 'FieldName' of CreateCustomField is required.", error("EXEC CreateCustomField ObjectName = 'Account', Type = 'Text'"));
    }

    @Test
    void createSchemaWritesOrReturnsTheSchemaFile() throws Exception {
        // By default the schema is written as Account.rsd under Location and its path returned.
        // The file holds one attr element per field, with type, key and size, and a push of
        // salesforceadoSelect.
        ResultSet rs = exec("EXEC CreateSchema TableName = 'Account'");
        assertEquals("Success", rs.getString("Result"));
        Path file = folder.resolve("schemas").resolve("Account.rsd");
        assertEquals(file.toString(), rs.getString("SchemaFile"));
        String text = Files.readString(file);
        assertTrue(text.contains("<attr name=\"Id\" xs:type=\"string\" readonly=\"true\" key=\"true\" columnsize=\"18\" desc=\"Account ID\" />"), text);
        assertTrue(text.contains("<attr name=\"AnnualRevenue\" xs:type=\"decimal\" readonly=\"false\""), text);
        assertTrue(text.contains("<rsb:push op=\"salesforceadoSelect\" />"), text);

        // WriteToFile = 'false' returns the same text Base64-encoded in FileData and no
        // SchemaFile.
        rs = exec("EXEC CreateSchema TableName = 'Account', WriteToFile = 'false'");
        assertEquals(text, new String(Base64.getDecoder().decode(rs.getString("FileData")), StandardCharsets.UTF_8));
        assertNull(rs.getString("SchemaFile"));
        assertEquals("The input 'TableName' of CreateSchema is required.", error("EXEC CreateSchema WriteToFile = 'false'"));
    }

    @Test
    void deployThenDeployDetails() throws Exception {
        // Manifest for one CustomObject, Invoice__c, whose definition adds a currency field; both
        // files go at the zip's root.
        String pkg = "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>Invoice__c</members><name>CustomObject</name></types>"
                + "<version>66.0</version></Package>";
        String object = "<CustomObject xmlns=\"http://soap.sforce.com/2006/04/metadata\"><fields><fullName>Amount__c</fullName><label>Amount</label>"
                + "<precision>18</precision><scale>2</scale><type>Currency</type></fields><label>Invoice</label>"
                + "<nameField><label>Invoice Number</label><type>Text</type></nameField><pluralLabel>Invoices</pluralLabel></CustomObject>";
        Path zip = zip("deploy.zip", "package.xml", pkg, "objects/Invoice__c.object", object);
        // The first row already reports Succeeded with one component deployed, and Amount__c is a
        // column straight after.
        ResultSet rs = exec("EXEC MetadataDeploy FullPath = '" + zip + "', RollbackOnError = 'true'");
        String job = rs.getString("JobId");
        assertEquals("true", rs.getString("Success"));
        assertEquals("Succeeded", rs.getString("Status"));
        assertEquals("1", rs.getString("numberComponentsDeployed"));
        assertTrue(columns("Invoice__c").contains("Amount__c"));

        // One row per component success: package.xml first, then Invoice__c.
        rs = exec("EXEC MetadataDeployDetails JobId = '" + job + "'");
        List<String> components = new ArrayList<String>();
        do {
            assertEquals("true", rs.getString("ComponentSuccesses_success"));
            components.add(rs.getString("ComponentSuccesses_fullName"));
        } while (rs.next());
        assertEquals(List.of("package.xml", "Invoice__c"), components);

        // A zip without package.xml still returns a row, with Success false. Its details carry the
        // problem text.
        rs = exec("EXEC MetadataDeploy FullPath = '" + zip("nopackage.zip", "objects/Other__c.object", object) + "'");
        assertEquals("false", rs.getString("Success"));
        rs = exec("EXEC MetadataDeployDetails JobId = '" + rs.getString("JobId") + "'");
        assertEquals("No package.xml found", rs.getString("ComponentFailures_problem"));

        assertEquals("The input 'FullPath' of MetadataDeploy is required.", error("EXEC MetadataDeploy RollbackOnError = 'true'"));
        assertEquals("The input 'JobId' of MetadataDeployDetails is required.", error("EXEC MetadataDeployDetails"));
        // A missing file fails with the read error instead of a result row.
        assertTrue(error("EXEC MetadataDeploy FullPath = '" + folder.resolve("none.zip") + "'").startsWith("Could not read the file"));
    }

    @Test
    void retrieveSavesAZipOfTheNamedObjects() throws Exception {
        // Manifest naming Account and c2g__codaCompany__c.
        Path manifest = folder.resolve("package.xml");
        Files.writeString(manifest, "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>Account</members>"
                + "<members>c2g__codaCompany__c</members><name>CustomObject</name></types><version>66.0</version></Package>");
        // The zip is saved under DownloadLocation. Its entries sit under unpackaged/, with the
        // objects before package.xml.
        ResultSet rs = exec("EXEC MetadataRetrieve ManifestLocation = '" + manifest + "', DownloadLocation = '" + folder.resolve("retrieved") + "'");
        assertEquals("true", rs.getString("Success"));
        assertTrue(rs.getString("FullPath").startsWith(folder.resolve("retrieved").toString()));
        assertEquals(List.of("unpackaged/objects/Account.object", "unpackaged/objects/c2g__codaCompany__c.object", "unpackaged/package.xml"),
                entries(rs.getString("FullPath")));

        // Without a manifest every custom object comes, here at the zip's root.
        rs = exec("EXEC MetadataRetrieve SinglePackage = 'true', DownloadLocation = '" + folder.resolve("retrieved") + "'");
        // containsAll is used because the custom objects on the server depend on what the other
        // tests created.
        assertTrue(entries(rs.getString("FullPath")).containsAll(List.of("objects/c2g__codaInvoice__c.object", "package.xml")));
        // A missing manifest fails with the same read error as a missing deploy zip.
        assertTrue(error("EXEC MetadataRetrieve ManifestLocation = '" + folder.resolve("none.xml") + "'").startsWith("Could not read the file"));
    }
}
