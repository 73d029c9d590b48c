/*
 * Forwards every ResultSink callback to an optional wrapped sink and ignores callbacks when no
 * sink is set. It also owns a StreamEncoder whose decode serves transform. The encoder uses this
 * object as its sink and, when no dictionary is given, as its dictionary too.
 */
package CyroLor;

public class ResultForwarder implements ResultSink
{
  private StreamEncoder encoder = null;  
  private ResultSink sink = null;  
  
  public ResultForwarder()  
  {
    // With no sink, every callback is ignored.
    this(null);
  }
  
  public ResultForwarder(ResultSink sink)  
  {
    this(sink, null);
  }
  
  public ResultForwarder(ResultSink sink, Object dictionary) 
  {    
    this.sink = sink;
    try
    {
    	encoder = new StreamEncoder(this, dictionary == null ? this : dictionary);
    	// initializing stays true while the options are applied and is cleared after the try
    	// block.
    	encoder.initializing = true;
    	encoder.setOption(false);
    	encoder.setKey("");
    	encoder.setName("");
    	encoder.setComment("");
    	encoder.setLevel(0);
    }
    catch(CodecException ce)
    {
    }
    
    encoder.initializing = false;
  }	

  /**
   * Decodes text with the encoder; codec failures are rethrown inside WrappedCodecException, which
   * lets transform omit a throws clause.
   */
  public String transform(String text)
  {    
    try
    {
      return encoder.decode(text);
    }
    catch(CodecException e)
    {
      throw new WrappedCodecException(e);
    }    
  }
  
	@Override
	public void onFlags(int level, boolean[] flags) 
	{
		if (sink != null)
		{
		  sink.onFlags(level, flags);
		}
	}

	@Override
	public void onCount(int count) 
	{
		if (sink != null)
		{
		  sink.onCount(count);
		}
	} 

	@Override
	public void onText(String name, int heap, int sequence, String text, boolean[] flags) 
	{
		if (sink != null)
		{
		  sink.onText(name, heap, sequence, text, flags);
		}
	}
	
	@Override
	public void onNames(String[] names, boolean[] flags) 
	{
		if (sink != null)
		{
		  sink.onNames(names, flags);
		}
	}
	
  @Override
  public void onData(final byte[] data, final String heap, final long offset, final int index)
  {
    if (sink != null)
    {
      sink.onData(data, heap, offset, index);
    }
  }
}
