package CyroLor;

/**
 * Handles one client command of the remoting server. The answer is null when the command has
 * no reply (QUIT, STMT_SEND_LONG_DATA, STMT_CLOSE).
 */
interface OpcodeHandler {
    /**
     * Callers must send nothing when the result is null.
     */
    CommandResult handle(Command command) throws Exception;
}
