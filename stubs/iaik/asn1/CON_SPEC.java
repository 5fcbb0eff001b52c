/* Stand-in for IAIK-JCE (see README): ASN.1 context-specific tagged object. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A context-specific tagged object, explicit or implicit. A decoded constructed one is
 * implicit and holds a SEQUENCE of its contents.
 */
public class CON_SPEC extends ASN1Object {

  private int tag;
  private ASN1Object value;
  private boolean implicit;

  /**
   * Creates an explicitly tagged object.
   */
  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  /**
   * Creates an explicitly or implicitly tagged object.
   */
  public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
    this.tag = tag;
    this.value = value;
    this.implicit = implicit;
  }

  /**
   * Returns the tag number.
   */
  public int getTag() {
    return tag;
  }

  public Object getValue() {
    return value;
  }

  public ASN getAsnType() {
    return ASN.CON_SPEC;
  }

  int identifier() {
    return 0xa0 | tag;
  }

  void encode(OutputStream os, int identifier) throws IOException {
    if (implicit) {
      value.encode(os, (identifier & ~0x20) | (value.identifier() & 0x20));
    } else {
      SEQUENCE wrapper = new SEQUENCE(indefiniteLength);
      wrapper.addComponent(value);
      wrapper.encode(os, identifier);
    }
  }

  public String toString() {
    return "[" + tag + "] " + value;
  }
}
