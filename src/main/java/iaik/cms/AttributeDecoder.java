/*
 * Turns each component of a decoded ASN.1 SET into an Attribute, in order; AttributeSet uses it
 * when reading from a stream.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;

/**
 * Decodes attributes.
 */
class AttributeDecoder
  {

    /**
     * Decodes a SET OF Attribute.
     */
    static Attribute[] decode(ASN1Object set)
    throws CodingException
      {
      // An empty set yields an empty array, not null.
      Attribute[] attributes = new Attribute[set.countComponents()];
      for (int i = 0; i < attributes.length; i++)
        attributes[i] = new Attribute(set.getComponentAt(i));
      return attributes;
      }

  }
