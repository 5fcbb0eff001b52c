package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * A certificate identified by the name of its issuer and its serial number:
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber extends CertificateIdentifier {

  /** The issuer name. */
  private ASN1Object issuer_;
  /** The DER encoding of the issuer name. */
  private byte[] issuerEncoded_;
  /** The serial number. */
  private BigInteger serialNumber_;

  /**
   * Creates the IssuerAndSerialNumber of the given certificate.
   *
   * @param cert the certificate
   * @exception IllegalArgumentException if the issuer name of the certificate does not decode
   */
  public IssuerAndSerialNumber(X509Certificate cert) {
    issuerEncoded_ = cert.getIssuerEncoded();
    try {
      issuer_ = DerCoder.decode(issuerEncoded_);
    } catch (CodingException ex) {
      throw new IllegalArgumentException("Cannot decode the issuer name: " + ex.getMessage());
    }
    serialNumber_ = cert.getSerialNumber();
  }

  /**
   * Decodes an IssuerAndSerialNumber.
   *
   * @param obj the IssuerAndSerialNumber SEQUENCE
   * @exception CodingException if it is no IssuerAndSerialNumber
   */
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !obj.getComponentAt(0).isA(ASN.SEQUENCE) || !obj.getComponentAt(1).isA(ASN.INTEGER)) {
      throw new CodingException("No IssuerAndSerialNumber!");
    }
    issuer_ = obj.getComponentAt(0);
    issuerEncoded_ = DerCoder.encode(issuer_);
    serialNumber_ = (BigInteger)obj.getComponentAt(1).getValue();
  }

  /**
   * Returns the type of this identifier.
   *
   * @return {@link KeyIdentifier#ISSUER_AND_SERIALNUMBER}
   */
  public int getKeyIdType() {
    return ISSUER_AND_SERIALNUMBER;
  }

  /**
   * Whether this identifier names the given certificate.
   *
   * @param cert the certificate
   * @return true if its issuer and serial number are these
   */
  public boolean identifiesCert(X509Certificate cert) {
    return Arrays.equals(issuerEncoded_, cert.getIssuerEncoded())
        && serialNumber_.equals(cert.getSerialNumber());
  }

  /**
   * Returns this IssuerAndSerialNumber as ASN.1 SEQUENCE.
   *
   * @return the SEQUENCE
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(issuer_);
    seq.addComponent(new INTEGER(serialNumber_));
    return seq;
  }

  /**
   * Compares by the DER encoding of the issuer name and the serial number.
   *
   * @param obj the object to compare with
   * @return true if it is an equal IssuerAndSerialNumber
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof IssuerAndSerialNumber)) {
      return false;
    }
    IssuerAndSerialNumber other = (IssuerAndSerialNumber)obj;
    return Arrays.equals(issuerEncoded_, other.issuerEncoded_)
        && serialNumber_.equals(other.serialNumber_);
  }

  /**
   * Returns a hash code of the issuer name and the serial number.
   *
   * @return the hash code
   */
  public int hashCode() {
    return Arrays.hashCode(issuerEncoded_) ^ serialNumber_.hashCode();
  }

  /**
   * Returns the issuer name and the serial number as a string.
   *
   * @return the string representation
   */
  public String toString() {
    String issuer;
    try {
      issuer = new X500Principal(issuerEncoded_).getName();
    } catch (IllegalArgumentException ex) {
      issuer = Util.toString(issuerEncoded_, 0, issuerEncoded_.length);
    }
    return "IssuerAndSerialNumber: issuer: " + issuer + ", serial number: 0x"
        + serialNumber_.toString(16);
  }

}
