/* Stand-in for IAIK-JCE (see README): ASN.1 SET (OF), DER sorted when of definite length. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 SET; components are sorted by their encodings as DER asks for SET OF.
 */
public class SET extends ConstructedType {

  private boolean sort = true;

  /**
   * Creates an empty SET, DER sorted.
   */
  public SET() {
  }

  /**
   * Creates an empty SET; <code>sort</code> false keeps the components in their order.
   */
  public SET(boolean sort) {
    this.sort = sort;
  }

  public ASN getAsnType() {
    return ASN.SET;
  }

  void encodeComponents(OutputStream os) throws IOException {
    if (indefiniteLength || !sort) {
      super.encodeComponents(os);
      return;
    }
    byte[][] encodings = new byte[components.size()][];
    for (int i = 0; i < encodings.length; i++) {
      encodings[i] = DerCoder.encode((ASN1Object)components.elementAt(i));
    }
    for (int i = 1; i < encodings.length; i++) {
      for (int j = i; j > 0 && compare(encodings[j - 1], encodings[j]) > 0; j--) {
        byte[] t = encodings[j];
        encodings[j] = encodings[j - 1];
        encodings[j - 1] = t;
      }
    }
    for (int i = 0; i < encodings.length; i++) {
      os.write(encodings[i]);
    }
  }

  private static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < a.length && i < b.length; i++) {
      if (a[i] != b[i]) {
        return (a[i] & 0xff) - (b[i] & 0xff);
      }
    }
    return a.length - b.length;
  }
}
