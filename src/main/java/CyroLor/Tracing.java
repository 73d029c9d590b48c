package CyroLor;

/**
 * The prefix of the driver's span names.
 */
final class Tracing {
    static final String PREFIX = "financialforce";

    /**
     * Holds only a constant, so it is never instantiated.
     */
    private Tracing() {
    }
}
