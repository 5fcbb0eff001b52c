package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The base class of the CMS RecipientInfo types. A RecipientInfo carries the content
 * encryption key, encrypted for one or more recipients.
 */
public abstract class RecipientInfo
{

  /** ktri: KeyTransRecipientInfo. */
  public static final int KEY_TRANSPORT = 0;
  /** kari: KeyAgreeRecipientInfo. */
  public static final int KEY_AGREEMENT = 1;

  /** The security provider. */
  protected SecurityProvider securityProvider_;

  /**
   * Returns the security provider.
   *
   * @return the security provider, null if none is set
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider_;
  }

  /**
   * Sets the security provider.
   *
   * @param provider the security provider
   */
  public void setSecurityProvider(SecurityProvider provider)
  {
    securityProvider_ = provider;
  }

  /**
   * Returns the type: 0 ktri, 1 kari, 2 kekri, 3 pwri, 4 ori.
   *
   * @return the RecipientInfo type
   */
  public abstract int getRecipientInfoType();

  /**
   * Whether this RecipientInfo is for the recipient of the given identifier.
   *
   * @param recipientIdentifier the recipient identifier
   * @return true if it is
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier);

  /**
   * Whether this RecipientInfo is for the owner of the given certificate.
   *
   * @param recipientCertificate the recipient's certificate
   * @return the identifier that matches the certificate, or null
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientCertificate);

  /**
   * Encrypts the content encryption key for the recipients.
   *
   * @param cek the content encryption key
   * @exception CMSException if it cannot be encrypted
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * Decrypts the content encryption key.
   *
   * @param key the recipient's key
   * @param recipientIdentifier the recipient's identifier; null for any recipient
   * @param cekAlgorithm the algorithm name of the content encryption key
   * @return the content encryption key
   * @exception CMSException if it cannot be decrypted
   * @exception NoSuchAlgorithmException if an algorithm is not available
   * @exception InvalidKeyException if the key does not fit
   */
  public abstract SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier,
      String cekAlgorithm) throws CMSException, NoSuchAlgorithmException, InvalidKeyException;

  /**
   * Returns the encrypted content encryption key of the given recipient.
   *
   * @param recipientIdentifier the recipient's identifier; null for the first one
   * @return the encrypted key, or null if it is not encrypted yet
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientIdentifier);

  /**
   * Returns this RecipientInfo as ASN.1 object, without its CHOICE tag.
   *
   * @return the ASN.1 representation
   * @exception CMSException if it cannot be created
   */
  public abstract ASN1Object toASN1Object() throws CMSException;

  /**
   * Parses a SET OF RecipientInfo.
   *
   * @param is the stream positioned on the SET
   * @param provider the security provider for the RecipientInfos
   * @return the RecipientInfos
   * @exception IOException if reading fails
   * @exception CMSParsingException if a RecipientInfo cannot be parsed
   */
  static RecipientInfo[] parseRecipientInfos(DerInputStream is, SecurityProvider provider)
  throws IOException, CMSParsingException
  {
    try {
      ASN1Object set = DerCoder.decode(is);
      RecipientInfo[] result = new RecipientInfo[set.countComponents()];
      for (int i = 0; i < result.length; i++) {
        ASN1Object ri = set.getComponentAt(i);
        if (!(ri instanceof CON_SPEC) || ((CON_SPEC)ri).getTag() != KEY_AGREEMENT)
          throw new CMSParsingException("Unsupported RecipientInfo type: " + ri.getAsnType());
        result[i] = new KeyAgreeRecipientInfo((ASN1Object)ri.getValue());
        result[i].setSecurityProvider(provider);
      }
      return result;
    }
    catch (CodingException ex) {
      throw new CMSParsingException("Cannot parse RecipientInfos: " + ex.getMessage());
    }
  }

  /**
   * Creates the SET OF RecipientInfo.
   *
   * @param recipientInfos the RecipientInfos
   * @return the SET
   * @exception CMSException if a RecipientInfo cannot be encoded
   */
  static SET createRecipientInfos(Vector recipientInfos) throws CMSException
  {
    SET set = new SET();
    for (int i = 0; i < recipientInfos.size(); i++) {
      RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(i);
      int type = ri.getRecipientInfoType();
      set.addComponent(type == KEY_TRANSPORT ? ri.toASN1Object()
          : new CON_SPEC(type, ri.toASN1Object(), true));
    }
    return set;
  }

}
