package iaik.cms;

/**
 * Thrown when a CMS structure cannot be parsed.
 */
public class CMSParsingException extends CMSException
{

  /**
   * Creates a CMSParsingException with the given message.
   *
   * @param message the message
   */
  public CMSParsingException(String message)
  {
    super(message);
  }

}
