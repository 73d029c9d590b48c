package CyroLor;

/**
 * Reads one element: its tag first, then its content octets.
 */
interface ValueReader {
    /** The next element's tag, not read yet. */
    int getTag();

    /**
     * The content octets of the element whose tag getTag gave.
     */
    byte[] getBytes();
}
