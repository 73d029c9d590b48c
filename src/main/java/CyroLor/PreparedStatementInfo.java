package CyroLor;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * A statement a client prepared: the driver's statement, its parameters, the parameter types
 * of the last execution (a client sends them only when they change) and the long data sent
 * for the next execution. The driver describes a statement's columns only when it runs, so a
 * prepared statement has none; the rows of each execution carry their own definitions.
 */
final class PreparedStatementInfo {
    private final int statementId;
    private final PreparedStatement statement;
    private final ColumnList<ColumnDefinition> parameters = new ColumnList<ColumnDefinition>();
    /**
     * Stays empty: columns are known only when the statement runs.
     */
    private final ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
    /**
     * One type per parameter, kept between executions since a client resends them only when they
     * change.
     */
    private final int[] parameterTypes;
    private final Map<Integer, ByteArrayOutputStream> longData = new HashMap<Integer, ByteArrayOutputStream>();

    PreparedStatementInfo(int statementId, PreparedStatement statement, int parameterCount, int textCollation) {
        this.statementId = statementId;
        this.statement = statement;
        this.parameterTypes = new int[parameterCount];
        for (int i = 0; i < parameterCount; i++) {
            // Every parameter starts out as text named "?" in the given collation.
            parameters.add(new ColumnDefinition(null, "?", Types.VARCHAR, textCollation));
        }
    }

    int getStatementId() {
        return statementId;
    }

    PreparedStatement getStatement() {
        return statement;
    }

    int getColumnCount() {
        return columns.size();
    }

    ColumnDefinition getColumn(int index) {
        return columns.get(index);
    }

    int getParameterCount() {
        return parameters.size();
    }

    ColumnDefinition getParameter(int index) {
        return parameters.get(index);
    }

    int[] getParameterTypes() {
        // The live array, not a copy: writes into it are what later executions read.
        return parameterTypes;
    }

    void appendLongData(int parameter, byte[] data) {
        // Chunks for one parameter add up in the order sent: "ab" then "cd" gives "abcd".
        longData.computeIfAbsent(parameter, p -> new ByteArrayOutputStream()).writeBytes(data);
    }

    // The long data of a parameter, or null when none was sent.
    byte[] getLongData(int parameter) {
        ByteArrayOutputStream data = longData.get(parameter);
        // Each call returns a new array, so a caller cannot change the stored data.
        return data == null ? null : data.toByteArray();
    }

    void clearLongData() {
        // Drops the data of every parameter, so the next execution starts with none.
        longData.clear();
    }

    void close() throws SQLException {
        // Closes the driver's statement; any long data stays until cleared.
        statement.close();
    }
}
