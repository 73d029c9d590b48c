package CyroLor;

import javax.crypto.Cipher;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * AES-GCM, whose authentication tag is kept apart: CMS writes it as the MAC.
 */
class GcmCipher extends CipherEngine {
    private final int tagLength;
    private byte[] tag;

    GcmCipher(Cipher cipher, int tagLength) {
        super(cipher);
        this.tagLength = tagLength;
    }

    /** The last octets; the tag goes to getTag. */
    @Override
    byte[] doFinal(byte[] input, int offset, int length) throws GeneralSecurityException {
        byte[] out = super.doFinal(input, offset, length);
        // The final output ends with the tag: 20 octets with a 16-octet tag give 4 content octets.
        tag = Arrays.copyOfRange(out, out.length - tagLength, out.length);
        return Arrays.copyOf(out, out.length - tagLength);
    }

    /**
     * Null until doFinal has run.
     */
    byte[] getTag() {
        return tag;
    }
}
