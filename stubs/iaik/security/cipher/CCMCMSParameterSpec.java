/* Stand-in for IAIK-JCE: CCM parameters as used by CMS (see README). */
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for AES-CCM: data length, additional authenticated data,
 * nonce and MAC (or MAC length). Arrays are kept as given, not copied.
 */
public class CCMCMSParameterSpec implements AlgorithmParameterSpec {

  /** The default MAC length in bytes. */
  public static final int DEFAULT_MAC_LENGTH = 16;

  private final long dataLength;
  private final byte[] aad;
  private final byte[] nonce;
  private final int macLen;
  private final byte[] mac;

  /**
   * Creates a spec with the given MAC length.
   *
   * @param dataLength the length of the data, or -1 if unknown
   * @param aad the additional authenticated data, may be null
   * @param nonce the nonce, may be null (a random 12-byte one is made on encryption)
   * @param macLen the MAC length in bytes
   */
  public CCMCMSParameterSpec(long dataLength, byte[] aad, byte[] nonce, int macLen) {
    this.dataLength = dataLength;
    this.aad = aad;
    this.nonce = nonce;
    this.macLen = macLen;
    this.mac = null;
  }

  /**
   * Creates a spec holding the MAC (for decryption).
   *
   * @param dataLength the length of the data, or -1 if unknown
   * @param aad the additional authenticated data, may be null
   * @param nonce the nonce, may be null
   * @param mac the MAC; if null, the MAC length is 16
   */
  public CCMCMSParameterSpec(long dataLength, byte[] aad, byte[] nonce, byte[] mac) {
    this.dataLength = dataLength;
    this.aad = aad;
    this.nonce = nonce;
    this.mac = mac;
    this.macLen = (mac == null) ? DEFAULT_MAC_LENGTH : mac.length;
  }

  /** @return the data length, or -1 if unknown */
  public long getDataLength() {
    return dataLength;
  }

  /** @return the additional authenticated data, or null */
  public byte[] getAdditionalAuthenticatedData() {
    return aad;
  }

  /** @return the nonce, or null */
  public byte[] getNonce() {
    return nonce;
  }

  /** @return the MAC length in bytes */
  public int getMacLength() {
    return macLen;
  }

  /** @return the MAC, or null */
  public byte[] getMac() {
    return mac;
  }
}
