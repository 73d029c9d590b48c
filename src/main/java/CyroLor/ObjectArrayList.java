package CyroLor;

/**
 * The values of an IN list as the statement writes them: constants and parameters.
 */
final class ObjectArrayList extends ExpressionList {
    // The columns that the list compares, each with the type of its values: a number type when
    // every value is a number, text otherwise. An IN of one operand compares one column.
    ColumnValue[] getColumns() throws SfException {
        // An empty list starts false, so it compares as TEXT; one value that is not a number, as
        // in (1, 'a'), makes the whole list TEXT.
        boolean numbers = !isEmpty();
        for (SqlExpression e : this) {
            numbers &= QueryUtil.valueOf(e) instanceof Number;
        }
        return new ColumnValue[] {new ColumnValue(numbers ? DataType.DOUBLE : DataType.TEXT)};
    }
}
