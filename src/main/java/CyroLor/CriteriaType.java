/*
 * Kinds of pass over WHERE criteria; a CriteriaNode keeps one as its type.
 */
package CyroLor;

enum CriteriaType {
    CriteriaWithSubQuery
}
