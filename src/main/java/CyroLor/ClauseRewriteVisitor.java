package CyroLor;

import java.util.List;

/**
 * A pass that rewrites one clause of a select block.
 */
public abstract class ClauseRewriteVisitor {
    protected final RewriteOperation operation;
    protected final QueryContext baseQuery;
    /**
     * The caller's list is kept, not copied.
     */
    protected final List<Exception> errors;

    protected ClauseRewriteVisitor(RewriteOperation operation, QueryContext baseQuery, List<Exception> errors) {
        this.operation = operation;
        this.baseQuery = baseQuery;
        this.errors = errors;
    }

    public abstract void visit(RowSource rowSource, Statement statement);

    protected abstract boolean shouldVisit(RowSource rowSource);

    // Only a select block has clauses of its own to rewrite.
    protected boolean isEligible(RowSource rowSource) {
        return rowSource instanceof QueryBlock;
    }
}
