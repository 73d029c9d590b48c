package CyroLor;

/**
 * An operation that a script calls by name (rsb:call op=...): it reads the inputs of its context
 * and gives its records through it.
 */
public interface SoapCall {
    void execute(RequestContext context) throws SfException;

    /**
     * The name that op= gives in a script to pick this operation.
     */
    String getName();
}
