/*
 * Describes the columns of a read-only query result to JDBC callers, built from an array of
 * ResultColumn entries that each carry a name, an optional table and a java.sql.Types code. Every
 * per-column method first goes through column(), which turns the 1-based JDBC index into an array
 * slot and rejects bad indexes with SQLState 07009, so even methods with fixed answers still check
 * the index. Class names, sizes, precision, scale and signedness are all derived from the type
 * code alone, while schema and catalog are always empty.
 */
package CyroLor;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result: label, table and type. Results are read-only.
 */
public class FinancialForceResultSetMetaData implements ResultSetMetaData {
    /**
     * Index 0 holds JDBC column 1.
     */
    private final ResultColumn[] columns;

    FinancialForceResultSetMetaData(ResultColumn[] columns) {
        this.columns = columns;
    }

    /**
     * With three columns, index 3 reads columns[2], while 0 or 4 throw the 07009 error.
     */
    private ResultColumn column(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SQLException(Messages.format("The column index {0} is out of range.", column), "07009");
        }
        return columns[column - 1];
    }

    /**
     * Only these four type codes count as numeric; display size, precision and signedness all rest
     * on this test.
     */
    private boolean isNumeric(int column) throws SQLException {
        switch (column(column).getType()) {
            case Types.INTEGER: case Types.BIGINT: case Types.DOUBLE: case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.length;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // Label and name are the same value, since a column carries only one name.
        return column(column).getName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).getName();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        // JDBCType.valueOf throws IllegalArgumentException for a code it does not know, rather
        // than an SQLException.
        return JDBCType.valueOf(column(column).getType()).getName();
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        switch (column(column).getType()) {
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.VARBINARY: return byte[].class.getName();
            // Any other code, VARCHAR for one, is reported as a String.
            default: return String.class.getName();
        }
    }

    @Override
    public String getTableName(int column) throws SQLException {
        String table = column(column).getTable();
        // A column with no table reports an empty string instead of null.
        return table == null ? "" : table;
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        // The call only checks the index; its result is not used.
        column(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        column(column);
        return "";
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // A BIGINT column reports 20 and a VARCHAR column 255; no other width is ever given.
        return isNumeric(column) ? 20 : 255;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return isNumeric(column) ? 20 : 255;
    }

    @Override
    public int getScale(int column) throws SQLException {
        // Only DECIMAL and DOUBLE report a scale, always 10; INTEGER and BIGINT report 0.
        return column(column).getType() == Types.DECIMAL || column(column).getType() == Types.DOUBLE ? 10 : 0;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return isNumeric(column);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        column(column);
        // The columns carry no nullability, so it is reported as unknown.
        return columnNullableUnknown;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped, as any interface or class it is an instance
        // of.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(Messages.format("Not a wrapper for {0}.", iface.getName()));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
