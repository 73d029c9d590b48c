package CyroLor;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import java.security.GeneralSecurityException;

/**
 * An encrypting javax.crypto Cipher, fed in pieces.
 */
class CipherEngine {
    protected final Cipher cipher;

    CipherEngine(Cipher cipher) {
        this.cipher = cipher;
    }

    /** At least 1: a stream cipher counts as one-octet blocks. */
    int getBlockSize() {
        return Math.max(1, cipher.getBlockSize());
    }

    int update(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
        // Returns the number of octets written to output, and throws ShortBufferException when
        // output lacks room.
        return cipher.update(input, offset, length, output, outputOffset);
    }

    byte[] doFinal(byte[] input, int offset, int length) throws GeneralSecurityException {
        // Finishes the cipher, adding the padding or the GCM tag.
        return cipher.doFinal(input, offset, length);
    }
}
