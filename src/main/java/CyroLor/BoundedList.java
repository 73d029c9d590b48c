package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of integers that may hold no more than its bound.
 */
class BoundedList {
    final List<Integer> values = new ArrayList<>();
    private final int bound;

    BoundedList(int bound) {
        this.bound = bound;
    }

    void readFrom(StructReader reader) {
        reader.beginList();
        while (reader.hasNext()) {
            // Checked before adding, so exactly bound values are accepted; a bound of 0 accepts
            // only an empty list.
            if (values.size() == bound) {
                throw new IllegalArgumentException("More than " + bound + " values in the list.");
            }
            values.add(reader.readInt());
        }
        reader.endList();
    }
}
