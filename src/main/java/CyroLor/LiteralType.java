/*
 * The kinds of constant; Literal.evaluate maps each to a value.
 */
package CyroLor;

enum LiteralType {
    STRING, NUMBER, BOOLEAN, NULL
}
