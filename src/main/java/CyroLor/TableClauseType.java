/*
 * The kinds of FROM-clause entry a TableClauseRewriter is asked about.
 */
package CyroLor;

enum TableClauseType {
    SimpleTable, NestedJoin, NestedQuery, JoinPart, TVF, Pivot
}
