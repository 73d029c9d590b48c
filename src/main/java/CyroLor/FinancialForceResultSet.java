/*
 * Gives a read-only, forward-only cursor over a table of rows already held in memory, so reading
 * never goes back to the server. The 1-based cursor starts at 0, before the first row, and next
 * moves it one row at a time. The value method checks the closed flag, the cursor and the column
 * index, then records whether the cell was null for wasNull. The typed getters build on it: number
 * feeds the numeric getters, getTimestamp feeds getDate and getTime, getString feeds the character
 * streams, and binary values go through the value handlers. The by-label getters resolve the label
 * first, while the scrolling and update methods throw.
 */
package CyroLor;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a query, read forward only. The getters convert as JDBC asks: a number from text,
 * a timestamp from a date or from text, and so on.
 */
public class FinancialForceResultSet implements ResultSet {
    /**
     * Returned by getStatement and not used otherwise.
     */
    private final Statement statement;
    /**
     * Holds the column descriptions and the rows. Each row is an array read at the column index
     * minus one.
     */
    private final ResultTable table;
    /**
     * The cursor is 0 before the first row, 1 to size while on a row, and size + 1 after the last
     * row.
     */
    private int row;
    /**
     * Set by each call of value, so wasNull reports on the last getter that read a cell. A getter
     * that throws before it reads leaves the flag as it was.
     */
    private boolean wasNull;
    /**
     * Set by close and never cleared. Only value, next and setFetchSize check it.
     */
    private boolean closed;

    /**
     * The table is used as given, with no copy.
     */
    FinancialForceResultSet(Statement statement, ResultTable table) {
        this.statement = statement;
        this.table = table;
    }

    /**
     * The checks run in this order: closed (HY010), cursor on a row (24000), then column index
     * (07009). With 3 rows, a cursor of 0 or 4 fails the second check. With 5 columns, index 6
     * fails the third.
     */
    private Object value(int columnIndex) throws SQLException {
        if (closed) {
            throw new SQLException(Messages.get("The result set is closed."), "HY010");
        }
        if (row < 1 || row > table.getRows().size()) {
            throw new SQLException(Messages.get("The cursor is not on a row."), "24000");
        }
        if (columnIndex < 1 || columnIndex > table.getColumns().length) {
            throw new SQLException(Messages.format("The column index {0} is out of range.", columnIndex), "07009");
        }
        // Both indexes move down by one, from JDBC's 1-based numbers to the list and array
        // positions.
        Object v = table.getRows().get(row - 1)[columnIndex - 1];
        wasNull = v == null;
        return v;
    }

    // Null reads as 0, as JDBC asks of the primitive getters.
    private Number number(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // A Number is returned as it is, so a Double keeps its fraction for getDouble and a Long
        // keeps its full range for getLong.
        if (v == null || v instanceof Number) {
            return v == null ? 0 : (Number) v;
        }
        if (v instanceof Boolean) {
            // true reads as 1 and false reads as 0.
            return ((Boolean) v) ? 1 : 0;
        }
        try {
            // Any other value is parsed from its trimmed text, so " 42 " gives 42 and "1e3" gives
            // 1000. Text that does not parse, such as "abc", fails with state 22018.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException(Messages.format("The value '{0}' is not a number.", v), "22018");
        }
    }

    // The handler of the column's values, by the column's type and the type of the value's form.
    private ValueHandler handler(int columnIndex, Object v) throws Exception {
        // The options take -1, the same length setBinaryStream passes when it reads a whole
        // stream. The choice depends on the column's declared type and on the form of the value in
        // the cell.
        return ValueHandlerFactory.selectHandler(table.getColumns()[columnIndex - 1].getType(), ResultColumn.typeOf(v), new HandlerOptions(-1));
    }

    /**
     * Each byte becomes two uppercase hex digits, so the bytes 1 and -1 give "01FF". An empty
     * array gives "".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Override
    public boolean next() throws SQLException {
        if (closed) {
            throw new SQLException(Messages.get("The result set is closed."), "HY010");
        }
        // The cursor stops at size + 1, so calls past the end keep returning false. With 2 rows,
        // row goes 0→1 (true), 1→2 (true), 2→3 (false), and then stays at 3 (false). With no rows,
        // the first call moves row to 1 and returns false.
        if (row <= table.getRows().size()) {
            row++;
        }
        return row <= table.getRows().size();
    }

    @Override
    public void close() throws SQLException {
        // Only the flag changes; the table and the statement stay referenced.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Builds a new metadata object from the column array on each call. It does not check the
        // closed flag.
        return new FinancialForceResultSetMetaData(table.getColumns());
    }

    // Labels match without regard to case; the first column of a label wins.
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Scans every column on each call, so each by-label getter pays one scan per read. A label
        // with no match fails with state 42S22.
        ResultColumn[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException(Messages.format("Unknown column '{0}'.", columnLabel), "42S22");
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public int getRow() throws SQLException {
        // Returns 0 both before the first row and after the last, because the cursor is size + 1
        // after the last row.
        return row <= table.getRows().size() ? row : 0;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // An empty table reports false, since there is no row to be before.
        return row == 0 && !table.getRows().isEmpty();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // With 2 rows, three calls of next leave row at 3 and this returns true. With no rows,
        // next moves row to 1 but this stays false.
        return row > table.getRows().size() && !table.getRows().isEmpty();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return row == 1 && !table.getRows().isEmpty();
    }

    @Override
    public boolean isLast() throws SQLException {
        // The row > 0 test keeps an empty table, where row and size are both 0, from reporting
        // true.
        return row == table.getRows().size() && row > 0;
    }

    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Forward is accepted and changes nothing; any other direction throws.
        if (direction != FETCH_FORWARD) {
            throw FinancialForceStatement.unsupported("A fetch direction other than forward");
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Returns 0 whatever setFetchSize was given, because setFetchSize stores nothing.
        return 0;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // The only effect is to fail on a closed result set; the requested size is discarded.
        if (closed) {
            throw new SQLException(Messages.get("The result set is closed."), "HY010");
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warnings are ever collected, so this returns null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object can be unwrapped, cast to the asked interface; no other object is held
        // inside.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(Messages.format("Not a wrapper for {0}.", iface.getName()));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // Each scrolling method throws through the parent statement's helper, because the cursor
        // only moves forward through next.
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public void afterLast() throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        // Each method that changes rows throws, since the rows are a read-only copy.
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean first() throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getArray");
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        // The label is resolved before the unsupported call, so an unknown label fails with 42S22
        // before the unsupported error can appear.
        return getArray(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getAsciiStream");
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // A BigDecimal cell is returned as it is. Any other non-null value goes through number and
        // its text form, which reads the cell a second time.
        Object v = value(columnIndex);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(number(columnIndex).toString());
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale is applied with HALF_UP rounding, so 2.345 at scale 2 gives 2.35 and 2.344
        // gives 2.34. A null cell stays null.
        BigDecimal d = getBigDecimal(columnIndex);
        return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // A null cell gives a null stream. Otherwise the handler chosen for the column turns the
        // value into a stream, and any failure is converted to an SQLException by ConnectionUtil.
        Object v = value(columnIndex);
        try {
            return v == null ? null : handler(columnIndex, v).toStream(v);
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getBlob");
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // A null cell reads as false, as JDBC asks of the primitive getters.
        if (v == null || v instanceof Boolean) {
            return Boolean.TRUE.equals(v);
        }
        // Any nonzero number reads as true, so 0.5 is true. Text reads as true only for "true" in
        // any case, or "1", after trimming, so "yes" and "2" read as false.
        return v instanceof Number ? ((Number) v).doubleValue() != 0 : Boolean.parseBoolean(v.toString().trim()) || "1".equals(v.toString().trim());
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // The whole stream is read into memory. A null cell gives null.
        InputStream in = getBinaryStream(columnIndex);
        try {
            return in == null ? null : in.readAllBytes();
        } catch (java.io.IOException e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // The long value is cast, so the fraction is dropped and out-of-range values wrap: 2.9
        // gives 2, and 300 gives 44 as a byte.
        return (byte) number(columnIndex).longValue();
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Built from getString, so a byte-array cell reads as its hex text. A null cell gives a
        // null reader.
        String text = getString(columnIndex);
        return text == null ? null : new StringReader(text);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getClob");
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public String getCursorName() throws SQLException {
        throw FinancialForceStatement.unsupported("getCursorName");
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // Built from getTimestamp, keeping only the date of its local date-time, so text and date
        // values convert the same way as they do for getTimestamp.
        Timestamp t = getTimestamp(columnIndex);
        return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The calendar is not used; the result matches the form without one, and the same holds
        // for getTime and getTimestamp.
        return getDate(columnIndex);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // A null cell reads as 0.0, and text is parsed through number.
        return number(columnIndex).doubleValue();
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // The value passes through floatValue, so digits beyond float precision are lost.
        return number(columnIndex).floatValue();
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // The long value is cast, so 3000000000 becomes -1294967296.
        return (int) number(columnIndex).longValue();
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return number(columnIndex).longValue();
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getNClob");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Starts from getObject, so a binary column already arrives as bytes. A null cell returns
        // null even for Integer or Boolean; it never becomes 0 or false.
        Object v = getObject(columnIndex);
        if (v == null || type.isInstance(v)) {
            return type.cast(v);
        }
        // For the listed classes, the matching typed getter converts the cell. For any other
        // class, c keeps the raw value, and type.cast throws ClassCastException when the value
        // does not fit.
        Object c = v;
        if (type == String.class) {
            c = getString(columnIndex);
        } else if (type == Boolean.class) {
            c = getBoolean(columnIndex);
        } else if (type == Byte.class) {
            c = getByte(columnIndex);
        } else if (type == Short.class) {
            c = getShort(columnIndex);
        } else if (type == Integer.class) {
            c = getInt(columnIndex);
        } else if (type == Long.class) {
            c = getLong(columnIndex);
        } else if (type == Float.class) {
            c = getFloat(columnIndex);
        } else if (type == Double.class) {
            c = getDouble(columnIndex);
        } else if (type == BigDecimal.class) {
            c = getBigDecimal(columnIndex);
        } else if (type == byte[].class) {
            c = getBytes(columnIndex);
        } else if (type == Date.class) {
            c = getDate(columnIndex);
        } else if (type == Time.class) {
            c = getTime(columnIndex);
        } else if (type == Timestamp.class) {
            c = getTimestamp(columnIndex);
        }
        return type.cast(c);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // The column's declared type decides the result here, not the class of the value.
        int type = table.getColumns()[columnIndex - 1].getType();
        // A binary column gives bytes, as JDBC asks, whatever form its value came in.
        boolean binary = type == java.sql.Types.BINARY || type == java.sql.Types.VARBINARY || type == java.sql.Types.LONGVARBINARY;
        return v != null && binary ? getBytes(columnIndex) : v;
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is not used.
        return getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getRef");
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getRowId");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getSQLXML");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // The long value is cast to short, with the same dropping and wrapping as getByte.
        return (short) number(columnIndex).longValue();
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // Byte arrays become uppercase hex through hex; any other value goes to
        // ValueConverter.toText with null as its second argument.
        return v instanceof byte[] ? hex((byte[]) v) : ValueConverter.toText(v, null);
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // A Timestamp is returned as it is, and a null cell gives null.
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            // Any other java.util.Date, java.sql.Date included, keeps its millisecond instant.
            return new Timestamp(((java.util.Date) v).getTime());
        }
        try {
            String text = v.toString().trim();
            // Text of at most 10 characters is read as a date and given midnight. Longer text must
            // match Timestamp.valueOf's yyyy-mm-dd hh:mm:ss form with optional fractions. Text
            // that fits neither fails with state 22007.
            return text.length() <= 10 ? Timestamp.valueOf(text + " 00:00:00") : Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw new SQLException(Messages.format("The value '{0}' is not a date.", v), "22007");
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        // Date values skip the text path and go straight to getTimestamp.
        String text = v == null || v instanceof java.util.Date ? null : v.toString().trim();
        // A first colon at index 1 or 2 marks text that starts with a time, such as "09:30:15",
        // and that text is parsed as an ISO time. Text whose first colon comes later, such as a
        // full timestamp, falls through to getTimestamp.
        if (text != null && text.indexOf(':') > 0 && text.indexOf(':') <= 2) {
            try {
                return Time.valueOf(java.time.LocalTime.parse(text, java.time.format.DateTimeFormatter.ISO_TIME));
            } catch (java.time.DateTimeException e) {
                throw new SQLException(Messages.format("The value '{0}' is not a date.", v), "22007");
            }
        }
        Timestamp t = getTimestamp(columnIndex);
        // Keeps only the time of the timestamp's local date-time and drops the date.
        return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // Throws through the parent statement's helper; the by-label form resolves the label
        // first.
        throw FinancialForceStatement.unsupported("getURL");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("getUnicodeStream");
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    @Override
    public void insertRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean last() throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean previous() throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw FinancialForceStatement.unsupported("A scrollable result set");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    /**
     * Every update method throws the same unsupported error. The by-label forms throw without
     * resolving the label, so an unknown label does not fail with 42S22 here.
     */
    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int length) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateRow() throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw FinancialForceStatement.unsupported("Changing rows through a result set");
    }
}
