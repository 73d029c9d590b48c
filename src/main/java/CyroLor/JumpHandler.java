/*
 * Prepares the client's SQL on the driver's connection. It then keeps the statement in the shared
 * store, with its parameter count and the session collation. Finally it answers with the prepare
 * response packets built from that stored entry.
 */
package CyroLor;

import java.sql.PreparedStatement;

/**
 * STMT_PREPARE: the driver prepares the SQL; the client gets the statement's id and its
 * parameters.
 */
final class JumpHandler extends CommandHandler {
    private final ValueStore statements;

    JumpHandler(ProtocolServer server, ClientSession session, ValueStore statements) {
        super(server, session);
        this.statements = statements;
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        String sql = command.getArgument();
        server.log(2, session.getConnectionId(), Command.commandName(command.getCommand()) + " " + sql);
        PreparedStatement statement = server.connection.prepareStatement(sql);
        // The count comes from the driver's own statement class, so unwrap throws for any other
        // PreparedStatement.
        int parameterCount = statement.unwrap(FinancialForcePreparedStatement.class).getParameterCount();
        PreparedStatementInfo info = statements.add(statement, parameterCount, session.getCollation());
        return new PacketResult(session, PacketWriter.prepareResponsePackets((byte) 1, info, false, session.getCharset(), 2));
    }
}
