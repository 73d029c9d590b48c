package CyroLor;

/**
 * The statement that a write of SYS_DATA.RSD sends (INSERT, UPSERT, UPDATE or DELETE), as
 * SalesforceDmlWriter asks for it; each get gives the statement when it is of that kind.
 */
final class DmlOperation {
    private final RowSource statement;

    DmlOperation(RowSource statement) {
        this.statement = statement;
    }

    RowSource getRowSource() {
        return statement;
    }

    // The names of the columns that the statement writes, each in brackets: [Name], [ExternalIdColumn].
    String getCondition() {
        // A DELETE has no columns, so the result is empty. An INSERT of Name and Email gives
        // "[Name], [Email]".
        StringBuilder names = new StringBuilder();
        Iterable<?> columns = statement instanceof SqlInsert ? ((SqlInsert) statement).getColumns()
                : statement instanceof SqlUpdate ? ((SqlUpdate) statement).getColumns() : new ItemList<Object>();
        for (Object column : columns) {
            // Columns that are not FieldEntry are named by their text.
            String name = column instanceof FieldEntry ? ((FieldEntry) column).getName() : column.toString();
            names.append(names.length() == 0 ? "" : ", ").append('[').append(name).append(']');
        }
        return names.toString();
    }

    SqlInsert getInsert() {
        // INSERT and UPSERT are both SqlInsert, and isUpsert tells them apart. At most one of the
        // four getters returns a statement.
        return statement instanceof SqlInsert && !((SqlInsert) statement).isUpsert() ? (SqlInsert) statement : null;
    }

    SqlInsert getUpsert() {
        return statement instanceof SqlInsert && ((SqlInsert) statement).isUpsert() ? (SqlInsert) statement : null;
    }

    SqlUpdate getUpdate() {
        return statement instanceof SqlUpdate ? (SqlUpdate) statement : null;
    }

    SqlDelete getDelete() {
        return statement instanceof SqlDelete ? (SqlDelete) statement : null;
    }
}
