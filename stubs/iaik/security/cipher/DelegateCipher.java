/* Stand-in for IAIK-JCE: AES CBC and AES key wrap, handed to SunJCE (see README). */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A CipherSpi that hands everything to a SunJCE Cipher, e.g.
 * "AES/CBC/PKCS5Padding" or "AESWrap".
 */
public class DelegateCipher extends CipherSpi {

  /** An empty array, used when the JCA passes a null input. */
  static final byte[] EMPTY = new byte[0];

  private static Provider bc;

  private final Cipher cipher;

  /**
   * Creates a cipher delegating to the given SunJCE transformation.
   *
   * @param transformation the SunJCE transformation, e.g. "AESWrap"
   * @throws NoSuchAlgorithmException if SunJCE does not have it
   */
  public DelegateCipher(String transformation) throws NoSuchAlgorithmException {
    cipher = getCipher(transformation, sunJce());
  }

  /** Returns SunJCE, or Bouncy Castle if SunJCE is not installed. */
  static Provider sunJce() {
    Provider p = Security.getProvider("SunJCE");
    return (p != null) ? p : bc();
  }

  /** Returns a (shared, not installed) Bouncy Castle provider. */
  static synchronized Provider bc() {
    if (bc == null) {
      bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    }
    return bc;
  }

  /** Cipher.getInstance with NoSuchPaddingException turned into NoSuchAlgorithmException. */
  static Cipher getCipher(String transformation, Provider p) throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(transformation, p);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }

  /** The mode is fixed by the registered name. */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    throw new NoSuchAlgorithmException("mode is fixed");
  }

  /** The padding is fixed by the registered name. */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    throw new NoSuchPaddingException("padding is fixed");
  }

  protected int engineGetBlockSize() {
    return cipher.getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher.getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher.getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return cipher.getParameters();
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return keySize(key);
  }

  /** The size in bits of a key's encoding. */
  static int keySize(Key key) throws InvalidKeyException {
    byte[] enc = key.getEncoded();
    if (enc == null) {
      throw new InvalidKeyException("key has no encoding");
    }
    return enc.length * 8;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    cipher.init(opmode, aes(key), random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.init(opmode, aes(key), params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    cipher.init(opmode, aes(key), params, random);
  }

  protected byte[] engineUpdate(byte[] input, int offset, int len) {
    return cipher.update(input == null ? EMPTY : input, offset, len);
  }

  protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
      throws ShortBufferException {
    return cipher.update(input == null ? EMPTY : input, offset, len, output, outOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input == null ? EMPTY : input, offset, len);
  }

  protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher.doFinal(input == null ? EMPTY : input, offset, len, output, outOffset);
  }

  /**
   * A raw secret key named "AES128" and the like as the AES key that SunJCE takes.
   */
  static Key aes(Key key) {
    return key instanceof SecretKey && "RAW".equals(key.getFormat())
        ? new SecretKeySpec(key.getEncoded(), "AES") : key;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    return cipher.wrap(key);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
