package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The EncryptedContentInfo type: content type, content-encryption algorithm and the
 * encrypted content, which is streamed through the cipher.
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 */
public class EncryptedContentInfoStream {

  /**
   * The encrypted content is included.
   */
  public static final int IMPLICIT = 1;

  /**
   * The encrypted content is left out and travels by other means.
   */
  public static final int EXPLICIT = 2;

  /**
   * The content type.
   */
  ObjectID contentType_;

  /**
   * The content-encryption algorithm, with its parameters.
   */
  AlgorithmID contentEncryptionAlgorithm_;

  /**
   * The content: plain when encrypting, encrypted when parsed.
   */
  InputStream inputStream_;

  /**
   * The cipher, once set up.
   */
  Cipher cipher_;

  /**
   * IMPLICIT or EXPLICIT.
   */
  int mode_ = IMPLICIT;

  /**
   * The block size of the encrypted content encoding.
   */
  int blockSize_ = 2048;

  /**
   * Whether the content is encrypted with an authenticated cipher.
   */
  boolean authenticated_;

  /**
   * The DER encoded authenticated attributes.
   */
  byte[] authenticatedAttributes_;

  /**
   * The security provider.
   */
  SecurityProvider securityProvider_;

  /**
   * Creates an EncryptedContentInfoStream for the content of the given type to encrypt.
   *
   * @param contentType the content type
   * @param is the content
   */
  public EncryptedContentInfoStream(ObjectID contentType, InputStream is) {
    contentType_ = contentType;
    inputStream_ = is;
  }

  /**
   * Creates an EncryptedContentInfoStream for parsing its content with readFrom.
   *
   * @param contentType the content type
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   */
  public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
  }

  /**
   * Parses an EncryptedContentInfo from the stream.
   *
   * @param is the stream positioned on the EncryptedContentInfo
   * @exception IOException if reading fails
   */
  public EncryptedContentInfoStream(DerInputStream is) throws IOException {
    // The three parts are read in their ASN.1 order. readFrom, which subclasses override, decides
    // how the optional [0] content is taken.
    DerInputStream seq = is.readSequence();
    contentType_ = seq.readObjectID();
    contentEncryptionAlgorithm_ = CMSAlgorithmID.read(seq);
    readFrom(seq);
  }

  /**
   * Reads the encrypted content, if it is there; it is read as it is consumed.
   *
   * @param is the stream positioned after the content-encryption algorithm
   * @exception IOException if reading fails
   */
  public void readFrom(DerInputStream is) throws IOException {
    // Without [0], the encrypted content travels apart and the mode turns EXPLICIT. The caller
    // then supplies that content with setInputStream.
    if (is.nextIsContextSpecific()) {
      // [0] IMPLICIT replaces the OCTET STRING tag, so the stream is told which type lies beneath
      // it.
      is.readContextSpecific(ASN.OCTET_STRING.getTag());
      // The content is not read here. It is decrypted while the stream from getInputStream is
      // consumed.
      inputStream_ = is.readOctetStringStream();
    } else {
      mode_ = EXPLICIT;
    }
  }

  /**
   * This is the provider for key generation and ciphers, obtained through SecurityProvider.get.
   */
  SecurityProvider provider() {
    return SecurityProvider.get(securityProvider_);
  }

  /**
   * Creates the content-encryption key and the cipher for encryption.
   *
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @param keyLength the key length in bits; not positive for the algorithm's own
   * @return the content-encryption key
   * @exception NoSuchAlgorithmException if the algorithm is not available
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength)
         throws NoSuchAlgorithmException {
    try {
      // With null parameters, an InvalidAlgorithmParameterException can only wrap a key problem.
      // It is passed on as NoSuchAlgorithmException so this method throws just that one type.
      return setupCipher(contentEncryptionAlgorithm, keyLength, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }
  }

  /**
   * Creates the content-encryption key and the cipher for encryption with the given
   * parameters; a copy of the algorithm id takes the parameters the cipher uses.
   *
   * @param contentEncryptionAlgorithm the content-encryption algorithm
   * @param keyLength the key length in bits; not positive for the algorithm's own
   * @param params the cipher parameters, or null
   * @return the content-encryption key
   * @exception NoSuchAlgorithmException if the algorithm is not available
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public SecretKey setupCipher(AlgorithmID contentEncryptionAlgorithm, int keyLength,
      AlgorithmParameterSpec params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // A clone is used so that setting the cipher's parameters below leaves the AlgorithmID passed
    // in unchanged, for example the shared AlgorithmID.aes128_GCM that the tests pass.
    contentEncryptionAlgorithm_ = (AlgorithmID)contentEncryptionAlgorithm.clone();
    SecretKey key = provider().generateKey(contentEncryptionAlgorithm_.getRawImplementationName(),
        keyLength);
    try {
      init(Cipher.ENCRYPT_MODE, key, params);
    } catch (InvalidKeyException ex) {
      // A freshly generated key that the cipher rejects is reported as a parameter problem.
      throw new InvalidAlgorithmParameterException("Invalid key: " + ex.getMessage());
    }
    // Parameters the cipher settled at init, such as an IV or nonce it generated, are copied into
    // the algorithm id so the recipient can rebuild the cipher. This must come after init.
    AlgorithmParameters cipherParams = cipher_.getParameters();
    if (cipherParams != null) {
      contentEncryptionAlgorithm_.setAlgorithmParameters(cipherParams);
    }
    return key;
  }

  /**
   * Sets up the cipher for decryption; the CBC IV comes from the algorithm parameters.
   *
   * @param key the content-encryption key
   * @exception NoSuchAlgorithmException if the algorithm is not available
   * @exception InvalidKeyException if the key does not fit
   * @exception CMSException if the parameters do not fit
   */
  public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, CMSException {
    // Only an OCTET STRING parameter is taken as an IV. Any other form, or none, gives a null spec
    // and an init without parameters, which also feeds in the authenticated attributes.
    ASN1Object params = contentEncryptionAlgorithm_.getParameter();
    try {
      setupCipher(key, params != null && params.isA(ASN.OCTET_STRING)
          ? new IvParameterSpec((byte[])params.getValue()) : null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new CMSException("Invalid content-encryption parameters: " + ex.getMessage());
    }
  }

  /**
   * Sets up the cipher for decryption with the given parameters.
   *
   * @param key the content-encryption key
   * @param params the cipher parameters
   * @exception NoSuchAlgorithmException if the algorithm is not available
   * @exception InvalidKeyException if the key does not fit
   * @exception InvalidAlgorithmParameterException if the parameters do not fit
   */
  public void setupCipher(Key key, AlgorithmParameterSpec params)
         throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    init(Cipher.DECRYPT_MODE, key, params);
  }

  private void init(int mode, Key key, AlgorithmParameterSpec params)
          throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // Each init fetches a new cipher, replacing any earlier one.
    cipher_ = provider().getCipher(contentEncryptionAlgorithm_.getImplementationName());
    if (params == null) {
      cipher_.init(mode, key);
      // no parameter spec to carry them: the authenticated attributes still count
      if (authenticatedAttributes_ != null) {
        // This must come after init and before any update or doFinal, as Cipher requires for
        // additional data.
        cipher_.updateAAD(authenticatedAttributes_);
      }
    } else {
      // On this path authenticatedAttributes_ is not passed to the cipher.
      cipher_.init(mode, key, params);
    }
  }

  /**
   * Returns the content, passed through the cipher once it is set up.
   *
   * @return the content stream
   */
  public InputStream getInputStream() {
    // Until a cipher is set up, or when there is no content, the stream comes back as it is: plain
    // content when encrypting, ciphertext when parsed.
    if (inputStream_ == null || cipher_ == null) {
      return inputStream_;
    }
    // Each call wraps the same stream and cipher again, so the content can be read only once in
    // total.
    return new CipherInputStream(inputStream_, cipher_);
  }

  /**
   * Sets the content stream: the content to encrypt, or in EXPLICIT mode the encrypted
   * content that travelled apart.
   *
   * @param is the content stream
   */
  public void setInputStream(InputStream is) {
    inputStream_ = is;
  }

  /**
   * Returns the mode: IMPLICIT or EXPLICIT.
   *
   * @return the mode
   */
  public int getMode() {
    return mode_;
  }

  /**
   * Sets the mode: IMPLICIT includes the encrypted content, EXPLICIT leaves it out.
   *
   * @param mode the mode
   */
  public void setMode(int mode) {
    mode_ = mode;
  }

  /**
   * Sets the block size of the encrypted content encoding.
   *
   * @param blockSize the block size
   */
  public void setBlockSize(int blockSize) {
    // Only encryptedContent uses this size, when the content is encoded.
    blockSize_ = blockSize;
  }

  /**
   * Returns the content-encryption algorithm.
   *
   * @return the content-encryption algorithm
   */
  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm_;
  }

  /**
   * Sets whether the content is encrypted with an authenticated cipher.
   *
   * @param authenticated whether the cipher is authenticated
   */
  public void setAuthenticated(boolean authenticated) {
    authenticated_ = authenticated;
  }

  /**
   * Sets the DER encoded authenticated attributes.
   *
   * @param authenticatedAttributes the DER encoded authenticated attributes
   */
  public void setAuthenticatedAttributes(byte[] authenticatedAttributes) {
    authenticatedAttributes_ = authenticatedAttributes;
  }

  /**
   * Returns the MAC the authenticated cipher computed.
   *
   * @return the MAC, or null
   * @exception CodingException if it cannot be got from the cipher
   */
  public byte[] getMac() throws CodingException {
    try {
      // The result is null unless cipher_ is an IAIK AES GCM or CCM cipher with parameters.
      return IaikAuthCipherEngine.extractMac(cipher_);
    } catch (CMSCryptoException ex) {
      throw new CodingException(ex.getMessage());
    }
  }

  /**
   * Returns the security provider.
   *
   * @return the security provider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Sets the security provider.
   *
   * @param provider the security provider
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider_ = provider;
  }

  /**
   * Returns the encrypted content to encode, or null to leave it out.
   */
  OCTET_STRING encryptedContent() throws CMSException {
    // EXPLICIT leaves the content out even when a stream is set. Otherwise the content goes
    // through getInputStream, so the cipher must be set up before this; without it, the stream is
    // returned unchanged.
    return (mode_ == EXPLICIT || inputStream_ == null) ? null
        : new OCTET_STRING(getInputStream(), blockSize_);
  }

  /**
   * Returns this EncryptedContentInfo as ASN.1 object; the encrypted content is streamed
   * while it is encoded.
   *
   * @return the ASN.1 representation
   * @exception CMSException if it cannot be created
   */
  public ASN1Object toASN1Object() throws CMSException {
    // This is fetched first because it decides how the SEQUENCE is encoded.
    OCTET_STRING content = encryptedContent();
    // Indefinite length is used only when streamed content follows, because its length is not
    // known ahead.
    SEQUENCE seq = new SEQUENCE(content != null);
    seq.addComponent(contentType_);
    seq.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    if (content != null) {
      // The content is implicitly tagged [0], as the type definition above gives it.
      seq.addComponent(new CON_SPEC(0, content, true));
    }
    return seq;
  }

  public String toString() {
    // In this class, authenticated_ affects only this text.
    return "ContentType: " + contentType_.getName() + "\nContent encryption algorithm: "
        + contentEncryptionAlgorithm_.getName()
        + (authenticated_ ? " (authenticated)" : "");
  }

}
