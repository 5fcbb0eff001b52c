package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The AuthEnvelopedData type
 */
public class AuthEnvelopedDataStream implements EncodeListener, ContentStream, EOFListener {
  
  /**
   * Global debug flag for this class.
   */
  private static boolean debug_ = false;
  static {
    debug_ = DebugCMS.getDebugMode() && debug_;
  }
  
  /**
   * The enveloped data version.
   */
  int version_ = 0;

  /**
   * The originatorInfo field.
   */
  OriginatorInfo originatorInfo_;

  /**
   * The receipientInfos field.
   */
  Vector recipientInfos_ = new Vector();

  /**
   * The encryptedContentInfo field.
   */
  EncryptedContentInfoStream encryptedContentInfo_;
  
  /**
   * The content encryption algorithm.
   */
  AlgorithmID contentEncryptionAlgorithm_;
  
  /**
   * The key length used in the content encryption algorithm.
   */
  int keyLength_;
  
  /**
   * The used output block size.
   */
  int blockSize_ = 2048;
  
  /**
   * The set of authenticated attributes.
   */
  AttributeSet authenticatedAttributes_;

  /**
   * The MAC.
   */
  byte[] mac_;

  /**
   * The set of unauthenticated attributes.
   */
  AttributeSet unauthenticatedAttributes_;
  
  /**
   * The security provider used to perform cryptographic operations.
   */
  SecurityProvider securityProvider_;
  
  /**
   * The input stream used for parsing.
   */
  private DerInputStream derInput_;
  
  /**
   * Length of the input data.
   */
  long inputLength_ = -1;
  
  /**
   * Create a new AuthEnvelopedDataStream object. 
   */
  protected AuthEnvelopedDataStream() {
  }

  /**
   * Create a new AuthEnvelopedDataStream object.
   * 
   * @param contentType The type of content encrypted.
   * @param content The content to be encrypted.
   * @param contentEncryptionAlgorithmId The content encryption algorithm.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream content, AlgorithmID contentEncryptionAlgorithmId) {
    this(contentType, content, contentEncryptionAlgorithmId, -1, null);
  }

  /**
   * Create a new AuthEnvelopedDataStream object.
   * 
   * @param contentType The type of content encrypted.
   * @param content The content to be encrypted.
   * @param contentEncryptionAlgorithmId The content encryption algorithm.
   * @param keyLength The key length of the content encryption key.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream content,
      AlgorithmID contentEncryptionAlgorithmId, int keyLength) {
    this(contentType, content, contentEncryptionAlgorithmId, keyLength, null);
  }

  /**
   * Create a new AuthEnvelopedDataStream object.
   * 
   * @param contentType The type of content encrypted.
   * @param content The content to be encrypted.
   * @param contentEncryptionAlgorithmId The content encryption algorithm.
   * @param keyLength The key length of the content encryption key.
   * @param securityProvider The security provider used to perform cryptographic operations.
   */
  public AuthEnvelopedDataStream(ObjectID contentType, InputStream content,
                                 AlgorithmID contentEncryptionAlgorithmId,
                                 int keyLength, 
                                 SecurityProvider securityProvider) {
    this();
    this.securityProvider_ = securityProvider;
    this.keyLength_ = keyLength;

    this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithmId;
    // The content is wrapped right away and marked authenticated, so the cipher set up later
    // produces a MAC.
    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, content);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    encryptedContentInfo_.setAuthenticated(true);
  }

  /**
   * Create an <code>AuthEnvelopedDataStream</code> object from the input stream given. 
   *
   * @param in The input stream to read the data from.
   * @exception CMSParsingException If parsing the content fails.
   * @exception IOException If parsing fails.
   */
  public AuthEnvelopedDataStream(InputStream in)
         throws CMSParsingException, IOException {
    this(in, (SecurityProvider)null);
  }

  /**
   * Create a new AuthEnvelopedDataStream object for content of type data.
   * 
   * @param content The content to be encrypted.
   * @param contentEncryptionAlgorithmId The content encryption algorithm.
   */
  public AuthEnvelopedDataStream(InputStream content,
                                 AlgorithmID contentEncryptionAlgorithmId) {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithmId, -1, null);
  }
  
  /**
   * Create a new AuthEnvelopedDataStream object for content of type data.
   * 
   * @param content The content to be encrypted.
   * @param contentEncryptionAlgorithmId The content encryption algorithm.
   * @param keyLength The key length of the content encryption key.
   */
  public AuthEnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithmId,
      int keyLength) {
    this(ObjectID.cms_data, content, contentEncryptionAlgorithmId, keyLength, null);
  }
  
  /**
   * Create an <code>AuthEnvelopedDataStream</code> object from the input stream given. 
   *
   * @param in The input stream to read the data from.
   * @param provider The security provider used to perform various crytographic operations.
   * @exception CMSParsingException If parsing the content fails.
   * @exception IOException If parsing fails.
   */
  public AuthEnvelopedDataStream(InputStream in, SecurityProvider provider)
         throws CMSParsingException, IOException {
    this();
    this.securityProvider_ = provider;
    decode(in);
  }
  
  /**
   * Create an <code>AuthEnvelopedDataStream</code> object from the information given. 
   *
   * @param recipientInfos The list of recipients.
   * @param encryptedContentInfo The encrypted content info.
   */
  public AuthEnvelopedDataStream(RecipientInfo[] recipientInfos,
                                 EncryptedContentInfoStream encryptedContentInfo)
            {
    this();
    setRecipientInfos(recipientInfos);

    // The given object is used as is, not copied, so marking it authenticated also changes the
    // caller's instance.
    this.encryptedContentInfo_ = encryptedContentInfo;
    this.encryptedContentInfo_.setAuthenticated(true);
    // The content info must not be null, or the two calls above fail.
    this.contentEncryptionAlgorithm_ = encryptedContentInfo.getContentEncryptionAlgorithm();
  }

  /**
   * Add the given recipientInfo. If this recipientInfo has no security provider 
   * set, the security provider of the AuthEnvelopedDataStream is set.
   *
   * @param recipientInfo The recipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A provider already set on the recipient is kept; only a missing one is filled in.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(this.securityProvider_);
    }
    recipientInfos_.addElement(recipientInfo);
  }
  
  /**
   * Create an AlgorithmParameterSpec suitable for CCM or GCM encryption/decryption.
   * The parameter is created from the given authenticated attributes encoding
   * in case there are some.
   * @param encryptionAlgorithm The content authenticated encryption algorithm.
   * @param authenticatedAttributes If !null and not empty the Authenticated Attributes
   * of the content stream.
   * @param optDataLength If the input stream is unknown, an optional datalength may be 
   * passed as input. If its value is less than zero, it doesn't take influence.
   * @return The created AlgorithmParameterSpec.
   * @exception Exception If creating of the parameter fails.
   */
  static AlgorithmParameterSpec createParameterSpec(AlgorithmID encryptionAlgorithm,
                                                byte[] authenticatedAttributes,
                                                long optDataLength)
                                                throws Exception {
    if (encryptionAlgorithm == null) {
      throw new NullPointerException("Content authenticated encryption algorithm must not be null!");
    }
    AlgorithmParameterSpec params = null;
    // Parameters already present on the algorithm are kept, and null is returned so that no spec
    // overrides them.
    if (encryptionAlgorithm.getParameter() == null) {
      boolean isCCM = encryptionAlgorithm.equals(AlgorithmID.aes128_CCM) ||
      encryptionAlgorithm.equals(AlgorithmID.aes192_CCM) ||
      encryptionAlgorithm.equals(AlgorithmID.aes256_CCM);
      
      // in case parameters have not been set, set some default values
      if (authenticatedAttributes != null) {
        if (isCCM) {
          // With attributes present, CCM gets the length as given, even when it is negative
          // (unknown).
          params = new CCMCMSParameterSpec(optDataLength, authenticatedAttributes, null, null);
        } else 
        if (encryptionAlgorithm.equals(AlgorithmID.aes128_GCM) || 
            encryptionAlgorithm.equals(AlgorithmID.aes192_GCM) ||
            encryptionAlgorithm.equals(AlgorithmID.aes256_GCM)) {
          params = new GCMParameterSpec(authenticatedAttributes, null);
        }
      } else {
        // Without attributes, only CCM with a positive length gets a spec. GCM, or CCM with length
        // 0 or below, returns null and the cipher's defaults apply.
        if (isCCM && optDataLength > 0) {
          params = new CCMCMSParameterSpec(optDataLength, null, null, null);
        }
      }
    }
    return params;  
  }


  /**
   * Decode the AuthEnvelopedDataStream from input stream.
   *
   * @param in The input stream to read the data from.
   * @exception IOException If parsing fails.
   * @exception CMSParsingException If parsing fails.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
   
    DerInputStream info = ((DerInputStream)in).readSequence();
    // tag 6: OBJECT IDENTIFIER, i.e. a ContentInfo wrapping the AuthEnvelopedData
    if (info.nextTag() == 6) {
      if (!info.readObjectID().equals(ObjectID.cms_authEnvelopedData)) {
        throw new CMSParsingException("Content type not AuthEnvelopedData!");
      }
      // Steps into the explicit [0] content of the ContentInfo and then into the AuthEnvelopedData
      // sequence.
      info = info.readContextSpecific().readSequence();
    }
    // The parser is kept in a field because notifyEOF reads the trailing fields from it later.
    derInput_  = info;

    version_ = derInput_.readInteger().intValue();

    // originatorInfo is optional and must carry the implicit tag [0].
    if (derInput_.nextIsContextSpecific()) {
      // implicitly tagged SEQUENCE (tag 16)
      int tag = derInput_.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
      originatorInfo_ = new OriginatorInfo(derInput_); // knows how to handle implicit tagging:
    }

    // Parse the recipientInfos
    RecipientInfo[] ris = RecipientInfo.parseRecipientInfos(derInput_, securityProvider_);
    // The parsed list replaces whatever recipients were set before.
    recipientInfos_ = Util.getVector(ris);
    
    // Key-agreement recipients that name their originator by certificate get that certificate's
    // public key here, so key derivation can proceed. Originators given as a public key already
    // carry it.
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < ris.length; i++) {
        if (ris[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {
          KeyAgreeRecipientInfo keyAgreeRecipientInfo = (KeyAgreeRecipientInfo)ris[i];
          KeyIdentifier originatorId = keyAgreeRecipientInfo.getOriginator();
          if (originatorId == null || originatorId.getKeyIdType() == KeyIdentifier.ORIGINATOR_PUBLIC_KEY) {
            continue;
          }
          // A missing or unusable certificate leaves the originator key unset instead of failing
          // the parse.
          try {
            X509Certificate originatorCert = originatorInfo_.getCertificate((CertificateIdentifier)originatorId);
            if (originatorCert != null) {
              keyAgreeRecipientInfo.setOriginatorPublicKey(originatorCert.getPublicKey(), null);
            }
          } catch (Exception ex) {
            // ignore
          }
        }
      }
    }
    
    // Now, parse the content.
    parseEncryptedContent(derInput_);

  }

  /**
   * Do apropriate stuff after encoding components.
   *
   * @param asn1Object the ASN.1 object that was just encoded.
   * @param componentNumber the component number of this ASN.1 object.
   * @exception iaik.asn1.CodingException - should never be thrown
   */
  public void encodeCalled(ASN1Object asn1Object, int componentNumber) throws CodingException {
    // The order of the components added here, [1] authenticated attributes, then MAC, then [2]
    // unauthenticated attributes, must match the order notifyEOF reads them back.
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
      SET attrs = authenticatedAttributes_.toAsn1SET(true);
      ASN1Object attElem = new CON_SPEC(1, attrs, true);  
      asn1Object.addComponent(attElem);
    }
    // A MAC given through setMac takes precedence; otherwise the tag produced by the content
    // cipher is used.
    if (this.mac_ == null) {
      this.mac_ = encryptedContentInfo_.getMac();
    }
    // If no MAC is available, an empty OCTET STRING is written so that the mandatory field is
    // still present.
    OCTET_STRING macElem = (mac_ == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac_);
    asn1Object.addComponent(macElem);
    
    if (unauthenticatedAttributes_ != null && unauthenticatedAttributes_.size() > 0) {
      SET attrs = unauthenticatedAttributes_.toAsn1SET(true);
      ASN1Object attElem = new CON_SPEC(2, attrs, true);
      asn1Object.addComponent(attElem);
    }
  }

  /**
   * Get the attribute with the given Object ID from the authenticated attribute list.
   *
   * @param attrID The ObjectID of the attribute.
   * @return The Attribute with the given Object ID, or <code>null</code> if
   * no such attribute exists.
   */
  public Attribute getAuthenticatedAttribute(ObjectID attrID) {
    Attribute attr = null;
    if (authenticatedAttributes_ != null) {
      attr = authenticatedAttributes_.getAttribute(attrID);
    }
    return attr;
  }

  /**
   * Get the list of authenticated attributes.
   *
   * @return The list of authenticated attributes of this AuthEnvelopedDataStream.
   */
  public Attribute[] getAuthenticatedAttributes() {
    // An empty array, never null, when no attributes are set.
    return (authenticatedAttributes_ == null) ? new Attribute[0] : 
                                                authenticatedAttributes_.toArray();
  }

  /**
   * Get the block size used.
   *
   * @return int The block size that is used when encoding this structure.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * Get the content type of this object. This has to return ObjectID.cms_authEnvelopedData.
   *
   * @return The object id of the content type of this object.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_authEnvelopedData;
  }

  /**
   * Get the EncryptedContentInfo object.
   *
   * @return The EncryptedContentInfo object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }
  
  /**
   * Get the (encrypted) input stream of the content of this object's
   * {@link EncryptedContentInfoStream}.
   *
   * @return the (encrypted) input stream of the content
   */
  public InputStream getInputStream() {
    return encryptedContentInfo_.getInputStream();
  }

  /**
   * Return the MAC value of this object.
   * @return the MAC value of this object.
   */
  public byte[] getMac() {
    return this.mac_;
  }

  /**
   * Get the originator info.
   *
   * @return the originator info.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo_;
  }

  /**
   * Get the RecipientInfo for the given recipient id. Actually this is done
   * by comparing the recipient ids of all data in the <code>recipientInfo</code>
   * list with the given recipient id.
   *
   * @param recipientId The recipient identifier used to do the comparison.
   * @return RecipientInfo The info that belongs to the given <code>recipientId</code> or
   * <code>null</code> if no such info is found.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipientId) {
    final Enumeration en = recipientInfos_.elements();
    RecipientInfo ri;
    while (en.hasMoreElements()) {
      ri = (RecipientInfo)en.nextElement();
      if (ri.isRecipientInfoFor(recipientId)) {
        return ri;
      }
    }
    return null;
  }

  /**
   * Get the RecipientInfo for the given recipient.
   *
   * @param recipient The X.509 certificate of the recipient.
   * @return RecipientInfo The info that belongs to the given <code>recipient</code> or
   * <code>null</code> if no such info is found.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipient) {
    RecipientInfo ri;

    final Enumeration en = recipientInfos_.elements();
    while (en.hasMoreElements()) {
      ri = (RecipientInfo)en.nextElement();
      if (ri.isRecipientInfoFor(recipient) != null) {
        return ri;
      }
    }
    return null;
  }

  /**
   * Get the array of <code>RecipientInfo</code>s of this <code>AuthEnvelopedDataStream</code>.
   *
   * @return The RecipientInfos included in this AuthEnvelopedDataStream.
   */
  public RecipientInfo[] getRecipientInfos() {
    return (RecipientInfo[])Util.toArray(recipientInfos_, RecipientInfo.class);
  }

  /**
   * Returns the <code>RecipientInfo</code>s from this <code>AuthEnvelopedDataStream</code> 
   * that of type specified by the <code>type</code> argument.
   *
   * @param type The type of the RecipientInfo objects to get from this AuthEnvelopedDataStream.
   * @return An array containing RecipientInfos of a specific type. 
   * The array will have length 0 if there are no recipient infos of the specified type.
   */
  public RecipientInfo[] getRecipientInfos(int type) {
    RecipientInfo ri;
    Vector v = new Vector();
    for (final Enumeration en = recipientInfos_.elements(); en.hasMoreElements(); ) {
      ri = (RecipientInfo) en.nextElement();
      if (ri.getRecipientInfoType() == type) {
        v.addElement(ri);
      }
    }
    final RecipientInfo[] infos = new RecipientInfo[v.size()];
    v.copyInto(infos);
    return infos;
  }
  
  /**
   * Getter for the security provider of this object.
   * 
   * @return the security provider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Get the unauthenticated attribute with the given Object ID from the unauthenticated attribute list.
   *
   * @param attrID The ObjectID of the attribute.
   * @return The Attribute with the given Object ID, or <code>null</code> if
   * no such attribute exists.
   */
  public Attribute getUnauthenticatedAttribute(ObjectID attrID) {
    Attribute attr = null;
    if (unauthenticatedAttributes_ != null) {
      attr = unauthenticatedAttributes_.getAttribute(attrID);
    }
    return attr;
  }

  /**
   * Get the list of unauthenticated attributes.
   *
   * @return The list of unauthenticated attributes of this AuthEnvelopedDataStream.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    // An empty array, never null, when no attributes are set.
    return (unauthenticatedAttributes_ == null) ? new Attribute[0] : 
                                                  unauthenticatedAttributes_.toArray();
  }

  /**
   * Get the version number.
   *
   * @return int The version number of this AuthEnvelopedData object.
   */
  public int getVersion() {
    return version_;
  }
  
  
  /**
   * The last bytes of the input stream of the {@link EncryptedContentInfo}
   * have been read.
   * @exception IOException
   */
  public void notifyEOF() throws IOException {
    // read the authenticated attributes
    if (derInput_.nextIsContextSpecific()) {
      try {
        // implicitly tagged SET (tag 17)
        int tag = derInput_.readContextSpecific(17);
        if (tag != 1) {
          throw new IOException("Error parsing authenticated attributes. Invalid tag: " + tag);
        }
        authenticatedAttributes_ = new AttributeSet(derInput_);
        if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
          // DER-encode and set:
          SET attrs = authenticatedAttributes_.toAsn1SET(true);
          byte[] der = DerCoder.encode(attrs);
          // The DER encoding of the attributes is the additional authenticated data. It is built
          // with the same toAsn1SET(true) call as on the encoding side, so both sides authenticate
          // identical bytes.
          encryptedContentInfo_.setAuthenticatedAttributes(der);
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
      }
    }
    // The MAC is not optional, so it is read unconditionally, after any authenticated attributes
    // and before any unauthenticated ones.
    mac_ = derInput_.readOctetStringByteArray();
    
    // get the unauthenticated attributes
    if (derInput_.nextIsContextSpecific()) {
      try {
        int tag = derInput_.readContextSpecific(17);
        if (tag != 2) {
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag);
        }
        unauthenticatedAttributes_ = new AttributeSet(derInput_);
        
      } catch (CodingException ex) {
        throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
      }
    }
  
    // The end-of-contents octets that close the enclosing sequence are consumed only when the
    // reported provider version is 3.16 or higher.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derInput_.readEOC();
    }
    
  }

  void parseEncryptedContent(DerInputStream derIn)
          throws IOException, CMSParsingException {
    DerInputStream encS = derIn.readSequence();
    ObjectID contentType = encS.readObjectID();
    contentEncryptionAlgorithm_ = new AlgorithmID(encS);
    if (contentEncryptionAlgorithm_.equals(AlgorithmID.aes128_CCM) ||
        contentEncryptionAlgorithm_.equals(AlgorithmID.aes192_CCM) ||
        contentEncryptionAlgorithm_.equals(AlgorithmID.aes256_CCM) ||
        contentEncryptionAlgorithm_.equals(AlgorithmID.aes128_GCM) ||
        contentEncryptionAlgorithm_.equals(AlgorithmID.aes192_GCM) ||
        contentEncryptionAlgorithm_.equals(AlgorithmID.aes256_GCM)) {
      // parse the complete remaining stream
      encryptedContentInfo_ = new EncryptedContentInfo(contentType, contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      encryptedContentInfo_.setAuthenticated(true);
      encryptedContentInfo_.readFrom(encS);
      
      // Authenticated modes buffer the whole encrypted content in the readFrom call above, so the
      // fields that follow it (authenticated attributes, MAC, unauthenticated attributes) can be
      // read at once instead of waiting for an end-of-stream callback. Afterwards mac_ and
      // authenticatedAttributes_ are already set when setupCipher runs.
      notifyEOF();
    } else {
      encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, contentEncryptionAlgorithm_);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      encryptedContentInfo_.setAuthenticated(true);
      encryptedContentInfo_.readFrom(encS);
      // Other algorithms keep the content as a stream, and the trailing fields can only be read
      // once that stream is exhausted. Wrapping it makes notifyEOF run at that point, so getMac
      // and the attribute getters return nothing until the caller has read all of the content.
      if (encryptedContentInfo_.inputStream_ != null) {
        encryptedContentInfo_.inputStream_ = 
            new NotifyEOFInputStream(encryptedContentInfo_.inputStream_);
        ((NotifyEOFInputStream)encryptedContentInfo_.inputStream_).addEOFListener(this);

      }
    }
  }
  
  
  /**
   * Set the list of authenticated attributes.
   *
   * @param attributes The list of authenticated attributes;
   * null removes any authenticated attributes.
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes_ = (attributes == null) ? null : new AttributeSet(attributes);
  }

  /**
   * Set the block size used.
   *
   * @param blockSize The block size that is used when encoding this structure.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Set the input length of the cleartext to be encrypted.
   * @param optDataLength If input stream of the cleartext to be encrypted is unknown, then 
   * an optional data length may be set using this parameter.
   * @exception IllegalArgumentException If length is negative.
   */
  public void setInputLength(long optDataLength) throws IllegalArgumentException {
    // Zero is accepted, but createParameterSpec gives a CCM spec without attributes only for a
    // positive length. The initial -1 marks the length as unknown.
    if (optDataLength < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength_ = optDataLength;
  }
  
  /**
   * Use the given input  stream to determine the input for the encryption.
   *
   * @param in The input stream to use for data input.
   */
  public void setInputStream(InputStream in) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(in);
  }

  /**
   * Set the MAC. If no MAC is set directly the MAC of the {@link #encryptedContentInfo_} 
   * is used.
   * @param mac the MAC to set.
   */
  public void setMac(byte[] mac) {
    this.mac_ = mac;
  }

  /**
   * Set the originator info.
   *
   * @param originatorInfo The originator info.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
  }

  /**
   * Set the given list of recipientInfos. Calls the {@link #addRecipientInfo(RecipientInfo)}
   * method for each {@link RecipientInfo}.
   * If security provider has been set to the AuthEnvelopedDataStream, it is set
   * for each {@link RecipientInfo} in addition.
   *
   * @param recipientInfos The list of recipients.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // The previous list is cleared first, so this replaces rather than appends. A null array fails
    // with a NullPointerException.
    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Set the security provider to the AuthEnvelopedDataStream. It is also set to
   * its {@link RecipientInfo}s and its {@link EncryptedContentInfo} unless they
   * currently already possess a security provider.
   * @param securityProvider The security provider used to perform various crytographic operations.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider_ = securityProvider;
    if (this.recipientInfos_ != null) {
      // Providers are only filled in where none is set, so providers given to individual
      // recipients win.
      final Object[] ri = Util.toArray(recipientInfos_);
      for (int i=0; i< ri.length; i++) {
        RecipientInfo recipientInfo = (RecipientInfo)ri[i];
        if (recipientInfo.getSecurityProvider() == null) {
          recipientInfo.setSecurityProvider(securityProvider_);
        }
      }
    }
    // The same rule applies to the content info: an existing provider is not replaced.
    if (this.encryptedContentInfo_ != null &&
        this.encryptedContentInfo_.getSecurityProvider() == null) {
      this.encryptedContentInfo_.setSecurityProvider(securityProvider);
    }
  }

  /**
   * Set the list of unauthenticated attributes.
   *
   * @param attributes The list of unauthenticated attributes;
   * null removes any unauthenticated attributes.
   */
  public void setUnauthenticatedAttributes(Attribute[] attributes) {
    unauthenticatedAttributes_ = (attributes == null) ? null : new AttributeSet(attributes);
  }
  
  /**
   * Setup the Cipher used for decryption.
   * @param cek The content encryption key.
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException
   */
  public void setupCipher(Key cek) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    AlgorithmParameterSpec params = null;
    
    ASN1Object para = contentEncryptionAlgorithm_.getParameter();
    if (para != null) {
      boolean isCCM =  contentEncryptionAlgorithm_.equals(AlgorithmID.aes128_CCM) ||
          contentEncryptionAlgorithm_.equals(AlgorithmID.aes192_CCM) ||
          contentEncryptionAlgorithm_.equals(AlgorithmID.aes256_CCM); 
      // Any other algorithm leaves params null, so the plain setupCipher(cek) below is used and
      // the parameter is passed through untouched.
      if (!isCCM && 
          !contentEncryptionAlgorithm_.equals(AlgorithmID.aes128_GCM) &&
          !contentEncryptionAlgorithm_.equals(AlgorithmID.aes192_GCM) &&
          !contentEncryptionAlgorithm_.equals(AlgorithmID.aes256_GCM)) {
        // neither CCM nor GCM -> ignore parameter
      } else {
        String algorithmName = contentEncryptionAlgorithm_.getName();
        try {
          if (!para.isA(ASN.SEQUENCE)) {
            throw new CMSException("Invalid " + algorithmName + " parameter encoding! Expected SEQUENCE!");
          }
          // The parameter must be a SEQUENCE of exactly two parts: the nonce as an OCTET STRING
          // and the ICV length as an INTEGER. Anything else is rejected before a cipher is built.
          if (para.countComponents() != 2) {
            throw new CMSException("Invalid number of " + algorithmName + " parameter compontents! Expected 2!");
          }
          
          // first component should be the nonce in an ASN1 OCTET STRING
          ASN1Object nonceObject = para.getComponentAt(0);
          if (!nonceObject.isA(ASN.OCTET_STRING)) {
            throw new CMSException("Invalid nonce component of " + algorithmName + 
                " parameter! Expected OCTET STRING!");
          }
          byte[] nonce = (byte[])nonceObject.getValue(); 
          
          // second component should contain the icv length as an ASN.1 INTEGER
          ASN1Object icvLenObject = para.getComponentAt(1);
          if (!icvLenObject.isA(ASN.INTEGER)) {
            throw new CMSException("Invalid ICVlen component of " + algorithmName + 
                " parameter! Expected INTEGER!");
          }
          int icvLen = ((BigInteger)icvLenObject.getValue()).intValue();
          
          byte[] aad = null;
          // During parsing of CCM/GCM data notifyEOF has already run, so the received
          // authenticated attributes are present here and become the AAD.
          if ((authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0)) {
            // set authenticated attributes to content stream
            SET attrs = authenticatedAttributes_.toAsn1SET(true);
            aad = DerCoder.encode(attrs);
            encryptedContentInfo_.setAuthenticatedAttributes(aad);
          }
          
          if (isCCM) {
            // for CCM the input length must be known in advance
            long optDataLength = inputLength_;
            // CCM needs the plaintext length before processing. If no input length was set, the
            // length of the buffered content is used instead, e.g. 100 buffered bytes give
            // optDataLength 100. This is available only for the EncryptedContentInfo created in
            // parseEncryptedContent.
            if (optDataLength <= 0 && encryptedContentInfo_ instanceof EncryptedContentInfo) {
              byte[] content = ((EncryptedContentInfo)encryptedContentInfo_).getContent();
              if (content != null) {
                optDataLength = content.length;
              }
            }
            try {
              // After parsing, mac_ holds the received tag and is handed over for verification.
              // Without a MAC, only the expected tag length icvLen is given.
              if (mac_ == null) {
                params = new CCMCMSParameterSpec(optDataLength, aad, nonce, icvLen);
              } else {
                params = new CCMCMSParameterSpec(optDataLength, aad, nonce, mac_);
              }
            } catch (Exception ex) {
              throw new CMSException("Cannot create CCM parameters: " + ex.toString());
            }
            
          } else {
            // GCM
            try {
              if (mac_ == null) {
                params = new GCMParameterSpec(aad, nonce, icvLen);
              } else {
                params = new GCMParameterSpec(aad, nonce, mac_);
              }
            } catch (Exception ex) {
              throw new CMSException("Cannot create GCM parameters: " + ex.toString());
            }
          }
        } catch (CodingException ex) {
          throw new CMSException("Cannot parse " + algorithmName + " parameters: " + ex.toString());
        }
      }
    }
    if (params != null) {
      try {
        encryptedContentInfo_.setupCipher(cek, params);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new CMSException("Error setting up cipher for decryption: " + ex.toString());
      }
    } else {
      encryptedContentInfo_.setupCipher(cek);
    }
  }

  /**
   * Setup the Cipher used for decryption.
   * @param key The decryption key.
   * @param rInfoIndex The index of the used Recipient Info object in the list
   * of &quot;RecipientInfo&quot;s.
   * @return SecretKey The decrypted content encryption key.
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException
   */
  public SecretKey setupCipher(Key key, int rInfoIndex)
         throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // Indexes follow the order of getRecipientInfos(); anything outside 0 to size-1 is rejected.
    if (rInfoIndex < 0 || rInfoIndex >= recipientInfos_.size()) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    }
    RecipientInfo recipientInfo = (RecipientInfo)recipientInfos_.elementAt(rInfoIndex);
    
    // No identifier is passed, so the recipient info at the index decides which of its keys to
    // use. The unwrapped key is named after the content cipher so it can be used in
    // setupCipher(cek).
    SecretKey cek = recipientInfo.decryptKey(key, null, 
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  /**
   * Setup the Cipher used for decryption.
   * @param key The decryption key.
   * @param recipientId The recipientIdentifier of the used Recipient Info object
   * in the list of &quot;RecipientInfo&quot;s.
   * @return SecretKey The decrypted content encryption key.
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException
   */
  public SecretKey setupCipher(Key key, KeyIdentifier recipientId)
         throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipientInfo = getRecipientInfo(recipientId);
    // An unknown identifier is reported as a CMSException instead of a null key.
    if (recipientInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    
    SecretKey cek = recipientInfo.decryptKey(key, recipientId, 
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }
 
  /**
   * Setup the Cipher used for decryption.
   * @param key The decryption key.
   * @param cert A recipient's certificate of the used Recipient Info object.
   * @return SecretKey The decrypted content encryption key.
   * @exception NoSuchAlgorithmException
   * @exception InvalidKeyException
   * @exception CMSException
   */
  public SecretKey setupCipher(Key key, X509Certificate cert) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException {
    
    CertificateIdentifier certId = null;
    RecipientInfo recipientInfo = null;
    final Enumeration en = recipientInfos_.elements();
    while (en.hasMoreElements()) {
      recipientInfo = (RecipientInfo)en.nextElement();
      // Stops at the first recipient whose identifier matches the certificate.
      certId = recipientInfo.isRecipientInfoFor(cert);
      if (certId != null) break;
    }
    // The loop variable still points to the last recipient after a miss, so success is decided by
    // certId and not by recipientInfo.
    if (certId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
     
    // The matching certificate identifier is passed on, so that a recipient info holding several
    // keys uses the right one.
    SecretKey cek = recipientInfo.decryptKey(key, certId, 
        encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }
  
  /**
   * Get ASN1Object representation of the AuthEnvelopedDataStream class.
   *
   * @return Object representing an AuthEnvelopedDataStream object.
   * @exception CMSException
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }
  
  /**
   * Get ASN1Object representation of the AuthEnvelopedDataStream class with given output
   * block size.
   *
   * @param outputLen The output block size to set.
   * @return Object representing an AuthEnvelopedDataStream object.
   * @exception CMSException
   */
  protected ASN1Object toASN1Object(int outputLen) throws CMSException {
    // A non-positive size falls back to blockSize_, 2048 unless it was changed.
    if (outputLen <= 0) {
      outputLen = blockSize_; // take the predefined size
    }
    // At least one recipient is required, because otherwise nobody could recover the key.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new CMSException ("No recipients specified.");
    }
    encryptedContentInfo_.setBlockSize(outputLen);
    
    // The content-encryption key is generated only by this cipher setup, so it must happen before
    // any recipient can encrypt the key.
    if (encryptedContentInfo_.cipher_ == null) {
      // Cipher has not yet been set up. do it now.
      try {
        AlgorithmParameterSpec eps = null;
        byte[] authAttributes = null;
        
        boolean empty = (authenticatedAttributes_ == null) || (authenticatedAttributes_.size() == 0);
        
        // A parameter spec is built only when there is AAD or a known input length; otherwise eps
        // stays null.
        if (!empty || (inputLength_ >= 0)) {
          // non empty authenticated attributes
          if (!empty) {
            SET attrs = authenticatedAttributes_.toAsn1SET(true);
            authAttributes = DerCoder.encode(attrs);
          }
          eps = createParameterSpec(contentEncryptionAlgorithm_, authAttributes, inputLength_);
        }
        // Called even when authAttributes is null, so the content info's AAD always matches the
        // current attribute set.
        this.encryptedContentInfo_.setAuthenticatedAttributes(authAttributes);
        SecretKey key = encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm_, 
                                                    keyLength_, eps);
        
        // get the cek (key)
        // and pass it to the recipientinfos to encrypt
        final Enumeration en = recipientInfos_.elements();
        // Every recipient wraps the same key; one failure aborts the whole encoding with a
        // CMSException.
        while (en.hasMoreElements()) {
          ((RecipientInfo)en.nextElement()).encryptKey(key);
        }
      } catch (Exception ex) {
        throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
      }
    }
    ConstructedType seq = new SEQUENCE(useIndefiniteLength(outputLen));
    
    try {
      // write the version
      seq.addComponent(new INTEGER(version_));

      if (this.originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        seq.addComponent(new CON_SPEC(0,originatorInfo_.toASN1Object(), true));
      }

      // write the recipientinfos
      ASN1Object recipientInfos = RecipientInfo.createRecipientInfos(this.recipientInfos_);
      seq.addComponent(recipientInfos);

      // write the encrypted contentInfo
      seq.addComponent(encryptedContentInfo_.toASN1Object());
      
      // The non-streaming subclass already holds its content, so the attributes and MAC are
      // appended right away. The streaming form registers itself as a listener on the component
      // just added (the encrypted content info), because the MAC exists only after that content
      // has been encrypted and written. For example, with no originatorInfo the components are
      // version, recipientInfos, encryptedContentInfo, so the index is 3 - 1 = 2.
      if (this instanceof AuthEnvelopedData) {
        // add attributes and mac now
        encodeCalled(seq, 1);
      } else {
        // copy aad/mac later
        seq.addEncodeListener(this, 1, seq.countComponents()-1);
      }
    } catch (CMSException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSException(ex.toString());
    }
    return seq;
  }

  /**
   * Get the String representation of this object.
   *
   * @return String The String representation of this object.
   */
  public String toString() {
    return toString(false);
  }
  
  /**
   * toString with the possibility to give also a representation of the 
   * <code>recipientInfos_</code>.
   *
   * @param verbose <code>True</code> if also the recipientInfos shall be returned, 
   * <code>false</code> otherwise.
   * @return String Containing verbose information about the message 
   * represented by this object.
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version_ + "\n");
    
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      sb.append("originatorInfo: " + originatorInfo_ + "\n");
    }
    if (verbose) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        sb.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(recipientInfos_.elementAt(i).toString(), true, sb);
        sb.append("\n}\n");
      }
    } else {
      sb.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }
    sb.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, sb);
    sb.append("\n}");
    
    if (authenticatedAttributes_ != null && authenticatedAttributes_.size() > 0) {
      sb.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes_.toString(), false, sb);
      sb.append("\n}");
    }
 
    sb.append("\nMac: ");
    // Only the first bytes of the MAC are shown, followed by its length.
    if (this.mac_ != null) {
      sb.append(this.mac_.length + " bytes [" + Util.toString(this.mac_, 0, 5) + "...]\n");
    }
    
    if (unauthenticatedAttributes_ != null && unauthenticatedAttributes_.size() > 0) {
      sb.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes_.toString(), false, sb);
      sb.append("\n}");
    }
    
    return sb.toString();
  }
  
  /**
   * Whether the structure is encoded with indefinite length for the given block size;
   * always true.
   */
  boolean useIndefiniteLength(int blockSize) {
    // Indefinite length lets the encoding start before the total length of the streamed content is
    // known.
    return true;
  }  

  /**
   * Writes this AuthEnvelopedDataStream DER encoded to the given output stream.
   *
   * @param os The output stream to write to.
   * @exception IOException If encoding or writing fails.
   */
  public void writeTo(OutputStream os) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (CMSException ex) {
      // Encoding errors are reported through the IOException that OutputStream callers expect.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes this AuthEnvelopedDataStream DER encoded to the given output stream
   * using the given output block size.
   *
   * @param os The output stream to write to.
   * @param blockSize The output block size.
   * @exception IOException If encoding or writing fails.
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    try {
      // A non-positive block size falls back to blockSize_ in toASN1Object.
      DerCoder.encodeTo(toASN1Object(blockSize), os);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

}
