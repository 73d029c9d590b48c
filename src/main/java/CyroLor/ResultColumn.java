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

    // The value of the column's type that a record's text stands for; empty text is null but in
    // a text column.
    Object parse(String text) throws SfException {
        // Text of only spaces is not empty here, so after trimming a number column rejects it and
        // a boolean column reads it as false.
        if (text == null || (text.isEmpty() && type != Types.VARCHAR)) {
            return null;
        }
        try {
            switch (type) {
                // Boolean.valueOf never fails: any text but "true", in any case, is false.
                case Types.BOOLEAN: return Boolean.valueOf(text.trim());
                case Types.INTEGER: return Integer.valueOf(text.trim());
                case Types.BIGINT: return Long.valueOf(text.trim());
                case Types.DOUBLE: return Double.valueOf(text.trim());
                case Types.DECIMAL: return new BigDecimal(text.trim());
                // Only the first 10 characters, the yyyy-MM-dd part, are parsed, so a time after
                // them is dropped; shorter text fails.
                case Types.DATE: return java.sql.Date.valueOf(text.trim().substring(0, 10));
                // Only HH:mm:ss is kept, so a fraction of a second is dropped.
                case Types.TIME: return java.sql.Time.valueOf(text.trim().substring(0, 8));
                // A trailing +hhmm offset becomes +hh:mm, which OffsetDateTime accepts: "+0530"
                // reads as "+05:30". Text with no offset fails.
                case Types.TIMESTAMP: return java.sql.Timestamp.from(java.time.OffsetDateTime.parse(text.trim()
                        .replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant());
                default: return text;
            }
        } catch (RuntimeException e) {
            throw new SfException(Messages.format("The value '{0}' of column {1} is not a {2}.", text, name,
                    java.sql.JDBCType.valueOf(type).getName()), "22018", 0);
        }
    }

    // The type of a Salesforce field type; a field that SOQL only passes on reads as text.
    static int typeOfSalesforce(String fieldType) {
        int type = DataType.of(fieldType).jdbcType;
        // OTHER becomes VARCHAR, so a field always gets a type that parse can handle.
        return type == Types.OTHER ? Types.VARCHAR : type;
    }

    // The type of a script attribute's xs:type; text when it has none.
    static int typeOfXsd(String xsdType) {
        // Matching ignores case, so "dateTime" reads as "datetime"; an unknown type is text.
        switch (xsdType == null ? "string" : xsdType.toLowerCase()) {
            case "boolean": return Types.BOOLEAN;
            case "int":
            case "integer": return Types.INTEGER;
            case "long": return Types.BIGINT;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "date": return Types.DATE;
            case "datetime": return Types.TIMESTAMP;
            case "time": return Types.TIME;
            default: return Types.VARCHAR;
        }
    }

    // The type that a value of the engine has; text for what has no other.
    static int typeOf(Object value) {
        // A null value, like any type not listed, is VARCHAR.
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
