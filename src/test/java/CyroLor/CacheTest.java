/*
 * These tests check the cache database. An online connection with AutoCache stores the rows its
 * SELECTs read, and an Offline connection must then answer from those rows alone. Each test gets a
 * new SalesforceStandIn, a URL prefix and a cache file path inside a fresh temporary folder. The
 * cache is checked in two ways. cached reads the file directly with SQLite's JDBC driver, and
 * Offline connections replay queries, sometimes after the server has been stopped. getLogins shows
 * whether an offline connection contacted the server. Some tests choose another cache database
 * through CacheDriver and CacheConnection, and the last test calls the SQL dialect classes
 * directly.
 */
package CyroLor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SalesforceStandIn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cache database: AutoCache stores the rows that SELECTs read in the SQLite file of
 * CacheLocation, and Offline answers SELECTs from it.
 */
class CacheTest {
    /**
     * A new empty folder for each test, so no test sees another test's cache.
     */
    @TempDir
    Path folder;
    private SalesforceStandIn standIn;
    private String url;
    private String cacheFile;

    @BeforeEach
    void start() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;"
                + "LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;";
        // Nothing here creates the cache subfolder, so AutoCache must work with a CacheLocation
        // whose folder is missing.
        cacheFile = folder.resolve("cache").resolve("financialforce.db").toString();
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    /**
     * Each row becomes one string of column values joined by '|'. StringBuilder writes a null
     * value as "null".
     */
    private static List<String> rows(Connection connection, String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i == 1 ? "" : "|").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    // What the cache file holds, read with SQLite's own driver.
    private List<String> cached(String sql) throws SQLException {
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + cacheFile)) {
            return rows(sqlite, sql);
        }
    }

    @Test
    void autoCacheStoresTheRowsAndOfflineAnswersFromThemWithoutTheOrg() throws Exception {
        String query = "SELECT Name, AnnualRevenue, CreatedDate FROM Account WHERE Industry = 'Energy' ORDER BY Name";
        List<String> online;
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;CacheLocation=" + cacheFile + ";")) {
            // SELECT * reads all seven accounts, so the whole table is in the cache before the
            // narrower query runs.
            assertEquals(7, rows(connection, "SELECT * FROM Account").size());
            online = rows(connection, query);
        }
        // The second account has no Industry, so its value shows as "null".
        assertEquals(List.of("001000000000001AAA|Acme Energy|Energy", "001000000000007AAA|Dickenson plc|null"),
                cached("SELECT Id, Name, Industry FROM Account WHERE Id IN ('001000000000001AAA', '001000000000007AAA') ORDER BY Id"));
        assertEquals(List.of("7"), cached("SELECT COUNT(*) FROM Account"));

        // Logins are counted before the server stops, so the check at the end can show that the
        // offline connection never logged in.
        int logins = standIn.getLogins();
        // The server is stopped here, so the offline reads below can only come from the cache
        // file.
        standIn.stop();
        try (Connection connection = DriverManager.getConnection(url + "Offline=true;CacheLocation=" + cacheFile + ";")) {
            assertEquals(online, rows(connection, query));
            // CreatedDate comes back as timestamp text with a fractional ".0".
            assertEquals(List.of("Acme Energy|35000000|2023-01-10 09:00:00.0", "Northwind Wind Power|4200000|2023-09-18 07:30:00.0",
                    "Sunrise Solar|12500000|2023-05-02 08:45:00.0"), online);
            // A filter that never ran online is answered from the cached rows.
            assertEquals(List.of("4"), rows(connection, "SELECT COUNT(*) FROM Account WHERE NumberOfEmployees > 1000"));
        }
        assertEquals(logins, standIn.getLogins());
    }

    @Test
    void aColumnAddedAtTheSourceIsAddedToTheCacheTable() throws Exception {
        String cache = "AutoCache=true;CacheLocation=" + cacheFile + ";";
        try (Connection connection = DriverManager.getConnection(url + cache)) {
            rows(connection, "SELECT * FROM Account");
            // The new column is added at the source and given a value on one account. The next
            // SELECT * must then carry both the column and the value into the cache table.
            connection.createStatement().execute("ALTER TABLE Account ADD Region__c VARCHAR(40)");
            connection.createStatement().executeUpdate("UPDATE Account SET Region__c = 'East' WHERE Id = '001000000000001AAA'");
            rows(connection, "SELECT * FROM Account");
        }
        assertEquals(List.of("001000000000001AAA|East|Acme Energy"),
                cached("SELECT Id, Region__c, Name FROM Account WHERE Region__c IS NOT NULL"));
        try (Connection connection = DriverManager.getConnection(url + "Offline=true;CacheLocation=" + cacheFile + ";")) {
            // Offline, the added column can be filtered on like any other column.
            assertEquals(List.of("Acme Energy"), rows(connection, "SELECT Name FROM Account WHERE Region__c = 'East'"));
        }
    }

    @Test
    void eachSelectBringsTheCachedTableUpToDate() throws Exception {
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;CacheLocation=" + cacheFile + ";")) {
            rows(connection, "SELECT * FROM Account");
            // These changes happen after the table was cached. The SELECTs that follow must bring
            // the cache up to date with them.
            connection.createStatement().executeUpdate("UPDATE Account SET Industry = 'Media' WHERE Id = '001000000000003AAA'");
            connection.createStatement().executeUpdate("DELETE FROM Account WHERE Id = '001000000000007AAA'");
            // Whatever the query reads, the whole table is kept; its answer stays the query's own.
            assertEquals(List.of("Sunrise Solar"), rows(connection, "SELECT Name FROM Account WHERE Industry = 'Media'"));
            // A query on Lead, even a grouped one, stores all three leads in the cache.
            assertEquals(List.of("Web|1"), rows(connection, "SELECT LeadSource, COUNT(*) FROM Lead WHERE LeadSource = 'Web' GROUP BY LeadSource"));
        }
        assertEquals(List.of("Sunrise Solar|Media|12500000"), cached("SELECT Name, Industry, AnnualRevenue FROM Account WHERE Id = '001000000000003AAA'"));
        // Seven accounts minus the deleted one leave 6.
        assertEquals(List.of("6"), cached("SELECT COUNT(*) FROM Account"));
        assertEquals(List.of("3"), cached("SELECT COUNT(*) FROM Lead"));
    }

    @Test
    void cacheDriverAndCacheConnectionNameTheCacheDatabase() throws Exception {
        // cacheFile is pointed at the other database so that cached reads the file CacheConnection
        // names.
        cacheFile = folder.resolve("other.db").toString();
        String cache = "CacheDriver=org.sqlite.JDBC;CacheConnection='jdbc:sqlite:" + cacheFile + "';";
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;" + cache)) {
            rows(connection, "SELECT * FROM Contact");
        }
        try (Connection connection = DriverManager.getConnection(url + "Offline=true;" + cache)) {
            assertEquals(List.of("Gonzalez", "Forbes"), rows(connection, "SELECT LastName FROM Contact WHERE AccountId = '001000000000001AAA'"));
        }
    }

    @Test
    void offlineWithConnectOnOpenNeverLogsIn() throws Exception {
        String query = "SELECT LastName, Company FROM Lead ORDER BY LastName";
        List<String> online;
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;CacheLocation=" + cacheFile + ";")) {
            online = rows(connection, query);
        }
        standIn.stop();
        // With ConnectOnOpen=true and the server already stopped, the offline connection must
        // still open and answer from the cache.
        try (Connection connection = DriverManager.getConnection(url + "ConnectOnOpen=true;Offline=true;CacheLocation=" + cacheFile + ";")) {
            assertEquals(online, rows(connection, query));
        }
    }

    @Test
    void offlineReadsTheTypedValuesOfAnotherCacheDatabase() throws Exception {
        // The H2 cache checks that typed values, such as decimals, dates, booleans and binary
        // bodies, survive a round trip through a database other than SQLite.
        String cache = "CacheDriver=org.h2.Driver;CacheConnection='jdbc:h2:" + folder.resolve("h2cache") + "';";
        String query = "SELECT Name, Probability, CloseDate, IsWon, CreatedDate, Amount FROM Opportunity ORDER BY Name";
        String files = "SELECT Name, Body FROM Attachment ORDER BY Name";
        List<String> online;
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;" + cache)) {
            online = rows(connection, query);
            // File bodies are compared too, appended after the opportunity rows.
            online.addAll(rows(connection, files));
        }
        try (Connection connection = DriverManager.getConnection(url + "Offline=true;" + cache)) {
            // Amounts keep their cents, and file bodies their bytes.
            List<String> offline = rows(connection, query);
            offline.addAll(rows(connection, files));
            assertEquals(online, offline);
            // H2 names the type DOUBLE PRECISION, which JDBC does not: the column takes H2's own type.
            assertEquals(Types.DOUBLE, connection.createStatement().executeQuery(query).getMetaData().getColumnType(2));
        }
    }

    @Test
    void offlineFailsForATableThatIsNotCached() throws Exception {
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;CacheLocation=" + cacheFile + ";")) {
            rows(connection, "SELECT * FROM Account");
        }
        try (Connection connection = DriverManager.getConnection(url + "Offline=true;CacheLocation=" + cacheFile + ";")) {
            // The offline read fails because only Account was cached.
            SQLException e = assertThrows(SQLException.class, () -> rows(connection, "SELECT * FROM Lead"));
            assertEquals("The table Lead is not in the cache database.", e.getMessage());
            // SQLState 42S02 is the standard state for a table that is not found.
            assertEquals("42S02", e.getSQLState());
        }
        // Only the one AutoCache connection logged in; the offline connection did not.
        assertEquals(1, standIn.getLogins());
    }

    @Test
    void aCacheLocationThatNamesAFolderHoldsFinancialForceDb() throws Exception {
        // The CacheLocation names a folder that does not exist yet, rather than a file.
        String location = folder.resolve("caches").toString();
        try (Connection connection = DriverManager.getConnection(url + "AutoCache=true;CacheLocation=" + location + ";")) {
            rows(connection, "SELECT * FROM Lead");
        }
        // The database file the driver created inside that folder is named FinancialForce.db, and
        // cached needs that exact path.
        cacheFile = folder.resolve("caches").resolve("FinancialForce.db").toString();
        assertEquals(List.of("3"), cached("SELECT COUNT(*) FROM Lead"));
    }

    @Test
    void theSqliteDialectWritesAddColumnAndRefusesAlterAndDropColumn() throws Exception {
        // The SQLite dialect writes ADD without the COLUMN keyword, while the base SqlDialect
        // writes ADD COLUMN. Both quote the column name.
        NativeSqliteDialect dialect = new NativeSqliteDialect();
        SqlCommand add = dialect.parseAlterAction(new SqlParser("ADD Region__c VARCHAR(40)"));
        assertEquals(" ADD \"Region__c\" VARCHAR(40)", dialect.toSql(add));
        assertEquals(" ADD COLUMN \"Region__c\" VARCHAR(40)", new SqlDialect().toSql(add));
        // Changing a column's type and dropping a column are refused while the ALTER action is
        // parsed, before any SQL is written.
        for (String action : new String[] {"ALTER Region__c VARCHAR(80)", "DROP Region__c"}) {
            Exception e = assertThrows(SfException.class, () -> dialect.parseAlterAction(new SqlParser(action)));
            assertTrue(e.getMessage().startsWith("The Sqlite does not support"), e.getMessage());
        }
        // A double quote inside a table name is doubled, so Odd"Name is written as "Odd""Name".
        assertEquals("SELECT * FROM \"Odd\"\"Name\"",
                dialect.toSelectSql(SqlParser.selectAll(TableReference.builder(null, null, "Odd\"Name").build(), null)));
    }
}
