/*
 * Parses a CREATE USER statement into a user name, a host, a password and an IF NOT EXISTS flag.
 * The constructor consumes tokens in the order the grammar comment gives and hands the user@host
 * part to IdentityParser.
 */
package CyroLor;

final class CreateUserCommand extends SqlCommand 
{
	private String user; 
	private String password; 	
	private boolean ifNotExists = false;
	private String host;
	
	public CreateUserCommand(SqlParser parser) 
		throws Exception
	{
		super(null);
		
		// CREATE USER [IF NOT EXISTS] <user>[@host] IDENTIFIED BY password
		parser.expect("USER");
		
		Token o = parser.peekToken();		
		if (o.matches("IF"))
		{
			parser.nextToken();
			parser.expect("NOT");
			parser.expect("EXISTS");
			// After IF NOT EXISTS, o is the token following EXISTS; IdentityParser reads it.
			o = parser.peekToken();
			ifNotExists = true;
		}
								
		// This check runs on whichever token follows USER or EXISTS, so a bad token is reported
		// with its text and the parser position before IdentityParser reads it.
		if (o.isInvalid()) 
		{
			throw parser.error(Messages.format("Unknown token {0} encountered during parsing at position {1}", o.text, parser.getPosition()));
		}
			
		IdentityParser idParser = new IdentityParser(parser);
		idParser.parse(); // Parses user and hostname.
		user = idParser.getUserName();
		host = idParser.getHostName();		
		parser.expect("IDENTIFIED");
		parser.expect("BY");		
		// The password is the raw text of the next token, whatever kind of token it is.
		password = parser.nextToken().text;							
	}
	
	/**
	 * Bare constructor for clone, which fills the fields directly.
	 */
	public CreateUserCommand()
	{
		super(null);
	}
	
	public String getUser()
	{
		return user;
	}
	
	public boolean isIfNotExists()
	{
		return ifNotExists;
	}
	
	@Override
	public void accept(StatementVisitor stmt)
		throws Exception
	{
	}				
	
	@Override
	public Object clone()
	{
		CreateUserCommand cmd = new CreateUserCommand();
		cmd.user = user; 
		cmd.password = password;
		cmd.ifNotExists = ifNotExists;
		return cmd;
	}	
}
