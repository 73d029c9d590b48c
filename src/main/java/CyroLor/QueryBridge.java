package CyroLor;

/**
 * What the SOQL writer and the IN limiter know of the query they work on: the query, its object
 * and fields, and the optimizer that is told what stays with the driver.
 */
final class QueryBridge {
    private final ServiceContext connection;
    private final ObjectDescription query;
    private final OptimizerHook hook;
    private ColumnSet columns;

    QueryBridge(ServiceContext connection, ObjectDescription query, OptimizerHook hook) {
        this.connection = connection;
        this.query = query;
        this.hook = hook;
    }

    ObjectDescription getParseTree() {
        return query;
    }

    TableReference getQueriedObject() {
        return query.getTable();
    }

    // How the query qualifies the object's fields: by the table's alias, or its name.
    String getReference() {
        return query.getTable().getReferenceName();
    }

    // The object's fields, listed once.
    ColumnSet getColumns() throws SfException {
        // Loaded on first use and reused; a load that throws leaves it unloaded for the next call.
        if (columns == null) {
            columns = ConfigParser.loadColumnSet(connection, query.getObjectName());
        }
        return columns;
    }

    // The key field, which COUNT(*) counts and the select list falls back on.
    String getKeyName() throws SfException {
        Column key = getColumns().getKey();
        // An object with no key column falls back on the name Id.
        return key == null ? "Id" : key.getName();
    }

    ExprContext getScope() {
        return connection.scopeFor(query);
    }

    boolean isRewritable() {
        return hook.isRewritable();
    }

    Warnings getWarnings() {
        // A new Warnings on each call; all of them report to the same hook.
        return new Warnings();
    }

    /**
     * A new Renderer on each call, as it keeps the last text it rendered.
     */
    Renderer getRenderer() {
        return new Renderer();
    }

    /**
     * Tells the optimizer of a part that the query does not carry, which the driver evaluates.
     */
    final class Warnings {
        void add(Object item, ClauseType clause, String reason) {
            // Only HAVING is recorded as Having; every other clause is recorded as Where.
            hook.recordWith(item, clause == ClauseType.HAVING ? ClausePart.Having : ClausePart.Where, reason);
        }
    }

    /**
     * Writes a part of the query back as SQL text.
     */
    static final class Renderer {
        private String text;

        Renderer render(InSubQuery subQuery) {
            // Only the subquery is written, not the IN around it.
            text = subQuery.getQuery().toString();
            return this;
        }

        String getText() {
            return text;
        }
    }
}
