/*
 * Builds and parses CMS EnvelopedData in streaming form. For sending, a constructor sets up the
 * content cipher and key through EncryptedContentInfoStream and recipients are added. Then
 * toASN1Object or writeTo encrypts the content key once for every recipient and assembles the
 * structure. For receiving, decode reads the fields up to the encrypted content and wraps the
 * content stream, so that notifyEOF parses the trailing unprotected attributes once the caller has
 * read the content to its end. updateVersion recomputes the version whenever originator info,
 * recipients or unprotected attributes change, and setupCipher picks a RecipientInfo, recovers the
 * content key and hands it to the content stream.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class EnvelopedDataStream implements ContentStream, EOFListener
  {
    /**
     * Combined with the DebugCMS debug mode in the static initializer.
     */
    private static boolean debug_ = false;

    public static final int IMPLICIT = 1;

    public static final int EXPLICIT = 2;

    /**
     * Kept in step with the contents by updateVersion when building, and taken as read from the
     * encoding when parsing.
     */
    protected int version_ = 0;

    protected OriginatorInfo originatorInfo_;

    /**
     * Holds the RecipientInfo objects in insertion or parsed order; setupCipher by index refers to
     * this order.
     */
    protected Vector recipientInfos_ = new Vector();

    protected EncryptedContentInfoStream encryptedContentInfo_;

    /**
     * Content-encryption key produced by the building constructors. It stays null for parsed
     * objects and for the constructor taking ready RecipientInfos, and then toASN1Object encrypts
     * no keys.
     */
    protected SecretKey symmetricKey_;

    /**
     * Default block size for the encoding; toASN1Object falls back to it when given zero or less.
     */
    protected int blockSize_ = 2048;

    protected Attribute[] unprotectedAttrs_;

    protected SecurityProvider securityProvider_;

    /**
     * Remaining EnvelopedData fields of parsed input. notifyEOF reads the trailing unprotected
     * attributes from it, so it must outlive decode.
     */
    private DerInputStream body;

    /**
     * Set when a new content key is generated and cleared once that key has been encrypted for all
     * recipients, so repeated encodings do not encrypt it again.
     */
    protected boolean keyChanged_;

    protected EnvelopedDataStream()
      {
      }

    public EnvelopedDataStream(ObjectID contentType, InputStream input,
        AlgorithmID contentEncryptionAlgorithm)
    throws NoSuchAlgorithmException
      {
      this(contentType, input, contentEncryptionAlgorithm, -1);
      }

    public EnvelopedDataStream(ObjectID contentType, InputStream input,
        AlgorithmID contentEncryptionAlgorithm, int keyLength)
    throws NoSuchAlgorithmException
      {
      this(contentType, input, contentEncryptionAlgorithm, keyLength, null);
      }

    /**
     * Creates the content stream for the given type and input and gives it the provider before
     * setupCipher runs, so the cipher lookup can use it. It keeps the generated key and marks it
     * as new, so the first encoding encrypts it for each recipient.
     */
    public EnvelopedDataStream(ObjectID contentType, InputStream input,
        AlgorithmID contentEncryptionAlgorithm, int keyLength,
          SecurityProvider provider)
    throws NoSuchAlgorithmException
      {
      this();
      securityProvider_ = provider;
      encryptedContentInfo_ = new EncryptedContentInfoStream(contentType,
          input);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      symmetricKey_ = encryptedContentInfo_.setupCipher(contentEncryptionAlgorithm,
          keyLength);
      keyChanged_ = true;
      }

    public EnvelopedDataStream(InputStream input)
    throws CMSParsingException, IOException
      {
      this(input, (SecurityProvider)null);
      }

    public EnvelopedDataStream(InputStream input,
        AlgorithmID contentEncryptionAlgorithm)
    throws NoSuchAlgorithmException
      {
      this(ObjectID.cms_data, input, contentEncryptionAlgorithm, -1);
      }

    public EnvelopedDataStream(InputStream input,
        AlgorithmID contentEncryptionAlgorithm, int keyLength)
    throws NoSuchAlgorithmException
      {
      this(ObjectID.cms_data, input, contentEncryptionAlgorithm, keyLength, null);
      }

    /**
     * The provider must be stored before decode, since decode passes it on to the parsed
     * RecipientInfos and to the content stream.
     */
    public EnvelopedDataStream(InputStream input, SecurityProvider provider)
    throws CMSParsingException, IOException
      {
      this();
      securityProvider_ = provider;
      decode(input);
      }

    /**
     * Expects RecipientInfos whose keys are already in place; no content key is kept, so
     * toASN1Object will not encrypt one. The provider is still null while the infos are added, so
     * they keep whatever provider they had.
     */
    public EnvelopedDataStream(RecipientInfo[] recipientInfo,
        EncryptedContentInfoStream encryptedContentInfo)
      {
      this();
      setRecipientInfos(recipientInfo);
      encryptedContentInfo_ = encryptedContentInfo;
      }

    /**
     * Gives the info this object's provider only if it has none, then recomputes the version,
     * since the recipient type can raise it.
     */
    public void addRecipientInfo(RecipientInfo recipientInfo)
      {
      if (recipientInfo.getSecurityProvider() == null)
        recipientInfo.setSecurityProvider(securityProvider_);
      recipientInfos_.addElement(recipientInfo);
      updateVersion();
      }

    /**
     * Originator info gives at least 2; other revocation infos or other certificates give 4, and
     * an attribute certificate type of 2 gives 3. Below 3, any recipient of type above 0 gives 2,
     * and one above 2 gives 3 and ends the scan. Unprotected attributes lift 0 to 2. Example: no
     * originator info and recipients of types 0 and 1 give 2; adding a type 3 recipient gives 3.
     */
    private void updateVersion()
      {
      version_ = 0;
      if (originatorInfo_ != null) {
        version_ = 2;
        if (originatorInfo_.getRevocationInfoChoices().containsOtherRevocationInfos())
          version_ = 4;
        else {
          CertificateSet certificateSet = originatorInfo_.getCertificateSet();
          if (certificateSet.containsOtherCertificates())
            version_ = 4;
          else if (certificateSet.getAttributeCertificateType() == 2)
            version_ = 3;
          }
        }
      // Only values below 3 can still be raised by recipients or attributes; a 3 or 4 set from the
      // originator info stands.
      if (version_ < 3) {
        Enumeration e = recipientInfos_.elements();
        while (e.hasMoreElements()) {
          int type = ((RecipientInfo) e.nextElement()).getRecipientInfoType();
          if (type > 0) {
            version_ = 2;
            if (type > 2) {
              version_ = 3;
              break;
              }
            }
          }
        if (version_ < 2 && unprotectedAttrs_ != null &&
              unprotectedAttrs_.length > 0)
          version_ = 2;
        }
      }

    /**
     * Reads the fields in encoding order and stops at the encrypted content, leaving the input
     * positioned inside it so the content can be read lazily.
     */
    public void decode(InputStream input)
    throws IOException, CMSParsingException
      {
      if (!(input instanceof DerInputStream))
        input = new DerInputStream(input);
      DerInputStream derInputStream = (DerInputStream)input;
      DerInputStream ctSeq = derInputStream.readSequence();
      // Tag 6 is the ASN.1 OBJECT IDENTIFIER. A match means the input starts with a ContentInfo
      // wrapper whose type must be EnvelopedData and whose [0] field holds the body; otherwise the
      // sequence just read is the body itself.
      if (ctSeq.nextTag() == 6) {
        ObjectID contentType = ctSeq.readObjectID();
        if (!contentType.equals(ObjectID.cms_envelopedData))
          throw new CMSParsingException(
            "Content type not EnvelopedData!");
        body = ctSeq.readContextSpecific().readSequence();
        }
      else
        body = ctSeq;
      // get version
      version_ = body.readInteger().intValue();
      // An optional context-specific field here can only be originatorInfo [0], read as an
      // implicitly tagged SEQUENCE (16); any other tag number is rejected.
      if (body.nextIsContextSpecific()) {
        int tag = body.readContextSpecific(16);
        if (tag != 0)
          throw new CMSParsingException("Invalid OriginatorInfo tag: "+tag);
        originatorInfo_ = new OriginatorInfo(body);
        }
      RecipientInfo[] parsedRecipientInfos = RecipientInfo.parseRecipientInfos(
          body, securityProvider_);
      recipientInfos_ = Util.getVector(parsedRecipientInfos);
      // Key-agreement recipients may name their originator by certificate rather than by public
      // key. For these, the certificate is looked up in the originator info and its public key is
      // given to the recipient. A lookup that fails or finds nothing leaves the key unset without
      // stopping the parse.
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        for (int i = 0; i < parsedRecipientInfos.length; i++)
          if (parsedRecipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREEMENT) {
            KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo)parsedRecipientInfos[i];
            KeyIdentifier originatorID = kari.getOriginator();
            if (originatorID != null && originatorID.getKeyIdType() != KeyIdentifier.ORIGINATOR_PUBLIC_KEY)
              try {
                X509Certificate originatorCertificate =
                  originatorInfo_.getCertificate(
                   (CertificateIdentifier)originatorID);
                if (originatorCertificate != null)
                  kari.setOriginatorPublicKey(originatorCertificate.getPublicKey(),
                                              null);
                }
              catch(Exception ex) {
                // do nothing, the originator key will not be set
                }
            }
          }
      encryptedContentInfo_ = new EncryptedContentInfoStream(body);
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      // The unprotected attributes follow the content in the same input and cannot be read
      // earlier. Wrapping the content stream makes notifyEOF run once the caller has read the
      // content to its end.
      if (encryptedContentInfo_.inputStream_ != null) {
        encryptedContentInfo_.inputStream_ = new NotifyEOFInputStream(
            encryptedContentInfo_.inputStream_);
        ((NotifyEOFInputStream)encryptedContentInfo_.inputStream_).addEOFListener(
            this);
        }
      else
        // EXPLICIT: no content, the fields after it follow at once
        notifyEOF();
      }

    public int getBlockSize()
      {
      return blockSize_;
      }

    public ObjectID getContentType()
      {
      return ObjectID.cms_envelopedData;
      }

    public EncryptedContentInfoStream getEncryptedContentInfo()
      {
      return encryptedContentInfo_;
      }

    public InputStream getInputStream()
      {
      return encryptedContentInfo_.getInputStream();
      }

    public int getMode()
      {
      return encryptedContentInfo_.getMode();
      }

    public OriginatorInfo getOriginatorInfo()
      {
      return originatorInfo_;
      }

    /**
     * Returns the first RecipientInfo that reports a match for the identifier, or null when none
     * does.
     */
    public RecipientInfo getRecipientInfo(KeyIdentifier recipientIdentifier)
      {
      Enumeration e = recipientInfos_.elements();
      RecipientInfo rInfo;
      while (e.hasMoreElements()) {
        rInfo = (RecipientInfo)e.nextElement();
        if (rInfo.isRecipientInfoFor(recipientIdentifier))
          return rInfo;
        }
      return null;
      }

    /**
     * A recipient matches when isRecipientInfoFor finds a certificate identifier for the
     * certificate. The first match is returned, or null.
     */
    public RecipientInfo getRecipientInfo(X509Certificate recipient)
      {
      Enumeration e = recipientInfos_.elements();
      RecipientInfo rInfo;
      while (e.hasMoreElements()) {
        rInfo = (RecipientInfo)e.nextElement();
        CertificateIdentifier certificateIdentifier =
          rInfo.isRecipientInfoFor(recipient);
        if (certificateIdentifier != null)
          return rInfo;
        }
      return null;
      }

    public RecipientInfo[] getRecipientInfos()
      {
      return (RecipientInfo[])Util.toArray(recipientInfos_, RecipientInfo.class);
      }

    /**
     * Collects recipients of exactly the given type in list order and returns an empty array, not
     * null, when none match.
     */
    public RecipientInfo[] getRecipientInfos(int recipientInfoType)
      {
      Enumeration e = recipientInfos_.elements();
      RecipientInfo rInfo;
      Vector filteredRecipientInfos = new Vector();
      while (e.hasMoreElements()) {
        rInfo = (RecipientInfo)e.nextElement();
        if (rInfo.getRecipientInfoType() == recipientInfoType)
          filteredRecipientInfos.addElement(rInfo);
        }
      RecipientInfo[] filteredRecipientInfosArray =
        new RecipientInfo[filteredRecipientInfos.size()];
      filteredRecipientInfos.copyInto(filteredRecipientInfosArray);
      return filteredRecipientInfosArray;
      }

    public SecurityProvider getSecurityProvider()
      {
      return securityProvider_;
      }

    /**
     * Linear search returning the first attribute of the type, or null when there are no
     * attributes or no match.
     */
    public Attribute getUnprotectedAttribute(ObjectID attrType)
      {
      if (unprotectedAttrs_ != null)
        for (int i = 0; i < unprotectedAttrs_.length; i++)
          if (unprotectedAttrs_[i].getType().equals(attrType))
            return unprotectedAttrs_[i];
      return null;
      }

    /**
     * Replaces a missing array with an empty one and stores it, so callers never get null; an
     * empty array leaves the version unchanged.
     */
    public Attribute[] getUnprotectedAttributes()
      {
      if (unprotectedAttrs_ == null)
        unprotectedAttrs_ = new Attribute[0];
      return unprotectedAttrs_;
      }

    public int getVersion()
      {
      return version_;
      }

    /**
     * Runs after the content has been consumed, or at once when there is none, and reads the
     * optional unprotectedAttrs field that follows the encrypted content in body.
     */
    public void notifyEOF()
    throws IOException
      {
      if (body.nextIsContextSpecific()) {
        try {
          // The [1] field is read as an implicit SET (17), and only tag number 1 is valid.
          // Decoding errors surface as IOException, the only checked exception this method
          // declares.
          int unprotTag = body.readContextSpecific(17);
          if (unprotTag != 1)
            throw new IOException(
                "Error parsing unprotected attributes. Invalid tag: "+unprotTag);
          unprotectedAttrs_ = AttributeDecoder.decode(DerCoder.decode(body));
          }
        catch (CodingException ce) {
          throw new IOException("Error parsing unprotected attributes: "+ce.getMessage());
          }
        }
      // Consumes the end-of-contents marker closing body, but only when the provider version
      // reported by Utils reaches the threshold.
      if (Utils.getIaikProviderVersion() >= 3.16)
        body.readEOC();
      }

    public void setBlockSize(int blockSize)
      {
      blockSize_ = blockSize;
      }

    /**
     * Fails with NullPointerException when no content info was created by a constructor or decode.
     */
    public void setInputStream(InputStream input)
      {
      if (encryptedContentInfo_ == null)
        throw new NullPointerException("Cannot set content input stream. "+
          "Internal EncryptedContentInfo not initialized!");
      encryptedContentInfo_.setInputStream(input);
      }

    /**
     * Only IMPLICIT (1) and EXPLICIT (2) pass; the mode itself is kept by the content info, not
     * here.
     */
    public void setMode(int mode)
      {
      if ((mode != EXPLICIT) && (mode != IMPLICIT))
        throw new IllegalArgumentException("Illegal mode specification: "+mode+
          "! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
      encryptedContentInfo_.setMode(mode);
      }

    public void setOriginatorInfo(OriginatorInfo originatorInfo)
      {
      originatorInfo_ = originatorInfo;
      updateVersion();
      }

    /**
     * Clears first, so the array replaces the list rather than extending it. Each element goes
     * through addRecipientInfo, so providers and the version are updated.
     */
    public void setRecipientInfos(RecipientInfo[] recipientInfos)
      {
      recipientInfos_.removeAllElements();
      for (int i = 0; i < recipientInfos.length; i++)
        addRecipientInfo(recipientInfos[i]);
      }

    /**
     * Passes the provider on only to recipients and the content info that have none, so a provider
     * set on them directly is kept.
     */
    public void setSecurityProvider(SecurityProvider provider)
      {
      securityProvider_ = provider;
      if (recipientInfos_ != null) {
        RecipientInfo recipientInfo;
        Object[] recipientInfos = Util.toArray(recipientInfos_);
        for (int i = 0; i < recipientInfos.length; i++) {
          // if necessary, set the security provider
          recipientInfo = (RecipientInfo)recipientInfos[i];
          if (recipientInfo.getSecurityProvider() == null)
            recipientInfo.setSecurityProvider(securityProvider_);
          }
        }
      if ((encryptedContentInfo_ != null) &&
            (encryptedContentInfo_.getSecurityProvider() == null))
        encryptedContentInfo_.setSecurityProvider(provider);
      }

    public void setUnprotectedAttributes(Attribute[] attributes)
      {
      unprotectedAttrs_ = attributes;
      updateVersion();
      }

    /**
     * Hands the key straight to the content info; the other setupCipher forms call this with the
     * content-encryption key they recover from a RecipientInfo.
     */
    public void setupCipher(Key keyDecryptionKey)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException
      {
      encryptedContentInfo_.setupCipher(keyDecryptionKey);
      }

    /**
     * The index follows the order of recipientInfos_. decryptKey gets no recipient identifier,
     * plus the raw implementation name of the content-encryption algorithm.
     */
    public SecretKey setupCipher(Key keyDecryptionKey,
        int recipientInfoIndex)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException
      {
      if ((recipientInfoIndex < 0) ||
          (recipientInfoIndex >= recipientInfos_.size()))
        throw new ArrayIndexOutOfBoundsException(
          "RecipientInfo index out of bounds!");
      RecipientInfo recipientInfo = (RecipientInfo)
        recipientInfos_.elementAt(recipientInfoIndex);
      SecretKey result = recipientInfo.decryptKey(keyDecryptionKey, null,
              encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
      setupCipher(result);
      return result;
      }

    /**
     * Throws CMSException when no recipient matches the identifier; otherwise it recovers the
     * content key using that identifier and initialises the content cipher with it.
     */
    public SecretKey setupCipher(Key keyDecryptionKey,
        KeyIdentifier recipientIdentifier)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException
      {
      RecipientInfo recipient = getRecipientInfo(recipientIdentifier);
      if (recipient == null)
        throw new CMSException(
          "No recipient for the given recipient identifier included!");
      SecretKey result = recipient.decryptKey(keyDecryptionKey, recipientIdentifier,
          encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
      setupCipher(result);
      return result;
      }

    /**
     * Scans for the first recipient whose isRecipientInfoFor yields a certificate identifier, and
     * that identifier, not the certificate, goes to decryptKey. With no match the identifier stays
     * null and CMSException is thrown.
     */
    public SecretKey setupCipher(Key keyDecryptionKey,
        X509Certificate recipientCert)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException
      {
      RecipientInfo recipient = null;
      CertificateIdentifier certificateIdentifier = null;
      Enumeration e = recipientInfos_.elements();
      while (e.hasMoreElements()) {
        recipient = (RecipientInfo)e.nextElement();
        certificateIdentifier = recipient.isRecipientInfoFor(recipientCert);
        if (certificateIdentifier != null)
          break;
        }
      if (certificateIdentifier == null)
        throw new CMSException(
          "No recipient for the given recipient identifier included!");
      SecretKey result = recipient.decryptKey(keyDecryptionKey,
          certificateIdentifier, encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
      setupCipher(result);
      return result;
      }

    public ASN1Object toASN1Object()
    throws CMSException
      {
      return toASN1Object(blockSize_);
      }

    /**
     * Example: writeTo(out, 0) falls back to blockSize_ 2048, and a positive size sets the flag
     * passed to the SEQUENCE constructor. Fields are added in the required order: version,
     * optional [0] originator info, recipient infos, encrypted content, optional [1] attributes.
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException
      {
      if (blockSize <= 0)
        blockSize = blockSize_;
      if (recipientInfos_ == null || recipientInfos_.size() == 0)
        throw new CMSException("No recipients specified.");
      // encrypt the content encryption key in the recipient infos
      if (symmetricKey_ != null && keyChanged_) {
        // encrypt the content encryption key
        Enumeration e = recipientInfos_.elements();
        while (e.hasMoreElements())
          ((RecipientInfo)e.nextElement()).encryptKey(symmetricKey_);
        // Cleared so that a second encoding with the same key does not encrypt it again for each
        // recipient.
        keyChanged_ = false;
        }
      encryptedContentInfo_.setBlockSize(blockSize);

      SEQUENCE result = new SEQUENCE(blockSize > 0);
      try {
        // Writes the version last computed by updateVersion or read by decode.
        result.addComponent(new INTEGER(version_));
        if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
          result.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(),
              true));
          }
        result.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
        result.addComponent(encryptedContentInfo_.toASN1Object());
        if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
          ASN1Object uAttrs = ASN.createSetOf(unprotectedAttrs_);

          result.addComponent(new CON_SPEC(1, uAttrs, true));
          }
        }
      catch (CodingException ce) {
        throw new CMSException(ce.toString());
        }
      return result;
      }

    public String toString()
      {
      return toString(false);
      }

    /**
     * With false only the number of recipients is printed; with true each one is printed indented
     * and numbered from 1.
     */
    public String toString(boolean includeRecipientInfos)
      {
      StringBuffer sb = new StringBuffer();
      sb.append("Version: "+version_+"\n");
      if (originatorInfo_ != null && !originatorInfo_.isEmpty())
        sb.append("originatorInfo: "+originatorInfo_+"\n");
      if (!includeRecipientInfos)
        sb.append("RecipientInfos: "+recipientInfos_.size()+"\n");
      else
        for (int i = 0; i < recipientInfos_.size(); i++) {
          sb.append("RecipientInfo "+(i+1)+": {\n");
          Utils.printIndented(recipientInfos_.elementAt(i).toString(), true, sb);
          sb.append("\n}\n");
          }
      sb.append("EncryptedContentInfo: {\n");
      Utils.printIndented(encryptedContentInfo_.toString(), true, sb);
      sb.append("\n}");
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        sb.append("\nUnprotected attributes: {\n");
        for (int i = 0; i < unprotectedAttrs_.length; i++)
          Utils.printIndented(unprotectedAttrs_[i].toString(), false, sb);
        sb.append("\n}");
        }
      return sb.toString();
      }

    /**
     * Encodes with blockSize_ and turns a CMSException, such as the one for an empty recipient
     * list, into an IOException.
     */
    public void writeTo(OutputStream output)
    throws IOException
      {
      try {
        DerCoder.encodeTo(toASN1Object(), output);
        }
      catch (CMSException cmse) {
        throw new IOException(cmse.toString());
        }
      }

    public void writeTo(OutputStream output, int blockSize)
    throws IOException
      {
      try {
        DerCoder.encodeTo(toASN1Object(blockSize), output);
        }
      catch (CMSException cmse) {
        throw new IOException(cmse.toString());
        }
      }

    static
      {
      // The flag ends up true only when both the DebugCMS debug mode and the field's initial value
      // are true.
      debug_ = DebugCMS.getDebugMode() && debug_;
      }

  }
