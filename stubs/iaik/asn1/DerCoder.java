/* Stand-in for IAIK-JCE (see README): DER/BER encoder and decoder. */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes ASN.1 objects and decodes them from BER or DER.
 */
public final class DerCoder {

  private DerCoder() {
  }

  /**
   * Returns the encoding of the given object.
   */
  public static byte[] encode(ASN1Object object) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      encodeTo(object, os);
    } catch (IOException ex) {
      throw new IllegalStateException("Encoding failed: " + ex.getMessage());
    }
    return os.toByteArray();
  }

  /**
   * Writes the encoding of the given object to the stream, streaming what comes from streams.
   */
  public static void encodeTo(ASN1Object object, OutputStream os) throws IOException {
    object.encode(os, object.identifier());
  }

  /**
   * Decodes one ASN.1 object from its encoding.
   */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    try {
      return decode(new DerInputStream(new ByteArrayInputStream(encoding)));
    } catch (IOException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Reads the next element of the stream whole.
   */
  public static ASN1Object decode(DerInputStream is) throws IOException, CodingException {
    return is.readObject();
  }
}
