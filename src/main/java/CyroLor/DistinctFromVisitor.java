/*
 * Runs a DistinctFromRewriter over update, delete, insert, object-description and select row
 * sources. Any exception from the rewrite is added to the shared errors list instead of being
 * thrown, so the visit always returns normally.
 */
package CyroLor;

import java.util.List;

public final class DistinctFromVisitor extends OperatorVisitor {

    public DistinctFromVisitor(SchemaContext schemaMetadata, List<Exception> errors) {
        super(VisitorKind.DistinctFrom, schemaMetadata, errors);
    }

    @Override
    public void visit(RowSource rowSource, Statement statement) {
        try {
            DistinctFromRewriter converter = new DistinctFromRewriter();
            converter.rewrite(new QueryHolder(rowSource));

            return;
        } catch (Exception e) {
            errors.add(e);
            return;
        }
    }

    @Override
    protected boolean accepts(RowSource rowSource) {

        return (rowSource instanceof SqlUpdate || rowSource instanceof SqlDelete || rowSource instanceof SqlInsert || rowSource instanceof ObjectDescription || rowSource instanceof SelectStatement);
    }
}
