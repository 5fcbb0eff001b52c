/* Stand-in for IAIK-JCE (see README): an X.509 certificate, parsed by the JDK. */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate; the JDK's CertificateFactory parses it.
 */
public class X509Certificate {

  private java.security.cert.X509Certificate cert;

  /**
   * Parses the certificate from its DER encoding.
   */
  public X509Certificate(byte[] encoded) throws CertificateException {
    this(new ByteArrayInputStream(encoded));
  }

  /**
   * Parses the certificate from the stream.
   */
  public X509Certificate(InputStream is) throws CertificateException {
    cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509")
        .generateCertificate(is);
  }

  /**
   * Returns the public key.
   */
  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  /**
   * Returns the serial number.
   */
  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  /**
   * Returns the DER encoding of the issuer name.
   */
  public byte[] getIssuerEncoded() {
    return cert.getIssuerX500Principal().getEncoded();
  }

  /**
   * Returns the DER encoding of the certificate.
   */
  public byte[] getEncoded() throws CertificateEncodingException {
    return cert.getEncoded();
  }

  public boolean equals(Object o) {
    return o instanceof X509Certificate && cert.equals(((X509Certificate)o).cert);
  }

  public int hashCode() {
    return cert.hashCode();
  }

  public String toString() {
    return "Subject: " + cert.getSubjectX500Principal() + ", issuer: "
        + cert.getIssuerX500Principal() + ", serial: " + cert.getSerialNumber();
  }
}
