/*
 * Builds one self-signed RSA certificate before any test, then checks four things against Bouncy
 * Castle and the JDK. CmsEncryptingStream output is opened with Bouncy Castle's CMS recipients,
 * and a DSA certificate or an unknown cipher identifier must be refused with CmsException.
 * CertificateFingerprint digests are compared with MessageDigest over the same encoding, and
 * ConfirmationResponse is fed OCSP responses built by Bouncy Castle. rsaKeys and rsaCert are
 * shared static state set by makeCertificate, so the tests and the hex helper rely on it running
 * first; refusesDsaCertificate makes its own DSA certificate instead.
 */
package CyroLor;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransAuthEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CMS encryption, OCSP status and fingerprints, on certificates made here.
 */
class CertificateComponentsTest {
    /**
     * Its private key opens the encrypted content and signs the OCSP response; its public key is
     * the one inside rsaCert.
     */
    private static KeyPair rsaKeys;
    private static X509CertificateHolder rsaCert;

    @BeforeAll
    static void makeCertificate() throws Exception {
        rsaKeys = newKeys("RSA");
        rsaCert = certificate(rsaKeys, "SHA256withRSA");
    }

    private static KeyPair newKeys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // The same 2048-bit size is asked of both the RSA and the DSA generator.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Subject and issuer are the same name, so the certificate is self-signed. Validity runs from
     * now for 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Serial 4711 is repeated by the
     * CertificateID in decodesOcspResponseStatus. The subject key identifier extension gives the
     * certificate the identifier that the second encryption case addresses its recipient by.
     */
    private static X509CertificateHolder certificate(KeyPair keys, String signature) throws Exception {
        X500Name name = new X500Name("CN=Recipient, O=Test");
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4711), now,
                new Date(now.getTime() + 86_400_000L), name, keys.getPublic());
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
        return builder.build(new JcaContentSignerBuilder(signature).build(keys.getPrivate()));
    }

    /**
     * Wraps the DER certificate as the only recipient and returns the stream unread. The numeric,
     * empty-string and null arguments are the same for every call. Because nothing is read here,
     * the refusals that tests expect through assertThrows must come from the CmsEncryptingStream
     * constructor.
     */
    private static CmsEncryptingStream encrypt(byte[] input, String text, String alg, boolean oaep, int schemaVersion,
            X509CertificateHolder cert) throws Exception {
        Vector<Cert> recipients = new Vector<>();
        recipients.add(new Cert(cert.getEncoded()));
        return new CmsEncryptingStream(new ByteArrayInputStream(input), text, recipients, 1, alg, 128, oaep, "", "", "",
                schemaVersion, null);
    }

    @Test
    void encryptsToEnvelopedDataThatBouncyCastleOpens() throws Exception {
        // The 25-byte sentence repeated 10,000 times gives 250,000 bytes of ASCII content.
        byte[] input = "Some content to encrypt. ".repeat(10_000).getBytes(StandardCharsets.UTF_8);

        // AES-128-CBC, key by RSA PKCS#1 v1.5, recipient by issuer and serial number.
        byte[] cms = encrypt(input, "", "2.16.840.1.101.3.4.1.2", false, 0, rsaCert).readAllBytes();
        // The single recipient is taken with iterator().next() because encrypt always adds exactly
        // one.
        RecipientInformation recipient = new CMSEnvelopedData(cms).getRecipientInfos().getRecipients().iterator().next();
        assertArrayEquals(input, recipient.getContent(new JceKeyTransEnvelopedRecipient(rsaKeys.getPrivate())));

        // AES-128-GCM, key by RSA-OAEP, recipient by subject key identifier; the text goes first.
        cms = encrypt(input, "Header: 1\r\n\r\n", "2.16.840.1.101.3.4.1.6", true, 1, rsaCert).readAllBytes();
        // GCM output is parsed as authenticated enveloped data, so CMSAuthEnvelopedData and the
        // auth recipient class replace those of the CBC case.
        recipient = new CMSAuthEnvelopedData(cms).getRecipientInfos().getRecipients().iterator().next();
        // Built by decoding and re-encoding UTF-8; the input is ASCII, so the round trip keeps
        // every byte.
        byte[] expected = ("Header: 1\r\n\r\n" + new String(input, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, recipient.getContent(
                new JceKeyTransAuthEnvelopedRecipient(rsaKeys.getPrivate()).setProvider(new BouncyCastleProvider())));
    }

    @Test
    void refusesDsaCertificate() throws Exception {
        // Signed with SHA256withDSA by its own DSA key; only the key type differs from rsaCert.
        X509CertificateHolder dsaCert = certificate(newKeys("DSA"), "SHA256withDSA");
        CmsException e = assertThrows(CmsException.class,
                () -> encrypt(new byte[1], "", "2.16.840.1.101.3.4.1.2", false, 0, dsaCert));
        // Both the code 10199 and the exact message text are compared.
        assertEquals(10199, e.code);
        assertEquals("The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate.",
                e.getMessage());
    }

    @Test
    void refusesUnknownCipher() throws Exception {
        // The unknown identifier must appear quoted in the message.
        CmsException e = assertThrows(CmsException.class, () -> encrypt(new byte[1], "", "1.2.3.4", false, 0, rsaCert));
        assertEquals("Unsupported encryption algorithm \"1.2.3.4\".", e.getMessage());
    }

    @Test
    void fingerprintsCertificate() throws Exception {
        CertificateFingerprint fingerprint = new CertificateFingerprint();
        // With no certificate set, the getter gives an empty string rather than throwing.
        assertEquals("", fingerprint.getSha1());
        fingerprint.certificate = new Cert(rsaCert.getEncoded());
        assertEquals(hex("MD5"), fingerprint.getMd5());
        assertEquals(hex("SHA-1"), fingerprint.getSha1());
        assertEquals(hex("SHA-256"), fingerprint.getSha256());
    }

    /**
     * Lower-case hex without separators, which is HexFormat.of()'s default, of the digest over
     * rsaCert's DER encoding; each fingerprint getter must match this for its algorithm.
     */
    private static String hex(String digest) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(digest).digest(rsaCert.getEncoded()));
    }

    @Test
    void decodesOcspResponseStatus() throws Exception {
        // SHA-1 calculators serve both the responder ID, derived from the public key, and the
        // certificate ID. The certificate ID names rsaCert as its own issuer because it is
        // self-signed, and uses serial 4711 to match it.
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(rsaKeys.getPublic(), digests.get(RespID.HASH_SHA1));
        builder.addResponse(new CertificateID(digests.get(CertificateID.HASH_SHA1), rsaCert, BigInteger.valueOf(4711)),
                CertificateStatus.GOOD);
        // Signed with the same private key. The null chain adds no certificates, and the current
        // time is the produced-at time.
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rsaKeys.getPrivate()), null,
                new Date());

        ConfirmationResponse response = new ConfirmationResponse();
        // A SUCCESSFUL outer response wraps the basic one. decode must give the status text, the
        // response type identifier and exactly the basic response's bytes, with an empty payload.
        response.decode(new Asn1Decoder(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded()));
        assertEquals("OK", response.getStatusMessage());
        assertEquals("1.3.6.1.5.5.7.48.1.1", response.extension.responseType);
        assertArrayEquals(basic.getEncoded(), response.extension.response);
        assertEquals(0, response.payload.length);

        // A fresh object keeps fields from the first decode out of the second. An UNAUTHORIZED
        // response carries no response bytes, so extension stays null.
        response = new ConfirmationResponse();
        response.decode(new Asn1Decoder(new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded()));
        assertEquals("Request unauthorized", response.getStatusMessage());
        assertNull(response.extension);
    }
}
