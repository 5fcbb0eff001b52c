package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CMS KeyAgreeRecipientInfo (RFC 5652) with the ECDH schemes of RFC 5753: the content
 * encryption key is wrapped for each recipient with a key encryption key that is derived
 * (ANSI X9.63 KDF) from the ECDH secret of the originator's key and the recipient's key.
 * <pre>
 * KeyAgreeRecipientInfo ::= SEQUENCE {
 *   version CMSVersion,  -- always set to 3
 *   originator [0] EXPLICIT OriginatorIdentifierOrKey,
 *   ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   recipientEncryptedKeys RecipientEncryptedKeys }
 *
 * OriginatorIdentifierOrKey ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier,
 *   originatorKey [1] OriginatorPublicKey }
 *
 * RecipientEncryptedKey ::= SEQUENCE {
 *   rid KeyAgreeRecipientIdentifier,
 *   encryptedKey EncryptedKey }
 * </pre>
 * The originator is an ephemeral key (originatorKey) or the static key of a certificate
 * (issuerAndSerialNumber); recipients are identified by issuerAndSerialNumber.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /**
   * The IssuerAndSerialNumber of the originator certificate, or the ephemeral
   * OriginatorPublicKey; null until the ephemeral key is created.
   */
  private KeyIdentifier originator_;
  /** The static private key of the originator certificate; null for an ephemeral key. */
  private PrivateKey originatorPrivateKey_;
  /** The public key of the originator certificate. */
  private PublicKey originatorPublicKey_;
  /** The user keying material, or null. */
  private byte[] ukm_;
  /** The key agreement algorithm, with the key wrap algorithm as parameters. */
  private AlgorithmID keyEncryptionAlgorithm_;
  /** The key wrap algorithm. */
  private AlgorithmID keyWrapAlgorithm_;
  /** The length of the key encryption key in bits; -1 for an unsupported key wrap algorithm. */
  private int kekLength_;
  /** The recipients. */
  private Vector recipients_ = new Vector();

  /**
   * Creates a KeyAgreeRecipientInfo with an ephemeral originator key, created on the curve
   * of the recipients' keys when the content encryption key is encrypted.
   *
   * @param keyAgreementAlgorithm the key agreement algorithm, e.g.
   *        {@link CMSAlgorithmID#dhSinglePass_stdDH_sha1kdf_scheme}
   * @param keyWrapAlgorithm the key wrap algorithm, e.g. {@link CMSAlgorithmID#cms_aes256_wrap}
   * @param kekLength the length of the key encryption key in bits, as the key wrap algorithm
   *        takes it
   * @exception IllegalArgumentException if the key wrap algorithm is no AES key wrap of that
   *            length
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyAgreementAlgorithm, AlgorithmID keyWrapAlgorithm,
      int kekLength) {
    if (kekLength != keyWrapLength(keyWrapAlgorithm)) {
      throw new IllegalArgumentException("Key wrap algorithm " + keyWrapAlgorithm.getName()
          + " does not take a key encryption key of " + kekLength + " bits!");
    }
    keyWrapAlgorithm_ = (AlgorithmID)keyWrapAlgorithm.clone();
    keyWrapAlgorithm_.encodeAbsentParametersAsNull(false);
    keyEncryptionAlgorithm_ = (AlgorithmID)keyAgreementAlgorithm.clone();
    keyEncryptionAlgorithm_.setParameter(keyWrapAlgorithm_.toASN1Object());
    kekLength_ = kekLength;
  }

  /**
   * Creates a KeyAgreeRecipientInfo whose originator is the owner of the given certificate,
   * agreeing with its static key.
   *
   * @param originatorCertificate the originator's certificate
   * @param originatorPrivateKey the originator's private key
   * @param keyAgreementAlgorithm the key agreement algorithm
   * @param keyWrapAlgorithm the key wrap algorithm
   * @param kekLength the length of the key encryption key in bits
   * @exception IllegalArgumentException if the key wrap algorithm is no AES key wrap of that
   *            length
   */
  public KeyAgreeRecipientInfo(X509Certificate originatorCertificate,
      PrivateKey originatorPrivateKey, AlgorithmID keyAgreementAlgorithm,
      AlgorithmID keyWrapAlgorithm, int kekLength) {
    this(keyAgreementAlgorithm, keyWrapAlgorithm, kekLength);
    originator_ = new IssuerAndSerialNumber(originatorCertificate);
    originatorPrivateKey_ = originatorPrivateKey;
    originatorPublicKey_ = originatorCertificate.getPublicKey();
  }

  /**
   * Parses a KeyAgreeRecipientInfo.
   *
   * @param seq the KeyAgreeRecipientInfo SEQUENCE, without its tag
   * @exception CodingException if it is no KeyAgreeRecipientInfo or uses an unsupported
   *            originator or recipient identifier
   */
  KeyAgreeRecipientInfo(ASN1Object seq) throws CodingException {
    int n = seq.countComponents();
    if (n < 4 || !seq.getComponentAt(0).isA(ASN.INTEGER)
        || ((BigInteger)seq.getComponentAt(0).getValue()).intValue() != 3) {
      throw new CodingException("No KeyAgreeRecipientInfo of version 3!");
    }
    ASN1Object originator = explicitContents(seq.getComponentAt(1), 0);
    if (originator.isA(ASN.SEQUENCE)) {
      originator_ = new IssuerAndSerialNumber(originator);
    } else if (originator instanceof CON_SPEC && ((CON_SPEC)originator).getTag() == 1) {
      originator_ = new OriginatorPublicKey((ASN1Object)originator.getValue());
    } else {
      throw new CodingException("Unsupported originator: only IssuerAndSerialNumber "
          + "and OriginatorPublicKey are supported!");
    }
    int i = 2;
    if (seq.getComponentAt(i) instanceof CON_SPEC) {
      ASN1Object ukm = explicitContents(seq.getComponentAt(i++), 1);
      if (!ukm.isA(ASN.OCTET_STRING)) {
        throw new CodingException("ukm is no OCTET STRING!");
      }
      ukm_ = (byte[])ukm.getValue();
    }
    if (n != i + 2) {
      throw new CodingException("Invalid number of KeyAgreeRecipientInfo components: " + n);
    }
    keyEncryptionAlgorithm_ = new CMSAlgorithmID(seq.getComponentAt(i));
    ASN1Object keyWrapAlgorithm = keyEncryptionAlgorithm_.getParameter();
    if (keyWrapAlgorithm == null || !keyWrapAlgorithm.isA(ASN.SEQUENCE)) {
      throw new CodingException("No key wrap algorithm in the key encryption algorithm!");
    }
    keyWrapAlgorithm_ = new CMSAlgorithmID(keyWrapAlgorithm);
    kekLength_ = keyWrapLength(keyWrapAlgorithm_);
    ASN1Object recipientEncryptedKeys = seq.getComponentAt(i + 1);
    for (int j = 0; j < recipientEncryptedKeys.countComponents(); j++) {
      ASN1Object rek = recipientEncryptedKeys.getComponentAt(j);
      if (rek.countComponents() != 2 || !rek.getComponentAt(0).isA(ASN.SEQUENCE)
          || !rek.getComponentAt(1).isA(ASN.OCTET_STRING)) {
        throw new CodingException("Unsupported RecipientEncryptedKey: only "
            + "IssuerAndSerialNumber is supported as recipient identifier!");
      }
      recipients_.addElement(new Recipient(new IssuerAndSerialNumber(rek.getComponentAt(0)),
          null, (byte[])rek.getComponentAt(1).getValue()));
    }
  }

  /**
   * Returns the element inside a decoded explicitly tagged element.
   */
  private static ASN1Object explicitContents(ASN1Object obj, int tag) throws CodingException {
    if (!(obj instanceof CON_SPEC) || ((CON_SPEC)obj).getTag() != tag
        || ((ASN1Object)obj.getValue()).countComponents() != 1) {
      throw new CodingException("No [" + tag + "] EXPLICIT element!");
    }
    return ((ASN1Object)obj.getValue()).getComponentAt(0);
  }

  /**
   * Returns the KEK length in bits of the given AES key wrap algorithm, -1 for another one.
   */
  private static int keyWrapLength(AlgorithmID keyWrapAlgorithm) {
    if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes128_wrap)) {
      return 128;
    }
    if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes192_wrap)) {
      return 192;
    }
    return keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes256_wrap) ? 256 : -1;
  }

  /**
   * Adds a recipient, identified by the IssuerAndSerialNumber of its certificate.
   *
   * @param recipientCertificate the recipient's certificate
   * @exception IllegalArgumentException if the certificate has no EC public key
   */
  public void addRecipient(X509Certificate recipientCertificate) {
    PublicKey publicKey = recipientCertificate.getPublicKey();
    if (!(publicKey instanceof ECPublicKey)) {
      throw new IllegalArgumentException("The recipient certificate has no EC public key!");
    }
    recipients_.addElement(new Recipient(new IssuerAndSerialNumber(recipientCertificate),
        publicKey, null));
  }

  /**
   * Sets the public key of an originator identified by its certificate, as needed to
   * decrypt. Not used where the originator key is included (OriginatorPublicKey).
   *
   * @param originatorPublicKey the originator's public key
   * @param params EC domain parameters to put the key on where it lacks them; null to use
   *        the key as it is
   * @exception InvalidKeyException if the key cannot be put on the parameters
   * @exception NoSuchAlgorithmException if there is no EC KeyFactory
   */
  public void setOriginatorPublicKey(PublicKey originatorPublicKey, AlgorithmParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (params == null) {
      originatorPublicKey_ = originatorPublicKey;
      return;
    }
    if (!(params instanceof ECParameterSpec)) {
      throw new InvalidKeyException("EC domain parameters expected!");
    }
    try {
      originatorPublicKey_ = new OriginatorPublicKey(originatorPublicKey)
          .getPublicKey((ECParameterSpec)params);
    } catch (CodingException ex) {
      throw new InvalidKeyException("Cannot decode the originator public key: "
          + ex.getMessage());
    }
  }

  /**
   * Returns the originator.
   *
   * @return the IssuerAndSerialNumber of the originator certificate or the
   *         OriginatorPublicKey; null if the ephemeral key is not created yet
   */
  public KeyIdentifier getOriginator() {
    return originator_;
  }

  /**
   * Returns the type of this RecipientInfo.
   *
   * @return {@link RecipientInfo#KEY_AGREEMENT}
   */
  public int getRecipientInfoType() {
    return KEY_AGREEMENT;
  }

  /**
   * Whether the given identifier is one of the recipients.
   *
   * @param recipientIdentifier the recipient identifier
   * @return true if it is
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    return findRecipient(recipientIdentifier) != null;
  }

  /**
   * Whether the owner of the given certificate is one of the recipients.
   *
   * @param recipientCertificate the certificate
   * @return the recipient identifier that names the certificate, or null
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate) {
    for (int i = 0; i < recipients_.size(); i++) {
      Recipient recipient = (Recipient)recipients_.elementAt(i);
      if (recipient.rid_.identifiesCert(recipientCertificate)) {
        return recipient.rid_;
      }
    }
    return null;
  }

  /**
   * Returns the recipient of the given identifier, or null.
   */
  private Recipient findRecipient(KeyIdentifier recipientIdentifier) {
    for (int i = 0; i < recipients_.size(); i++) {
      Recipient recipient = (Recipient)recipients_.elementAt(i);
      if (recipient.rid_.equals(recipientIdentifier)) {
        return recipient;
      }
    }
    return null;
  }

  /**
   * Returns the encrypted content encryption key of the given recipient.
   *
   * @param recipientIdentifier the recipient identifier; null for the first recipient
   * @return the encrypted key, or null if there is no such recipient or it is not encrypted
   *         yet
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) {
    Recipient recipient;
    if (recipientIdentifier == null) {
      recipient = recipients_.isEmpty() ? null : (Recipient)recipients_.elementAt(0);
    } else {
      recipient = findRecipient(recipientIdentifier);
    }
    return recipient == null ? null : recipient.encryptedKey_;
  }

  /**
   * Encrypts the content encryption key for all recipients. Without an originator
   * certificate a new ephemeral key pair is created on the curve of the first recipient.
   *
   * @param cek the content encryption key
   * @exception CMSException if it cannot be encrypted
   */
  public void encryptKey(SecretKey cek) throws CMSException {
    if (recipients_.isEmpty()) {
      throw new CMSException("No recipients added!");
    }
    PublicKey[] recipientKeys = new PublicKey[recipients_.size()];
    for (int i = 0; i < recipientKeys.length; i++) {
      Recipient recipient = (Recipient)recipients_.elementAt(i);
      if (recipient.publicKey_ == null) {
        throw new CMSException("No public key of recipient " + recipient.rid_ + "!");
      }
      recipientKeys[i] = recipient.publicKey_;
    }
    SecurityProvider provider = SecurityProvider.get(securityProvider_);
    byte[][] encryptedKeys = new byte[recipientKeys.length][];
    KeyIdentifier originator = originator_;
    PrivateKey privateKey = originatorPrivateKey_;
    try {
      if (privateKey == null) {
        KeyPair keyPair = provider.generateKeyPair("EC",
            ((ECPublicKey)recipientKeys[0]).getParams());
        originator = new OriginatorPublicKey(keyPair.getPublic());
        privateKey = keyPair.getPrivate();
      }
      Cipher cipher = provider.getCipher(keyWrapAlgorithm_.getImplementationName());
      for (int i = 0; i < encryptedKeys.length; i++) {
        cipher.init(Cipher.WRAP_MODE, deriveKek(agree(privateKey, recipientKeys[i])));
        encryptedKeys[i] = cipher.wrap(cek);
      }
    } catch (GeneralSecurityException ex) {
      throw new CMSException("Cannot encrypt the content encryption key: " + ex.getMessage());
    } catch (CodingException ex) {
      throw new CMSException("Cannot encode the ephemeral public key: " + ex.getMessage());
    }
    originator_ = originator;
    for (int i = 0; i < encryptedKeys.length; i++) {
      ((Recipient)recipients_.elementAt(i)).encryptedKey_ = encryptedKeys[i];
    }
  }

  /**
   * Decrypts the content encryption key with the private key of a recipient. The
   * OriginatorPublicKey is put on the curve of the private key; an originator certificate's
   * key must have been set with {@link #setOriginatorPublicKey}.
   *
   * @param key the recipient's EC private key
   * @param recipientIdentifier the recipient identifier; null to try each encrypted key
   * @param cekAlgorithm the algorithm name of the content encryption key
   * @return the content encryption key
   * @exception CMSException if there is no such recipient, no originator key, or the key
   *            cannot be derived or unwrapped
   * @exception NoSuchAlgorithmException if an algorithm is not supported
   * @exception InvalidKeyException if the key is no EC private key
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String cekAlgorithm)
      throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    if (!(key instanceof ECPrivateKey)) {
      throw new InvalidKeyException("Key agreement needs an EC private key!");
    }
    if (recipientIdentifier != null && findRecipient(recipientIdentifier) == null) {
      throw new CMSException("No recipient " + recipientIdentifier + "!");
    }
    ECPrivateKey privateKey = (ECPrivateKey)key;
    PublicKey originatorKey = originatorPublicKey_;
    if (originator_ != null && originator_.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      try {
        originatorKey = ((OriginatorPublicKey)originator_).getPublicKey(privateKey.getParams());
      } catch (InvalidKeyException ex) {
        throw new CMSException("Cannot decode the originator public key: " + ex.getMessage());
      }
    }
    if (originatorKey == null) {
      throw new CMSException("No originator public key: set it with setOriginatorPublicKey!");
    }
    SecretKey kek = deriveKek(agree(privateKey, originatorKey));
    Cipher cipher = SecurityProvider.get(securityProvider_)
        .getCipher(keyWrapAlgorithm_.getImplementationName());
    InvalidKeyException failure = null;
    for (int i = 0; i < recipients_.size(); i++) {
      Recipient recipient = (Recipient)recipients_.elementAt(i);
      if (recipient.encryptedKey_ != null
          && (recipientIdentifier == null || recipient.rid_.equals(recipientIdentifier))) {
        cipher.init(Cipher.UNWRAP_MODE, kek);
        try {
          return (SecretKey)cipher.unwrap(recipient.encryptedKey_, cekAlgorithm,
              Cipher.SECRET_KEY);
        } catch (InvalidKeyException ex) {
          failure = ex;
        }
      }
    }
    if (failure == null) {
      throw new CMSException("No encrypted key to decrypt!");
    }
    throw new CMSException("Cannot unwrap the content encryption key with the given key: "
        + failure.getMessage());
  }

  /**
   * Returns the ECDH secret of the given keys.
   */
  private byte[] agree(PrivateKey privateKey, PublicKey publicKey) throws CMSException {
    try {
      return SecurityProvider.get(securityProvider_).agree("ECDH", privateKey, publicKey);
    } catch (GeneralSecurityException ex) {
      throw new CMSException("ECDH key agreement failed: " + ex.getMessage());
    }
  }

  /**
   * Derives the key encryption key from the shared secret with the ANSI X9.63 KDF over the
   * ECC-CMS-SharedInfo (RFC 5753).
   */
  private SecretKey deriveKek(byte[] z) throws NoSuchAlgorithmException {
    String digestName;
    if (keyEncryptionAlgorithm_.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme)
        || keyEncryptionAlgorithm_.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)) {
      digestName = "SHA-1";
    } else if (keyEncryptionAlgorithm_.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
      digestName = "SHA-256";
    } else if (keyEncryptionAlgorithm_.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
      digestName = "SHA-384";
    } else {
      throw new NoSuchAlgorithmException("Unsupported key agreement algorithm: "
          + keyEncryptionAlgorithm_.getAlgorithm().getID());
    }
    if (kekLength_ < 0) {
      throw new NoSuchAlgorithmException("Unsupported key wrap algorithm: "
          + keyWrapAlgorithm_.getAlgorithm().getID());
    }
    SEQUENCE sharedInfo = new SEQUENCE();
    sharedInfo.addComponent(keyEncryptionAlgorithm_.getParameter());
    if (ukm_ != null) {
      sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm_)));
    }
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(toBytes(kekLength_))));
    byte[] info = DerCoder.encode(sharedInfo);
    MessageDigest digest = SecurityProvider.get(securityProvider_).getMessageDigest(digestName);
    byte[] kek = new byte[kekLength_ / 8];
    for (int counter = 1, off = 0; off < kek.length; counter++) {
      digest.update(z);
      digest.update(toBytes(counter));
      digest.update(info);
      byte[] hash = digest.digest();
      System.arraycopy(hash, 0, kek, off, Math.min(hash.length, kek.length - off));
      off += hash.length;
    }
    return new SecretKeySpec(kek, "AES");
  }

  /**
   * Returns the given int as 4 bytes, big-endian.
   */
  private static byte[] toBytes(int i) {
    return new byte[] { (byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte)i };
  }

  /**
   * Returns this KeyAgreeRecipientInfo as ASN.1 SEQUENCE, without its [1] tag.
   *
   * @return the SEQUENCE
   * @exception CMSException if the content encryption key is not encrypted yet
   */
  public ASN1Object toASN1Object() throws CMSException {
    if (originator_ == null) {
      throw new CMSException("The content encryption key is not encrypted yet!");
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(3));
    if (originator_.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
      seq.addComponent(new CON_SPEC(0,
          new CON_SPEC(1, ((OriginatorPublicKey)originator_).toASN1Object(), true)));
    } else {
      seq.addComponent(new CON_SPEC(0, ((IssuerAndSerialNumber)originator_).toASN1Object()));
    }
    if (ukm_ != null) {
      seq.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm_)));
    }
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    SEQUENCE recipientEncryptedKeys = new SEQUENCE();
    for (int i = 0; i < recipients_.size(); i++) {
      Recipient recipient = (Recipient)recipients_.elementAt(i);
      if (recipient.encryptedKey_ == null) {
        throw new CMSException("The content encryption key is not encrypted yet for "
            + recipient.rid_ + "!");
      }
      SEQUENCE rek = new SEQUENCE();
      rek.addComponent(recipient.rid_.toASN1Object());
      rek.addComponent(new OCTET_STRING(recipient.encryptedKey_));
      recipientEncryptedKeys.addComponent(rek);
    }
    seq.addComponent(recipientEncryptedKeys);
    return seq;
  }

  /**
   * Returns the originator, the algorithms and the recipients as a string.
   *
   * @return the string representation
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("Version: 3\n");
    sb.append("Originator: ")
        .append(originator_ == null ? "ephemeral key, not created yet" : originator_.toString());
    if (ukm_ != null) {
      sb.append("\nukm: ").append(Util.toString(ukm_, 0, ukm_.length));
    }
    sb.append("\nKeyEncryptionAlgorithm: ").append(keyEncryptionAlgorithm_.getName())
        .append(" (").append(keyEncryptionAlgorithm_.getAlgorithm().getID()).append(") with ")
        .append(keyWrapAlgorithm_.getName());
    for (int i = 0; i < recipients_.size(); i++) {
      sb.append("\nRecipient ").append(i + 1).append(": ")
          .append(((Recipient)recipients_.elementAt(i)).rid_);
    }
    return sb.toString();
  }

  /**
   * A RecipientEncryptedKey: the recipient's identifier, its public key (to encrypt) and
   * the encrypted key.
   */
  private static final class Recipient {

    /** The recipient identifier. */
    IssuerAndSerialNumber rid_;
    /** The recipient's public key; null when parsed. */
    PublicKey publicKey_;
    /** The encrypted content encryption key; null until encrypted. */
    byte[] encryptedKey_;

    /**
     * Creates a recipient.
     */
    Recipient(IssuerAndSerialNumber rid, PublicKey publicKey, byte[] encryptedKey) {
      rid_ = rid;
      publicKey_ = publicKey;
      encryptedKey_ = encryptedKey;
    }

  }

}
