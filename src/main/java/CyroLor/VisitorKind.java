/*
 * Lists a single constant, DistinctFrom, and nothing else.
 */
package CyroLor;

enum VisitorKind {
    DistinctFrom
}
