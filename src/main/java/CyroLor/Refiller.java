package CyroLor;

import java.io.IOException;

/**
 * Gives a BitReader its next bits once it is exhausted.
 */
interface Refiller {
    /**
     * Failures of the underlying source come through as IOException.
     */
    void refill() throws IOException;
}
