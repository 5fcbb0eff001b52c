package iaik.cms;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Where iaik.cms gets its cryptographic engines: ciphers and content-encryption keys from
 * the provider "IAIK", key agreement, EC key pairs and digests from the platform.
 */
public class SecurityProvider
{

  private static SecurityProvider default_ = new SecurityProvider();

  /**
   * Returns the default SecurityProvider.
   *
   * @return the default SecurityProvider
   */
  public static SecurityProvider getSecurityProvider()
  {
    return default_;
  }

  /**
   * Returns the given provider, or the default one if it is null.
   */
  static SecurityProvider get(SecurityProvider provider)
  {
    return provider == null ? default_ : provider;
  }

  /**
   * Returns a Cipher of the provider "IAIK".
   *
   * @param name the transformation
   * @return the Cipher
   * @exception NoSuchAlgorithmException if it is not available
   */
  public Cipher getCipher(String name) throws NoSuchAlgorithmException
  {
    try {
      return u.create().getCipher(name, "IAIK");
    }
    catch (GeneralSecurityException ex) {
      throw new NoSuchAlgorithmException("Cannot get cipher " + name + ": " + ex.getMessage());
    }
  }

  /**
   * Generates a content-encryption key with a KeyGenerator of the provider "IAIK".
   *
   * @param algorithm the key generator name
   * @param keyLength the key length in bits; not positive for the algorithm's own
   * @return the key
   * @exception NoSuchAlgorithmException if it is not available
   */
  public SecretKey generateKey(String algorithm, int keyLength) throws NoSuchAlgorithmException
  {
    try {
      KeyGenerator generator = KeyGenerator.getInstance(algorithm, "IAIK");
      if (keyLength > 0)
        generator.init(keyLength);
      return generator.generateKey();
    }
    catch (GeneralSecurityException ex) {
      throw new NoSuchAlgorithmException("Cannot generate " + algorithm + " key: " + ex.getMessage());
    }
  }

  /**
   * Generates a key pair on the given domain parameters.
   *
   * @param algorithm the key pair algorithm, e.g. "EC"
   * @param params the domain parameters
   * @return the key pair
   * @exception GeneralSecurityException if it cannot be generated
   */
  public KeyPair generateKeyPair(String algorithm, AlgorithmParameterSpec params)
  throws GeneralSecurityException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(params);
    return generator.generateKeyPair();
  }

  /**
   * Computes the shared secret of a key agreement.
   *
   * @param algorithm the key agreement algorithm, e.g. "ECDH"
   * @param privateKey the own private key
   * @param publicKey the other party's public key
   * @return the shared secret
   * @exception GeneralSecurityException if the agreement fails
   */
  public byte[] agree(String algorithm, PrivateKey privateKey, PublicKey publicKey)
  throws GeneralSecurityException
  {
    KeyAgreement agreement = KeyAgreement.getInstance(algorithm);
    agreement.init(privateKey);
    agreement.doPhase(publicKey, true);
    return agreement.generateSecret();
  }

  /**
   * Returns a MessageDigest of the platform.
   *
   * @param algorithm the digest name
   * @return the MessageDigest
   * @exception NoSuchAlgorithmException if it is not available
   */
  public MessageDigest getMessageDigest(String algorithm) throws NoSuchAlgorithmException
  {
    return MessageDigest.getInstance(algorithm);
  }

}
