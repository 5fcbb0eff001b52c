package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS content type that is parsed from and written to streams.
 */
public interface ContentStream
{

  /**
   * Returns the content type.
   *
   * @return the object id of the content type
   */
  public ObjectID getContentType();

  /**
   * Decodes the content from the given stream.
   *
   * @param is the stream to read from
   * @exception IOException if reading fails
   * @exception CMSParsingException if the content cannot be parsed
   */
  public void decode(InputStream is) throws IOException, CMSParsingException;

  /**
   * Returns the content as ASN.1 object.
   *
   * @return the ASN.1 representation
   * @exception CMSException if it cannot be created
   */
  public ASN1Object toASN1Object() throws CMSException;

  /**
   * Returns a String representation, more verbose if asked.
   *
   * @param detailed whether to give details
   * @return the String representation
   */
  public String toString(boolean detailed);

}
