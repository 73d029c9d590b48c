package CyroLor;

/**
 * A field that an INSERT or UPDATE names, with the value that the statement gives it.
 */
final class FieldAssignment implements FieldEntry {
    private final ColumnField column;
    private final SqlExpression value;

    FieldAssignment(ColumnField column, SqlExpression value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public String getName() {
        return column.getName();
    }

    @Override
    public String getTableName() {
        return column.getTableName();
    }

    SqlExpression getValue() {
        return value;
    }

    @Override
    public String getAlias() {
        return column.getAlias();
    }
}
