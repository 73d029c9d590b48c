package CyroLor;

/**
 * What kind of call a function call is: its name as SOQL knows it and whether it aggregates.
 */
final class ExprInfo {
    private final String functionName;
    private final boolean aggregate;

    ExprInfo(String functionName, boolean aggregate) {
        this.functionName = functionName;
        this.aggregate = aggregate;
    }

    String getFunctionName() {
        return functionName;
    }

    boolean isAggregate() {
        return aggregate;
    }
}
