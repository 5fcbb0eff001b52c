/* Stand-in for IAIK-JCE (see README): ASN.1 OCTET STRING, from bytes or streamed. */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 OCTET STRING. One built on an InputStream is encoded as a constructed OCTET STRING
 * of indefinite length, in pieces of the block size, as the stream is read.
 */
public class OCTET_STRING extends ASN1Object {

  private byte[] value;
  private InputStream stream;
  private int blockSize;

  /**
   * Creates an OCTET STRING of the given bytes.
   */
  public OCTET_STRING(byte[] value) {
    this.value = value;
  }

  /**
   * Creates an OCTET STRING whose octets are read from the stream while it is encoded.
   */
  public OCTET_STRING(InputStream stream, int blockSize) {
    this.stream = stream;
    this.blockSize = blockSize > 0 ? blockSize : 1024;
  }

  public Object getValue() {
    return value;
  }

  public ASN getAsnType() {
    return ASN.OCTET_STRING;
  }

  int identifier() {
    return stream == null ? 4 : 0x24;
  }

  byte[] contents() {
    return value;
  }

  void encode(OutputStream os, int identifier) throws IOException {
    if (stream == null) {
      super.encode(os, identifier);
      return;
    }
    os.write(identifier | 0x20);
    os.write(0x80);
    byte[] block = new byte[blockSize];
    int n;
    do {
      n = 0;
      int r;
      while (n < blockSize && (r = stream.read(block, n, blockSize - n)) != -1) {
        n += r;
      }
      if (n > 0) {
        os.write(4);
        writeLength(os, n);
        os.write(block, 0, n);
      }
    } while (n == blockSize);
    os.write(0);
    os.write(0);
  }

  public String toString() {
    return "OCTET STRING: " + (value == null ? "(stream)" : value.length + " bytes");
  }
}
