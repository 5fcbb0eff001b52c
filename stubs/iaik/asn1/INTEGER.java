/* Stand-in for IAIK-JCE (see README): ASN.1 INTEGER. */
package iaik.asn1;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER; its value is a BigInteger.
 */
public class INTEGER extends ASN1Object {

  private BigInteger value;

  /**
   * Creates an INTEGER of the given value.
   */
  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  /**
   * Creates an INTEGER of the given value.
   */
  public INTEGER(BigInteger value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public ASN getAsnType() {
    return ASN.INTEGER;
  }

  int identifier() {
    return 2;
  }

  byte[] contents() {
    return value.toByteArray();
  }
}
