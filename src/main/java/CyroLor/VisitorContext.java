package CyroLor;

/**
 * The context of a pass over a statement.
 */
interface VisitorContext extends SchemaContext {
}
