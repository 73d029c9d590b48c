package CyroLor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the column references of a select block against its FROM tables: a column qualified
 * by the name of a table that has an alias is qualified by the alias, as the rows name it. The
 * derived tables are qualified by the pass that owns this resolver.
 */
final class ReferenceResolver implements Visitor {
    private final RowSourceVisitor owner;
    private final List<Exception> errors;
    private final SchemaContext context;
    private final Statement statement;
    private final Map<String, String> aliases = new HashMap<String, String>();

    ReferenceResolver(RowSourceVisitor owner, List<Exception> errors, SchemaContext context, Statement statement) {
        this.owner = owner;
        this.errors = errors;
        this.context = context;
        this.statement = statement;
    }

    void resolve(RowSource rowSource) throws Exception {
        // The aliases are collected before the visit, so every reference can be rewritten against
        // them.
        collect(rowSource.getTable());
        rowSource.visit(this);
    }

    private void collect(TableReference table) throws Exception {
        // Walks the join chain: each table, then the table its join names.
        for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
            if (table.getQuery() != null) {
                // A derived table is resolved by the owner in its own child statement. Its names
                // add no aliases here.
                owner.visit(table.getQuery(), context, Statement.ofChild(statement, table.getQuery()));
            } else if (table.hasNestedTable()) {
                collect(table.getNestedTable());
            } else if (table.getAlias() != null) {
                // Keyed by the lower-case name so matching ignores case. Tables without an alias
                // keep their references as they are.
                aliases.put(table.getName().toLowerCase(), table.getAlias());
            }
        }
    }

    @Override
    public SqlExpression visit(SqlExpression expression) {
        String table = expression.getTableName();
        // Only ColumnField references are rewritten. Other expressions pass unchanged.
        if (expression instanceof ColumnField && table != null && aliases.containsKey(table.toLowerCase())) {
            ((ColumnField) expression).setTableName(aliases.get(table.toLowerCase()));
        }
        return expression;
    }
}
