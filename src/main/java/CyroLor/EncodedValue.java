/*
 * Decodes one value: tag 128 stores the reader's raw bytes, any other tag decodes a nested
 * StructValue.
 */
package CyroLor;

class EncodedValue 
{
   public void decode(ValueReader reader)
   {
      if (reader.getTag() == 128)
         rawBytes = reader.getBytes();
      else
      {
         structValue = new StructValue();
         structValue.decode(reader);
      }
   }
   
   public StructValue structValue = null;
   public byte[] rawBytes = null;
}
