/*
 * Runs statements through the JDBC driver and checks how the SQL engine parses, rewrites and
 * evaluates them, without reading any table of the org. Each test gets a fresh Connection and
 * Statement from connect, and close shuts the connection again afterwards. The helpers turn
 * results into data for assertEquals: rows and query give a list of rows of getObject values, and
 * error gives the message of the SQLException that execute must throw. Most queries read the
 * four-row derived table in ROWS, so the expected counts, sums and orders below follow from its
 * values. One test calls StatementRunner and ConnectionSettings directly to see how table names
 * get qualified.
 */
package CyroLor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL engine through JDBC: statements that change nothing, errors of the grammar, local
 * evaluation and the passes. No table of the org is read, so no login is needed.
 */
class SqlEngineTest {
    // Rows 1, 2, 2 and 3 in column x, with names in column n.
    private static final String ROWS = "(SELECT 1 AS x, 'a' AS n UNION ALL SELECT 2, 'b' UNION ALL SELECT 2, 'c'"
            + " UNION ALL SELECT 3, NULL) t";
    /**
     * Opened anew before each test and closed after it, so no test reuses the connection of
     * another.
     */
    private Connection connection;
    private Statement statement;

    @BeforeEach
    void connect() throws Exception {
        connection = DriverManager.getConnection("jdbc:financialforce:AuthScheme=Basic;User=u;Password=p");
        statement = connection.createStatement();
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    /**
     * Reads every remaining row into a list of column values in column order. getObject keeps the
     * Java type the driver maps each value to (Integer, Long, BigDecimal, Double), so the equality
     * checks below compare types as well as values. A SQL NULL becomes a null element.
     */
    private List<List<Object>> rows(ResultSet rs) throws SQLException {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (rs.next()) {
            List<Object> row = new ArrayList<Object>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.add(rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private List<List<Object>> query(String sql) throws SQLException {
        return rows(statement.executeQuery(sql));
    }

    /**
     * The statement must fail: assertThrows fails the test if execute returns normally, and only
     * the message of the exception is returned for comparison.
     */
    private String error(String sql) {
        return assertThrows(SQLException.class, () -> statement.execute(sql)).getMessage();
    }

    @Test
    void transactionUserAndDatabaseStatementsChangeNothing() throws Exception {
        // Each of these statements is accepted and does nothing: executeUpdate reports 0 rows and
        // no result set is left behind. Passing sql as the assertion message names the statement
        // that failed the loop.
        for (String sql : new String[] {"BEGIN", "COMMIT", "ROLLBACK", "START TRANSACTION", "LOCK TABLES t READ",
                "UNLOCK TABLES", "CREATE USER u IDENTIFIED BY 'p'", "CREATE USER IF NOT EXISTS 'u'@'h' IDENTIFIED BY 'p'",
                "DROP DATABASE d", "DROP DATABASE IF EXISTS d", "DROP USER u"}) {
            assertEquals(0, statement.executeUpdate(sql), sql);
            assertNull(statement.getResultSet(), sql);
        }
    }

    @Test
    void rejectedStatementsNameTheTokenAndPosition() {
        SQLException e = assertThrows(SQLException.class, () -> statement.execute("DROP FOO x"));
        // Positions count characters from 0, so FOO in "DROP FOO x" starts at index 5.
        assertEquals("Unknown token FOO encountered during parsing at position 5", e.getMessage());
        // 42000 is the SQLSTATE class for a syntax error or access rule violation.
        assertEquals("42000", e.getSQLState());
        // The parser expects USER after CREATE, so it reports VIEW at index 7, where VIEW begins.
        assertEquals("Expected USER but found VIEW at position 7", error("CREATE VIEW v AS SELECT 1"));
        // Running out of input is reported as the token "end of statement" at the length of the
        // text, which is 13 here.
        assertEquals("Unknown token end of statement encountered during parsing at position 13", error("SELECT 1 FROM"));
        // An unclosed string is reported with its opening quote, at index 7 where the quote
        // stands.
        assertEquals("Unknown token 'abc encountered during parsing at position 7", error("SELECT 'abc"));
        assertEquals("Unknown token FROB encountered during parsing at position 0", error("FROB"));
        // Two expressions without a comma between them: the stray 2 is reported at index 9.
        assertEquals("Unknown token 2 encountered during parsing at position 9", error("SELECT 1 2"));
    }

    @Test
    void selectWithoutFromIsEvaluatedLocally() throws Exception {
        // With no FROM clause the engine computes the single row itself, with five columns.
        ResultSet rs = statement.executeQuery("SELECT SQUARE(3), RADIANS(180), TOSTRING(12),"
                + " REGEXP_REPLACE('abcabc','b','X',1,2), TEXT_ENCODE('é','UTF-8')");
        assertTrue(rs.next());
        // SQUARE gives a double: 3 * 3 = 9.0.
        assertEquals(9.0, rs.getDouble(1));
        // RADIANS(180) must equal pi to within 1e-12.
        assertEquals(Math.PI, rs.getDouble(2), 1e-12);
        assertEquals("12", rs.getString(3));
        // Position 1 and occurrence 2 replace only the second "b": abcabc becomes abcaXc.
        assertEquals("abcaXc", rs.getString(4));
        // TEXT_ENCODE gives bytes rather than text, and the metadata types that column as
        // VARBINARY.
        assertArrayEquals(new byte[] {(byte) 0xC3, (byte) 0xA9}, rs.getBytes(5));
        assertEquals(Types.VARBINARY, rs.getMetaData().getColumnType(5));
        // getObject converts to the class asked for, as getString would.
        assertEquals(rs.getString(1), rs.getObject(1, String.class));
        // getObject with Integer.class converts the string "12" to the Integer 12.
        assertEquals(12, rs.getObject(3, Integer.class));
        assertFalse(rs.next());
        // A string literal in hh:mm:ss form can be read back with getTime.
        rs = statement.executeQuery("SELECT '10:30:00'");
        assertTrue(rs.next());
        assertEquals(Time.valueOf("10:30:00"), rs.getTime(1));
    }

    @Test
    void timestampAddIsRewrittenToDateAdd() throws Exception {
        // Each TIMESTAMPADD is rewritten to DATEADD, including the ODBC escape {fn ...} with an
        // SQL_TSI_ interval name. An unaliased column then takes DATEADD as its label, while an
        // alias such as later is kept.
        ResultSet rs = statement.executeQuery("SELECT TIMESTAMPADD(MICROSECOND, 5000, '2024-01-01 00:00:00'),"
                + " TIMESTAMPADD(DAY, 2, '2024-01-01') AS later, {fn TIMESTAMPADD(SQL_TSI_HOUR, 1, '2024-01-01')}");
        assertTrue(rs.next());
        assertEquals("DATEADD", rs.getMetaData().getColumnLabel(1));
        // 5000 microseconds are 5 milliseconds, so the result is .005 past midnight.
        assertEquals(Timestamp.valueOf("2024-01-01 00:00:00.005"), rs.getTimestamp(1));
        assertEquals("later", rs.getMetaData().getColumnLabel(2));
        // The aliased column can also be read by its label; adding 2 days moves the date by two
        // days.
        assertEquals(Timestamp.valueOf("2024-01-03 00:00:00"), rs.getTimestamp("later"));
        assertEquals(Timestamp.valueOf("2024-01-01 01:00:00"), rs.getTimestamp(3));
        // A date part that the rewrite does not know fails with this message, not with a parse
        // error.
        assertEquals("Unknown date part: 'CENTURY'.", error("SELECT TIMESTAMPADD(CENTURY, 1, '2024-01-01')"));
    }

    @Test
    void functionsFailWithTheirOwnMessages() {
        // Argument counts are checked for each function; a function with a range of counts shows
        // it as "2 to 6".
        assertEquals("The function SQUARE takes 1 argument(s) but was given 2.", error("SELECT SQUARE(1, 2)"));
        assertEquals("The function REGEXP_REPLACE takes 2 to 6 argument(s) but was given 1.", error("SELECT REGEXP_REPLACE('a')"));
        // The sixth argument of REGEXP_REPLACE is a string of match-type letters, and any letter
        // outside c, i, m, n and x fails.
        assertEquals("Invalid match type character: 'q'. Valid characters are 'c', 'i', 'm', 'n', 'x'.",
                error("SELECT REGEXP_REPLACE('abc','b','X',1,0,'q')"));
        // Position 5 lies past the end of "abc", which has length 3.
        assertEquals("Position is out of range for the expression.", error("SELECT REGEXP_REPLACE('abc','b','X',5)"));
        assertEquals("Unknown function 'NOSUCH'.", error("SELECT NOSUCH(1)"));
        // A numeric function refuses a string that does not parse as a number.
        assertEquals("The value 'x' is not a number.", error("SELECT SQUARE('x')"));
    }

    @Test
    void preparedStatementBindsParameters() throws Exception {
        // There are three markers: one in the select list, one as a function argument and one as
        // the WHERE value. The statement is prepared once and run twice, with only the third value
        // changed.
        PreparedStatement ps = connection.prepareStatement("SELECT ? AS a, SQUARE(?) AS b, x FROM " + ROWS + " WHERE x = ?");
        ps.setString(1, "hi");
        ps.setInt(2, 4);
        ps.setInt(3, 3);
        // SQUARE(4) comes back as the Double 16.0 and x as an Integer, so the row matches only
        // with these exact types.
        assertEquals(List.of(Arrays.asList("hi", 16.0, 3)), rows(ps.executeQuery()));
        ps.setInt(3, 1);
        assertEquals(List.of(Arrays.asList("hi", 16.0, 1)), rows(ps.executeQuery()));
        // After clearParameters no marker has a value, and the failure message names parameter 3.
        ps.clearParameters();
        assertEquals("No value was given for parameter 3.", assertThrows(SQLException.class, ps::executeQuery).getMessage());
        // There are only three markers, so index 4 is refused when it is set, not when the
        // statement runs.
        assertThrows(SQLException.class, () -> ps.setInt(4, 1));
    }

    @Test
    void groupByHavingAndOrderByUseSelectAliases() throws Exception {
        // ROWS has x = 1, 2, 2, 3, so the groups count 1, 2 and 1. ORDER BY c DESC, k puts the
        // group of 2 first, then 1 before 3. COUNT values are Longs.
        assertEquals(List.of(Arrays.asList(2, 2L), Arrays.asList(1, 1L), Arrays.asList(3, 1L)),
                query("SELECT x AS k, COUNT(*) AS c FROM " + ROWS + " GROUP BY k ORDER BY c DESC, k"));
        // COUNT(n) skips the null name, and HAVING refers to the alias c: only k = 2 has more than
        // one name.
        assertEquals(List.of(Arrays.asList(2, 2L)), query("SELECT x AS k, COUNT(n) AS c FROM " + ROWS + " GROUP BY k HAVING c > 1"));
        // SUM of integers gives a BigDecimal (1 + 2 + 2 + 3 = 8), MAX keeps the Integer 3, and
        // COUNT(*) counts all four rows.
        assertEquals(List.of(List.of(new BigDecimal(8), 3, 4L)), query("SELECT SUM(x), MAX(x), COUNT(*) FROM " + ROWS));
        // No row passes WHERE, yet the aggregates still give one row: COUNT(*) is 0 and SUM is
        // null.
        assertEquals(List.of(Arrays.asList(0L, null)), query("SELECT COUNT(*), SUM(x) FROM " + ROWS + " WHERE x > 5"));
        // Grouping by an alias that names an aggregate is refused.
        assertEquals("Cannot group by the aggregate COUNT(*).", error("SELECT COUNT(*) AS c FROM " + ROWS + " GROUP BY c"));
        // An aggregate is refused inside WHERE.
        assertEquals("The aggregate SUM is not allowed here.", error("SELECT x FROM " + ROWS + " WHERE SUM(x) > 1"));
    }

    @Test
    void isDistinctFromTreatsNullAsAValue() throws Exception {
        // IS DISTINCT FROM treats two nulls as equal and treats a null as different from any
        // value.
        assertEquals(List.of(Arrays.asList(true, false, false, true)), query("SELECT 1 IS DISTINCT FROM NULL,"
                + " NULL IS DISTINCT FROM NULL, 2 IS DISTINCT FROM 2, NULL IS NOT DISTINCT FROM NULL"));
        // Plain = does not match the null, IS NOT DISTINCT FROM does.
        assertEquals(List.of(), query("SELECT x FROM " + ROWS + " WHERE n = NULL"));
        // Only the fourth row has a null n, and its x is 3.
        assertEquals(List.of(List.of(3)), query("SELECT x FROM " + ROWS + " WHERE n IS NOT DISTINCT FROM NULL"));
        // The other three rows have names, and they keep their order.
        assertEquals(List.of(List.of(1), List.of(2), List.of(2)), query("SELECT x FROM " + ROWS + " WHERE n IS DISTINCT FROM NULL"));
    }

    @Test
    void subQueryCriteriaRunOnEachExecution() throws Exception {
        // The IN sub-query depends on a parameter, so it has to be evaluated again on each
        // executeQuery; a result kept from the first run would give wrong rows on the second.
        PreparedStatement ps = connection.prepareStatement("SELECT n FROM " + ROWS
                + " WHERE x IN (SELECT y FROM (SELECT 2 AS y UNION ALL SELECT 3) u WHERE y < ?) ORDER BY n");
        ps.setInt(1, 3);
        // y < 3 keeps only 2, so the rows with x = 2 match, which are the names b and c.
        assertEquals(List.of(List.of("b"), List.of("c")), rows(ps.executeQuery()));
        ps.setInt(1, 4);
        // y < 4 keeps 2 and 3; x = 3 adds the row whose name is null, and that null sorts first.
        assertEquals(Arrays.asList(null, "b", "c"), rows(ps.executeQuery()).stream().map(r -> r.get(0)).toList());
        // A sub-query that selects two columns cannot feed IN.
        assertEquals("The sub-query of an IN criterion must select one column.",
                error("SELECT x FROM " + ROWS + " WHERE x IN (SELECT 1, 2)"));
        // Without FROM, the IN in the select list is refused even though its sub-query has one
        // column.
        assertEquals("A sub-query is only supported in the IN criteria of a WHERE clause.",
                error("SELECT 1 IN (SELECT 1)"));
    }

    @Test
    void tablesGetTheDefaultCatalogAndSchema() throws Exception {
        // ConnectionSettings reads its options from this table. With the table empty, the defaults
        // give both catalog and schema the name FinancialForce.
        Hashtable<String, Object> values = new Hashtable<String, Object>();
        // StatementRunner is called directly, so the rewritten statement can be read through
        // toString without running it.
        StatementRunner runner = new StatementRunner(new ConnectionSettings(values));
        // A column qualified by a table's name is qualified by its alias, as the rows name it.
        assertEquals("SELECT a.Name, a.Id FROM FinancialForce.FinancialForce.Account AS a"
                        + " INNER JOIN cat.s.Contact AS c ON c.AccountId = a.Id"
                        + " LEFT JOIN FinancialForce.FinancialForce.Lead ON Lead.Id = c.Id",
                runner.prepare("SELECT Account.Name, a.Id FROM Account a JOIN cat.s.Contact c ON c.AccountId = a.Id"
                        + " LEFT JOIN Lead ON Lead.Id = c.Id").toString());
        // This key replaces only the default schema; the catalog keeps its default.
        values.put("customizeddefaultschemaname", "ffa");
        SqlCommand delete = new StatementRunner(new ConnectionSettings(values)).prepare("DELETE FROM Account WHERE Id = '1'");
        // The prepared DELETE is a RowSource, and its table carries the fully qualified name.
        assertEquals("FinancialForce.ffa.Account", ((RowSource) delete).getTable().toString());
    }

    @Test
    void joinsUnionsAndLimitsAreEvaluatedLocally() throws Exception {
        // UNION removes duplicates, and the LEFT JOIN keeps the rows of a that have no match in b,
        // giving them a null y.
        assertEquals(List.of(Arrays.asList(1, null), Arrays.asList(2, 2), Arrays.asList(3, null)),
                query("SELECT a.x, b.y FROM (SELECT 1 AS x UNION SELECT 2 UNION SELECT 3) a"
                        + " LEFT JOIN (SELECT 2 AS y) b ON a.x = b.y ORDER BY 1"));
        // The union of 1, 2, 2, 3 and 3 is {1, 2, 3}. Sorted descending and cut to two rows, that
        // leaves 3 and 2.
        assertEquals(List.of(List.of(3), List.of(2)), query("SELECT x FROM " + ROWS + " UNION SELECT 3 ORDER BY x DESC LIMIT 2"));
        // LIKE '_' keeps one-character names (the null fails it), BETWEEN 2 AND 3 keeps b and c,
        // and NOT IN ('b') leaves only c.
        assertEquals(List.of(List.of("c")), query("SELECT n FROM " + ROWS + " WHERE n LIKE '_' AND x BETWEEN 2 AND 3"
                + " AND NOT n IN ('b') ORDER BY n LIMIT 1 OFFSET 0"));
        // 5000 / 1000 gives the Long 5, || joins strings, a double-quoted name is an identifier
        // (here the alias b), and -3 + 1 gives the Long -2.
        assertEquals(List.of(Arrays.asList(5L, "ab", -2L)), query("SELECT 5000 / 1000, 'a' || \"b\".v, -3 + 1 FROM (SELECT 'b' AS v) \"b\""));
        // The select list has one column, so position 4 is out of range.
        assertEquals("ORDER BY position 4 is not in the select list.", error("SELECT x FROM " + ROWS + " ORDER BY 4"));
        // The parentheses and alias of a nested join are dropped (FlagRewriter): its tables keep
        // their names, and the ON condition that joins it moves after them; behind an outer join
        // it stays whole.
        String nested = "((SELECT 1 AS x) a JOIN (SELECT 1 AS y) b ON a.x = b.y)";
        // a and b can still be reached under their own names, although the join around them is
        // aliased j.
        assertEquals(List.of(Arrays.asList(1, 1)), query("SELECT a.x, b.y FROM " + nested + " AS j"));
        // j names no table here, so j.x is unknown.
        assertEquals("Unknown column 'j.x'.", error("SELECT j.x FROM " + nested + " AS j"));
        // Behind an inner join, the outer ON condition can refer to a inside the nested join.
        assertEquals(List.of(Arrays.asList(1, 1)), query("SELECT c.z, b.y FROM (SELECT 1 AS z) c JOIN " + nested + " AS j ON a.x = c.z"));
        // Behind a LEFT JOIN the nested join stays whole, so j.x and j.y are columns of the alias
        // j.
        assertEquals(List.of(Arrays.asList(1, 1)), query("SELECT c.z, j.y FROM (SELECT 1 AS z) c LEFT JOIN " + nested + " AS j ON j.x = c.z"));
        // ROWS has only the columns x and n.
        assertEquals("Unknown column 'y'.", error("SELECT y FROM " + ROWS));
    }

    @Test
    void storedProceduresTakeTheirInputsByPositionOrName() throws Exception {
        // The procedure name is checked: Nope is not a known procedure.
        assertEquals("Unknown stored procedure 'Nope'.", error("EXEC Nope @a = 1"));
        // With named inputs, a missing StartDate is reported by its name.
        assertEquals("The input 'StartDate' of GetDeleted is required.", error("EXEC GetDeleted @ObjectType = 'Account'"));
        // Four positional inputs are refused for a procedure that takes three.
        assertEquals("The procedure GetDeleted takes 3 input(s).", error("{call GetDeleted('a', 'b', 'c', 'd')}"));
        // Only two of the three inputs are bound by position, so EndDate is still missing.
        java.sql.CallableStatement call = connection.prepareCall("{call GetDeleted(?, ?)}");
        call.setString(1, "Account");
        call.setString(2, "2024-01-01");
        assertEquals("The input 'EndDate' of GetDeleted is required.", assertThrows(SQLException.class, call::execute).getMessage());
        // Binding EndDate by name completes the inputs. The call still throws, but its message is
        // no longer about a missing input.
        call.setString("EndDate", "2024-02-01");
        String message = assertThrows(SQLException.class, call::execute).getMessage();
        assertFalse(message.contains("is required"), message);
    }
}
