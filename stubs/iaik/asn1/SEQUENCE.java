/* Stand-in for IAIK-JCE (see README): ASN.1 SEQUENCE. */
package iaik.asn1;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  /**
   * Creates an empty SEQUENCE of definite length.
   */
  public SEQUENCE() {
  }

  /**
   * Creates an empty SEQUENCE, encoded with indefinite length if asked.
   */
  public SEQUENCE(boolean indefiniteLength) {
    this.indefiniteLength = indefiniteLength;
  }

  public ASN getAsnType() {
    return ASN.SEQUENCE;
  }
}
