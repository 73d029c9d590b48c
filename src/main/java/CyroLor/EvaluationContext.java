package CyroLor;

import java.util.List;

/**
 * The row that expressions are evaluated on. In a grouped query it also holds the rows of the
 * group, which the aggregate functions read; the row is then the group's first row.
 */
final class EvaluationContext {
    private final ResultColumn[] columns;
    private final Object[] row;
    private final List<Object[]> group;

    EvaluationContext(ResultColumn[] columns, Object[] row, List<Object[]> group) {
        this.columns = columns;
        this.row = row;
        this.group = group;
    }

    Object[] getRow() {
        return row;
    }

    List<Object[]> getGroup() {
        return group;
    }

    EvaluationContext forRow(Object[] other) {
        return new EvaluationContext(columns, other, null);
    }

    // The column of the row that the reference names; a table name or alias narrows the search.
    int indexOf(String table, String name) throws SfException {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)
                    && (table == null || table.equalsIgnoreCase(columns[i].getTable()))) {
                return i;
            }
        }
        throw new SfException(Messages.format("Unknown column '{0}'.", table == null ? name : table + "." + name),
                "42S22", 0);
    }

    Object get(String table, String name) throws SfException {
        int index = indexOf(table, name);
        return row == null ? null : row[index];
    }
}
