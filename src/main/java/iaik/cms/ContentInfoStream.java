package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * This class is the base class for all CMS content types. It consists of an object identifer
 * to indicate the type of the content and the content itself.
 * <p>
 * The content is made available as a {@link ContentStream ContentStream}.
 * <p>
 * The direct usage of this class is only intented for reading arbitrary encoded CMS content
 * types.
 */
public class ContentInfoStream
{

  /**
   * CMS compressedData type.
   * 
   */
  static final ObjectID compressedData = new ObjectID("1.2.840.113549.1.9.16.1.9",
      "CMS compressedData");

  /**
   * CMS AuthEnvelopedData type.
   * 
   */
  static final ObjectID authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23",
      "CMS authEnvelopedData");

  /**
   * Chosen once at class load and shared by every create and register call.
   */
  private static ContentFactory factory = null;

  private static final HashMap classNames = new HashMap(10);

  static {
    try {
      // Provider 3.17 or newer selects "iaik.cms.d", otherwise "iaik.cms.c". Both are loaded
      // reflectively, so a missing or incompatible class is handled below.
      if (Utils.getIaikProviderVersion() >= 3.17) {
        factory = (ContentFactory)Class.forName("iaik.cms.d").newInstance();
      } else {
        factory = (ContentFactory)Class.forName("iaik.cms.c").newInstance();
      }
    } catch (Throwable t) {
      // Catching Throwable also covers linkage errors and a failing version lookup. In every such
      // case c is instantiated directly.
      factory = new c();
    }

    // Consulted only when the factory cannot create the type. The first such create registers the
    // class, so later calls go through the factory.
    classNames.put(ObjectID.cms_data, "iaik.cms.DataStream");
    classNames.put(ObjectID.cms_digestedData, "iaik.cms.DigestedDataStream");
    classNames.put(ObjectID.cms_signedData, "iaik.cms.SignedDataStream");
    classNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedDataStream");
    classNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedDataStream");
    classNames.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedDataStream");
    classNames.put(compressedData, "iaik.cms.CompressedDataStream");
    classNames.put(authEnvelopedData, "iaik.cms.AuthEnvelopedDataStream");
    // Receipt lives in another package but is mapped like the CMS types.
    classNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
  }

  private ObjectID contentType;

  private DerInputStream contentStream;

  private ContentStream content;

  /**
   * Set once the content has been decoded or the raw stream was handed out. From then on,
   * toASN1Object does not parse again.
   */
  private boolean contentRead = false;

  /**
   * The empty constructor.
   */
  private ContentInfoStream()
  {}

  /**
   * Construct a content from its content itself.
   *
   * @param aContent  the content object.
   */
  public ContentInfoStream(ContentStream aContent)
  {
    this();
    // initialize the content type
    this.contentType = aContent.getContentType();
    // set the content object
    this.content = aContent;
  }

  /**
   * Decode the content info class by parsing the given input stream.
   *
   * @param is      the input stream that contains a ContentInfo object.
   * @exception IOException   if some i/o error occurs.
   * @exception CMSParsingException if the ASN1 data does not represent a CMS ContentInfo
   *                          object.
   */
  public ContentInfoStream(InputStream is) throws IOException, CMSParsingException {
    this();
    // An existing DerInputStream is used directly rather than wrapped a second time.
    if (is instanceof DerInputStream) {
      decode((DerInputStream)is);
    } else {
      decode(new DerInputStream(is));
    }
  }

  /**
   * Get an empty content of the specified type.
   *
   * @param contentType           the object id specifying the type of the content.
   * @return ContentStream        a content of the specified type.
   * @exception CMSException if the content cannot be instantiated.
   */
  public static ContentStream create(ObjectID contentType)
    throws CMSException
  {
    ContentStream result;
    try {
      // create an instance of the specified subclass
      result = (ContentStream) factory.create(ContentStream.class, contentType, false);
    }
    catch (Exception ex) {
      // the requested content type has not yet been registered;
      // fall back to the known implementation class names
      String className = (String) classNames.get(contentType);
      // The type is neither registered with the factory nor listed in classNames.
      if (className == null) {
        throw new CMSException("No implementation for " +
                               contentType.getName());
      }
      try {
    	// try to find the specified type
        Class providerClass = Class.forName(className);
        // the provider is not in the classpath
        if (providerClass == null) {
          throw new CMSException("No implementation for " +
                                 contentType.getName());
        }
        // the provider does not implement ContentStream
        if (!ContentStream.class.isAssignableFrom(providerClass)) {
          throw new InstantiationException("Class " + providerClass +
                              " is no ContentStream implementation!");
        }
        // register the class
        register(contentType, providerClass);
        // The class is registered first, so this and every later create for the type are served by
        // the factory.
        result = (ContentStream) factory.create(providerClass);
      }
      catch (ClassNotFoundException cnfEx) {
        // no provider available
        throw new CMSException(cnfEx.toString());
      }
      catch (InstantiationException iEx) {
        // instantiation failed
        throw new CMSException(iEx.toString());
      }
    }
    return result;
  }

  /**
   * Read a byte stream representing a certain type of CMS content into the returned
   * object representation of this content.
   * @param is  the stream representing the specified CMS content.
   * @return ContentStream an object representing the specified CMS content.
   * @exception IOException   if some i/o error occurs.
   * @exception CMSParsingException if the ASN1 data does not represent a CMS ContentInfo
   *                          object.
   */
  public static ContentStream create(ObjectID contentType, InputStream is)
  throws IOException, CMSParsingException
  {
    try {
      // create an empty content of this type
      ContentStream result = create(contentType);
      // decode the content
      result.decode(is);
      return result;
    }
    catch (CMSException ex) {
      // Only the message survives the conversion. The original exception is not attached.
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decode the content info class by parsing the given ASN1 object.
   *
   * @param   is the input stream that contains a ContentInfo object.
   * @exception IOException   if some i/o error occurs.
   * @exception CMSParsingException if the ASN1 data does not represent a CMS ContentInfo
   *                          object.
   */
  protected void decode(DerInputStream is) throws IOException, CMSParsingException
  {
    // ContentInfo is a SEQUENCE of contentType and an optional [0] content.
    DerInputStream seq = is.readSequence();
    //the object id
    contentType = seq.readObjectID();
    // the content; may be null if there is none
    contentStream = seq.readContextSpecific();
  }

  /**
   * Creates and decodes the content from the still unparsed content stream, if any.
   */
  private void parseContent()
  throws IOException, CMSParsingException {
    // With no [0] component, content stays null and nothing fails here. toASN1Object reports the
    // missing content later.
    if (contentStream != null) {
      try {
        content = ContentInfoStream.create(contentType);
      }
      catch (CMSException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      // This consumes contentStream, so the content can be decoded from it only once.
      content.decode(contentStream);
      contentRead = true;
    }
  }

  /**
   * Return the content.
   *
   * @return ContentStream the content.
   */
  public ContentStream getContent() throws IOException, CMSParsingException {
    // An already set or decoded content is returned without touching the stream.
    if (content != null) {
      return content;
    }
    parseContent();
    return content;
  }
  
  public InputStream getContentInputStream() {
    // The caller now owns the raw stream. toASN1Object will not parse it, so it encodes only
    // content set through setContent.
    contentRead = true;
    return contentStream;
  }

  /**
   * Return the content type as an object id.
   *
   * @return ObjectID the content type.
   */
  public ObjectID getContentType()
  {
    return contentType;
  }

  /**
   * Register a ContentStream implementation with the ContentStream factory.
   *
   * @param contentType the object id specifying the type of the content.
   * @param contentStreamImpl the class implementing the specified CMS content.
   */
  public static void register(ObjectID contentType, Class contentStreamImpl)
  {
    // add a new entry to the map
    factory.register(ContentStream.class, contentType, contentStreamImpl);
  }

  /**
   * Set the content to the specified content object.
   * @param aContent the content object.
   */
  public void setContent(ContentStream aContent)
  {
    // initialize the content type
    this.contentType = aContent.getContentType();
    // set the content object
    this.content = aContent;
  }

  /**
   * Encode this <code>ContentInfo</code> as a DER block.
   *
   * @return ASN1Object
   * @exception CMSException if the content was not set before, or the object
   * representation could not be produced.
   */
  public ASN1Object toASN1Object() throws CMSException
  {
    // there must be a content type
    if (contentType == null) {
      throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
    }
    // generate a SEQUENCE
    ConstructedType result = new SEQUENCE(true);
    result.addComponent(contentType);
    if (!contentRead) {
      try {
        // Content still waiting in the stream is decoded first so it can be encoded.
        parseContent();
      } catch (IOException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    if (content != null) {
      // append the translated content
      CON_SPEC coc = new CON_SPEC(0, content.toASN1Object());
      // Indefinite length lets the [0] content be written without knowing its size in advance.
      coc.setIndefiniteLength(true);
      result.addComponent(coc);
      return result;
    }
    else {
      // A ContentInfo is only encoded together with its content.
      throw new CMSException("CMS ContentInfo with empty content not allowed!");
    }
  }

  /**
   * Return a String representation of this object.
   *
   * @return String a String representation of this object.
   */
  public String toString()
  {
    return toString(false);
  }

  /**
   * Return a String representation of this object. If <code>verbose</code> is set to
   * <code>true</code> a more verbose (but maybe not security enhanced) String
   * representation is returned.
   * @param verbose whether or not to use a more verbose String representation.
   * @return String a String representation of this object.
   */
  public String toString(boolean verbose)
  {
    StringBuffer result = new StringBuffer();
    result.append("ContentType: "+contentType.getName()+" {\n");
    // print the stringified content
    if (content == null) {
      result.append("No content!\n");
    }
    else {
      result.append(content.toString(verbose)+"\n}");
    }
    return result.toString();
  }

  /**
   * Writes this object to the given stream.
   *
   * @param os The stream to write to.
   * @exception IOException if an IO error occurs.
   * @exception CMSException if an CMS specific error occured.
   */
  public void writeTo(OutputStream os) throws IOException, CMSException
  {
    //encodes the contents and writes them to the stream
    DerCoder.encodeTo(toASN1Object(), os);
  }

}
