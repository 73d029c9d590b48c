package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The SOQL query that answers a SELECT over one object, or that gives the rows the driver needs to
 * answer it.
 */
public final class SoqlPlan {
    private final String soql;
    private final boolean complete;
    private final String[] resultColumns;

    private SoqlPlan(String soql, boolean complete, String[] resultColumns) {
        this.soql = soql;
        this.complete = complete;
        this.resultColumns = resultColumns;
    }

    /**
     * Plans a query over the object whose fields columns lists. options are the select
     * operation's inputs; exceededIdLimitError=true keeps the aggregates with the driver. A query
     * over more than one table (a join, a nested or derived table) reads all the object's fields.
     */
    public static SoqlPlan plan(ServiceContext connection, QueryBlock query, ColumnSet columns, RecordMap options) throws SfException {
        // The columns are registered under the table name before the flat check, so non-flat
        // queries register them too.
        connection.putColumnSet(columns.getTableName(), columns);
        // A query over more than one table is answered by the driver: every column is read,
        // complete is false and there are no result columns.
        if (!query.isFlat()) {
            List<String> names = new ArrayList<String>();
            for (Column c : columns.getColumns()) {
                names.add(c.getName());
            }
            // For the columns Id and Name of Account this gives SELECT Id, Name FROM Account.
            return new SoqlPlan("SELECT " + String.join(", ", names) + " FROM " + columns.getTableName(), false, null);
        }
        // The same columns are registered under the name that the query uses as well.
        connection.putColumnSet(query.getObjectName(), columns);
        PushdownOptimizer optimizer = new PushdownOptimizer();
        optimizer.setContext(connection);
        ExecutionResult result;
        try {
            result = optimizer.execute(new ExecutionRequest(query, options));
        } catch (SfException e) {
            // The driver's own error goes up as it is.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes an HY000 error that keeps the original as its cause.
            SfException error = new SfException(e.getMessage(), "HY000", 0);
            error.initCause(e);
            throw error;
        }
        // Writing may find a part that SOQL cannot take, which leaves the query to the driver.
        QueryBuilder builder = new QueryBuilder(connection, query, optimizer);
        String soql = builder.generateQuery(result);
        // The state is read only after the query is written, since writing can still leave the
        // query to the driver.
        return new SoqlPlan(soql, result.getState() == CompletionState.Complete, builder.getResultColumns());
    }

    public String getSoql() {
        return soql;
    }

    /**
     * True when the rows of the SOQL query are the answer, and the driver only computes the select
     * list from them. False when the driver runs the whole query again over the rows: the query then
     * selects every field that the SELECT reads, and does not aggregate.
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * For a complete query that aggregates: the SOQL column that each select item comes back as
     * (the field's name, or expr0, expr1... for the aggregates). Null otherwise.
     */
    public String[] getResultColumns() {
        return resultColumns;
    }
}
