package CyroLor;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES in GCM: the cipher authenticates additional data (the AAD) beside the content.
 */
class GcmAlgorithm extends CipherAlgorithm {
    private int tagBits = 128;

    GcmAlgorithm() {
        super("AES");
        mode = 1;
    }

    /**
     * The length in bits of the authentication tag, not of the key: the key's length is its own,
     * and CMS passes 128 here beside its 16-octet MAC.
     */
    void setKeyLength(int bits) {
        tagBits = bits;
    }

    GcmCipher createAeadCipher(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        Cipher cipher = init(key, new GCMParameterSpec(tagBits, iv));
        cipher.updateAAD(aad);
        return new GcmCipher(cipher, tagBits / 8);
    }
}
