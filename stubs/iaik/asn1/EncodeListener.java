/* Stand-in for IAIK-JCE (see README): called back while a constructed type is encoded. */
package iaik.asn1;

/**
 * Gets called by the encoder right after a registered component was written.
 */
public interface EncodeListener {

  /**
   * Called while <code>asn1Object</code> is encoded; components it adds are written after it.
   */
  void encodeCalled(ASN1Object asn1Object, int id) throws CodingException;
}
