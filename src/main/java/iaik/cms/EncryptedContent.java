package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Writes an EncryptedContentInfo to a stream while the content is written to it: with
 * indefinite length piece by piece, else at once when it is closed.
 */
class EncryptedContent extends OutputStream {

  /**
   * Content type, algorithm and cipher.
   */
  private EncryptedContentInfoStream info;

  /**
   * The stream to write to.
   */
  private OutputStream out;

  /**
   * Whether the EncryptedContentInfo is written with indefinite length.
   */
  private boolean indefiniteLength = true;

  /**
   * The encrypted content, if it is written with definite length.
   */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * Whether the header has been written.
   */
  private boolean headerWritten;

  /**
   * Creates an EncryptedContent writing the content of the given type to the stream.
   *
   * @param contentType the content type
   * @param out the stream to write to
   */
  EncryptedContent(ObjectID contentType, OutputStream out) {
    // There is no input stream: the plain content comes in through write and goes straight into
    // the cipher.
    info = new EncryptedContentInfoStream(contentType, (InputStream)null);
    this.out = out;
  }

  /**
   * Sets whether the EncryptedContentInfo is written with indefinite length.
   */
  void setIndefiniteLength(boolean indefiniteLength) {
    this.indefiniteLength = indefiniteLength;
  }

  /**
   * Sets the security provider.
   */
  void setProvider(SecurityProvider provider) {
    info.setSecurityProvider(provider);
  }

  /**
   * Returns the security provider.
   */
  SecurityProvider getProvider() {
    return info.getSecurityProvider();
  }

  /**
   * Sets whether the content is encrypted with an authenticated cipher.
   */
  void setAuthenticated(boolean authenticated) {
    info.setAuthenticated(authenticated);
  }

  /**
   * Sets the DER encoded authenticated attributes.
   */
  void setAuthAttributes(byte[] authAttributes) {
    info.setAuthenticatedAttributes(authAttributes);
  }

  /**
   * Creates the content-encryption key and the cipher.
   */
  SecretKey createKey(AlgorithmID algorithm, int keyLength, AlgorithmParameterSpec params)
      throws Exception {
    return info.setupCipher(algorithm, keyLength, params);
  }

  /**
   * Nothing is written for an empty or null cipher output. This keeps the header unwritten until
   * the first encrypted bytes or close, and it keeps empty OCTET STRING pieces out.
   */
  private void writeEncrypted(byte[] encrypted) throws IOException {
    if (encrypted == null || encrypted.length == 0) {
      return;
    }
    if (!indefiniteLength) {
      buffer.write(encrypted);
      return;
    }
    // With indefinite length, each cipher output becomes its own OCTET STRING piece inside the
    // constructed [0].
    writeHeader();
    out.write(DerCoder.encode(new OCTET_STRING(encrypted)));
  }

  private void writeHeader() throws IOException {
    if (!headerWritten) {
      // These bytes open the SEQUENCE, and the ones below open [0], both with indefinite length
      // (0x80); close ends them. The algorithm id must already hold the cipher's parameters, so
      // createKey has to come before the first write.
      out.write(new byte[] { 0x30, (byte)0x80 });
      out.write(DerCoder.encode(info.contentType_));
      out.write(DerCoder.encode(info.getContentEncryptionAlgorithm().toASN1Object()));
      out.write(new byte[] { (byte)0xa0, (byte)0x80 });
      headerWritten = true;
    }
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte)b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    writeEncrypted(info.cipher_.update(b, off, len));
  }

  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Ends the EncryptedContentInfo; the underlying stream stays open.
   */
  public void close() throws IOException {
    try {
      // doFinal gives the last block and, for an authenticated cipher, completes the MAC. Any
      // failure becomes an IOException that keeps only the message.
      writeEncrypted(info.cipher_.doFinal());
    } catch (Exception ex) {
      throw new IOException("Encryption failed: " + ex.getMessage());
    }
    if (indefiniteLength) {
      // The header may still be missing if no encrypted bytes ever came.
      writeHeader();
      // These are two end-of-contents markers: the first ends [0], the second ends the SEQUENCE.
      out.write(new byte[] { 0, 0, 0, 0 });
    } else {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(info.contentType_);
      seq.addComponent(info.getContentEncryptionAlgorithm().toASN1Object());
      // With definite length, the buffered ciphertext goes out as one OCTET STRING, implicitly
      // tagged [0].
      seq.addComponent(new CON_SPEC(0, new OCTET_STRING(buffer.toByteArray()), true));
      out.write(DerCoder.encode(seq));
    }
  }

  /**
   * Returns the MAC the authenticated cipher computed.
   */
  byte[] computeMac() throws IOException {
    try {
      // The MAC is read from the cipher's parameters. It is null unless the cipher is an IAIK AES
      // GCM or CCM cipher.
      return IaikAuthCipherEngine.extractMac(info.cipher_);
    } catch (CMSCryptoException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public String toString() {
    return info.toString();
  }

}
