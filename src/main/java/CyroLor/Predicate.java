package CyroLor;

/**
 * An expression as the push-down looks at it: a condition, or an aggregate that may go to the
 * server in its place.
 */
interface Predicate {
    default Cardinality getCardinality() {
        // Each call makes a new Cardinality; none is cached.
        return new Cardinality(this);
    }
}
