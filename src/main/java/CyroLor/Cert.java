package CyroLor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, checked by the JDK when made.
 */
class Cert {
    private final X509Certificate certificate;

    Cert(byte[] encoded) throws CertificateException {
        // Throws CertificateException when the octets do not parse as an X.509 certificate.
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateException e) {
            // Turned unchecked so that callers need not handle the exception.
            throw new IllegalStateException(e);
        }
    }

    /** The same DER octets, by the name CertificateFingerprint uses. */
    byte[] encoded() {
        return getEncoded();
    }

    /** The subject's distinguished name, RFC 2253 style. */
    String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

    /** The key identifier of the subject key identifier extension, or null when there is none. */
    byte[] getSubjectKeyIdentifier() {
        // getExtensionValue returns the extension value wrapped in one more OCTET STRING, hence
        // the two parses below.
        byte[] extension = certificate.getExtensionValue("2.5.29.14");
        if (extension == null) {
            return null;
        }
        // An OCTET STRING that holds the identifier's OCTET STRING.
        ParseNode outer = new ParseNode();
        outer.parse(extension);
        ParseNode inner = new ParseNode();
        inner.parse(outer.data);
        return inner.data;
    }
}
