/*
 * Holds one record read in a fixed order (version, field list, value list), framed by beginRecord
 * and endRecord.
 */
package CyroLor;

class ReadState
{
	public int version = 0;
	public FieldList fieldList = new FieldList();
	public BoundedList valueList = new BoundedList(49);

	public ReadState() 
	{
	}
	
	public void readFrom(StructReader reader)
	{
		reader.beginRecord();
		
		version = reader.readInt();	
		fieldList.readFrom(reader);
		valueList.readFrom(reader);
		
		reader.endRecord();
	}
}
