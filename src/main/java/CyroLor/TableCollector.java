package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables that a statement reads: those of its FROM clause with their joins, of nested joins
 * and of derived tables, and of both sides of a set operation.
 */
final class TableCollector {
    private TableCollector() {
    }

    static List<TableReference> collectTables(Object tree) {
        List<TableReference> tables = new ArrayList<TableReference>();
        // The left side's tables come first, then the right's. Any other kind of tree gives an
        // empty list.
        if (tree instanceof SetOperation) {
            tables.addAll(collectTables(((SetOperation) tree).getLeft()));
            tables.addAll(collectTables(((SetOperation) tree).getRight()));
        } else if (tree instanceof RowSource) {
            add(((RowSource) tree).getTable(), tables);
        }
        return tables;
    }

    private static void add(TableReference table, List<TableReference> tables) {
        // Follows the join chain, each join leading to the next table.
        for (; table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
            // A derived table contributes the tables inside it, not itself. Only named tables
            // reach the list, and a table named twice is listed twice.
            if (table.getQuery() != null) {
                tables.addAll(collectTables(table.getQuery()));
            } else if (table.hasNestedTable()) {
                add(table.getNestedTable(), tables);
            } else {
                tables.add(table);
            }
        }
    }
}
