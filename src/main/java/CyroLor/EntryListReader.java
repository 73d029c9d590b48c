/*
 * Reads a list from a StructReader into entries, one ListEntry per element; calling again appends
 * without clearing earlier entries.
 */
package CyroLor;

import java.util.Vector;

class EntryListReader
{
    public Vector<ListEntry> entries = new Vector();

    public void readFrom(StructReader reader)
    {
        reader.beginList();

        while (reader.hasNext()) {
            ListEntry entry = new ListEntry();
            entry.read(reader);

            entries.add(entry);
        }

        reader.endList();
    }
}
