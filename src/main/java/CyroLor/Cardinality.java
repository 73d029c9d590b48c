package CyroLor;

/**
 * How many values of its field a condition lets through, as far as its form tells: one for an
 * equality, the list's size for IN, the smaller side for AND and both sides for OR.
 */
final class Cardinality {
    private final Predicate predicate;

    Cardinality(Predicate predicate) {
        this.predicate = predicate;
    }

    // unknown is returned where the form does not tell.
    int estimate(int unknown) {
        return count(predicate, unknown);
    }

    /**
     * Inner calls pass -1, so an unknown side is recognizable; the caller's unknown is returned
     * only from the outer call.
     */
    private static int count(Predicate p, int unknown) {
        if (p instanceof InPredicate) {
            InPredicate in = (InPredicate) p;
            // Any other operator, or no value list, leaves the count unknown.
            return in.getOperator() == ComparisonOperator.EQUAL && in.getValueList() != null ? in.getValueList().size() : unknown;
        }
        if (p instanceof ComparisonPredicate) {
            return ((ComparisonPredicate) p).getOperator() == ComparisonOperator.EQUAL ? 1 : unknown;
        }
        if (p instanceof BinaryCondition) {
            BinaryCondition b = (BinaryCondition) p;
            int left = count(b.getLeft(), -1);
            int right = count(b.getRight(), -1);
            if (b.getOperator() == LogicalOperator.And) {
                // AND takes the known side, or the smaller of the two: 3 AND 5 gives 3.
                return left < 0 ? (right < 0 ? unknown : right) : right < 0 ? left : Math.min(left, right);
            }
            // OR adds both sides: 3 OR 5 gives 8. A single unknown side makes the whole result
            // unknown.
            return left < 0 || right < 0 ? unknown : left + right;
        }
        return unknown;
    }
}
