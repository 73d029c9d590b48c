package CyroLor;

/**
 * How many values of an IN list one SOQL query may carry. The driver sends one query, so a list
 * that does not fit is left to the driver's own filter (see InClauseLimiter).
 */
class InRestriction {
    enum Kind {
        // The server needs the whole filter: it is never cut.
        Ultimate,
        // A list of constants, at most limit values.
        RestrictedIn,
        // A list that a sub-query gives when it runs, at most limit values.
        EvaluativeIn,
        // No limit.
        None
    }

    private final Kind kind;
    private final int limit;

    InRestriction(Kind kind, int limit) {
        this.kind = kind;
        this.limit = limit;
    }

    // Limits a list of constants.
    boolean isArrayRestricted() {
        // Ultimate and None answer false to both checks, so only RestrictedIn and EvaluativeIn
        // apply the limit.
        return kind == Kind.RestrictedIn;
    }

    // Limits a list of a sub-query's rows.
    boolean isVectorRestricted() {
        return kind == Kind.EvaluativeIn;
    }

    /**
     * The most values one query may carry; a longer list is left to InClauseLimiter.
     */
    int getLimit() {
        return limit;
    }
}
