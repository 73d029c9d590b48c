package CyroLor;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A column of a result: the table (or alias) it comes from, its name and its java.sql.Types.
 */
public final class ResultColumn {
    private final String table;
    private final String name;
    private final int type;

    public ResultColumn(String table, String name, int type) {
        this.table = table;
        this.name = name;
        this.type = type;
    }

    public String getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    // The type that a value of the engine has; text for what has no other.
    static int typeOf(Object value) {
        if (value instanceof Integer) {
            return Types.INTEGER;
        } else if (value instanceof Long) {
            return Types.BIGINT;
        } else if (value instanceof Double) {
            return Types.DOUBLE;
        } else if (value instanceof BigDecimal) {
            return Types.DECIMAL;
        } else if (value instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (value instanceof java.sql.Timestamp) {
            return Types.TIMESTAMP;
        } else if (value instanceof java.sql.Date) {
            return Types.DATE;
        } else if (value instanceof java.sql.Time) {
            return Types.TIME;
        } else if (value instanceof byte[]) {
            return Types.VARBINARY;
        }
        return Types.VARCHAR;
    }
}
