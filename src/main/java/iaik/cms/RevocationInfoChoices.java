package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SET;

import java.util.Vector;

/**
 * The revocation information of an OriginatorInfo, kept as it is:
 * <pre>
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 *
 * RevocationInfoChoice ::= CHOICE {
 *   crl CertificateList,
 *   other [1] IMPLICIT OtherRevocationInfoFormat }
 * </pre>
 */
public class RevocationInfoChoices {

  /** The RevocationInfoChoice entries. */
  private Vector entries_ = new Vector();

  /**
   * Creates empty RevocationInfoChoices.
   */
  RevocationInfoChoices() {
  }

  /**
   * Reads the entries of RevocationInfoChoices.
   *
   * @param set the constructed value holding the RevocationInfoChoice entries
   * @exception CodingException if an entry is no RevocationInfoChoice
   */
  RevocationInfoChoices(ASN1Object set) throws CodingException {
    for (int i = 0; i < set.countComponents(); i++) {
      ASN1Object entry = set.getComponentAt(i);
      if (!entry.isA(ASN.SEQUENCE) && !isOther(entry)) {
        throw new CodingException("Invalid RevocationInfoChoice: " + entry.getAsnType());
      }
      entries_.addElement(entry);
    }
  }

  /**
   * Whether the given entry is an [1] other RevocationInfoChoice.
   */
  private static boolean isOther(Object entry) {
    return entry instanceof CON_SPEC && ((CON_SPEC)entry).getTag() == 1;
  }

  /**
   * Whether there are no entries.
   *
   * @return true if there are none
   */
  public boolean isEmpty() {
    return entries_.isEmpty();
  }

  /**
   * Whether an entry is of another format than a CRL ([1] other).
   *
   * @return true if one is
   */
  public boolean containsOtherRevocationInfos() {
    for (int i = 0; i < entries_.size(); i++) {
      if (isOther(entries_.elementAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns these RevocationInfoChoices as ASN.1 SET.
   *
   * @return the SET
   */
  public ASN1Object toASN1Object() {
    SET set = new SET();
    for (int i = 0; i < entries_.size(); i++) {
      set.addComponent((ASN1Object)entries_.elementAt(i));
    }
    return set;
  }

  /**
   * Returns the number of CRLs and other entries as a string.
   *
   * @return the string representation
   */
  public String toString() {
    int others = 0;
    for (int i = 0; i < entries_.size(); i++) {
      if (isOther(entries_.elementAt(i))) {
        others++;
      }
    }
    return (entries_.size() - others) + " CRLs, " + others + " other revocation infos";
  }

}
