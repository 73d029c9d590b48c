/*
 * Rewrites table clauses by rebuilding each one from its parts according to its clause type, and
 * decides which clauses are kept. The enabled flag set at construction affects only aliased nested
 * joins: when it is on, shouldKeep drops them and isNestedJoinDropped reports them, both using the
 * same condition.
 */
package CyroLor;

/**
 * FlagRewriter used for nested join rewrite.
 */
public final class FlagRewriter implements TableClauseRewriter
{   
    /**
     * Rewriter is enabled or not.
     */
    private boolean enabled = false;
    
    /**
     * Ctor.
     * @param enabledFlag Enabled flag.
     */
    public FlagRewriter(boolean enabledFlag)
    {
        this.enabled = enabledFlag;
    }
    
    /**
     * Simple tables and join parts are rebuilt the same way from catalog, schema, name and alias;
     * table-valued functions also keep their arguments; nested joins and nested queries keep their
     * inner join or query plus alias. Any other type, Pivot included, is rebuilt from the table
     * name and alias only, without catalog or schema.
     */
    @Override
    public TableClause rewrite(TableClause clause, TableClauseType type) 
    {
        if (TableClauseType.SimpleTable == type)
        {
            return TableClause.forTable(clause.getCatalog(), clause.getSchema(), clause.getTableName()).withAlias(clause.getAlias()).build();
        }
        else if (TableClauseType.NestedJoin == type)
        {
            return TableClause.forJoin(clause.getNestedJoin()).setAlias(clause.getAlias()).build();
        }
        else if (TableClauseType.NestedQuery == type)
        {
            return TableClause.forQuery(clause.getNestedQuery()).setAlias(clause.getAlias()).build();
        }
        else if (TableClauseType.JoinPart == type)
        {
            return TableClause.forTable(clause.getCatalog(), clause.getSchema(), clause.getTableName()).withAlias(clause.getAlias()).build();
        }
        else if (TableClauseType.TVF == type)
        {
            return TableClause.forTable(clause.getCatalog(), clause.getSchema(), clause.getTableName()).withArguments(clause.getFunctionArguments()).withAlias(clause.getAlias()).build();
        }
        else 
        {
            return TableClause.forName(clause.getTableName()).withAlias(clause.getAlias()).build();
        }
        
    }
    
    /**
     * Checks run in order: an aliased nested join while enabled is dropped, then any Pivot, then
     * any generated clause not marked required; everything else is kept. Example: a required
     * generated clause is kept, and a nested join with a blank alias is kept whatever the flag.
     */
    @Override
    public boolean shouldKeep(TableClause clause, TableClauseType type) 
    {
        if (TableClauseType.NestedJoin == type && enabled && isNotBlank(clause.getAlias()))
        {
            return false;
        }
        else if (type == TableClauseType.Pivot)
        {
            return false;
        }
        else if (clause.isGenerated() && !clause.isRequired())
        {
            return false;
        }
        else 
        {
            return true;
        }
    }
    
    /**
     * Whether an aliased nested join is dropped.
     * @return True for an aliased nested join while the rewriter is enabled.
     */
    @Override
    public boolean isNestedJoinDropped(TableClause clause, TableClauseType type) 
    {
        if (TableClauseType.NestedJoin == type && enabled && isNotBlank(clause.getAlias())) 
        { 
            return true;
        }
        else 
        {  
            return false;
        }
    }
    
    /**
     * Is not blank or not.
     * @param string String.
     * @return The flag indicate 'string' is not blank.
     */
    private static boolean isNotBlank(String string) 
    {        
        // Blankness is decided by SettingsUtil.isBlank.
        return !SettingsUtil.isBlank(string);
    }
}
