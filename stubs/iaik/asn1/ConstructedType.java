/* Stand-in for IAIK-JCE (see README): SEQUENCE, SET and their encode listeners. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A constructed ASN.1 type holding components.
 */
public abstract class ConstructedType extends ASN1Object {

  /** The components. */
  protected Vector components = new Vector();

  private Vector listeners = new Vector();

  public Object getValue() {
    return components;
  }

  public void addComponent(ASN1Object component) {
    components.addElement(component);
  }

  public int countComponents() {
    return components.size();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (index < 0 || index >= components.size()) {
      throw new CodingException("No component at index " + index);
    }
    return (ASN1Object)components.elementAt(index);
  }

  public void addEncodeListener(EncodeListener listener, int id, int index) {
    listeners.addElement(new Object[] { listener, new Integer(id), new Integer(index) });
  }

  int identifier() {
    return 0x20 | getAsnType().getTag();
  }

  void encode(OutputStream os, int identifier) throws IOException {
    if (indefiniteLength) {
      os.write(identifier | 0x20);
      os.write(0x80);
      encodeComponents(os);
      os.write(0);
      os.write(0);
    } else {
      ByteArrayOutputStream contents = new ByteArrayOutputStream();
      encodeComponents(contents);
      os.write(identifier | 0x20);
      writeLength(os, contents.size());
      contents.writeTo(os);
    }
  }

  /**
   * Writes the components one after the other, calling the listeners on their way.
   */
  void encodeComponents(OutputStream os) throws IOException {
    for (int i = 0; i < components.size(); i++) {
      DerCoder.encodeTo((ASN1Object)components.elementAt(i), os);
      for (int j = 0; j < listeners.size(); j++) {
        Object[] l = (Object[])listeners.elementAt(j);
        if (((Integer)l[2]).intValue() == i) {
          try {
            ((EncodeListener)l[0]).encodeCalled(this, ((Integer)l[1]).intValue());
          } catch (CodingException ex) {
            throw new IOException(ex.getMessage());
          }
        }
      }
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(getAsnType() + " {");
    for (int i = 0; i < components.size(); i++) {
      sb.append(i == 0 ? "" : ", ").append(components.elementAt(i));
    }
    return sb.append("}").toString();
  }
}
