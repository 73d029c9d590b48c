/*
 * Parses DROP DATABASE or DROP USER, recording the target kind and the name read after an optional
 * IF EXISTS; clone copies those two fields.
 */
package CyroLor;

/**
 * The type of statement used to drop databases or users in a SQL engine.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
final class DropDatabaseOrUserStatement extends RowSource {

	private DropTarget kind;
	private String name;

	public DropDatabaseOrUserStatement() {
		super(null);
	}

	public DropDatabaseOrUserStatement(SqlParser p) throws Exception {
		super(null);

		Token token = p.nextToken();
		String t = token.text;

		if (token.matches("DATABASE")) {
			kind = DropTarget.DATABASE;
		} else if (token.matches("USER")) {
			kind = DropTarget.USER;
		} else {
			// Any other token fails, and the message carries its text and the parser position.
			throw p
					.error(Messages.format("Unknown token {0} encountered during parsing at position {1}",
							t, p.getPosition()));
		}

		// IF EXISTS is consumed but not recorded in any field.
		if (p.peekToken().matches("IF")) {
			p.nextToken();
			p.expect("EXISTS");
		}
		NameParser cp = new NameParser(p);
		cp.parse();
		name = cp.getName();
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception {
		// Nothing to visit.
	}

	@Override
	public Object clone() {
		DropDatabaseOrUserStatement copy = new DropDatabaseOrUserStatement();
		copy.kind = kind;
		copy.name = name;
		return copy;
	}
}
