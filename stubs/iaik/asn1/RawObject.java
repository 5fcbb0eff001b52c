/* Stand-in for IAIK-JCE (see README): any other ASN.1 element, kept with its raw contents. */
package iaik.asn1;

/**
 * An ASN.1 element of any other tag (strings, times, BIT STRINGs, ...), kept as its
 * identifier octet and contents octets so that it encodes back to the same bytes.
 */
public class RawObject extends ASN1Object {

  private int identifier;
  private byte[] contents;

  /**
   * Creates an element of the given identifier octet and contents octets.
   */
  public RawObject(int identifier, byte[] contents) {
    this.identifier = identifier;
    this.contents = contents;
  }

  /**
   * Returns the contents octets.
   */
  public Object getValue() {
    return contents;
  }

  public ASN getAsnType() {
    return (identifier & 0xc0) == 0 ? ASN.forTag(identifier & 0x1f) : ASN.UNKNOWN;
  }

  int identifier() {
    return identifier;
  }

  byte[] contents() {
    return contents;
  }
}
