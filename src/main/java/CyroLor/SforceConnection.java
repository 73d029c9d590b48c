package CyroLor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The local store of a connection: tables of text values held in memory while the connection
 * lives. A write keeps the rows it sends under the object's name while it runs and leaves the
 * outcome of each row in RESULT_TABLE. The tables whose names end in #TEMP answer SELECT.
 */
public final class SforceConnection {
    /**
     * The name ends in #TEMP, so a SELECT can read the outcome of the last write.
     */
    static final String RESULT_TABLE = "LastResultInfo#TEMP";
    // The columns of RESULT_TABLE, in the order in which SalesforceDmlWriter.processResults gives
    // a row's values: Status is the action done or the error's code, Action the action asked for.
    static final Column[] RESULT_COLUMNS = { new Column("Success", Types.BOOLEAN, 5), new Column("StatusCode", Types.VARCHAR, 255),
        new Column("Message", Types.VARCHAR, 2000), new Column("Status", Types.VARCHAR, 255), new Column("AffectedRows", Types.INTEGER, 10),
        new Column("Action", Types.VARCHAR, 10), new Column("Id", Types.VARCHAR, 18) };

    private static final class Table {
        final Column[] columns;
        final List<String[]> rows = new ArrayList<String[]>();

        Table(Column[] columns) {
            this.columns = columns;
        }
    }

    // Keyed by the lower-case name.
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    synchronized boolean hasTable(String name) {
        return tables.containsKey(name.toLowerCase());
    }

    synchronized void createTable(String name, Column[] columns) throws SfException {
        // hasTable takes the same lock again, which Java allows, so no other thread can add the
        // name between the check and the put.
        if (hasTable(name)) {
            throw new SfException(Messages.format("The table {0} exists already.", name), "42S01", 0);
        }
        // The key is lower-cased with the same default-locale toLowerCase that hasTable and table
        // use, so the three always agree.
        tables.put(name.toLowerCase(), new Table(columns));
    }

    // A table that is not there is left as it is.
    synchronized void dropTable(String name) {
        // The name is lower-cased as at creation, so DROP finds the table in any spelling.
        tables.remove(name.toLowerCase());
    }

    // The values in the order of the table's columns; those not given are null.
    synchronized void insertRow(String name, Vector<String> values) throws SfException {
        Table table = table(name);
        // Fewer values than columns are allowed: with seven columns and three values, the last
        // four cells stay null.
        if (values.size() > table.columns.length) {
            throw new SfException(Messages.format("The table {0} has {1} columns, not {2}.", name, table.columns.length, values.size()), "21S01", 0);
        }
        // The row is as wide as the table, not as the values given.
        String[] row = new String[table.columns.length];
        for (int i = 0; i < values.size(); i++) {
            row[i] = values.get(i);
        }
        table.rows.add(row);
    }

    // The record's values go to the columns of their names; a name that no column has is refused.
    synchronized void insertRecord(String name, RecordMap record) throws SfException {
        Table table = table(name);
        Vector<String> values = new Vector<String>();
        for (Column column : table.columns) {
            values.add(record.get(column.getName()));
        }
        // The names are checked before insertRow, so a refused record leaves no partial row
        // behind.
        for (String field : record.names()) {
            // The check ignores case, so a field spelled in another case passes it.
            if (indexOf(table.columns, field) < 0) {
                throw new SfException(Messages.format("Unknown column '{0}'.", field), "42S22", 0);
            }
        }
        insertRow(name, values);
    }

    // The rows of the table that the query reads, as they are now.
    synchronized RecordIterator openRecords(ObjectDescription query) throws SfException {
        Table table = table(query.getObjectName());
        String[] names = new String[table.columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = table.columns[i].getName();
        }
        // The caller gets a copy of the row list, so a row added while it iterates neither shows
        // nor disturbs the iteration; the row arrays themselves are shared.
        return new RecordIterator(names, new ArrayList<String[]>(table.rows));
    }

    // The table's rows, each value of its column's type.
    synchronized ResultTable read(String name) throws SfException {
        Table table = table(name);
        ResultColumn[] columns = new ResultColumn[table.columns.length];
        for (int i = 0; i < columns.length; i++) {
            // The columns carry no table name.
            columns[i] = new ResultColumn(null, table.columns[i].getName(), table.columns[i].getType());
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String[] values : table.rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                // Each stored text value is turned into its column's type only here, at read time.
                row[i] = columns[i].parse(values[i]);
            }
            rows.add(row);
        }
        return new ResultTable(columns, rows);
    }

    private Table table(String name) throws SfException {
        // A missing table is an error with SQLSTATE 42S02, never a null.
        Table table = tables.get(name.toLowerCase());
        if (table == null) {
            throw new SfException(Messages.format("Unknown table '{0}'.", name), "42S02", 0);
        }
        return table;
    }

    /**
     * The match ignores case; -1 when no column has the name.
     */
    private static int indexOf(Column[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    // Members for the Bulk API: the columns of RESULT_TABLE after a Bulk write, in the order of the
    // values of SalesforceDmlWriter.collectBatchResults (a row per row written; Processed and
    // AffectedRows are 1 or 0) and logBatchInfo (a row per batch, AffectedRows its rows).
    static final Column[] BULK_RESULT_COLUMNS = { new Column("Success", Types.BOOLEAN, 5), new Column("Processed", Types.INTEGER, 10),
        new Column("StatusCode", Types.VARCHAR, 2000), new Column("Message", Types.VARCHAR, 2000), new Column("AffectedRows", Types.INTEGER, 10),
        new Column("BulkApiVersion", Types.VARCHAR, 2), new Column("BatchId", Types.VARCHAR, 18), new Column("JobId", Types.VARCHAR, 18),
        new Column("TableName", Types.VARCHAR, 255), new Column("Id", Types.VARCHAR, 18) };
}
