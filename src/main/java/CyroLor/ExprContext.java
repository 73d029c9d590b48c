package CyroLor;

/**
 * The scope that the expressions of a command are rewritten and evaluated in: the connection's
 * settings and the command.
 */
final class ExprContext {
    private final ConnectionSettings2 settings;
    private final SqlCommand command;

    ExprContext(ConnectionSettings2 settings, SqlCommand command) {
        this.settings = settings;
        this.command = command;
    }

    ConnectionSettings2 getSettings() {
        return settings;
    }

    SqlCommand getCommand() {
        return command;
    }
}
