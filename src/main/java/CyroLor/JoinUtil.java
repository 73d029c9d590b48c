package CyroLor;

/**
 * Table references are built once and not changed, so replacing a join rebuilds the chain of
 * tables from the first one down to the table that holds the join.
 */
final class JoinUtil {
    private JoinUtil() {
    }

    static TableReference replaceJoin(TableReference from, Join oldJoin, Join newJoin) {
        Join join = from.getJoin();
        // At the end of the chain the table is returned unchanged.
        if (join == null) {
            return from;
        }
        // Joins are compared by identity, not equals. A copy keeps the old join's type, condition,
        // columns and options over the rebuilt table.
        Join replaced = join == oldJoin ? newJoin
                : new Join(join.getJoinType(), replaceJoin(join.getTable(), oldJoin, newJoin), join.getCondition(),
                        join.getColumns(), join.getOptions());
        return from.toBuilder().join(replaced).build();
    }
}
