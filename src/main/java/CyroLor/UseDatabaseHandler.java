/*
 * Handles the command that switches a session's current database. It logs the command and name; if
 * the session has that database, it sets the session state's current database to the server
 * catalog lookup and replies OK. Otherwise it logs the message and replies with a ServerError
 * naming the database.
 */
package CyroLor;

final class UseDatabaseHandler extends CommandHandler {

    public UseDatabaseHandler(ProtocolServer connection, ClientSession settings) {
        super(connection, settings);
    }

    @Override
    public CommandResult handle(Command statement) throws Exception {
        String dbName = statement.getArgument();
        server.log(2, session.getConnectionId(), Command.commandName(statement.getCommand()) + " " + dbName);
        CommandResult result;
        // An unknown name leaves the current database unchanged.
        if (session.hasDatabase(dbName)) {

            session.getState().currentDatabase = session.getServer().catalogs.lookup(dbName);

            result = new OkResult(session, new OkPacket(0, 0, 0, Messages.get("Database Changed.")), false);
        } else {
            String message = Messages.format("Unknown database '{0}'.", new Object[]{dbName});
            server.log(0, session.getConnectionId(), message);
            result = new ErrorResult(session, new ServerError(1049, "42000", message));
        }

        return result;
    }
}
