/*
 * BinaryExpression's operators, each with the symbol that toString prints.
 */
package CyroLor;

enum BinaryOperator {
    ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULO("%"), CONCAT("||");

    final String symbol;

    BinaryOperator(String symbol) {
        this.symbol = symbol;
    }
}
