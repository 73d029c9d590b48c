package CyroLor;

/**
 * Reads nested lists and records of integers, an element at a time.
 */
interface StructReader {
    void beginList();

    /** Whether the list or record being read has more elements. */
    boolean hasNext();

    void endList();

    void beginRecord();

    /**
     * Reads the next element of the current list or record as an integer.
     */
    int readInt();

    void endRecord();
}
