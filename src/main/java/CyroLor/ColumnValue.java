package CyroLor;

/**
 * A column that an IN list compares, typed by its values.
 */
final class ColumnValue {
    private final DataType dataType;

    /**
     * Only the type is kept, not the column's name.
     */
    ColumnValue(DataType dataType) {
        this.dataType = dataType;
    }

    DataType getDataType() {
        return dataType;
    }
}
