package CyroLor;

import java.util.List;

/**
 * A pass over commands that rewrites them in place.
 */
abstract class BaseVisitor {
    protected final VisitorContext context;
    protected final VisitorOptions options;
    protected final List<Exception> errors;

    protected BaseVisitor(VisitorContext context, VisitorOptions options, List<Exception> errors) {
        this.context = context;
        this.options = options;
        this.errors = errors;
    }

    protected abstract boolean accepts(SqlCommand command);

    public abstract void visit(SqlCommand command, TraversalState state);

    // A select block holds the expressions that a rewrite changes.
    protected boolean supportsRewrite(SqlCommand command) {
        // By default only a QueryBlock qualifies; every other command is refused.
        return command instanceof QueryBlock;
    }
}
