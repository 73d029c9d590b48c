/*
 * Checks the SOQL that SoqlPlan builds for a SELECT over a fixed Account column set, and whether
 * isComplete holds. isComplete tells whether the whole query, including ORDER BY, LIMIT and
 * grouping, was sent to the server or some of it is left for the driver to evaluate on the
 * returned rows. The plan helper reads leading "@Name", value pairs as connection settings, binds
 * the remaining arguments as parameters 1 to n, and prepares the statement through a
 * StatementRunner.
 */
package CyroLor;

import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SOQL that a SELECT over one object becomes: what goes to the server, and what the driver
 * evaluates over the rows it returns.
 */
class SoqlPushdownTest {
    // The fields of Account, as the column listing gives them.
    private static ColumnSet account() {
        // Six fields and only Id is marked as the key; every Length is "18".
        List<RecordMap> records = new ArrayList<RecordMap>();
        String[][] fields = {{"Id", "id", "true"}, {"Name", "string", "false"}, {"Amount", "currency", "false"},
                {"CreatedDate", "datetime", "false"}, {"CloseDate", "date", "false"}, {"Notes", "textarea", "false"}};
        for (String[] f : fields) {
            RecordMap r = new RecordMap();
            r.put("ColumnName", f[0]);
            r.put("SystemDataType", f[1]);
            r.put("IsKey", f[2]);
            r.put("Length", "18");
            records.add(r);
        }
        return new ColumnSet("Account", records);
    }

    private static SoqlPlan plan(String sql, Object... settingsAndValues) throws Exception {
        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        int i = 0;
        // Leading pairs whose name starts with "@" become settings under the lowercased name
        // without "@". For example, "@FilterScope", "mine" stores filterscope=mine and binds
        // nothing. A first value that does not start with "@" ends this loop at i = 0.
        for (; i + 1 < settingsAndValues.length && settingsAndValues[i] instanceof String
                && ((String) settingsAndValues[i]).startsWith("@"); i += 2) {
            settings.put(((String) settingsAndValues[i]).substring(1).toLowerCase(), settingsAndValues[i + 1]);
        }
        ServiceContext connection = new ConnectionSettings(settings);
        StatementRunner runner = new StatementRunner(connection);
        SqlCommand query = runner.prepare(sql);
        for (int p = 1; i < settingsAndValues.length; i++, p++) {
            runner.bind(query, p, settingsAndValues[i]);
        }
        // The prepared statement must be a SELECT, since it is cast to QueryBlock.
        return SoqlPlan.plan(connection, (QueryBlock) query, account(), new RecordMap());
    }

    @Test
    void conditionsThatSoqlTakesGoWithOrderByAndLimit() throws Exception {
        SoqlPlan p = plan("SELECT a.Name, Amount * 2 FROM Account a WHERE (Name LIKE 'A%' OR Amount < 10) AND NOT Name IN ('x', 'y')"
                + " AND Name <> 'z' ORDER BY Name DESC LIMIT 5 OFFSET 10");
        // Only Amount is fetched for Amount * 2, and the alias a is dropped. NOT IN and <> gain
        // "Name != null" because a SQL comparison with NULL is never true, so rows with a null
        // Name must be left out here as well.
        assertEquals("SELECT Name, Amount FROM Account WHERE (Name LIKE 'A%' OR Amount < 10)"
                + " AND (Name NOT IN ('x', 'y') AND Name != null) AND (Name != 'z' AND Name != null)"
                + " ORDER BY Name DESC LIMIT 5 OFFSET 10", p.getSoql());
        assertTrue(p.isComplete());
        p = plan("SELECT * FROM Account WHERE NOT (Amount >= 3 AND CloseDate = '2024-02-29')");
        // De Morgan turns NOT (A AND B) into (NOT A OR NOT B). SELECT * expands to the six fields
        // in listing order, and the date is written without quotes.
        assertEquals("SELECT Id, Name, Amount, CreatedDate, CloseDate, Notes FROM Account"
                + " WHERE (Amount < 3 OR (CloseDate != 2024-02-29 AND CloseDate != null))", p.getSoql());
        assertTrue(p.isComplete());
    }

    @Test
    void whatSoqlCannotTakeStaysAndSoDoOrderByAndLimit() throws Exception {
        // A SQL function, a long text field and a comparison of two fields stay with the driver,
        // which then needs every field the query reads.
        SoqlPlan p = plan("SELECT Name FROM Account WHERE SQUARE(Amount) > 4 AND Name = 'a' AND Notes = 'n'"
                + " AND CreatedDate > CloseDate ORDER BY Id LIMIT 3");
        // Only Name = 'a' is pushed. The fields the driver needs follow in the order the query
        // reads them: Amount for SQUARE, Notes, CreatedDate and CloseDate, then Id for ORDER BY.
        // ORDER BY and LIMIT are dropped from the SOQL.
        assertEquals("SELECT Name, Amount, Notes, CreatedDate, CloseDate, Id FROM Account WHERE Name = 'a'", p.getSoql());
        assertFalse(p.isComplete());
        p = plan("SELECT DISTINCT Name FROM Account ORDER BY Name LIMIT 2");
        // DISTINCT stays with the driver, and so do ORDER BY and LIMIT after it.
        assertEquals("SELECT Name FROM Account", p.getSoql());
        assertFalse(p.isComplete());
    }

    @Test
    void aggregatesGoOnlyWhenTheWholeQueryGoes() throws Exception {
        SoqlPlan p = plan("SELECT Name, COUNT(*) AS c, SUM(Amount) FROM Account WHERE Amount > 0 GROUP BY Name"
                + " HAVING COUNT(*) > 1 ORDER BY c DESC LIMIT 3");
        // COUNT(*) becomes COUNT(Id) on the key field. Each aggregate is named expr0, expr1 and so
        // on in select order, and ORDER BY c is rewritten to the aggregate itself.
        assertEquals("SELECT Name, COUNT(Id) expr0, SUM(Amount) expr1 FROM Account WHERE Amount > 0 GROUP BY Name"
                + " HAVING COUNT(Id) > 1 ORDER BY COUNT(Id) DESC LIMIT 3", p.getSoql());
        assertTrue(p.isComplete());
        assertArrayEquals(new String[] {"Name", "expr0", "expr1"}, p.getResultColumns());
        // A WHERE part left to the driver leaves the grouping there too.
        p = plan("SELECT Name, COUNT(*) FROM Account WHERE SQUARE(Amount) > 1 GROUP BY Name");
        assertEquals("SELECT Name, Amount FROM Account", p.getSoql());
        assertFalse(p.isComplete());
        assertNull(p.getResultColumns());
        // With ServerSideAggregation set to false, the aggregate stays with the driver even though
        // nothing else blocks pushing it.
        p = plan("SELECT COUNT(DISTINCT Name) FROM Account", "@ServerSideAggregation", "false");
        assertEquals("SELECT Name FROM Account", p.getSoql());
        assertFalse(p.isComplete());
        // COUNT(DISTINCT x) becomes COUNT_DISTINCT, and the FilterScope setting adds USING SCOPE.
        assertEquals("SELECT COUNT_DISTINCT(Name) expr0 FROM Account USING SCOPE mine",
                plan("SELECT COUNT(DISTINCT Name) FROM Account", "@FilterScope", "mine").getSoql());
    }

    @Test
    void valuesAreWrittenAsSoqlLiterals() throws Exception {
        SoqlPlan p = plan("SELECT Name FROM Account WHERE Name = ? AND 5 < Amount AND CreatedDate >= ? AND CloseDate = ?"
                + " AND Notes IS NULL", "O'Brien \\ Co", Timestamp.from(java.time.Instant.parse("2024-01-31T10:00:00Z")),
                java.sql.Date.valueOf("2024-02-01"));
        // The quote and the backslash are both escaped with a backslash. 5 < Amount is flipped so
        // the field comes first. The Timestamp is written in UTC with a trailing Z, the date as a
        // bare literal, and IS NULL becomes = null.
        assertEquals("SELECT Name, Amount, CreatedDate, CloseDate, Notes FROM Account WHERE Name = 'O\\'Brien \\\\ Co'"
                + " AND Amount > 5 AND CreatedDate >= 2024-01-31T10:00:00Z AND CloseDate = 2024-02-01 AND Notes = null", p.getSoql());
        assertTrue(p.isComplete());
        // Nothing equals null in SQL, and Amount is no text: both stay with the driver.
        p = plan("SELECT Name FROM Account WHERE Name = ? AND Amount = 'many'", (Object) null);
        assertEquals("SELECT Name, Amount FROM Account", p.getSoql());
        assertFalse(p.isComplete());
    }
}
