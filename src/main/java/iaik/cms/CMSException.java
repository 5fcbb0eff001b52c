package iaik.cms;

/**
 * Thrown when a CMS structure cannot be created or processed.
 */
public class CMSException extends Exception
{

  /**
   * Creates a CMSException with the given message.
   *
   * @param message the message
   */
  public CMSException(String message)
  {
    super(message);
  }

}
