/*
 * Holds one FROM table in one of three forms, chosen by the factory that creates it: a named
 * table, a nested join or a nested query. A named table's builder can set an alias and function
 * arguments; a nested form's builder can set only an alias. Each builder fills and returns the one
 * instance it was given. of turns a TableReference into a clause, and toReference turns a clause
 * back into a reference with a join, so a rewrite can chain the tables again.
 */
package CyroLor;

/**
 * One table of a FROM clause as the FROM-clause rewrite sees it: a table (with the arguments of a
 * table function), a nested join or a nested query, and its alias. The parser writes every clause
 * from the statement's text, so none is generated.
 */
final class TableClause {
    private String catalog;
    private String schema;
    private String tableName;
    private String alias;
    /**
     * Set only by forJoin; tableName, catalog and schema then stay null.
     */
    private TableReference nestedJoin;
    private ObjectDescription nestedQuery;
    private ExpressionList functionArguments;

    static TableBuilder forTable(String catalog, String schema, String tableName) {
        TableClause clause = new TableClause();
        clause.catalog = catalog;
        clause.schema = schema;
        clause.tableName = tableName;
        return new TableBuilder(clause);
    }

    /**
     * Catalog and schema stay null, so the name stands unqualified.
     */
    static TableBuilder forName(String tableName) {
        return forTable(null, null, tableName);
    }

    static NestedBuilder forJoin(TableReference nestedJoin) {
        TableClause clause = new TableClause();
        clause.nestedJoin = nestedJoin;
        return new NestedBuilder(clause);
    }

    static NestedBuilder forQuery(ObjectDescription nestedQuery) {
        TableClause clause = new TableClause();
        clause.nestedQuery = nestedQuery;
        return new NestedBuilder(clause);
    }

    // The clause of a table reference, without the tables joined to it.
    static TableClause of(TableReference table) {
        // A nested table is checked before a query, so a reference that has both becomes a
        // nested-join clause; besides the form, only the alias is copied.
        TableClause clause = table.hasNestedTable() ? forJoin(table.getNestedTable()).build()
                : table.getQuery() != null ? forQuery(table.getQuery()).build()
                : forTable(table.getCatalog(), table.getSchema(), table.getName()).build();
        clause.alias = table.getAlias();
        return clause;
    }

    TableReference toReference(Join join) {
        // The join given here, not any earlier one, links the next table; a null join ends the
        // chain.
        return TableReference.builder(catalog, schema, tableName).alias(alias).nestedTable(nestedJoin).query(nestedQuery).join(join).build();
    }

    String getCatalog() {
        return catalog;
    }

    String getSchema() {
        return schema;
    }

    String getTableName() {
        return tableName;
    }

    String getAlias() {
        return alias;
    }

    TableReference getNestedJoin() {
        return nestedJoin;
    }

    ObjectDescription getNestedQuery() {
        return nestedQuery;
    }

    ExpressionList getFunctionArguments() {
        return functionArguments;
    }

    /**
     * Always false: every clause comes from the factories and of.
     */
    boolean isGenerated() {
        return false;
    }

    /**
     * Always true for every clause.
     */
    boolean isRequired() {
        return true;
    }

    /**
     * build returns the instance being filled, so calls after build still change the clause it
     * returned.
     */
    static final class TableBuilder {
        private final TableClause clause;

        private TableBuilder(TableClause clause) {
            this.clause = clause;
        }

        TableBuilder withAlias(String alias) {
            clause.alias = alias;
            return this;
        }

        TableBuilder withArguments(ExpressionList arguments) {
            clause.functionArguments = arguments;
            return this;
        }

        TableClause build() {
            return clause;
        }
    }

    /**
     * Has no withArguments, so a nested join or query never carries function arguments.
     */
    static final class NestedBuilder {
        private final TableClause clause;

        private NestedBuilder(TableClause clause) {
            this.clause = clause;
        }

        NestedBuilder setAlias(String alias) {
            clause.alias = alias;
            return this;
        }

        TableClause build() {
            return clause;
        }
    }
}
