package CyroLor;

/**
 * A script formatter that works on its argument values alone, such as abs.
 */
public interface Function {
    /**
     * args holds the argument values in call order; failures are thrown as SfException.
     */
    String evaluate(String[] args) throws SfException;
}
