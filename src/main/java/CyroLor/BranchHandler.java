/*
 * Reads the 4-byte statement id, removes that statement from the store and closes it, then returns
 * null.
 */
package CyroLor;

/**
 * STMT_CLOSE: the statement is closed and forgotten; MySQL sends no reply.
 */
final class BranchHandler extends CommandHandler {
    private final ValueStore statements;

    BranchHandler(ProtocolServer server, ClientSession session, ValueStore statements) {
        super(server, session);
        this.statements = statements;
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        PreparedStatementInfo info = statements.remove(command.getReader().readInt32());
        // An id the store does not hold is ignored without an error.
        if (info != null) {
            info.close();
        }
        return null;
    }
}
