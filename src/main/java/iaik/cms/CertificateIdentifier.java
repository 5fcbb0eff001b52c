package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A KeyIdentifier that names a certificate, whose public key is the key identified.
 */
public abstract class CertificateIdentifier extends KeyIdentifier {

  /**
   * Whether this identifier names the given certificate.
   *
   * @param cert the certificate
   * @return true if it does
   */
  public abstract boolean identifiesCert(X509Certificate cert);

}
