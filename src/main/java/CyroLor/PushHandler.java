/*
 * Ends a client's session on its command, logging the command's name first.
 */
package CyroLor;

/**
 * QUIT: the session ends; MySQL sends no reply.
 */
final class PushHandler extends CommandHandler {

    PushHandler(ProtocolServer server, ClientSession session) {
        super(server, session);
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        // Level 2 selects "info" among the server's level names.
        server.log(2, session.getConnectionId(), Command.commandName(command.getCommand()));
        session.close();
        return null;
    }
}
