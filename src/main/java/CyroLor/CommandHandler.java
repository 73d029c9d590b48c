package CyroLor;

/**
 * The base of the handlers of one client's commands: the server and the client's session.
 */
abstract class CommandHandler implements OpcodeHandler {
    protected final ProtocolServer server;
    protected final ClientSession session;

    /**
     * Both are fixed for the handler's life.
     */
    CommandHandler(ProtocolServer server, ClientSession session) {
        this.server = server;
        this.session = session;
    }
}
