package CyroLor;

import java.util.List;

/**
 * A visitor class that goes through the GROUP BY, HAVING or ORDER BY clause
 * and replaces column references with the column aliases.
 */
public final class AliasReplacementVisitor extends ClauseRewriteVisitor {

  /**
   * Creates a new AliasReplacementVisitor.
   *
   * @param baseQuery the base query
   * @param errorList the list of errors to use for any errors encountered.
   * @param operation the replacement to perform.
   */
  public AliasReplacementVisitor(QueryContext baseQuery,
      List<Exception> errorList, RewriteOperation operation) {
    super(operation, baseQuery, errorList);
  }

  @Override
  public void visit(RowSource rowSource,
                                    Statement parentQuery) {
    // HAVING is the default for any operation other than the GROUP BY and ORDER BY replacements.
    ClauseType statementType = ClauseType.HAVING;
    if (operation == RewriteOperation.ReplaceAliasInGroupBy) {
      statementType = ClauseType.GROUPBY;
    } else if (operation == RewriteOperation.ReplaceAliasInOrderBy) {
      statementType = ClauseType.ORDERBY;
    }
    // A new replacer is built for each visited row source and shares the visitor's error list.
    final AliasReplacer visitor = new AliasReplacer(null,
        errors, statementType);
    visitor.replace(rowSource, baseQuery, parentQuery);
  }

  @Override
  protected boolean shouldVisit(RowSource rowSource) {
    // Row sources that isEligible rejects are skipped and never reach visit().
    return isEligible(rowSource);
  }
}
