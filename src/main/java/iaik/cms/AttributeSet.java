package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;

import java.io.IOException;

/**
 * A SET OF Attribute.
 */
public class AttributeSet extends Attributes
{

  /**
   * Creates a set of the given attributes.
   *
   * @param attributes the attributes
   */
  public AttributeSet(Attribute[] attributes)
  {
    super(attributes);
  }

  /**
   * Reads a set of attributes from a stream positioned on a SET.
   *
   * @param is the stream
   * @exception IOException if reading fails
   * @exception CodingException if the attributes cannot be decoded
   */
  public AttributeSet(DerInputStream is) throws IOException, CodingException
  {
    // The whole SET is decoded from the stream first and then split into attributes. A component
    // that does not decode fails this constructor with CodingException.
    super(AttributeDecoder.decode(DerCoder.decode(is)));
  }

}
