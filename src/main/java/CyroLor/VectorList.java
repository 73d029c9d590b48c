package CyroLor;

/**
 * The values of an IN list that come from its sub-query's rows, put there at each run.
 */
final class VectorList extends ExpressionList {
}
