package CyroLor;

/**
 * Where the pages of a query come from: the schema script and the method it runs, such as
 * SYS_DATA.RSD with GET.
 */
final class QueryInfo {
    /**
     * Both are fixed when the info is made.
     */
    private final String scriptName;
    private final String method;

    QueryInfo(String scriptName, String method) {
        this.scriptName = scriptName;
        this.method = method;
    }

    String getScriptName() {
        return scriptName;
    }

    String getMethod() {
        return method;
    }
}
