package CyroLor;

/**
 * One step of signing a connection in; the steps follow each other in a chain.
 */
public interface Step {
    // The step after this one, or null.
    Step next();
}
