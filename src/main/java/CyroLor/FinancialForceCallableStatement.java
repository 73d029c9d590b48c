/*
 * Runs a procedure call and exposes its result both as the statement's rows and as output
 * parameters. Inputs set by name are stored as text in one record map, and stream values in a
 * second map; run hands both maps to an ExecCommand before the superclass executes it. Every
 * output getter goes through outputs(), which wraps the last result table in a result set on its
 * first row and caches it until the next run, so all getters and wasNull share one cursor.
 * registerOutParameter only checks that the statement is open, so outputs need no registration.
 */
package CyroLor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A stored procedure call, {call Name(?, ...)} or EXEC Name ...: the markers are its inputs, and
 * inputs may be set by name too. The procedure's rows are its result set; the output parameters
 * are the columns of its first row, by position or by name. A stream input (setBinaryStream, or
 * setObject with an InputStream) or output (setObject with an OutputStream) goes by name.
 */
public class FinancialForceCallableStatement extends FinancialForcePreparedStatement implements CallableStatement {
    /**
     * Named inputs in text form, filled by the name-based setters. This class never clears the
     * map, so a value set once is passed again on every later run until it is set anew.
     */
    private final RecordMap named = new RecordMap();
    // Stream inputs (Content) and outputs (FileStream) of the file procedures, by name.
    private final Map<String, Object> streams = new java.util.HashMap<String, Object>();
    /**
     * Cached result set over the last result, already moved onto its first row. Null means
     * outputs() must build it again; run resets it so getters never read the row of an earlier
     * call.
     */
    private ResultSet outputs;

    /**
     * All setup is done by the prepared-statement constructor; both maps start empty.
     */
    public FinancialForceCallableStatement(Connection connection, ConnectionSettings2 settings, String sql) throws SQLException {
        super(connection, settings, sql);
    }

    @Override
    protected boolean run(SqlCommand command) throws SQLException {
        // Only an ExecCommand receives the named inputs and the streams. Any other command runs
        // without them, and values set by name go unused. Both maps are handed over as references;
        // this class makes no copy.
        if (command instanceof ExecCommand) {
            ((ExecCommand) command).setNamedInputs(named);
            ((ExecCommand) command).setStreams(streams);
        }
        // The cache is dropped before running rather than after, so a run that fails leaves no
        // stale output row either; the next getter rebuilds from whatever getLastResult then
        // gives.
        outputs = null;
        return super.run(command);
    }

    /**
     * Built lazily by the first getter after a run. If there is no last result, or the result has
     * zero rows, every getter and wasNull throw SQLException with state 24000 (invalid cursor
     * state). Otherwise the table is wrapped and moved to row one, so getInt(1) reads the first
     * column of the first row; later rows can't be reached through the parameter getters.
     */
    private ResultSet outputs() throws SQLException {
        if (outputs == null) {
            ResultTable result = getLastResult();
            if (result == null || result.getRows().isEmpty()) {
                throw new SQLException(Messages.get("The procedure gave no output."), "24000");
            }
            outputs = new FinancialForceResultSet(this, result);
            // The return value of next() is ignored because the empty case was rejected above, so
            // the cursor is always on a row here.
            outputs.next();
        }
        return outputs;
    }

    /**
     * Like every getter below, this resolves the index or name as a column of the first output row
     * through FinancialForceResultSet.
     */
    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        return outputs().getArray(parameterIndex);
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        return outputs().getArray(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return outputs().getBigDecimal(parameterIndex);
    }

    /**
     * The deprecated scale overload is forwarded unchanged, so rounding is whatever the result set
     * does with the scale.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        return outputs().getBigDecimal(parameterIndex, scale);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return outputs().getBigDecimal(parameterName);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        return outputs().getBlob(parameterIndex);
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        return outputs().getBlob(parameterName);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        return outputs().getBoolean(parameterIndex);
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        return outputs().getBoolean(parameterName);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        return outputs().getBytes(parameterIndex);
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        return outputs().getBytes(parameterName);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        return outputs().getByte(parameterIndex);
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        return outputs().getByte(parameterName);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        return outputs().getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        return outputs().getCharacterStream(parameterName);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        return outputs().getClob(parameterIndex);
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        return outputs().getClob(parameterName);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        return outputs().getDate(parameterIndex);
    }

    /**
     * The calendar is forwarded to the result set here, whereas the named setDate overload below
     * ignores its calendar.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return outputs().getDate(parameterIndex, cal);
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        return outputs().getDate(parameterName);
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return outputs().getDate(parameterName, cal);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        return outputs().getDouble(parameterIndex);
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        return outputs().getDouble(parameterName);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        return outputs().getFloat(parameterIndex);
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        return outputs().getFloat(parameterName);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        return outputs().getInt(parameterIndex);
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        return outputs().getInt(parameterName);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        return outputs().getLong(parameterIndex);
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        return outputs().getLong(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return outputs().getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return outputs().getNCharacterStream(parameterName);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        return outputs().getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        return outputs().getNClob(parameterName);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        return outputs().getNString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        return outputs().getNString(parameterName);
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return outputs().getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return outputs().getObject(parameterName, type);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        return outputs().getObject(parameterIndex);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        return outputs().getObject(parameterIndex, map);
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        return outputs().getObject(parameterName);
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        return outputs().getObject(parameterName, map);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        return outputs().getRef(parameterIndex);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        return outputs().getRef(parameterName);
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        return outputs().getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        return outputs().getRowId(parameterName);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return outputs().getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return outputs().getSQLXML(parameterName);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        return outputs().getShort(parameterIndex);
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        return outputs().getShort(parameterName);
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        return outputs().getString(parameterIndex);
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        return outputs().getString(parameterName);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return outputs().getTimestamp(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return outputs().getTimestamp(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return outputs().getTimestamp(parameterName);
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return outputs().getTimestamp(parameterName, cal);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        return outputs().getTime(parameterIndex);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return outputs().getTime(parameterIndex, cal);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        return outputs().getTime(parameterName);
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return outputs().getTime(parameterName, cal);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        return outputs().getURL(parameterIndex);
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        return outputs().getURL(parameterName);
    }

    /**
     * Nothing is recorded: the index, SQL type, scale and type name are all ignored, and only the
     * open check runs. Outputs are read from the result columns whatever their declared type. All
     * six overloads behave the same way.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        checkOpen();
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        checkOpen();
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        checkOpen();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        checkOpen();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        checkOpen();
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        checkOpen();
    }

    /**
     * The stream is decoded as US-ASCII and passed through readText while the setter runs, not
     * when the statement executes. The length argument of the overloads is ignored.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        named.put(parameterName, readText(new java.io.InputStreamReader(x, java.nio.charset.StandardCharsets.US_ASCII)));
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        named.put(parameterName, readText(new java.io.InputStreamReader(x, java.nio.charset.StandardCharsets.US_ASCII)));
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        named.put(parameterName, readText(new java.io.InputStreamReader(x, java.nio.charset.StandardCharsets.US_ASCII)));
    }

    /**
     * Numbers, booleans, strings and date-time values all become text through
     * ValueConverter.toText with a null second argument before they go into the named map.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * A binary stream is not read here. The InputStream itself is stored in streams for the
     * command to use, so the caller must keep it open until the statement runs. The length is
     * ignored.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        streams.put(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        streams.put(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        streams.put(parameterName, x);
    }

    /**
     * Blob, Clob, NClob, RowId, SQLXML and URL inputs given by name all throw the error built by
     * unsupported. A caller must pass such values as streams, text or bytes instead.
     */
    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * Bytes become Base64 text, so {1, 2, 3} is passed as AQID. A null array stays null rather
     * than becoming an empty string.
     */
    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        named.put(parameterName, x == null ? null : java.util.Base64.getEncoder().encodeToString(x));
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * Character and national character streams go straight through readText at once, with no
     * charset step. The length argument is ignored.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        named.put(parameterName, readText(x));
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        named.put(parameterName, readText(x));
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        named.put(parameterName, readText(x));
    }

    @Override
    public void setClob(String parameterName, Reader x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * The calendar is not used, so the date becomes the same text as in the overload without it.
     * The timestamp and time overloads below do the same.
     */
    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        named.put(parameterName, readText(x));
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        named.put(parameterName, readText(x));
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNString(String parameterName, String x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * The SQL type and the type name are ignored; only the null goes into the named map.
     */
    @Override
    public void setNull(String parameterName, int x) throws SQLException {
        named.put(parameterName, null);
    }

    @Override
    public void setNull(String parameterName, int x, String typeName) throws SQLException {
        named.put(parameterName, null);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        // Only this two-argument form routes streams. An InputStream is taken as an input and an
        // OutputStream as a receiver of output, and both are kept in streams. Any other value
        // becomes text.
        if (x instanceof InputStream || x instanceof java.io.OutputStream) {
            streams.put(parameterName, x);
            return;
        }
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    /**
     * The target SQL type and the scale are ignored. Here the value always goes through toText
     * with no stream check, so a stream passed to either typed overload is converted like any
     * other object.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw unsupported("setRowId");
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw unsupported("setSQLXML");
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        named.put(parameterName, ValueConverter.toText(x, null));
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException {
        throw unsupported("setURL");
    }

    /**
     * All getters share the cached result set, so this answers for the most recent getter called
     * since the last run.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return outputs().wasNull();
    }
}
