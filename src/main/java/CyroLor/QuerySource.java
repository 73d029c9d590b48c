package CyroLor;

/**
 * What rows come from: a table, or a query.
 */
interface QuerySource {
}
