package CyroLor;

/**
 * SQLite dialect whose column-alter handling allows only adding a column: toSql and
 * parseAlterAction both reject alter and drop column with an SfException and hand every other
 * statement to SqlDialect. Identifiers are escaped by doubling the end quote, and NEGATE calls and
 * select statements are written by an SqlWriter set to the standard quote style.
 */
public class NativeSqliteDialect extends SqlDialect 
{	
    private static final QuoteStyle  quoteChar =   QuoteStyle.STANDARD;
    
    /**
     * Only an ADD_COLUMN ColumnSourceStatement produces text here, and only the " ADD" clause with
     * its column, not a full ALTER TABLE statement; any other column-source action not listed
     * falls through to the superclass.
     */
    @Override
    public String toSql(SqlCommand aStatement) throws Exception 
    {
        if (aStatement instanceof ColumnSourceStatement)
        {
            ColumnSourceStatement actionStatement = (ColumnSourceStatement)aStatement;
            
            ItemList items = actionStatement.getItems();
            
            if(actionStatement.getSource() == AlterAction.ADD_COLUMN)
            {
                StringBuffer result = new StringBuffer();
                // Exactly one column definition is allowed; zero or several fail instead of
                // emitting a partial clause.
                if(items.size() != 1)
                {
                    throw  new SfException("NativeSqliteDialect", "Add column action must have one column definition.");
                }
                ColumnDefinition column = (ColumnDefinition)items.get(0);
                // The leading space lets the clause be appended directly after preceding text.
                result.append(" ADD");
                result.append(SqlFormatter.formatColumn(column,  quoteChar));
                
                return result.toString();
            }
            else if(actionStatement.getSource() == AlterAction.ALTER_COLUMN)
            {
                throw  new SfException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
            }
            else if(actionStatement.getSource() == AlterAction.DROP_COLUMN)
            {
                throw  new SfException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
            }
        }

        return  super.toSql(aStatement);
    }   

    @Override
    public SqlCommand parseAlterAction(SqlParser parser) throws Exception 
    {
        // Peeking leaves a non-matching token in place for the superclass parser; only ADD is
        // consumed here, and just one column definition is read after it.
        Token nextTok = parser.peekToken();
        if(nextTok.matches("ADD"))
        {        
            parser.nextToken();
            ColumnList columns = new ColumnList<Object>();
            columns.add(parseColumnDefinition(parser));
        
            return new AddColumnStatement(columns, false, false);                
        }
        else if(nextTok.matches("ALTER"))
        {
            throw  new SfException("NativeSqliteDialect", "The Sqlite does not support alter column action.");
            
        }
        else if(nextTok.matches("DROP"))
        {
            throw  new SfException("NativeSqliteDialect", "The Sqlite does not support drop column action.");
        } 
        
        return  super.parseAlterAction(parser);
    }

    /**
     * Empty input, or an empty string for either quote, returns the input unquoted; a null on
     * either side switches both quotes to double quotes. Only the first character of each quote
     * string is used, and every end-quote character inside the identifier is doubled: a"b with
     * default quotes becomes "a""b".
     */
    @Override
    public String quoteIdentifier(String input, String openQuote, String closeQuote) 
    {
        if (PlatformUtils.isEmpty(input))
        {
            return input;
        }
        
        if ((openQuote != null && 0 == openQuote.length()) || (closeQuote != null && 0 == closeQuote.length())) 
        {
            return input;
        }

        if (null == openQuote || null == closeQuote) 
        { 
            openQuote = "\"";
            closeQuote = "\"";
        }

        char startQuote = openQuote.charAt(0);
        char endQuote = closeQuote.charAt(0);

        StringBuilder sb = new StringBuilder();
        sb.append(startQuote);
        // If the identifier contains the character used in the endquote, 
        // replace that with a double occurrence.
        //
        for (int i = 0; i < input.length(); ++i) 
        {
            char c = input.charAt(i);
            if (c == endQuote) 
            {
                sb.append(c); // if the identifier contains endquote, replace it with doubles.
            }
            sb.append(c); // if the identifier doesn't contain endquote, use it as-is here.
        } 

        sb.append(endQuote);
        return sb.toString();
    }

    @Override
    public String toExpressionSql(SqlExpression expr) throws Exception {
        if  ( expr instanceof FunctionCall )
        {
            FunctionCall fc = (FunctionCall)expr;
            // NEGATE calls are written by the formatter with this dialect's quoting.
            if  ( PlatformUtils.equalsIgnoreCase( fc.getName(), "NEGATE" ))
            {
                SqlWriter v = SqlWriter.create(this);
                v.setQuoteStyle ( quoteChar );
                return SqlFormatter.formatFunction( fc, v );
            }
        }
        return  super.toExpressionSql(expr);
    }
    
    /**
     * Visits the whole description with a writer bound to this dialect and standard quoting,
     * instead of using the superclass select conversion.
     */
    @Override
    public String toSelectSql(ObjectDescription op) throws Exception 
    {
        SqlWriter v = SqlWriter.create(this);
        v.setQuoteStyle (quoteChar );
        v.visit(op);
        return v.getSql();
    }
}
