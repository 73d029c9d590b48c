package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows and their columns: what a table gives and what a query returns.
 */
public final class ResultTable {
    private final ResultColumn[] columns;
    private final List<Object[]> rows;
    // Set when the server did the query's WHERE, ORDER BY and LIMIT (complete), and when its rows
    // are the select list's values too (answer).
    private boolean complete;
    private boolean answer;

    public ResultTable(ResultColumn[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public ResultColumn[] getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /**
     * Returns this, so a new table can set its flags as it is returned.
     */
    ResultTable done(boolean complete, boolean answer) {
        this.complete = complete;
        this.answer = answer;
        return this;
    }

    boolean isComplete() {
        return complete;
    }

    boolean isAnswer() {
        return answer;
    }

    // The same rows with every column named by the table alias.
    ResultTable withTable(String table) {
        ResultColumn[] renamed = new ResultColumn[columns.length];
        for (int i = 0; i < columns.length; i++) {
            renamed[i] = new ResultColumn(table, columns[i].getName(), columns[i].getType());
        }
        // The row list is new, but the row arrays are shared, so a change to one cell shows in
        // both tables. The flags carry over.
        return new ResultTable(renamed, new ArrayList<Object[]>(rows)).done(complete, answer);
    }
}
