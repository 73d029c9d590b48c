/*
 * Recognizes transaction and lock statements without parsing them further. The constructor peeks
 * at the first token, accepts LOCK, COMMIT, ROLLBACK, UNLOCK, BEGIN, END or TRANSACTION, and
 * throws error code 393220 for anything else. Parsing leaves mode and targets unset, and clone
 * copies them through copyFrom.
 */
package CyroLor;

final class TransactionCommand extends SqlCommand
{
	private String mode;
	private String[] targets;
	
	public TransactionCommand(SqlParser parser, ParentStatement context)
		throws Exception
	{
		super(context);
		Token o = parser.peekToken();

		if (o.matches("LOCK") || o.matches("COMMIT") || o.matches("ROLLBACK") || o.matches("UNLOCK") || o.matches("BEGIN") || o.matches("END") || o.matches("TRANSACTION"))
		{
			return;
		}

		throw QueryErrors.create(new ErrorInfo.Builder().message("Unrecognized keyword: '{0}'.").code(393220).build());
	}

	private TransactionCommand()
	{
		super(null);
	}

	@Override
	public void accept(StatementVisitor stmt)
		throws Exception
	{
	}

	@Override
	public Object clone()
	{
		TransactionCommand cmd = new TransactionCommand();
		cmd.copyFrom(this);
		return cmd;
	}

	@Override
	protected void copyFrom(SqlCommand template)
	{
		super.copyFrom(template);
		TransactionCommand cmd = (TransactionCommand)template;
		this.mode = cmd.mode;
		// The targets array is shared with the template rather than copied.
		this.targets = cmd.targets;
	}
}
