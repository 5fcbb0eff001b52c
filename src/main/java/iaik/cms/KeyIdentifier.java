package iaik.cms;

/**
 * The base class of the identifiers that name a key: a recipient's key or an originator's
 * key of a CMS RecipientInfo.
 */
public abstract class KeyIdentifier {

  /** A key identified by the issuer and serial number of its certificate. */
  public static final int ISSUER_AND_SERIALNUMBER = 0;
  /** A key given as the originator's public key itself. */
  public static final int ORIGINATOR_PUBLIC_KEY = 4;

  /**
   * Returns the type of this identifier.
   *
   * @return {@link #ISSUER_AND_SERIALNUMBER} or {@link #ORIGINATOR_PUBLIC_KEY}
   */
  public abstract int getKeyIdType();

  /**
   * Returns a string representation of this identifier.
   *
   * @return the string representation
   */
  public abstract String toString();

}
