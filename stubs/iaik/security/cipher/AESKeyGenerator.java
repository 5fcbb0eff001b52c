/* Stand-in for IAIK-JCE: AES key generator, handed to SunJCE (see README). */
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Generates AES keys (algorithm "AES"), of a fixed size or, for "AES", 128 bits by default. */
public class AESKeyGenerator extends KeyGeneratorSpi {

  private final int fixedBits;
  private final KeyGenerator generator;
  private int bits;

  /**
   * Creates the generator.
   *
   * @param fixedBits 128, 192 or 256 for a fixed key size, 0 for any (default 128)
   * @throws NoSuchAlgorithmException if the inner generator is not there
   */
  public AESKeyGenerator(int fixedBits) throws NoSuchAlgorithmException {
    this.fixedBits = fixedBits;
    this.bits = (fixedBits == 0) ? 128 : fixedBits;
    generator = KeyGenerator.getInstance("AES", DelegateCipher.sunJce());
    generator.init(bits);
  }

  protected void engineInit(SecureRandom random) {
    generator.init(bits, random);
  }

  protected void engineInit(int keysize, SecureRandom random) {
    if (fixedBits != 0 && keysize != fixedBits) {
      throw new InvalidParameterException("key size must be " + fixedBits);
    }
    generator.init(keysize, random);
    bits = keysize;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("no parameters supported");
  }

  protected SecretKey engineGenerateKey() {
    return generator.generateKey();
  }
}
