package iaik.cms;

/**
 * Thrown when a cryptographic operation on CMS content fails.
 */
public class CMSCryptoException extends CMSException
{

  /**
   * Creates a CMSCryptoException with the given message.
   *
   * @param message the message
   */
  public CMSCryptoException(String message)
  {
    super(message);
  }

}
