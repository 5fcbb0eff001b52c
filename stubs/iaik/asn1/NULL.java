/* Stand-in for IAIK-JCE (see README): ASN.1 NULL. */
package iaik.asn1;

/**
 * ASN.1 NULL.
 */
public class NULL extends ASN1Object {

  public Object getValue() {
    return null;
  }

  public ASN getAsnType() {
    return ASN.NULL;
  }

  int identifier() {
    return 5;
  }

  byte[] contents() {
    return new byte[0];
  }
}
