package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * The certificates of an OriginatorInfo:
 * <pre>
 * CertificateSet ::= SET OF CertificateChoices
 *
 * CertificateChoices ::= CHOICE {
 *   certificate Certificate,
 *   extendedCertificate [0] IMPLICIT ExtendedCertificate,  -- Obsolete
 *   v1AttrCert [1] IMPLICIT AttributeCertificateV1,        -- Obsolete
 *   v2AttrCert [2] IMPLICIT AttributeCertificateV2,
 *   other [3] IMPLICIT OtherCertificateFormat }
 * </pre>
 * Plain certificates are parsed; the other choices are kept as they are.
 */
public class CertificateSet {

  /** The entries: X509Certificates and the other choices as ASN1Objects. */
  private Vector entries_ = new Vector();

  /**
   * Creates an empty CertificateSet.
   */
  CertificateSet() {
  }

  /**
   * Creates a CertificateSet of the given certificates.
   *
   * @param certificates the certificates
   */
  CertificateSet(X509Certificate[] certificates) {
    for (int i = 0; i < certificates.length; i++) {
      entries_.addElement(certificates[i]);
    }
  }

  /**
   * Parses the CertificateChoices of a CertificateSet.
   *
   * @param set the constructed value holding the CertificateChoices
   * @exception CodingException if an entry cannot be read
   * @exception CMSParsingException if an entry is no CertificateChoices
   */
  CertificateSet(ASN1Object set) throws CodingException, CMSParsingException {
    for (int i = 0; i < set.countComponents(); i++) {
      ASN1Object entry = set.getComponentAt(i);
      if (entry.isA(ASN.SEQUENCE)) {
        try {
          entries_.addElement(new X509Certificate(DerCoder.encode(entry)));
        } catch (CertificateException ex) {
          throw new CMSParsingException("Cannot parse certificate: " + ex.getMessage());
        }
      } else if (entry instanceof CON_SPEC && ((CON_SPEC)entry).getTag() <= 3) {
        entries_.addElement(entry);
      } else {
        throw new CMSParsingException("Invalid CertificateChoices: " + entry.getAsnType());
      }
    }
  }

  /**
   * Whether this set is empty.
   *
   * @return true if it holds no entry
   */
  public boolean isEmpty() {
    return entries_.isEmpty();
  }

  /**
   * Returns the plain X.509 certificates of this set.
   *
   * @return the certificates
   */
  public X509Certificate[] getCertificates() {
    Vector certificates = new Vector();
    for (int i = 0; i < entries_.size(); i++) {
      if (entries_.elementAt(i) instanceof X509Certificate) {
        certificates.addElement(entries_.elementAt(i));
      }
    }
    X509Certificate[] result = new X509Certificate[certificates.size()];
    certificates.copyInto(result);
    return result;
  }

  /**
   * Whether this set holds a certificate of another format ([3] other).
   *
   * @return true if it does
   */
  public boolean containsOtherCertificates() {
    return containsChoice(3);
  }

  /**
   * Returns the version of the attribute certificates in this set.
   *
   * @return 2 if it holds a v2 attribute certificate, else 1 if it holds a v1 attribute
   *         certificate, else 0
   */
  public int getAttributeCertificateType() {
    return containsChoice(2) ? 2 : containsChoice(1) ? 1 : 0;
  }

  /**
   * Whether an entry of the given CertificateChoices tag is in this set.
   */
  private boolean containsChoice(int tag) {
    for (int i = 0; i < entries_.size(); i++) {
      Object entry = entries_.elementAt(i);
      if (entry instanceof CON_SPEC && ((CON_SPEC)entry).getTag() == tag) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns this CertificateSet as ASN.1 SET.
   *
   * @return the SET
   * @exception CMSException if a certificate cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException {
    SET set = new SET();
    for (int i = 0; i < entries_.size(); i++) {
      Object entry = entries_.elementAt(i);
      if (entry instanceof X509Certificate) {
        try {
          set.addComponent(DerCoder.decode(((X509Certificate)entry).getEncoded()));
        } catch (GeneralSecurityException ex) {
          throw new CMSException("Cannot encode certificate: " + ex.getMessage());
        } catch (CodingException ex) {
          throw new CMSException("Cannot decode certificate: " + ex.getMessage());
        }
      } else {
        set.addComponent((ASN1Object)entry);
      }
    }
    return set;
  }

  /**
   * Returns the entries of this set as a string, one a line.
   *
   * @return the string representation
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < entries_.size(); i++) {
      Object entry = entries_.elementAt(i);
      sb.append(i == 0 ? "" : "\n");
      if (entry instanceof X509Certificate) {
        sb.append(entry);
      } else {
        sb.append("CertificateChoices [").append(((CON_SPEC)entry).getTag()).append("]");
      }
    }
    return sb.toString();
  }

}
