/*
 * Criteria node for conditions that contain a subquery. accepts admits a row source only when
 * isSubQueryCriteria holds. apply casts the source to ObjectDescription and passes it, the query
 * context and the statement to a new SubQueryVisitor that shares this node's error list.
 */
package CyroLor;

import java.util.List;

final class SubQueryCriteriaNode extends CriteriaNode
{
    public SubQueryCriteriaNode(final QueryContext ctx, final List<Exception> errors) {
        super(CriteriaType.CriteriaWithSubQuery, ctx, errors);
    }
    
    @Override
    public void apply(final RowSource t, final Statement stmt) {
        final SubQueryVisitor visitor = new SubQueryVisitor(CriteriaType.CriteriaWithSubQuery, null, this.errors);
        visitor.visit((ObjectDescription)t, this.context, stmt);
    }
    
    @Override
    protected boolean accepts(final RowSource t) {
        return this.isSubQueryCriteria(t);
    }
}
