package CyroLor;

/**
 * A statement that is part of another statement and has no parent of its own.
 */
public abstract class QueryNode extends SqlCommand {
    protected QueryNode() {
        // A null parent is how the node has no parent of its own.
        super(null);
    }
}
