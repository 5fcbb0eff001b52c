/* Stand-in for IAIK-JCE (see README): a streaming reader of BER/DER. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Reads BER or DER, definite and indefinite lengths, element by element. A constructed
 * element is read through a new DerInputStream over its contents; when the parent reads
 * on, what is left of that child is skipped. As an InputStream it gives the octets of
 * the OCTET STRING that {@link #readOctetStringStream} opened.
 */
public class DerInputStream extends InputStream {

  private final Source src;
  /** Absolute end of the contents; -1: indefinite length; -2: the end of the input. */
  private final long end;
  private DerInputStream child;
  private boolean done;
  /** 0: no octets; 1: primitive OCTET STRING; 2: constructed OCTET STRING. */
  private int octets;
  private DerInputStream segment;

  /**
   * Creates a DerInputStream reading from the given stream.
   */
  public DerInputStream(InputStream is) {
    this(new Source(is), -2);
  }

  private DerInputStream(Source src, long end) {
    this.src = src;
    this.end = end;
  }

  private void finishChild() throws IOException {
    if (child != null) {
      child.readEOC();
      child = null;
    }
  }

  private boolean atEnd() throws IOException {
    if (done) {
      return true;
    }
    if (end >= 0) {
      return src.pos >= end;
    }
    int b = src.peek();
    if (end == -2) {
      return b == -1;
    }
    if (b != 0) {
      return false;
    }
    src.read();
    int b2 = src.peek();
    src.unread(0);
    return b2 == 0;
  }

  /**
   * Returns the tag number of the next element without reading it; -1 at the end of the
   * current constructed element.
   */
  public int nextTag() throws IOException {
    finishChild();
    return atEnd() ? -1 : src.peek() & 0x1f;
  }

  /**
   * Whether the next element is context-specific.
   */
  public boolean nextIsContextSpecific() throws IOException {
    finishChild();
    return !atEnd() && (src.peek() & 0xc0) == 0x80;
  }

  private long readLength() throws IOException {
    int b = src.read();
    if (b < 0x80) {
      return b;
    }
    if (b == 0x80) {
      return -1;
    }
    long len = 0;
    for (int i = 0; i < (b & 0x7f); i++) {
      len = (len << 8) | src.read();
    }
    return len;
  }

  private DerInputStream open(int identifier, int mask, String what) throws IOException {
    finishChild();
    if (atEnd()) {
      throw new IOException("No " + what + " found: end of element");
    }
    int id = src.read();
    if ((id & mask) != identifier) {
      throw new IOException("No " + what + " found: identifier " + Integer.toHexString(id));
    }
    long len = readLength();
    child = new DerInputStream(src, len < 0 ? -1 : src.pos + len);
    child.octets = id == 4 ? 1 : id == 0x24 ? 2 : 0;
    return child;
  }

  /**
   * Reads a SEQUENCE header; returns a stream over its contents.
   */
  public DerInputStream readSequence() throws IOException {
    return open(0x30, 0xff, "SEQUENCE");
  }

  /**
   * Reads the header of an explicitly tagged element; returns a stream over its contents,
   * or null if there is no further element.
   */
  public DerInputStream readContextSpecific() throws IOException {
    finishChild();
    if (atEnd()) {
      return null;
    }
    return open(0xa0, 0xe0, "context specific element");
  }

  /**
   * Reads the tag of an implicitly tagged element and returns its tag number; the element
   * is then read as universal type <code>tag</code>.
   */
  public int readContextSpecific(int tag) throws IOException {
    finishChild();
    int id = src.read();
    if ((id & 0xc0) != 0x80) {
      throw new IOException("No context specific element: " + Integer.toHexString(id));
    }
    src.unread((id & 0x20) | tag);
    return id & 0x1f;
  }

  /**
   * Reads an OBJECT IDENTIFIER.
   */
  public ObjectID readObjectID() throws IOException {
    return (ObjectID)read(ASN.ObjectID);
  }

  /**
   * Reads an INTEGER.
   */
  public BigInteger readInteger() throws IOException {
    return (BigInteger)read(ASN.INTEGER).getValue();
  }

  /**
   * Reads an OCTET STRING, primitive or constructed, as one byte array.
   */
  public byte[] readOctetStringByteArray() throws IOException {
    return (byte[])read(ASN.OCTET_STRING).getValue();
  }

  /**
   * Opens an OCTET STRING, primitive or constructed, whose octets are then read from the
   * returned stream, piece by piece.
   */
  public DerInputStream readOctetStringStream() throws IOException {
    return open(0x04, 0xdf, "OCTET STRING");
  }

  private ASN1Object read(ASN type) throws IOException {
    ASN1Object o = readObject();
    if (!o.isA(type)) {
      throw new IOException("Expected " + type + " but found " + o.getAsnType());
    }
    return o;
  }

  /**
   * Ends the current constructed element: skips what is left of it, including the
   * end-of-contents octets of an indefinite one.
   */
  public void readEOC() throws IOException {
    if (done) {
      return;
    }
    finishChild();
    if (octets != 0) {
      byte[] buf = new byte[1024];
      while (read(buf, 0, buf.length) != -1) {
      }
      if (done) {
        return;
      }
    }
    if (end >= 0) {
      while (src.pos < end) {
        src.read();
      }
    } else {
      while (!atEnd()) {
        readObject();
      }
      if (end == -1) {
        src.read();
        src.read();
      }
    }
    done = true;
  }

  /**
   * Reads the next element whole.
   */
  ASN1Object readObject() throws IOException {
    finishChild();
    if (atEnd()) {
      throw new IOException("No further element");
    }
    int id = src.read();
    long len = readLength();
    if ((id & 0x20) == 0) {
      if (len < 0) {
        throw new IOException("Indefinite length of a primitive element");
      }
      byte[] contents = new byte[(int)len];
      for (int n = 0; n < contents.length; ) {
        n += src.read(contents, n, contents.length - n);
      }
      switch (id) {
        case 2: return new INTEGER(new BigInteger(contents));
        case 4: return new OCTET_STRING(contents);
        case 5: return new NULL();
        case 6: return ObjectID.decode(contents);
        default: return new RawObject(id, contents);
      }
    }
    DerInputStream contents = new DerInputStream(src, len < 0 ? -1 : src.pos + len);
    Vector components = new Vector();
    while (!contents.atEnd()) {
      components.addElement(contents.readObject());
    }
    contents.readEOC();
    ConstructedType result = id == 0x31 ? (ConstructedType)new SET() : new SEQUENCE();
    for (int i = 0; i < components.size(); i++) {
      result.addComponent((ASN1Object)components.elementAt(i));
    }
    if (id == 0x30 || id == 0x31) {
      return result;
    }
    if ((id & 0xc0) == 0x80) {
      return new CON_SPEC(id & 0x1f, result, true);
    }
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (int i = 0; i < components.size(); i++) {
      ASN1Object c = (ASN1Object)components.elementAt(i);
      joined.write(id == 0x24 ? (byte[])c.getValue() : DerCoder.encode(c));
    }
    return id == 0x24 ? (ASN1Object)new OCTET_STRING(joined.toByteArray())
        : new RawObject(id, joined.toByteArray());
  }

  /**
   * Reads one octet of the OCTET STRING this stream was opened on.
   */
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
  }

  /**
   * Reads octets of the OCTET STRING this stream was opened on.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (octets == 0 && !done) {
      throw new IOException("Not opened on an OCTET STRING");
    }
    if (done || len == 0) {
      return done ? -1 : 0;
    }
    if (octets == 1) {
      int n = (int)Math.min(len, end - src.pos);
      if (n <= 0) {
        return -1;
      }
      return src.read(b, off, n);
    }
    while (true) {
      if (segment != null) {
        int n = segment.read(b, off, len);
        if (n != -1) {
          return n;
        }
        segment = null;
      }
      if (atEnd()) {
        octets = 0;
        readEOC();
        return -1;
      }
      segment = readOctetStringStream();
    }
  }

  /** The input shared by a DerInputStream and its children, counting its position. */
  private static final class Source {
    private final PushbackInputStream in;
    long pos;

    Source(InputStream is) {
      in = new PushbackInputStream(is, 4);
    }

    int read() throws IOException {
      int b = in.read();
      if (b == -1) {
        throw new IOException("Unexpected end of input");
      }
      pos++;
      return b;
    }

    int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, len);
      if (n == -1) {
        throw new IOException("Unexpected end of input");
      }
      pos += n;
      return n;
    }

    int peek() throws IOException {
      int b = in.read();
      if (b != -1) {
        in.unread(b);
      }
      return b;
    }

    void unread(int b) throws IOException {
      in.unread(b);
      pos--;
    }
  }
}
