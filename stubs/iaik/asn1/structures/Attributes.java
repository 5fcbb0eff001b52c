/* Stand-in for IAIK-JCE (see README): a list of attributes. */
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.SET;

import java.util.Vector;

/**
 * A list of Attributes.
 */
public class Attributes {

  /** The attributes. */
  protected Vector attributes = new Vector();

  /**
   * Creates an empty list.
   */
  public Attributes() {
  }

  /**
   * Creates a list of the given attributes.
   */
  public Attributes(Attribute[] attributes) {
    for (int i = 0; i < attributes.length; i++) {
      this.attributes.addElement(attributes[i]);
    }
  }

  /**
   * Returns the number of attributes.
   */
  public int size() {
    return attributes.size();
  }

  /**
   * Returns the first attribute of the given type, or null.
   */
  public Attribute getAttribute(iaik.asn1.ObjectID type) {
    for (int i = 0; i < attributes.size(); i++) {
      Attribute attribute = (Attribute)attributes.elementAt(i);
      if (attribute.getType().equals(type)) {
        return attribute;
      }
    }
    return null;
  }

  /**
   * Returns the attributes as an array.
   */
  public Attribute[] toArray() {
    Attribute[] array = new Attribute[attributes.size()];
    attributes.copyInto(array);
    return array;
  }

  /**
   * Returns the SET OF the attributes, DER sorted if asked.
   */
  public SET toAsn1SET(boolean sort) throws CodingException {
    SET set = new SET(sort);
    for (int i = 0; i < attributes.size(); i++) {
      set.addComponent(((Attribute)attributes.elementAt(i)).toASN1Object());
    }
    return set;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < attributes.size(); i++) {
      sb.append(attributes.elementAt(i)).append("\n");
    }
    return sb.toString();
  }
}
