/* Stand-in for IAIK-JCE (see README): ASN.1 OBJECT IDENTIFIER with a name. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * ASN.1 OBJECT IDENTIFIER; equal by its dotted id.
 */
public class ObjectID extends ASN1Object {

  /** CMS data. */
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data");
  /** CMS signedData. */
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "CMS signedData");
  /** CMS envelopedData. */
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData");
  /** CMS digestedData. */
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "CMS digestedData");
  /** CMS encryptedData. */
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "CMS encryptedData");
  /** CMS authenticatedData. */
  public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "CMS authData");
  /** CMS authEnvelopedData. */
  public static final ObjectID cms_authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23",
      "CMS authEnvelopedData");
  /** ESS receipt. */
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "receipt");

  private String id;
  private String name;

  /**
   * Creates an ObjectID of the given dotted id.
   */
  public ObjectID(String id) {
    this(id, null);
  }

  /**
   * Creates an ObjectID of the given dotted id and name.
   */
  public ObjectID(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Returns the dotted id.
   */
  public String getID() {
    return id;
  }

  /**
   * Returns the name, or the dotted id where there is none.
   */
  public String getName() {
    return name != null ? name : id;
  }

  public Object getValue() {
    return id;
  }

  public ASN getAsnType() {
    return ASN.ObjectID;
  }

  int identifier() {
    return 6;
  }

  byte[] contents() {
    StringTokenizer st = new StringTokenizer(id, ".");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    BigInteger first = new BigInteger(st.nextToken()).multiply(BigInteger.valueOf(40));
    writeArc(os, first.add(new BigInteger(st.nextToken())));
    while (st.hasMoreTokens()) {
      writeArc(os, new BigInteger(st.nextToken()));
    }
    return os.toByteArray();
  }

  private static void writeArc(ByteArrayOutputStream os, BigInteger arc) {
    int groups = Math.max(1, (arc.bitLength() + 6) / 7);
    for (int i = groups - 1; i >= 0; i--) {
      os.write(arc.shiftRight(7 * i).intValue() & 0x7f | (i > 0 ? 0x80 : 0));
    }
  }

  /**
   * Creates an ObjectID from its contents octets.
   */
  static ObjectID decode(byte[] contents) {
    StringBuffer sb = new StringBuffer();
    BigInteger arc = BigInteger.ZERO;
    for (int i = 0; i < contents.length; i++) {
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(contents[i] & 0x7f));
      if ((contents[i] & 0x80) == 0) {
        if (sb.length() == 0) {
          int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
          sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40 * first)));
        } else {
          sb.append('.').append(arc);
        }
        arc = BigInteger.ZERO;
      }
    }
    return new ObjectID(sb.toString());
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID)o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }
}
