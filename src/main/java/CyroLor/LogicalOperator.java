/*
 * The two values, And and Or, that a logical operator takes.
 */
package CyroLor;

enum LogicalOperator {
    And, Or
}
