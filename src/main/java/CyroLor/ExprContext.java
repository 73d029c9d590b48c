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

    // What kind of call a function call is. With distinctNames, COUNT(DISTINCT x) is named
    // COUNT_DISTINCT, as SOQL names it.
    ExprInfo evaluate(FunctionCall call, boolean distinctNames) {
        String name = call.getName().toUpperCase();
        boolean countDistinct = distinctNames && call.isDistinct() && name.equals("COUNT");
        return new ExprInfo(countDistinct ? "COUNT_DISTINCT" : name, call.isAggregate());
    }
}
