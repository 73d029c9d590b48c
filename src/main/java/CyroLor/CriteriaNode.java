package CyroLor;

import java.util.List;

/**
 * A pass over the criteria of the WHERE clause.
 */
abstract class CriteriaNode {
    protected final CriteriaType type;
    protected final QueryContext context;
    protected final List<Exception> errors;

    protected CriteriaNode(CriteriaType type, QueryContext context, List<Exception> errors) {
        this.type = type;
        this.context = context;
        this.errors = errors;
    }

    public abstract void apply(RowSource rowSource, Statement statement);

    protected abstract boolean accepts(RowSource rowSource);

    // Whether an IN criterion of the WHERE clause, at any depth, has a sub-query.
    protected boolean isSubQueryCriteria(RowSource rowSource) {
        // The flag is held in an array so that the lambda can set it.
        final boolean[] found = new boolean[1];
        try {
            if (rowSource.getWhere() != null) {
                rowSource.getWhere().visit(e -> {
                    // Once a sub-query is found, the flag stays true. The visitor returns each
                    // node unchanged.
                    found[0] |= e instanceof InPredicate && ((InPredicate) e).getSubQuery() != null;
                    return e;
                });
            }
        } catch (Exception e) {
            // An error while visiting is recorded in errors, and whatever was found before the
            // error is returned.
            errors.add(e);
        }
        return found[0];
    }
}
