package CyroLor;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A content cipher by its JCE name; mode 2 is CBC with PKCS#5 padding, mode 1 GCM. RC4 ("ARCFOUR")
 * is a stream cipher and has no mode.
 */
class CipherAlgorithm {
    final String name;
    /**
     * Any value other than 1 means CBC.
     */
    int mode = 2;

    CipherAlgorithm(String name) {
        this.name = name;
    }

    /** An encrypting cipher with this key and IV. */
    CipherEngine createCipher(byte[] key, byte[] iv) throws CryptoException {
        // RC2 takes its effective key bits from the key length: a 16-octet key gives 128.
        AlgorithmParameterSpec spec = name.equals("ARCFOUR") ? null
                : name.equals("RC2") ? new RC2ParameterSpec(key.length * 8, iv)
                : mode == 1 ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
        return new CipherEngine(init(key, spec));
    }

    protected Cipher init(byte[] key, AlgorithmParameterSpec spec) throws CryptoException {
        String transformation = name.equals("ARCFOUR") ? name : name + (mode == 1 ? "/GCM/NoPadding" : "/CBC/PKCS5Padding");
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), spec);
            return cipher;
        } catch (GeneralSecurityException e) {
            // Any JCE failure, whether an unknown transformation or an unsuitable key or IV,
            // becomes a CryptoException.
            throw new CryptoException(e);
        }
    }
}
