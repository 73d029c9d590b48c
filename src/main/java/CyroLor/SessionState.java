package CyroLor;

/**
 * What a client has chosen in its session: the database it uses, null until it chooses one.
 */
final class SessionState {
    /**
     * Null until the client chooses a database.
     */
    public String currentDatabase;
}
