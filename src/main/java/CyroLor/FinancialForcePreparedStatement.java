/*
 * Prepares a statement text once and keeps one value slot per ? marker, in an array whose size
 * comes from the runner's parameter count. Each setter checks the index and stores a value in its
 * slot; readers, streams and byte arrays are read into text, or into the binary handler's output,
 * before they are stored. A run clears the runner's bindings, binds every slot that does not hold
 * the UNSET marker, and then runs the prepared command. addBatch stores a copy of the slot array,
 * and executeBatch sends the copies either through the runner's batch calls, for writes, or as one
 * run per copy.
 */
package CyroLor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A statement parsed once, whose ? markers take the values set before each run.
 */
public class FinancialForcePreparedStatement extends FinancialForceStatement implements PreparedStatement {
    /**
     * Marks a slot that was never set. A slot set to null is bound as null, while a slot holding
     * this marker is not bound at all. It is compared by identity, so no caller value can be
     * mistaken for it.
     */
    private static final Object UNSET = new Object();

    /**
     * Prepared from the text in the constructor and reused on every run, so the text is parsed
     * only once.
     */
    private final SqlCommand command;
    /**
     * Slot i holds the value of marker i + 1, because JDBC numbers markers from 1. The length is
     * fixed when the statement is built.
     */
    private Object[] parameters;
    /**
     * Holds snapshots of the slot array in the order addBatch took them. executeBatch empties it
     * whether it succeeds or throws.
     */
    private final List<Object[]> batch = new ArrayList<Object[]>();

    /**
     * prepare must run before the array is sized, because the marker count comes from the prepared
     * command. clearParameters then fills the slots with UNSET; a new array holds nulls, and those
     * would bind as null values.
     */
    public FinancialForcePreparedStatement(Connection connection, ConnectionSettings2 settings, String sql) throws SQLException {
        super(connection, settings);
        command = runner.prepare(sql);
        parameters = new Object[runner.getParameterCount(command)];
        clearParameters();
    }

    /**
     * Every setter stores its value through this method. Index 1 goes to slot 0. With three
     * markers, index 0 or index 4 fails with SQL state 07009 and leaves the slots unchanged. The
     * open check runs first, so a closed statement reports that before it reports a bad index.
     */
    private void set(int index, Object value) throws SQLException {
        checkOpen();
        if (index < 1 || index > parameters.length) {
            throw new SQLException(Messages.format("The parameter index {0} is out of range.", index), "07009");
        }
        parameters[index - 1] = value;
    }

    // The values set now are bound to the markers; a marker left unset fails when it is read.
    private boolean runWith(Object[] values) throws SQLException {
        // Binding comes before the run so that the run sees these values and not the values of an
        // earlier run.
        bindAll(values);
        return run(command);
    }

    private void bindAll(Object[] values) throws SQLException {
        // Clearing first keeps a value bound on an earlier run from staying on a marker whose slot
        // is UNSET now.
        runner.clearBindings(command);
        for (int i = 0; i < values.length; i++) {
            // A slot holding UNSET is skipped, so its marker stays unbound. A slot holding null is
            // bound as a null value.
            if (values[i] != UNSET) {
                runner.bind(command, i + 1, values[i]);
            }
        }
    }

    @Override
    public boolean execute() throws SQLException {
        return runWith(parameters);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Both executeQuery and executeUpdate run through execute and only then check which kind
        // of result came back. When either one throws 07000, the command has already run.
        if (!execute()) {
            throw new SQLException(Messages.get("The statement did not return a result set."), "07000");
        }
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (execute()) {
            throw new SQLException(Messages.get("The statement returned a result set."), "07000");
        }
        return getUpdateCount();
    }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // A copy is stored so that later setter calls, which write into the same array, cannot
        // change entries already queued. clone copies only the array, so a mutable value object
        // stays shared with the queued entry.
        batch.add(parameters.clone());
    }

    @Override
    public void clearBatch() throws SQLException {
        // Drops only the queued entries; the current slot values are kept.
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // The array is sized from the batch before the try, because the finally block empties the
        // batch.
        int[] counts = new int[batch.size()];
        try {
            // The rows of all the entries of a write go out together, in calls of up to BatchSize.
            if (runner.isWrite(command) && !batch.isEmpty()) {
                checkOpen();
                for (Object[] values : batch) {
                    bindAll(values);
                    runner.addBatch(command);
                }
                return runner.executeBatch(command);
            }
            // Each entry runs on its own, and its update count is stored at the entry's position.
            // Two entries give two counts, in the order they were added, and an empty batch gives
            // an empty array.
            for (int i = 0; i < counts.length; i++) {
                runWith(batch.get(i));
                counts[i] = getUpdateCount();
            }
        } finally {
            // Emptying the batch on failure as well as on success keeps a failed batch from being
            // sent again by the next call.
            batch.clear();
        }
        return counts;
    }

    @Override
    public void clearParameters() throws SQLException {
        // Resets every slot to the marker, not to null, so no marker is bound again until its
        // setter is called.
        java.util.Arrays.fill(parameters, UNSET);
    }

    // A prepared statement runs only its own text.
    @Override
    public boolean execute(String sql) throws SQLException {
        throw new SQLException(Messages.get("A PreparedStatement runs the SQL it was prepared with."), "HY000");
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // Delegates to execute so that adding text to the batch fails with the same error and
        // state.
        execute(sql);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw unsupported("getMetaData before execution");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw unsupported("getParameterMetaData");
    }

    /**
     * The SQL type is not kept; the slot holds a plain null, which binds as a null value.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        set(parameterIndex, null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Bytes, and shorts below, are widened to Integer before they are stored, so the runner sees
     * one integer type for all three.
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        set(parameterIndex, (int) x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        set(parameterIndex, (int) x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * A float is widened to Double, and the float's binary value shows up in full: 0.1f is stored
     * as 0.10000000149011612.
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        set(parameterIndex, (double) x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        set(parameterIndex, value);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // The array is wrapped in a stream and goes through the binary stream path with length -1,
        // so every byte is read. A null array stores null.
        setBinaryStream(parameterIndex, x == null ? null : new java.io.ByteArrayInputStream(x));
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The calendar is not used; the date is stored as given, and the time and timestamp setters
     * that take a calendar do the same.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The target type and the scale or length are not used; the object is stored as given.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        set(parameterIndex, x);
    }

    // Character streams are read whole into text.
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        set(parameterIndex, readText(reader));
    }

    /**
     * Reads the whole reader in chunks of 8192 characters until read stops returning a positive
     * count, so an empty reader gives "". The reader is not closed here. An IOException becomes an
     * SQLException with state HY000 and keeps the IOException as its cause.
     */
    static String readText(Reader reader) throws SQLException {
        StringBuilder text = new StringBuilder();
        try {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0;) {
                text.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        return text.toString();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        // The length is not used; the reader is read to its end.
        setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // The bytes are decoded as US-ASCII and then read whole as text, as a character stream is.
        setCharacterStream(parameterIndex, new java.io.InputStreamReader(x, StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw unsupported("setUnicodeStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        // -1 asks for the stream to be read to its end.
        setBinaryStream(parameterIndex, x, -1L);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setBinaryStream(parameterIndex, x, (long) length);
    }

    // The bytes go to Salesforce as the base64 text of its binary fields; length bytes of the
    // stream are read, or all of them for -1.
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // The stream goes to the handler chosen for binary to VARCHAR conversion, with the length
        // in its options, and the handler's result is stored. A null stream stores null. An
        // SQLException is rethrown unchanged, and any other exception is converted by
        // ConnectionUtil.
        try {
            set(parameterIndex, x == null ? null : ValueHandlerFactory.selectHandler(Types.LONGVARBINARY, Types.VARCHAR, new HandlerOptions(length)).fromStream(x));
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw unsupported("setRef");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw unsupported("setBlob");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw unsupported("setClob");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw unsupported("setNClob");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw unsupported("setArray");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw unsupported("setURL");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw unsupported("setRowId");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw unsupported("setSQLXML");
    }

    // The number of ? markers, which the remoting server tells a client that prepares the SQL.
    int getParameterCount() {
        // Returns the length of the slot array, which is fixed when the statement is built.
        return parameters.length;
    }
}
