package CyroLor;

/**
 * A step that signs the connection in with an OAuth grant of its own, when InitiateOAuth is
 * REFRESH or GETANDREFRESH; the steps follow each other.
 */
abstract class GrantStep implements Step {
    protected final ServiceContext connection;
    private final Step next;

    /**
     * next() returns this as given, so the order of the steps is fixed when they are built.
     */
    GrantStep(ServiceContext connection, Step next) {
        this.connection = connection;
        this.next = next;
    }

    @Override
    public Step next() {
        return next;
    }

    // An access token of this step's grant; null when the connection lacks what the grant needs.
    abstract String token() throws SfException;

    // A request on the connection alone, for the token endpoint.
    protected RequestContext request() {
        // The empty RecordMap leaves the token request with no statement parameters, only what the
        // connection itself carries.
        return new RequestContext(new RequestOptions(connection, new RecordMap()));
    }

    // A refused grant fails as a refused login, which TokenState reads as a revoked token.
    protected static SfException refused(SfException error) {
        return ExceptionUtil.invalidLogin(error);
    }
}
