package CyroLor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

/**
 * One row of a result as the remoting server sends it: in text form for a query, in binary form
 * for an executed prepared statement.
 */
final class ResultRow {
    /**
     * Six fraction digits; a whole second drops them, leaving the 19 characters of yyyy-MM-dd
     * HH:mm:ss.
     */
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private final ColumnList<ColumnDefinition> columns;
    private final Object[] values;
    private final boolean binary;

    ResultRow(ColumnList<ColumnDefinition> columns, Object[] values, boolean binary) {
        this.columns = columns;
        this.values = values;
        this.binary = binary;
    }

    boolean isBinary() {
        return binary;
    }

    int getColumnCount() {
        return columns.size();
    }

    /**
     * column counts from 0.
     */
    Object getValue(int column) {
        return values[column];
    }

    ColumnDefinition getColumn(int column) {
        return columns.get(column);
    }

    // The text MySQL gives for a value: booleans as 1 or 0, dates and times as MySQL writes
    // them, bytes in hex where they are not sent as bytes (returnBinaryBlob is not -1).
    String getString(int returnBinaryBlob, int column) {
        Object value = values[column];
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            // Plain text with no exponent: 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Timestamp) {
            String text = DATETIME.format(((Timestamp) value).toLocalDateTime());
            // ".000000" drops, while ".500000" is kept whole.
            return text.endsWith(".000000") ? text.substring(0, 19) : text;
        }
        if (value instanceof byte[]) {
            // Bytes always become lower-case hex, two characters per byte.
            return HexFormat.of().formatHex((byte[]) value);
        }
        return value.toString();
    }
}
