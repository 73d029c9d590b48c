/*
 * Runs a PPMd compressor as a state machine across successive write calls. State 0 emits a
 * two-byte header that packs order and memory size, allocates the model and falls into state 3,
 * which encodes and copies output into the caller's buffer. State 1 finishes encoding, writing the
 * header and creating the model first if they are still absent. Both finishing paths move to state
 * 2, where writes return 0. Any exception inside, including the allocation failure, surfaces as a
 * CodecException with code 101.
 */
package CyroLor;

class PpmdEncoder extends CompressionCoder 
{
	private boolean headerWritten = false;
	private PpmdModel model;	
	private int order = 16;
	private int memSize = 64;
	
	public PpmdEncoder(int order, int memSize) 
	{
		this.order = order;
		this.memSize = memSize;
		rangeEncoder = new RangeEncoder(); 
		state = 0;        
		totalBytes = 0;
		buffer = new byte[65535];
		bufferPos = 0;
		bufferEnd = 0;
		init();
	}	
	
	@Override
	public int write(byte[] buffer, int offset, int count) 
		throws CodecException 
	{
		try
		{				
			switch(state)
			{
				case 0: // Initial state, write header.
				{
					// Order minus one fills the low four bits and memSize minus one the bits
					// above. For example, order 16 and memSize 64 give 15 | (63 << 4) = 1023,
					// written low byte first as 0xFF and then 0x03.
					int header = (order - 1) | ((memSize - 1) << 4);
					rangeEncoder.encode(header & 0xFF, 8);
					rangeEncoder.encode((header >>> 8) & 0xFF, 8);					
					model = new PpmdModel(order, memSize);
					if (!model.allocate(0L)) 
					{
						throw new CodecException(153, "Memory allocation for PPMd failed.");
					}										
					// Moving to state 3 makes later writes skip the header and allocation.
					state = 3;
					// fall through.
				}
				case 3: // Start encoding.
				{
					headerWritten = true;
					PpmdModel.Source src = (new PpmdModel()).new Source(this); // inner class usage.
					int rc = model.encode(src, rangeEncoder);
					int bytesWritten = copyOutput(buffer, offset, count);					
					// A return code of 1 from the model ends encoding; any other value keeps state
					// 3, so the next write continues encoding.
					if (rc == 1) 
					{ 
						state = 2;
					}
					
					return bytesWritten;										
				}				
				case 1:
				{					
					// headerWritten stops a second header when state 1 follows encoding that
					// already emitted one.
					if (!headerWritten)
					{
						int header = (order - 1) | ((memSize - 1) << 4);
						rangeEncoder.encode(header & 0xFF, 8);
						rangeEncoder.encode((header >>> 8) & 0xFF, 8);
					}
					
					if (model == null)
					{
						model = new PpmdModel(order, memSize);
						if (!model.allocate(0L)) 
						{
							throw new CodecException(153, "Memory allocation for PPMd failed.");
						}
					}
					
					PpmdModel.Source src = (new PpmdModel()).new Source(); // inner class usage.
					model.encode(src, rangeEncoder);						
					int bytesWritten = copyOutput(buffer, offset, count);						
					state = 2;
					headerWritten = false;
					return bytesWritten;
				}				
				default:
				{
					return 0;
				}
			}								
		}
		catch(Exception e)
		{
			throw new CodecException(101, "Error encoding data.");
		}
	}
}
