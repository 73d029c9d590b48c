/*
 * Exposes a BitReader as a byte stream: each read returns the next 8 bits, and when the reader
 * reports exhaustion it first asks the Refiller to refill it.
 */
package CyroLor;

import java.io.IOException;
import java.io.InputStream;

class BitInputStream extends InputStream
{	
	private BitReader source = null; 
	private Refiller refiller = null;
	
	public BitInputStream(BitReader source, Refiller refiller) 
	{
		this.source = source; 
		this.refiller = refiller;
	}		
	
	@Override
	public int read()
		throws IOException
	{
		if (source.isExhausted())
		{
			refiller.refill();
		}
		
		return source.readBits(8);
	}
}
