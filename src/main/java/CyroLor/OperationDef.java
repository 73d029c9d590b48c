package CyroLor;

/**
 * An operation that a session found by name: the schema script that runs it.
 */
final class OperationDef {
    private final String scriptName;

    /**
     * Fixed once made; only the script name is kept.
     */
    OperationDef(String scriptName) {
        this.scriptName = scriptName;
    }

    String getScriptName() {
        return scriptName;
    }
}
