package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * The non-stream form of AuthEnvelopedData: the content is a byte array, encrypted at
 * once, so that the MAC is known when the structure is encoded.
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream {

  /**
   * Creates an AuthEnvelopedData for content of type data.
   *
   * @param content the content to encrypt
   * @param contentEncryptionAlgorithmId the authenticated content-encryption algorithm
   */
  public AuthEnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithmId) {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithmId, -1);
  }

  /**
   * Creates an AuthEnvelopedData.
   *
   * @param contentType the type of the content
   * @param content the content to encrypt
   * @param contentEncryptionAlgorithmId the authenticated content-encryption algorithm
   * @param keyLength the key length of the content-encryption key
   */
  public AuthEnvelopedData(ObjectID contentType, byte[] content,
                           AlgorithmID contentEncryptionAlgorithmId, int keyLength) {
    this.keyLength_ = keyLength;
    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithmId;
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
    encryptedContentInfo_.setAuthenticated(true);
  }

}
