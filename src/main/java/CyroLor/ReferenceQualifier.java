/*
 * Walks a statement's row sources and fills in a missing catalog or schema on table references
 * from the SchemaContext defaults. Set operations are visited one side at a time. A query block
 * first has its references resolved by a ReferenceResolver; then its FROM table and each joined
 * table are qualified, and the rebuilt join chain is stored back. Update, delete and insert
 * statements have their target table qualified and their inner query visited. Without a context,
 * resolution and recursion still happen but no table is qualified.
 */
package CyroLor;

import java.util.List;

public class ReferenceQualifier extends RowSourceVisitor {

    public ReferenceQualifier(RowSourceVisitor rowSourceVisitor, List<Exception> exceptions) {
        super(rowSourceVisitor, exceptions);
    }

    @Override
    public void visit(RowSource rowSource, SchemaContext context, Statement statement) throws Exception {
        if (rowSource instanceof ObjectDescription) {
            // Both sides get the same context and statement; the set operation itself holds no
            // table to qualify.
            if (rowSource instanceof SetOperation) {
                SetOperation setOp = (SetOperation) rowSource;
                visit(setOp.getLeft(), context, statement);
                visit(setOp.getRight(), context, statement);
                return;
            }
            // Any non-set ObjectDescription reaching here is expected to be a QueryBlock, or this
            // cast throws.
            QueryBlock query = (QueryBlock) rowSource;

            ReferenceResolver referenceResolver = new ReferenceResolver(this, exceptions, context, statement);
            referenceResolver.resolve(rowSource);
            // Qualifying needs the context's default catalog and schema, so with no context the
            // work ends after resolution.
            if (context == null) {
                return;
            }

            TableReference from = query.getTable();
            if (from == null) {
                return;
            }
            // An already resolved FROM table is left as it is, along with its whole join chain.
            if (from.isResolved()) {
                return;
            }

            TableReference newFrom = qualifyTable(from, context);
            // qualifyTable returns the same object when nothing changes, so the identity check
            // avoids rebuilding. When the right table changes, replaceJoin swaps in a new Join
            // with the same type, condition, columns and options. The next link is read from the
            // new table, which carries the old table's join.
            for (Join join = newFrom.getJoin(); join != null;) {

                TableReference right = join.getTable();
                TableReference newTable = qualifyTable(right, context);
                if (newTable != right) {
                    newFrom = JoinUtil.replaceJoin(newFrom, join, new Join(join.getJoinType(), newTable, join.getCondition(), join.getColumns(), join.getOptions()));
                }
                join = newTable.getJoin();
            }
            query.setTable(newFrom);
            return;
        } else if (rowSource instanceof SqlUpdate || rowSource instanceof SqlDelete || rowSource instanceof SqlInsert) {
            // With no context the target table stays unqualified, but the inner query is still
            // visited below.
            if (context != null) {
                rowSource.setTable(qualifyTable(rowSource.getTable(), context));
            }
            ObjectDescription to = null;
            if (rowSource instanceof SqlUpdate) {
                to = ((SqlUpdate) rowSource).getQuery();
            } else if (rowSource instanceof SqlDelete) {
                to = ((SqlDelete) rowSource).getQuery();
            } else {
                to = ((SqlInsert) rowSource).getQuery();
            }
            if (to != null) {
                visit(to, context, statement);
            }
        }
    }

    // Nested tables are visited as sub-queries; other tables get the context's catalog and schema where missing.
    private TableReference qualifyTable(TableReference table, SchemaContext context)
            throws Exception {
        if (table.hasNestedTable()) {

            // The nested table is wrapped in a throwaway QueryBlock with an empty select list so
            // that visit treats it as a query. The visit may replace the block's table.
            QueryBlock subQuery = new QueryBlock(null);
            subQuery.setTable(table.getNestedTable());
            subQuery.setSelectList(new ItemList<SelectItem>());

            visit(subQuery, context, Statement.of(subQuery));
            // The reference is rebuilt only when visit swapped the nested table. The new one has
            // null catalog and schema, keeps name, alias and join, and clears query and hint.
            if (table.getNestedTable() != subQuery.getTable()) {
                table = TableReference.builder(null, null, table.getName()).alias(table.getAlias()).join(table.getJoin()).nestedTable(subQuery.getTable()).query((ObjectDescription) null).hint((TableHint) null).build();
            }
            return table;
        } else if (!table.isTemporary()) {
            String catalog = table.getCatalog();
            String schema = table.getSchema();
            // A table that already has both parts is returned as the same object. Example: catalog
            // "c", schema null and default schema "s" give c.s.name. Only name, alias and join
            // carry over into the rebuilt reference.
            if (catalog == null || schema == null) {
                if (catalog == null) {
                    catalog = context.getDefaultCatalog();
                }
                if (schema == null) {
                    schema = context.getDefaultSchema();
                }
                return TableReference.builder(catalog, schema, table.getName()).alias(table.getAlias()).join(table.getJoin()).build();
            }
        }
        // Temporary tables and fully qualified tables come back unchanged.
        return table;
    }
}
