package CyroLor;

/**
 * A sign-in step that keeps what it got with OAuth, and forgets it on a reset so that it asks
 * again.
 */
public interface ResettableStep extends Step {
    /**
     * After this, the step asks for a new token the next time it runs.
     */
    void resetOAuth() throws Exception;
}
