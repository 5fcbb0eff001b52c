/* Stand-in for IAIK-JCE (see README): an attribute, type and SET OF values. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

/**
 * An Attribute: its type and a SET OF values.
 */
public class Attribute implements ASN1Type {

  private ObjectID type;
  private ASN1Object[] values;

  /**
   * Creates an attribute of the given type and values.
   */
  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  /**
   * Decodes an attribute.
   */
  public Attribute(ASN1Object attribute) throws CodingException {
    ASN1Object first = attribute.getComponentAt(0);
    ASN1Object set = attribute.getComponentAt(1);
    if (!(first instanceof ObjectID)) {
      throw new CodingException("No attribute type");
    }
    type = (ObjectID)first;
    values = new ASN1Object[set.countComponents()];
    for (int i = 0; i < values.length; i++) {
      values[i] = set.getComponentAt(i);
    }
  }

  /**
   * Returns the type.
   */
  public ObjectID getType() {
    return type;
  }

  /**
   * Returns the values.
   */
  public ASN1Object[] getValue() {
    return values;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    SET set = new SET();
    for (int i = 0; i < values.length; i++) {
      set.addComponent(values[i]);
    }
    seq.addComponent(set);
    return seq;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(type.getName() + ":");
    for (int i = 0; i < values.length; i++) {
      sb.append(" ").append(values[i]);
    }
    return sb.toString();
  }
}
