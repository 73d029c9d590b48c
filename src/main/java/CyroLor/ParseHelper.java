/*
 * Parses the WHERE, GROUP BY, HAVING, ORDER BY and LIMIT clauses with the given SqlParser. Each
 * clause is optional and is taken only when its keyword comes next. Grouping and having go to a
 * ParseListener, ordering and limit to a ClauseContext, so the methods must be called in clause
 * order.
 */
package CyroLor;

/**
 * The clauses that every statement over rows shares, parsed the same way for each.
 */
final class ParseHelper {
    private ParseHelper() {
    }

    // Null when there is no WHERE clause.
    static Condition parseWhere(SqlParser parser, RowSource statement) throws Exception {
        if (!parser.accept("WHERE")) {
            return null;
        }
        return parser.parseCondition();
    }

    // GROUP BY and HAVING.
    static void parseTrailingClauses(ParseListener listener, SqlParser parser) throws Exception {
        if (parser.accept("GROUP")) {
            parser.expect("BY");
            ExpressionList items = new ExpressionList();
            // At least one expression must follow BY, and each comma adds another.
            do {
                items.add(parser.parseExpression());
            } while (parser.accept(","));
            listener.onGroupBy(items);
        }
        if (parser.accept("HAVING")) {
            listener.onHaving(parser.parseCondition());
        }
    }

    // ORDER BY and LIMIT, which end a query.
    static void completeClauses(ClauseContext context, SqlParser parser) throws Exception {
        if (parser.accept("ORDER")) {
            parser.expect("BY");
            ItemList<OrderItem> items = new ItemList<OrderItem>();
            do {
                SqlExpression e = parser.parseExpression();
                // ASC is optional and means the same as no direction: both leave descending false.
                boolean descending = parser.accept("DESC");
                if (!descending) {
                    parser.accept("ASC");
                }
                items.add(new OrderItem(e, descending));
            } while (parser.accept(","));
            context.onOrderBy(items);
        }
        if (parser.accept("LIMIT")) {
            SqlExpression limit = parser.parseExpression();
            // OFFSET is read only right after LIMIT; without it the offset passed on is null.
            context.onLimit(limit, parser.accept("OFFSET") ? parser.parseExpression() : null);
        }
    }

    // [catalog.][schema.]table [[AS] alias]; the schema given is the default.
    static TableRef parseTableRef(SqlParser parser, String schema) throws Exception {
        String[] parts = parser.parseQualifiedName();
        String name = parts[parts.length - 1];
        // Parts count from the right: a.b.c gives catalog a, schema b and table c, while a lone
        // name takes the default schema and no catalog.
        String tableSchema = parts.length > 1 ? parts[parts.length - 2] : schema;
        String catalog = parts.length > 2 ? parts[parts.length - 3] : null;
        String alias = parser.parseAlias();
        TableReference reference = TableReference.builder(catalog, tableSchema, name).alias(alias).build();
        return TableRef.of(reference, name, alias);
    }
}
