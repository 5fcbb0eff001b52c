/* Stand-in for IAIK-JCE (see README): the base of all ASN.1 objects. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The base class of all ASN.1 objects.
 */
public abstract class ASN1Object {

  /** Whether this object is encoded with indefinite length. */
  protected boolean indefiniteLength;

  /**
   * Returns the value of this object.
   */
  public abstract Object getValue();

  /**
   * Returns the type of this object.
   */
  public abstract ASN getAsnType();

  /**
   * Whether this object is of the given type.
   */
  public boolean isA(ASN type) {
    return getAsnType() == type;
  }

  /**
   * Adds a component; only constructed types have components.
   */
  public void addComponent(ASN1Object component) {
    throw new IllegalStateException(getAsnType() + " is no constructed type!");
  }

  /**
   * Returns the number of components.
   */
  public int countComponents() {
    return 0;
  }

  /**
   * Returns the component at the given index.
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(getAsnType() + " is no constructed type!");
  }

  /**
   * Registers a listener that is called right after the component at <code>index</code>
   * is encoded.
   */
  public void addEncodeListener(EncodeListener listener, int id, int index) {
    throw new IllegalStateException(getAsnType() + " is no constructed type!");
  }

  /**
   * Sets whether this object is encoded with indefinite length.
   */
  public void setIndefiniteLength(boolean indefiniteLength) {
    this.indefiniteLength = indefiniteLength;
  }

  /**
   * The identifier octet this object is encoded with.
   */
  abstract int identifier();

  /**
   * Writes this object with the given identifier octet.
   */
  void encode(OutputStream os, int identifier) throws IOException {
    byte[] contents = contents();
    os.write(identifier);
    writeLength(os, contents.length);
    os.write(contents);
  }

  /**
   * The contents octets of a primitive object.
   */
  byte[] contents() throws IOException {
    throw new IOException("No contents");
  }

  static void writeLength(OutputStream os, int length) throws IOException {
    if (length < 0x80) {
      os.write(length);
    } else {
      int n = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
      os.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) {
        os.write(length >>> (8 * i));
      }
    }
  }

  public String toString() {
    return getAsnType() + ": " + getValue();
  }
}
