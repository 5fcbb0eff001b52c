package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.IOException;

/**
 * Certificates and revocation information of the originator of an EnvelopedData or
 * AuthEnvelopedData:
 * <pre>
 * OriginatorInfo ::= SEQUENCE {
 *   certs [0] IMPLICIT CertificateSet OPTIONAL,
 *   crls [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 * </pre>
 */
public class OriginatorInfo {

  /** The certificates; empty if there are none. */
  private CertificateSet certificateSet_ = new CertificateSet();
  /** The revocation information; empty if there is none. */
  private RevocationInfoChoices revocationInfoChoices_ = new RevocationInfoChoices();

  /**
   * Creates an empty OriginatorInfo.
   */
  public OriginatorInfo() {
  }

  /**
   * Reads an OriginatorInfo; the stream is positioned on it, its implicit tag already
   * turned into the SEQUENCE tag.
   *
   * @param is the stream
   * @exception IOException if reading fails
   * @exception CMSParsingException if it is no OriginatorInfo
   */
  public OriginatorInfo(DerInputStream is) throws IOException, CMSParsingException {
    try {
      ASN1Object seq = DerCoder.decode(is);
      if (!seq.isA(ASN.SEQUENCE)) {
        throw new CMSParsingException("OriginatorInfo is no SEQUENCE!");
      }
      for (int i = 0; i < seq.countComponents(); i++) {
        ASN1Object field = seq.getComponentAt(i);
        int tag = field instanceof CON_SPEC ? ((CON_SPEC)field).getTag() : -1;
        if (tag == 0) {
          certificateSet_ = new CertificateSet((ASN1Object)field.getValue());
        } else if (tag == 1) {
          revocationInfoChoices_ = new RevocationInfoChoices((ASN1Object)field.getValue());
        } else {
          throw new CMSParsingException("Invalid OriginatorInfo field: " + field.getAsnType());
        }
      }
    } catch (CodingException ex) {
      throw new CMSParsingException("Cannot parse OriginatorInfo: " + ex.getMessage());
    }
  }

  /**
   * Sets the originator certificates.
   *
   * @param certificates the certificates
   */
  public void setCertificates(X509Certificate[] certificates) {
    certificateSet_ = new CertificateSet(certificates);
  }

  /**
   * Whether this OriginatorInfo holds neither certificates nor revocation information.
   *
   * @return true if it is empty
   */
  public boolean isEmpty() {
    return certificateSet_.isEmpty() && revocationInfoChoices_.isEmpty();
  }

  /**
   * Returns the certificate that the given identifier names.
   *
   * @param certificateIdentifier the identifier
   * @return the certificate, or null if none is included
   */
  public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) {
    X509Certificate[] certificates = certificateSet_.getCertificates();
    for (int i = 0; i < certificates.length; i++) {
      if (certificateIdentifier.identifiesCert(certificates[i])) {
        return certificates[i];
      }
    }
    return null;
  }

  /**
   * Returns the certificates.
   *
   * @return the CertificateSet, empty if there are no certificates
   */
  public CertificateSet getCertificateSet() {
    return certificateSet_;
  }

  /**
   * Returns the revocation information.
   *
   * @return the RevocationInfoChoices, empty if there is none
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices_;
  }

  /**
   * Returns this OriginatorInfo as ASN.1 SEQUENCE, without its implicit tag.
   *
   * @return the SEQUENCE
   * @exception CMSException if a certificate cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    SEQUENCE seq = new SEQUENCE();
    if (!certificateSet_.isEmpty()) {
      seq.addComponent(new CON_SPEC(0, certificateSet_.toASN1Object(), true));
    }
    if (!revocationInfoChoices_.isEmpty()) {
      seq.addComponent(new CON_SPEC(1, revocationInfoChoices_.toASN1Object(), true));
    }
    return seq;
  }

  /**
   * Returns the certificates and the revocation information as a string.
   *
   * @return the string representation
   */
  public String toString() {
    StringBuffer fields = new StringBuffer();
    if (!certificateSet_.isEmpty()) {
      fields.append("certificates: {\n");
      Utils.printIndented(certificateSet_.toString(), false, fields);
      fields.append("}\n");
    }
    if (!revocationInfoChoices_.isEmpty()) {
      fields.append("crls: ").append(revocationInfoChoices_).append("\n");
    }
    StringBuffer sb = new StringBuffer("{\n");
    Utils.printIndented(fields.toString(), false, sb);
    return sb.append("}").toString();
  }

}
