package CyroLor;

/**
 * A field of a Salesforce object as the column listing describes it, or a column of a table of
 * the connection's local store.
 */
final class Column {
    private final String name;
    private final DataType dataType;
    private final int length;
    private final boolean key;
    private final String tableName;
    // The record of the column listing (IsReadOnly, IsNullable, IsInsertable, IsUpdateable...).
    private final RecordMap properties;

    Column(String name, DataType dataType, int length, boolean key, String tableName, RecordMap properties) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.key = key;
        this.tableName = tableName;
        this.properties = properties;
    }

    // A column of a local table: its name, java.sql.Types code and size.
    Column(String name, int type, int length) {
        // A local column is not a key and has no properties, so it counts as nullable, not
        // read-only, and updateable.
        this(name, DataType.ofJdbcType(type), length, false, null, new RecordMap());
    }

    String getName() {
        return name;
    }

    DataType getDataType() {
        return dataType;
    }

    // The java.sql.Types code.
    int getType() {
        return dataType.jdbcType;
    }

    int getLength() {
        return length;
    }

    boolean isKey() {
        return key;
    }

    String getTableName() {
        return tableName;
    }

    String getProperty(String property) {
        return properties.get(property);
    }

    boolean isReadOnly() {
        return SettingsUtil.toBoolean(getProperty("IsReadOnly"), false);
    }

    boolean isNullable() {
        // An absent IsNullable counts as nullable.
        return SettingsUtil.toBoolean(getProperty("IsNullable"), true);
    }

    // The key is sent with an update, to name the row.
    boolean isUpdateable() {
        // Without IsUpdateable, the column is updateable when it is not read-only. An absent
        // IsReadOnly counts as false.
        return key || SettingsUtil.toBoolean(getProperty("IsUpdateable"), !isReadOnly());
    }
}
