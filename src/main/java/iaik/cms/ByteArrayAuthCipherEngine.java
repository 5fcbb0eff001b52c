package iaik.cms;

/**
 * An authenticated cipher engine working on byte arrays.
 */
interface ByteArrayAuthCipherEngine
{

  /**
   * Returns the additional authenticated data.
   */
  public byte[] getAdditionalAuthData();

  /**
   * Returns the MAC computed by the cipher.
   */
  public byte[] getMac() throws CMSCryptoException;

  /**
   * Sets the additional authenticated data.
   */
  public void setAdditionalAuthData(byte[] additionalAuthData);

  /**
   * Sets the MAC.
   */
  public void setMac(byte[] mac);

}
