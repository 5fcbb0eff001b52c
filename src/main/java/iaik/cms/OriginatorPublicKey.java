package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.RawObject;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * The public key of an originator, given in a KeyAgreeRecipientInfo itself:
 * <pre>
 * OriginatorPublicKey ::= SEQUENCE {
 *   algorithm AlgorithmIdentifier,
 *   publicKey BIT STRING }
 * </pre>
 */
public class OriginatorPublicKey extends KeyIdentifier {

  /** The algorithm of the key. */
  private AlgorithmID algorithm_;
  /** The contents of the BIT STRING: the unused bits octet, then the key. */
  private byte[] publicKey_;

  /**
   * Creates an OriginatorPublicKey from the X.509 SubjectPublicKeyInfo of the given key.
   *
   * @param publicKey the public key
   * @exception CodingException if its encoding does not decode
   */
  public OriginatorPublicKey(PublicKey publicKey) throws CodingException {
    this(DerCoder.decode(publicKey.getEncoded()));
  }

  /**
   * Decodes an OriginatorPublicKey.
   *
   * @param obj the OriginatorPublicKey SEQUENCE
   * @exception CodingException if it is no OriginatorPublicKey
   */
  public OriginatorPublicKey(ASN1Object obj) throws CodingException {
    if (obj.countComponents() != 2 || !obj.getComponentAt(1).isA(ASN.BIT_STRING)) {
      throw new CodingException("No OriginatorPublicKey!");
    }
    algorithm_ = new CMSAlgorithmID(obj.getComponentAt(0));
    publicKey_ = (byte[])obj.getComponentAt(1).getValue();
  }

  /**
   * Returns the type of this identifier.
   *
   * @return {@link KeyIdentifier#ORIGINATOR_PUBLIC_KEY}
   */
  public int getKeyIdType() {
    return ORIGINATOR_PUBLIC_KEY;
  }

  /**
   * Returns the key as EC public key on the given domain parameters; the key must be an
   * uncompressed EC point. The algorithm parameters of this OriginatorPublicKey are not
   * used, since other implementations leave them absent.
   *
   * @param params the EC domain parameters
   * @return the EC public key
   * @exception InvalidKeyException if the key is no uncompressed point on the curve
   * @exception NoSuchAlgorithmException if there is no EC KeyFactory
   */
  public PublicKey getPublicKey(ECParameterSpec params)
      throws InvalidKeyException, NoSuchAlgorithmException {
    int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
    if (publicKey_.length != 2 + 2 * n || publicKey_[0] != 0 || publicKey_[1] != 4) {
      throw new InvalidKeyException("The originator key is no uncompressed point on a curve of "
          + params.getCurve().getField().getFieldSize() + " bits!");
    }
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey_, 2, 2 + n));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey_, 2 + n, 2 + 2 * n));
    try {
      return KeyFactory.getInstance("EC").generatePublic(
          new ECPublicKeySpec(new ECPoint(x, y), params));
    } catch (InvalidKeySpecException ex) {
      throw new InvalidKeyException("Cannot create the originator key: " + ex.getMessage());
    }
  }

  /**
   * Returns this OriginatorPublicKey as ASN.1 SEQUENCE.
   *
   * @return the SEQUENCE
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm_.toASN1Object());
    seq.addComponent(new RawObject(3, publicKey_));
    return seq;
  }

  /**
   * Returns the algorithm and the key as a string.
   *
   * @return the string representation
   */
  public String toString() {
    return "OriginatorPublicKey: algorithm: " + algorithm_.getName() + ", public key: "
        + Util.toString(publicKey_, 1, publicKey_.length - 1);
  }

}
