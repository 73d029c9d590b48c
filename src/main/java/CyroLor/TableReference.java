package CyroLor;

/**
 * A table of the FROM clause: a named table, a nested join in parentheses or a derived table (a
 * query with an alias). The tables joined to it hang from its join, one after the other.
 */
final class TableReference implements QuerySource {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final Join join;
    private final TableReference nestedTable;
    private final ObjectDescription query;
    private final TableHint hint;

    private TableReference(Builder b) {
        catalog = b.catalog;
        schema = b.schema;
        name = b.name;
        alias = b.alias;
        join = b.join;
        nestedTable = b.nestedTable;
        query = b.query;
        hint = b.hint;
    }

    static Builder builder(String catalog, String schema, String name) {
        Builder b = new Builder();
        b.catalog = catalog;
        b.schema = schema;
        b.name = name;
        return b;
    }

    Builder toBuilder() {
        return builder(catalog, schema, name).alias(alias).join(join).nestedTable(nestedTable).query(query).hint(hint);
    }

    String getCatalog() {
        return catalog;
    }

    String getSchema() {
        return schema;
    }

    String getName() {
        return name;
    }

    String getAlias() {
        return alias;
    }

    // How the columns of this table are qualified: by the alias, or else by the name.
    String getReferenceName() {
        return alias != null ? alias : name;
    }

    Join getJoin() {
        return join;
    }

    boolean hasNestedTable() {
        return nestedTable != null;
    }

    TableReference getNestedTable() {
        return nestedTable;
    }

    ObjectDescription getQuery() {
        return query;
    }

    TableHint getHint() {
        return hint;
    }

    // A catalog and a schema are known, so the defaults are not needed.
    boolean isResolved() {
        return catalog != null && schema != null;
    }

    // A derived table lives only as long as the statement.
    boolean isTemporary() {
        return query != null;
    }

    void accept(Visitor visitor) throws Exception {
        if (nestedTable != null) {
            nestedTable.accept(visitor);
        }
        if (query != null) {
            query.visit(visitor);
        }
        if (join != null) {
            join.visit(visitor);
        }
    }

    @Override
    public String toString() {
        return withoutJoin() + (join == null ? "" : join.toString());
    }

    String withoutJoin() {
        String text = query != null ? "(" + query + ")" : nestedTable != null ? "(" + nestedTable + ")"
                : (catalog == null ? "" : catalog + ".") + (schema == null ? "" : schema + ".") + name;
        return text + (alias == null ? "" : " AS " + alias) + (hint == null ? "" : " " + hint);
    }

    static final class Builder {
        private String catalog;
        private String schema;
        private String name;
        private String alias;
        private Join join;
        private TableReference nestedTable;
        private ObjectDescription query;
        private TableHint hint;

        Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        Builder join(Join join) {
            this.join = join;
            return this;
        }

        Builder nestedTable(TableReference nestedTable) {
            this.nestedTable = nestedTable;
            return this;
        }

        Builder query(ObjectDescription query) {
            this.query = query;
            return this;
        }

        Builder hint(TableHint hint) {
            this.hint = hint;
            return this;
        }

        TableReference build() {
            return new TableReference(this);
        }
    }
}
