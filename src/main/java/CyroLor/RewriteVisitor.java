/*
 * Applies clause rewrite rules to commands. accepts admits commands the base supports and any
 * ObjectDescription, and visit casts the command to ObjectDescription and rewrites it with the
 * scope taken from settings. Exceptions go into errors instead of being thrown. Set operations
 * recurse into both sides, and any other command gets a fresh ClauseRewriter over a QueryHolder.
 */
package CyroLor;

import java.util.List;

final class RewriteVisitor extends BaseVisitor
{
  private final List<ClauseRule> clauseRules;
  private ConnectionSettings2 settings;

  public RewriteVisitor(final VisitorContext ctx, final ConnectionSettings2 settings, final VisitorOptions options, final List<Exception> errors, final List<ClauseRule> clauseRules)
  {
    super(ctx, options, errors);
    this.clauseRules = clauseRules;
    this.settings = settings;
  }

  @Override
  protected boolean accepts(final SqlCommand command)
  {
    return supportsRewrite(command) || command instanceof ObjectDescription;
  }

  @Override
  public void visit(final SqlCommand command, final TraversalState state)
  {
    try
    {
      // With no settings, the rules run with a null scope.
      ExprContext context = settings == null ? null : settings.scopeFor(command);
      rewrite((ObjectDescription)command, clauseRules, context);
    }
    catch(Exception e)
    {
      errors.add(e);
    }
  }

  static private ObjectDescription rewrite(final ObjectDescription command, final List<ClauseRule> clauseRules, final ExprContext context) throws Exception
  {
    // For example, A UNION B rewrites A and then B, each of which may itself be a set operation,
    // and returns the set operation itself.
    if (command instanceof SetOperation)
    {
      SetOperation cmd = (SetOperation)command;
      ObjectDescription first = cmd.getLeft();
      ObjectDescription second = cmd.getRight();
      rewrite(first, clauseRules, context);
      rewrite(second, clauseRules, context);
      return command;
    }

    ClauseRewriter rewriter = new ClauseRewriter(clauseRules, context);
    rewriter.visit(new QueryHolder(command));

    // A non-composite command that is not a QueryBlock makes this cast fail; the error is
    // collected by visit.
    return (QueryBlock)command;
  }
}
