/*
 * Reads the statement id as a four-byte integer, looks the statement up in the store under the
 * command's name, clears its long data, and answers with an all-zero OK packet.
 */
package CyroLor;

/**
 * STMT_RESET: the long data sent for the statement is dropped.
 */
final class HaltHandler extends CommandHandler {
    private final ValueStore statements;

    HaltHandler(ProtocolServer server, ClientSession session, ValueStore statements) {
        super(server, session);
        this.statements = statements;
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        statements.get(command.getReader().readInt32(), "mysqld_stmt_reset").clearLongData();
        return new OkResult(session, new OkPacket(0, 0, 0, ""), false);
    }
}
