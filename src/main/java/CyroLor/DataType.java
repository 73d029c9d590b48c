package CyroLor;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The type of a Salesforce field, from the SystemDataType that the column listing gives: its
 * java.sql.Types code and how SOQL writes its values.
 */
enum DataType {
    ID(Types.VARCHAR, DataCategory.TEXT), TEXT(Types.VARCHAR, DataCategory.TEXT), INTEGER(Types.INTEGER, DataCategory.NUMBER),
    BIGINT(Types.BIGINT, DataCategory.NUMBER), DOUBLE(Types.DOUBLE, DataCategory.NUMBER),
    DECIMAL(Types.DECIMAL, DataCategory.NUMBER), BOOLEAN(Types.BOOLEAN, DataCategory.BOOLEAN),
    DATE(Types.DATE, DataCategory.DATE), DATETIME(Types.TIMESTAMP, DataCategory.DATETIME),
    // Base64 fields (Attachment.Body): bytes, which travel as base64 text.
    BINARY(Types.LONGVARBINARY, DataCategory.OTHER),
    // Long text, compound and time fields: SOQL neither filters, groups nor counts them.
    OTHER(Types.OTHER, DataCategory.OTHER);

    /**
     * The java.sql.Types code that column metadata reports for this type.
     */
    final int jdbcType;
    private final DataCategory category;

    DataType(int jdbcType, DataCategory category) {
        this.jdbcType = jdbcType;
        this.category = category;
    }

    /**
     * Matching ignores case. A null or unknown name gives OTHER, and "reference" counts as ID, so
     * lookup fields are IDs too.
     */
    static DataType of(String systemDataType) {
        // A null name becomes the empty text, which no case matches.
        switch (systemDataType == null ? "" : systemDataType.toLowerCase()) {
            case "id": case "reference":
                return ID;
            case "string": case "picklist": case "multipicklist": case "combobox":
            case "email": case "phone": case "url": case "encryptedstring":
                return TEXT;
            case "int": return INTEGER;
            case "long": return BIGINT;
            case "double": case "percent": return DOUBLE;
            case "currency": return DECIMAL;
            case "boolean": return BOOLEAN;
            case "date": return DATE;
            case "datetime": return DATETIME;
            case "base64": return BINARY;
            default: return OTHER;
        }
    }

    // The type of a java.sql.Types code (VARCHAR is TEXT); OTHER when none has it.
    static DataType ofJdbcType(int jdbcType) {
        for (DataType type : values()) {
            // ID and TEXT share VARCHAR, and ID is declared first. Without this check, VARCHAR
            // would give ID. Every other code has one type, so the first match is the only one.
            if (type.jdbcType == jdbcType && type != ID) {
                return type;
            }
        }
        return OTHER;
    }

    DataCategory getCategory() {
        return category;
    }

    // The SQL name of the type followed by what is given, such as a length: VARCHAR(18).
    String toSqlString(String suffix) {
        // Every code in this enum is a standard JDBCType. For example, TEXT.toSqlString("(255)")
        // gives "VARCHAR(255)" and OTHER.toSqlString("") gives "OTHER".
        return JDBCType.valueOf(jdbcType).getName() + suffix;
    }
}
