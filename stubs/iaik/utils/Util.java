/* Stand-in for IAIK-JCE (see README): array, vector and hex helpers. */
package iaik.utils;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Small helpers.
 */
public final class Util {

  private Util() {
  }

  /**
   * Returns a Vector of the given objects.
   */
  public static Vector getVector(Object[] objects) {
    Vector v = new Vector(objects.length);
    for (int i = 0; i < objects.length; i++) {
      v.addElement(objects[i]);
    }
    return v;
  }

  /**
   * Returns the elements of the Vector as an array.
   */
  public static Object[] toArray(Vector v) {
    return toArray(v, Object.class);
  }

  /**
   * Returns the elements of the Vector as an array of the given component type.
   */
  public static Object[] toArray(Vector v, Class type) {
    Object[] array = (Object[])Array.newInstance(type, v.size());
    v.copyInto(array);
    return array;
  }

  /**
   * Returns <code>len</code> bytes from <code>off</code> in hex.
   */
  public static String toString(byte[] b, int off, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = off; i < off + len && i < b.length; i++) {
      sb.append(i > off ? ":" : "").append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
    }
    return sb.toString();
  }
}
