/* Stand-in for IAIK-JCE (see README): error while encoding or decoding ASN.1. */
package iaik.asn1;

/**
 * Thrown when an ASN.1 object cannot be encoded or decoded.
 */
public class CodingException extends Exception {

  /**
   * Creates a CodingException with the given message.
   */
  public CodingException(String message) {
    super(message);
  }
}
