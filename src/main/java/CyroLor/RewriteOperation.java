/*
 * Three rewrite kinds, one each for GROUP BY, HAVING and ORDER BY.
 */
package CyroLor;

enum RewriteOperation {
    ReplaceAliasInGroupBy, ReplaceAliasInHaving, ReplaceAliasInOrderBy
}
