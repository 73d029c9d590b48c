package CyroLor;

/**
 * A script keyword that takes part in caching the script's output, given the run's context.
 */
public interface Cacheable {
    /**
     * Called with the run's context, and failures come out as SfException.
     */
    void process(RequestContext ctx) throws SfException;
}
