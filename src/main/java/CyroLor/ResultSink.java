package CyroLor;

/**
 * The events of an archive codec, entry by entry. An array argument carries the sink's answer
 * back. StreamEncoder reports its progress through onData.
 */
public interface ResultSink {
    /** An entry begins; skip[0] set skips it. */
    void onFlags(int index, boolean[] skip);

    /** An entry ends. */
    void onCount(int index);

    /** An error on an entry; ignore[0] set goes on. */
    void onText(String entry, int code, int index, String description, boolean[] ignore);

    /** An entry would overwrite names[0]; overwrite[0] decides. */
    void onNames(String[] names, boolean[] overwrite);

    /** Data coded so far, with the entry's name, the byte count and the percent done. */
    void onData(byte[] data, String entry, long bytes, int percent);
}
