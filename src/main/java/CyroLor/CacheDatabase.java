package CyroLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cache database of a connection: the SQLite file of CacheLocation (FinancialForce.db when it
 * names a folder), or the database of CacheDriver and CacheConnection. With AutoCache a SELECT on a table stores the rows it read,
 * by key, in a table of the same name made from the table's columns; a column that the table
 * gains later is added with the dialect's ALTER TABLE ADD. With Offline, SELECTs read it instead
 * of the org.
 */
final class CacheDatabase {
    private final ConnectionSettings2 settings;

    CacheDatabase(ConnectionSettings2 settings) {
        this.settings = settings;
    }

    private Connection open() throws Exception {
        String driver = settings.get("CacheDriver");
        String url = settings.get("CacheConnection");
        if (!SettingsUtil.isEmpty(driver) && !SettingsUtil.isEmpty(url)) {
            // Loads the driver class so that DriverManager can find it.
            Class.forName(driver);
            return DriverManager.getConnection(url);
        }
        String location = settings.get("CacheLocation");
        if (SettingsUtil.isEmpty(location)) {
            throw new SfException(Messages.get("The cache database needs CacheLocation, or CacheDriver and CacheConnection."), "HY000", 0);
        }
        // A folder, as the default location is, holds the file FinancialForce.db.
        File file = CreateSchemaHandler.folder(location);
        // A name without a dot is taken as a folder even before it exists.
        if (file.isDirectory() || !file.getName().contains(".")) {
            file = new File(file, "FinancialForce.db");
        }
        // The folders are made so that SQLite can create the file in them.
        file.getAbsoluteFile().getParentFile().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
    }

    private static SqlDialect dialectOf(Connection db) throws Exception {
        return "SQLite".equalsIgnoreCase(db.getMetaData().getDatabaseProductName()) ? new NativeSqliteDialect() : new SqlDialect();
    }

    /**
     * Stores the rows of an object that a SELECT read: rows holds a value of each of the object's
     * columns, in their order. An object without a key has no rows to store.
     */
    void store(ColumnSet columns, ResultTable rows) throws Exception {
        String table = columns.getTableName();
        Column key = columns.getKey();
        // Without a key no row can be matched, so nothing is stored or deleted.
        if (key == null) {
            return;
        }
        List<Column> read = columns.getColumns();
        read.remove(key);
        // The key goes first, so it leads the column list of CREATE, UPDATE and INSERT.
        read.add(0, key);
        String[] names = new String[read.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = read.get(i).getName();
        }
        try (Connection db = open()) {
            // All the changes of one store are committed together at the end.
            db.setAutoCommit(false);
            SqlDialect dialect = dialectOf(db);
            SqlWriter writer = SqlWriter.create(dialect);
            Set<String> existing = columnsOf(db, table);
            // No columns means no table: it is made with every read column and the key as its
            // primary key.
            if (existing.isEmpty()) {
                StringBuilder create = new StringBuilder("CREATE TABLE ").append(writer.quote(table)).append(" (");
                for (Column column : read) {
                    // The trailing comma is followed by the PRIMARY KEY clause.
                    create.append(SqlFormatter.formatColumn(definition(column), QuoteStyle.STANDARD)).append(',');
                }
                update(db, create.append(" PRIMARY KEY (").append(writer.quote(key.getName())).append("))").toString(), null);
            }
            for (Column column : read) {
                // columnsOf gives lower-case names, so the compare is on lower case. Only a table
                // that already existed gains columns.
                if (!existing.isEmpty() && !existing.contains(column.getName().toLowerCase())) {
                    ColumnList<Object> added = new ColumnList<Object>();
                    added.add(definition(column));
                    update(db, "ALTER TABLE " + writer.quote(table) + dialect.toSql(new AddColumnStatement(added, false, false)), null);
                }
            }
            // Each row updates the row of its key, or else is inserted.
            String columnList = String.join(" = ?, ", quoted(writer, names));
            // For example, with names Id and Name: SET Id = ?, Name = ? WHERE Id = ?, three
            // parameters.
            String updateSql = "UPDATE " + writer.quote(table) + " SET " + columnList + " = ? WHERE " + writer.quote(key.getName()) + " = ?";
            String insertSql = "INSERT INTO " + writer.quote(table) + " (" + String.join(", ", quoted(writer, names)) + ") VALUES ("
                    + "?, ".repeat(names.length - 1) + "?)";
            Plan updatePlan = new EncodingPlanFactory().of(table, names, ExpressionBuilder.WHERE_KEY).createPlan();
            Plan insertPlan = new EncodingPlanFactory().of(table, names, 0).createPlan();
            ResultTable named = rows.withTable(table);
            Set<Object> keys = new HashSet<Object>();
            for (Object[] row : named.getRows()) {
                EvaluationContext context = new EvaluationContext(named.getColumns(), row, null);
                Object[] values = updatePlan.apply(context);
                // The last value of the update plan is the WHERE key; the keys are kept to find
                // the rows this read no longer has.
                keys.add(values[values.length - 1]);
                // No row updated means the key is new, so the row is inserted.
                if (update(db, updateSql, values) == 0) {
                    update(db, insertSql, insertPlan.apply(context));
                }
            }
            // The rows that the org no longer has go.
            QueryBlock keyQuery = SqlParser.selectAll(TableReference.builder(null, null, table).build(), null);
            keyQuery.getSelectList().set(0, new ColumnField(null, key.getName()));
            List<String> gone = new ArrayList<String>();
            try (ResultSet rs = db.createStatement().executeQuery(dialect.toSelectSql(keyQuery))) {
                while (rs.next()) {
                    // Every cached key not in this read is deleted, so a read that returned only
                    // part of the rows removes the rest.
                    if (!keys.contains(rs.getString(1))) {
                        gone.add(rs.getString(1));
                    }
                }
            }
            // The keys are deleted after the ResultSet is closed, not while it is read.
            for (String id : gone) {
                update(db, "DELETE FROM " + writer.quote(table) + " WHERE " + writer.quote(key.getName()) + " = ?", new Object[] {id});
            }
            db.commit();
        }
    }

    // The rows of a table of the cache, typed by the types that its columns were declared with.
    ResultTable read(String table) throws Exception {
        try (Connection db = open()) {
            if (columnsOf(db, table).isEmpty()) {
                throw new SfException(Messages.format("The table {0} is not in the cache database.", table), "42S02", 0);
            }
            String sql = dialectOf(db).toSelectSql(SqlParser.selectAll(TableReference.builder(null, null, table).build(), null));
            try (ResultSet rs = db.createStatement().executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                ResultColumn[] columns = new ResultColumn[md.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = new ResultColumn(null, md.getColumnLabel(i + 1), typeOf(md.getColumnTypeName(i + 1), md.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<Object[]>();
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        // A value that the database typed as its column is taken as it is; text (SQLite's) is parsed.
                        // A binary column holds the bytes of the base64 text that the cache wrote (ColumnType).
                        Object value = rs.getObject(i + 1);
                        boolean bytes = value instanceof byte[];
                        // A null, or a value whose Java type already is the column's type, is
                        // kept. Anything else is parsed from its text, and bytes are taken as
                        // UTF-8 text.
                        row[i] = value == null || !bytes && ResultColumn.typeOf(value) == columns[i].getType() ? value
                                : columns[i].parse(bytes ? new String((byte[]) value, StandardCharsets.UTF_8) : rs.getString(i + 1));
                    }
                    rows.add(row);
                }
                return new ResultTable(columns, rows);
            }
        }
    }

    // The column names of a table, lower case; empty when there is no such table.
    private static Set<String> columnsOf(Connection db, String table) throws Exception {
        Set<String> columns = new HashSet<String>();
        try (ResultSet rs = db.getMetaData().getColumns(null, null, table, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        }
        return columns;
    }

    private static String[] quoted(SqlWriter writer, String[] names) {
        String[] quoted = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            quoted[i] = writer.quote(names[i]);
        }
        return quoted;
    }

    private static ColumnDefinition definition(Column column) {
        // A DECIMAL keeps the field's digits after the point: without a scale a typed database rounds them off.
        if (column.getType() == Types.DECIMAL) {
            return new ColumnDefinition(column.getName(), Types.DECIMAL, SettingsUtil.toInt(column.getProperty("Precision"), 0),
                    SettingsUtil.toInt(column.getProperty("Scale"), 0));
        }
        // OTHER is stored as VARCHAR; a negative length becomes 0.
        return new ColumnDefinition(column.getName(), column.getType() == Types.OTHER ? Types.VARCHAR : column.getType(), Math.max(column.getLength(), 0));
    }

    // A declared type such as VARCHAR(255) by its name; the database's type for a name that JDBC does not have.
    private static int typeOf(String declared, int typed) {
        // For example, "VARCHAR(255)" gives VARCHAR. A name JDBCType lacks, such as "TEXT", falls
        // back to typed.
        String name = declared == null ? "" : declared.replaceAll("\\(.*", "").trim().toUpperCase();
        try {
            return JDBCType.valueOf(name).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            return typed;
        }
    }

    private static int update(Connection db, String sql, Object[] values) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            // Null values means a statement without parameters, as DDL is.
            for (int i = 0; values != null && i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // The count of changed rows; store relies on 0 to insert instead.
            return statement.executeUpdate();
        }
    }
}
