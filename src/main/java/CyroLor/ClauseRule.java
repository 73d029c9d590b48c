package CyroLor;

/**
 * A rule of the rewrite pass: which entries it takes and what stands in their place.
 */
interface ClauseRule {
    boolean matches(FieldEntry field);

    /**
     * What stands in place of an entry that this rule matches.
     */
    SqlExpression rewrite(FieldEntry field) throws Exception;
}
