package CyroLor;

import java.util.List;

/**
 * A pass over a statement's row sources. Errors go to the shared list, so the other passes
 * still run and every error is reported together.
 */
public abstract class RowSourceVisitor {
    // The pass that this one runs under, or null at the top.
    protected final RowSourceVisitor parent;
    protected final List<Exception> exceptions;

    protected RowSourceVisitor(RowSourceVisitor parent, List<Exception> exceptions) {
        this.parent = parent;
        this.exceptions = exceptions;
    }

    /**
     * Problems go into exceptions rather than being thrown, so the other passes still run.
     */
    public abstract void visit(RowSource rowSource, SchemaContext context, Statement statement) throws Exception;
}
