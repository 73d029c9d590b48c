/*
 * The join kinds; Join.toString writes the name before JOIN.
 */
package CyroLor;

enum JoinType {
    INNER, LEFT, RIGHT, CROSS
}
