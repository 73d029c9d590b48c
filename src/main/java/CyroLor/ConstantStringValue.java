package CyroLor;

/**
 * A constant as it was written in the statement.
 */
interface ConstantStringValue {
    /**
     * The constant's source text, not a value parsed from it.
     */
    String getValue();
}
