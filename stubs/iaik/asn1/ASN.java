/* Stand-in for IAIK-JCE (see README): the ASN.1 type constants that isA takes. */
package iaik.asn1;

/**
 * ASN.1 type constants.
 */
public final class ASN {

  /** BOOLEAN */
  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  /** INTEGER */
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  /** BIT STRING */
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  /** OCTET STRING */
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  /** NULL */
  public static final ASN NULL = new ASN(5, "NULL");
  /** OBJECT IDENTIFIER */
  public static final ASN ObjectID = new ASN(6, "OBJECT ID");
  /** SEQUENCE */
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  /** SET */
  public static final ASN SET = new ASN(17, "SET");
  /** Context specific */
  public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC");
  /** Any other type */
  public static final ASN UNKNOWN = new ASN(-2, "UNKNOWN");

  private final int tag;
  private final String name;

  private ASN(int tag, String name) {
    this.tag = tag;
    this.name = name;
  }

  /**
   * Returns the universal tag of this type.
   */
  public int getTag() {
    return tag;
  }

  /**
   * Returns the ASN constant of the given universal tag.
   */
  static ASN forTag(int tag) {
    ASN[] all = { BOOLEAN, INTEGER, BIT_STRING, OCTET_STRING, NULL, ObjectID, SEQUENCE, SET };
    for (int i = 0; i < all.length; i++) {
      if (all[i].tag == tag) {
        return all[i];
      }
    }
    return UNKNOWN;
  }

  /**
   * Creates a SET OF the given objects.
   */
  public static SET createSetOf(ASN1Type[] types) throws CodingException {
    SET set = new SET();
    for (int i = 0; i < types.length; i++) {
      set.addComponent(types[i].toASN1Object());
    }
    return set;
  }

  public String toString() {
    return name;
  }
}
