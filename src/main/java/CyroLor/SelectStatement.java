/*
 * Parses a query into a statement node. It skips the leading keyword, requires FROM and a table
 * reference, and takes an optional WHERE. The trailing clauses go into a ClauseContext, which also
 * supplies the order-by items, fields and tables. clone builds an empty statement and deep-copies
 * into it, and visitors are taken through the table reference and the WHERE condition only.
 */
package CyroLor;

public class SelectStatement extends RowSource
{
	/**  Conditions, as declared in the WHERE clause */
	private Condition whereClause;
	protected ItemList<OrderItem> orderByItems = new ItemList<OrderItem>();
	protected ItemGroup fieldList;
	protected ItemGroup tableList;

    /**
     * Builds the statement from the command text.
     * @param poParser The parsing object.
     * @param ParentSmt The parent statement, may be null.
     * @throws Exception If an issue is encountered.
     */
	public SelectStatement(SqlParser poParser, ParentStatement ParentSmt)
		throws Exception
	{
		super(ParentSmt);
		// Skip the leading keyword
		poParser.nextToken();
		// Parse the FROM clause
		poParser.expect("FROM");
		parseFromClause(poParser);
		
		// Parse optional WHERE clause
		this.whereClause = ParseHelper.parseWhere(poParser, this);
		
		// Parse the remaining clauses into the context
		ClauseContext contextListener = new ClauseContext(this.getSchema());
		ParseHelper.parseTrailingClauses(contextListener, poParser);
		// The position is saved so that it can be seen whether the parent statement consumed any
		// tokens.
		int piPos = poParser.getPosition();
		if (ParentSmt != null)
			{ ParentSmt.parseChildClauses(poParser, contextListener); }
		// Nothing consumed by the parent: complete the clauses here
		if (piPos == poParser.getPosition())
			{ParseHelper.completeClauses(contextListener, poParser);}
		// Context is now filled
		this.orderByItems = contextListener.getOrderBy();
		this.fieldList = contextListener.getFields();
		this.tableList = contextListener.getTables();
	}

	public SelectStatement(ParentStatement poParentSmt) {
		super(poParentSmt);
	}
	
	@Override
    public Object clone()
    {
    	SelectStatement smt = new SelectStatement((ParentStatement) null);
    	smt.copyFrom(this);
    	return smt;
    }
	
	@Override
	protected void copyFrom(RowSource poClone)
	{
		super.copyFrom(poClone);
		SelectStatement clone = (SelectStatement) poClone;
		// Each member is cloned rather than shared, and a null member stays null in the copy.
		this.whereClause = (clone.whereClause == null ? null : (Condition)clone.whereClause.clone());
		this.orderByItems = (clone.orderByItems == null ? null : (ItemList<OrderItem>)clone.orderByItems.clone());
		this.fieldList = (clone.fieldList == null ? null : (ItemGroup)clone.fieldList.clone());
		this.tableList = (clone.tableList == null ? null : (ItemGroup)clone.tableList.clone());
	}

	@Override
	public void visit(Visitor oe) throws Exception
	{
		// Only the table reference and the WHERE condition are visited; order-by items, fields and
		// tables are not.
		if(this.tableRef != null)
		    this.tableRef.accept(oe);
		if(this.whereClause != null)
		    this.whereClause.visit(oe);
	}
	
	@Override
	public Condition getWhere()
	{
		return this.whereClause;
	}
	
	@Override
	public void setWhere(Condition poCondition)
	{
		this.whereClause = poCondition;
	}
	
    @Override
    public void addWhere(Condition poCondition)
    {
        // New conditions are ANDed onto the existing one with the old condition on the left, so
        // adding b=2 to a=1 gives (a=1) AND (b=2).
        if (this.whereClause == null)
            this.whereClause = poCondition;
        else
            this.whereClause = new BinaryCondition(
                    this.whereClause, LogicalOperator.And, poCondition);
    }

	public ItemList<OrderItem> getOrderBy()
	{
		return this.orderByItems;
	}
	
	public ItemGroup getFields()
	{
		return this.fieldList;
	}

	public ItemGroup getTables()
	{
		return this.tableList;
	}
	
    private void parseFromClause(SqlParser poParser) throws Exception
    {
        Token lpThis = poParser.peekToken();
        
        // Both checks fail before a table reference is parsed, so a statement ending after FROM or
        // going straight to WHERE gets a specific message.
        if (lpThis.isEnd()) {
            throw poParser.error(Messages.get("Expected table name but statement ended prematurely."));
        }
        
        if (lpThis.matches("WHERE")) {
            throw poParser.error(Messages.get("Expected table name before WHERE keyword."));
        }

        TableRef parsedTable = ParseHelper.parseTableRef(poParser, this.getSchema());
        tableAlias = parsedTable.getAlias();
        tableRef = parsedTable.getReference();
    }

}
