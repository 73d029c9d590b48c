/*
 * Names the clauses GROUP BY, HAVING, ORDER BY and WHERE.
 */
package CyroLor;

enum ClauseType {
    GROUPBY, HAVING, ORDERBY, Where
}
