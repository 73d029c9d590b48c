package CyroLor;

import java.sql.Types;

/**
 * A column as the MySQL protocol describes it, made from a JDBC column: its MySQL type, length,
 * flags and decimals follow from the java.sql.Types; text columns take the session's collation,
 * the others the binary one.
 */
final class ColumnDefinition {
    /**
     * MySQL's codes of the column types, as the column packets send them.
     */
    static final int TINY = 1;
    static final int LONG = 3;
    static final int DOUBLE = 5;
    static final int LONGLONG = 8;
    static final int DATE = 10;
    static final int TIME = 11;
    static final int DATETIME = 12;
    static final int NEWDECIMAL = 246;
    static final int BLOB = 252;
    static final int VAR_STRING = 253;

    private static final int BLOB_FLAG = 0x10;
    private static final int BINARY_FLAG = 0x80;

    private final String table;
    private final String name;
    private final int type;
    /**
     * Binary unless the column is text; only the default case takes the session's collation.
     */
    private int charsetIndex = Charsets.BINARY_COLLATION;
    private int length;
    private int flags;
    private int decimals;

    ColumnDefinition(String table, String name, int sqlType, int textCollation) {
        this.table = table;
        this.name = name;
        switch (sqlType) {
            // Booleans and bits go out as TINY of length 1.
            case Types.BOOLEAN: case Types.BIT: case Types.TINYINT:
                type = TINY;
                length = 1;
                break;
            case Types.SMALLINT: case Types.INTEGER:
                type = LONG;
                // 11: a sign and ten digits.
                length = 11;
                break;
            case Types.BIGINT:
                type = LONGLONG;
                // 20: a sign and nineteen digits.
                length = 20;
                break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                type = DOUBLE;
                length = 22;
                decimals = 31; // not a fixed number of decimals
                break;
            case Types.DECIMAL: case Types.NUMERIC:
                type = NEWDECIMAL;
                // 65, the largest precision of a MySQL DECIMAL.
                length = 65;
                break;
            case Types.DATE:
                type = DATE;
                length = 10;
                break;
            case Types.TIME:
                type = TIME;
                length = 10;
                break;
            case Types.TIMESTAMP:
                type = DATETIME;
                // 19 characters of yyyy-MM-dd HH:mm:ss.
                length = 19;
                break;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                type = BLOB;
                length = 0xFFFF;
                // The binary flag marks the blob as bytes, not text.
                flags = BLOB_FLAG | BINARY_FLAG;
                break;
            default:
                type = VAR_STRING;
                charsetIndex = textCollation;
                length = 255 * 4; // 255 characters of up to 4 bytes
                break;
        }
    }

    int getType() {
        return type;
    }

    String getTable() {
        return table;
    }

    // A JDBC result does not tell the table's own name from its alias.
    String getOriginalTable() {
        return table;
    }

    String getName() {
        return name;
    }

    String getOriginalName() {
        return name;
    }

    int getCharsetIndex() {
        return charsetIndex;
    }

    int getLength() {
        return length;
    }

    int getFlags() {
        return flags;
    }

    int getDecimals() {
        return decimals;
    }

    // Members for the cache database: a column as CREATE TABLE or ALTER TABLE ADD declares it,
    // with its java.sql.Types and its size (0 when it has none).

    private int sqlType;
    private int size;

    ColumnDefinition(String name, int sqlType, int size) {
        // This goes through the first constructor, so the protocol fields also follow the type.
        // The table is null, and no text collation is taken.
        this(null, name, sqlType, Charsets.BINARY_COLLATION);
        this.sqlType = sqlType;
        this.size = size;
    }

    // A DECIMAL of that precision (its size) and scale.
    ColumnDefinition(String name, int sqlType, int size, int scale) {
        this(name, sqlType, size);
        // The scale replaces the decimals the switch set, which are 0 for DECIMAL and NUMERIC.
        this.decimals = scale;
    }

    int getSqlType() {
        return sqlType;
    }

    int getSize() {
        return size;
    }
}
