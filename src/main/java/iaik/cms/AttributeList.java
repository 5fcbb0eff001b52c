package iaik.cms;

import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;

/**
 * A list of attributes.
 */
public class AttributeList extends Attributes
{

  /**
   * Creates a list of the given attributes.
   *
   * @param attributes the attributes
   */
  public AttributeList(Attribute[] attributes)
  {
    super(attributes);
  }

}
