package CyroLor;

/**
 * A field of a Salesforce object as the column listing describes it.
 */
final class Column {
    private final String name;
    private final DataType dataType;
    private final int length;
    private final boolean key;

    Column(String name, DataType dataType, int length, boolean key) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.key = key;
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
}
