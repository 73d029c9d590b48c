package CyroLor;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES in GCM: the cipher authenticates additional data (the AAD) beside the content.
 */
class GcmAlgorithm extends CipherAlgorithm {
    /**
     * 128 bits unless setTagLength is called before createAeadCipher.
     */
    private int tagBits = 128;

    GcmAlgorithm() {
        super("AES");
        mode = 1;
    }

    /** The length in bits of the authentication tag: CMS passes 128, beside its 16-octet MAC. */
    void setTagLength(int bits) {
        tagBits = bits;
    }

    GcmCipher createAeadCipher(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        Cipher cipher = init(key, new GCMParameterSpec(tagBits, iv));
        // The AAD has to be given before any content; the Cipher refuses it after update.
        cipher.updateAAD(aad);
        // The cipher takes the tag length in bits, GcmCipher in octets: 128 bits gives 16.
        return new GcmCipher(cipher, tagBits / 8);
    }
}
