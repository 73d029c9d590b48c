package CyroLor;

/**
 * Makes the spans that time the driver's calls.
 */
final class Tracer {
    /**
     * One shared tracer; each startSpan gives a new span of that name.
     */
    static final Tracer instance = new Tracer();

    Span startSpan(String name) {
        return new Span(name);
    }
}
