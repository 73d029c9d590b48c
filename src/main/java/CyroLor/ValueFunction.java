package CyroLor;

/**
 * A script formatter that is also given its arguments as written (eArgs), beside their values
 * (args); in both the value or name it formats comes first.
 */
public interface ValueFunction {
    /**
     * Returns the formatted text; a failure surfaces as SfException.
     */
    String evaluate(String[] args, String[] eArgs) throws SfException;
}
