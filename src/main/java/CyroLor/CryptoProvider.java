package CyroLor;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * The CMS code's crypto on javax.crypto: key wrapping for a recipient, and the content ciphers.
 */
class CryptoProvider {
    /**
     * Encrypts the content key with an RSA key: RSAES-OAEP when oaep is set, with the digest,
     * the MGF1 digest ("sha1", "sha256"...) and the label given, else PKCS#1 v1.5. An EC key cannot
     * carry a key by transport and is refused.
     */
    static byte[] wrapKey(Object key, byte[] contentKey, boolean oaep, byte[] label, String digest, String mgf) throws CryptoException {
        // A null key, or any key other than RsaPublicKey, is refused.
        if (!(key instanceof RsaPublicKey)) {
            throw new CryptoException("Only RSA keys can carry the content key, not " + key + ".");
        }
        RsaPublicKey rsa = (RsaPublicKey) key;
        try {
            // With signum 1, the modulus and exponent bytes are read as unsigned. A first byte of
            // 0x80 or above is therefore not taken as a negative number.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, rsa.modulus), new BigInteger(1, rsa.exponent)));
            Cipher cipher;
            if (oaep) {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                // The label goes in as the OAEP PSource. Both digest names are translated to JCE
                // names.
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(jceDigest(digest), "MGF1",
                        new MGF1ParameterSpec(jceDigest(mgf)), new PSource.PSpecified(label)));
            } else {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }
            return cipher.doFinal(contentKey);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    // "sha256" is the JDK's "SHA-256".
    private static String jceDigest(String digest) {
        // For example, "sha1" becomes "SHA-1".
        return digest.toUpperCase().replace("SHA", "SHA-");
    }

    /** "3des", "des", "rc2", "rc4", "aes" (CBC) or "aes-gcm". */
    static CipherAlgorithm getAlgorithm(String name) throws CryptoException {
        // Names are matched exactly and are case-sensitive, so "AES" is unknown.
        switch (name) {
            case "3des":
                return new CipherAlgorithm("DESede");
            case "des":
                return new CipherAlgorithm("DES");
            case "rc2":
                return new CipherAlgorithm("RC2");
            case "rc4":
                // ARCFOUR is the JCE name for RC4.
                return new CipherAlgorithm("ARCFOUR");
            case "aes":
                return new CipherAlgorithm("AES");
            case "aes-gcm":
                return new GcmAlgorithm();
            default:
                throw new CryptoException("Unknown cipher: " + name);
        }
    }

    /** 2 for CBC, 1 for GCM. */
    static void setMode(CipherAlgorithm algorithm, int mode) {
        // The mode is set on the object passed in.
        algorithm.mode = mode;
    }
}
