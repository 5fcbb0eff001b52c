/* Stand-in for IAIK-JCE (see README): a type that has an ASN.1 form. */
package iaik.asn1;

/**
 * A type that can be represented as an ASN.1 object.
 */
public interface ASN1Type {

  /**
   * Returns this object as ASN.1 object.
   */
  ASN1Object toASN1Object() throws CodingException;
}
