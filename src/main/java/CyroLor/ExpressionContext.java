package CyroLor;

/**
 * What a condition is written against: the query's bridge (its object, fields and optimizer), and
 * the condition that the written part belongs to, which an error names.
 */
final class ExpressionContext {
    private final QueryBridge bridge;
    private final Condition root;

    // bridge is null where no query stands behind the condition: values are then typed by themselves.
    ExpressionContext(QueryBridge bridge, Condition root) {
        this.bridge = bridge;
        this.root = root;
    }

    QueryBridge getBridge() {
        return bridge;
    }

    Condition getRoot() {
        return root;
    }
}
