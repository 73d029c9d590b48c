package CyroLor;

/**
 * A condition: an expression that is true, false or unknown (null).
 */
public abstract class Condition extends SqlExpression implements UnsupportedEntry {
    // Only true passes a filter; false and unknown do not.
    boolean isTrue(EvaluationContext context) throws Exception {
        // Boolean.TRUE.equals accepts null, so an unknown result counts as not true.
        return Boolean.TRUE.equals(evaluate(context));
    }
}
