/* Stand-in for IAIK-JCE: CCM parameters as used by CMS (see README). */
package iaik.security.cipher;

/**
 * Parameters for AES-CCM: those of GCM and the data length.
 * Arrays are kept as given, not copied.
 */
public class CCMCMSParameterSpec extends GCMParameterSpec {

  private final long dataLength;

  /**
   * Creates a spec with the given MAC length.
   *
   * @param dataLength the length of the data, or -1 if unknown
   * @param aad the additional authenticated data, may be null
   * @param nonce the nonce, may be null (a random 12-byte one is made on encryption)
   * @param macLen the MAC length in bytes
   */
  public CCMCMSParameterSpec(long dataLength, byte[] aad, byte[] nonce, int macLen) {
    super(aad, nonce, macLen);
    this.dataLength = dataLength;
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
    super(aad, nonce, mac);
    this.dataLength = dataLength;
  }

  /** @return the data length, or -1 if unknown */
  public long getDataLength() {
    return dataLength;
  }
}
