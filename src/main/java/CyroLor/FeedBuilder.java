/*
 * Feed element that creates a FeedNode named "feed" when constructed and returns that same node
 * from getFeed; cloning is left to the superclass.
 */
package CyroLor;

public class FeedBuilder extends FeedElement 
{ 
	private int lineCount = 0;    
    private int columnCount = 0;    
    private int rowCount = 0;   
    private int offset = 0;
    private FeedNode feed = null; 
    public boolean enabled = false;
    
    public FeedBuilder() 
    {
    	this.feed = new FeedNode();
    	this.feed.setName("feed");
    }

	/** 
     * {@inheritDoc}
     */
    @Override
    public java.lang.Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
 
	public FeedNode getFeed() {
		return this.feed;
	}
}
