package CyroLor;

import java.util.List;

/**
 * A pass that rewrites one kind of operator in the statements it accepts.
 */
public abstract class OperatorVisitor {
    protected final VisitorKind kind;
    protected final SchemaContext schema;
    /**
     * The list belongs to the caller and is held, not copied; every pass given it reports into the
     * same list.
     */
    protected final List<Exception> errors;

    protected OperatorVisitor(VisitorKind kind, SchemaContext schema, List<Exception> errors) {
        this.kind = kind;
        this.schema = schema;
        this.errors = errors;
    }

    /**
     * Called for statements whose row source accepts returned true for.
     */
    public abstract void visit(RowSource rowSource, Statement statement);

    protected abstract boolean accepts(RowSource rowSource);
}
