package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An EncryptedContentInfo whose content is held as one byte array and encrypted or
 * decrypted at once, as authenticated ciphers need it.
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

  /**
   * The content: plain when encrypting, encrypted when parsed.
   */
  byte[] content_;

  /**
   * Creates an EncryptedContentInfo for the content of the given type to encrypt.
   *
   * @param contentType the content type
   * @param content the content
   */
  public EncryptedContentInfo(ObjectID contentType, byte[] content) {
    super(contentType, (InputStream)null);
    content_ = content;
  }

  /**
   * Creates an EncryptedContentInfo for parsing its content with readFrom.
   *
   * @param contentType the content type
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   */
  public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    super(contentType, contentEncryptionAlgorithm);
  }

  /**
   * Reads the whole encrypted content, if it is there.
   *
   * @param is the stream positioned after the content-encryption algorithm
   * @exception IOException if reading fails
   */
  public void readFrom(DerInputStream is) throws IOException {
    super.readFrom(is);
    // Only IMPLICIT content arrives as a stream. All of it is read so that one doFinal can decrypt
    // it and check its MAC. The stream is then dropped so the inherited methods do not use it
    // again.
    if (inputStream_ != null) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      for (int n; (n = inputStream_.read(buf)) != -1; ) {
        os.write(buf, 0, n);
      }
      content_ = os.toByteArray();
      inputStream_ = null;
    }
  }

  /**
   * Returns the content as it is held: plain when encrypting, encrypted when parsed.
   *
   * @return the content
   */
  public byte[] getContent() {
    return content_;
  }

  /**
   * Each call runs doFinal over all of content_, using cipher_ as it is currently set up.
   */
  private byte[] crypt() throws CMSCryptoException {
    IaikAuthCipherEngine engine = new IaikAuthCipherEngine();
    engine.cipher = cipher_;
    return engine.doFinal(content_);
  }

  /**
   * Returns the content, decrypted when it is first read; a wrong MAC makes that read fail.
   *
   * @return the content stream
   */
  public InputStream getInputStream() {
    // Without a cipher, the held bytes come back unchanged; without content, the result is null.
    if (content_ == null || cipher_ == null) {
      return content_ == null ? null : new ByteArrayInputStream(content_);
    }
    return new InputStream() {
      private InputStream in;

      public int read(byte[] b, int off, int len) throws IOException {
        // Decryption runs once, at the first read. A wrong MAC therefore fails that read before
        // any plaintext is handed out.
        if (in == null) {
          try {
            in = new ByteArrayInputStream(crypt());
          } catch (CMSCryptoException ex) {
            throw new IOException(ex.getMessage());
          }
        }
        return in.read(b, off, len);
      }

      public int read() throws IOException {
        byte[] b = new byte[1];
        // The & 0xff keeps bytes 0x80 to 0xff from reading as the -1 end marker.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
      }
    };
  }

  OCTET_STRING encryptedContent() throws CMSException {
    // The whole held content is encrypted at once instead of being streamed through a cipher
    // stream.
    return (mode_ == EXPLICIT || content_ == null) ? null : new OCTET_STRING(crypt());
  }

}
