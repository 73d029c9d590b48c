package CyroLor;

/**
 * The ADD [COLUMN] action of an ALTER TABLE. Its items are the definitions (ColumnDefinition) of
 * the columns it adds, which a dialect writes; the engine does not run it.
 */
final class AddColumnStatement extends ColumnSourceStatement {
    // The flags are those of ColumnSourceStatement; an action is not ordered.
    @SuppressWarnings({"unchecked", "rawtypes"})
    AddColumnStatement(ColumnList columns, boolean distinct, boolean all) {
        // The statement starts from an empty item list of its own and copies the columns into it,
        // so it never holds the caller's list.
        super(AlterAction.ADD_COLUMN, new ItemList(), distinct, all, false);
        items.addAll(columns);
    }

    // It changes nothing by itself: the SQL that a dialect writes for it does.
    @Override
    public void accept(StatementVisitor visitor) {
    }

    @Override
    public Object clone() {
        // The items go back into a ColumnList because that is what the constructor takes; distinct
        // and all carry over.
        ColumnList<Object> columns = new ColumnList<Object>();
        columns.addAll(items);
        return new AddColumnStatement(columns, distinct, all);
    }
}
