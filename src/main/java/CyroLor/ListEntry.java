/*
 * Reads one record from a StructReader, appending integers until hasNext is false; values is never
 * cleared, so repeated reads accumulate.
 */
package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of integers.
 */
class ListEntry {
    final List<Integer> values = new ArrayList<>();

    void read(StructReader reader) {
        reader.beginRecord();
        while (reader.hasNext()) {
            values.add(reader.readInt());
        }
        reader.endRecord();
    }
}
