package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This is the OutputStream implementation for writing AuthEnvelopedData.
 * After the data is completely written, call the <code>close</code>
 * method.
 */
public class AuthEnvelopedDataOutputStream extends OutputStream {

  /**
   * The debug mode.
   */
  private static boolean debugMode = false;

  static {
    // The result is true only if both operands are true. The field is initialised to false, so
    // debug mode stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The version of the authEnvelopedData.
   */
  
  private int version = 0;

  /**
   * Optional information provided by the originator of the
   * authEnvelopedData.
   */
  
  private OriginatorInfo originatorInfo;

  /**
   * The list of <code>RecipientInfos</code>s containing information about
   * the recipients and their key encryption keys.
   */
  private Vector recipientInfos;

  /**
   * The encrypted content to include in the AuthEnvelopedData.
   */
  private EncryptedContent encryptedContent;

  /**
   * The algorithm used for encryption.
   */
  AlgorithmID algorithm;

  /**
   * The key length for encryption.
   */
  int keyLength;

  /**
   * Input data length, if known
   */
  long inputLength;

  /**
   * The authenticatedAttributes that are authenticated along with
   * the data.
   * The authenticatedAttributes are optional for data.
   */
  private AttributeList authenticatedAttributes;

  /**
   * The message authentication code that authenticated the data.
   */
  byte[] mac;

  /**
   * The unauthenticatedAttributes that are sent along
   * with the data.
   * The unauthenticatedAttributes are optional for data.
   */
  private AttributeList unauthenticatedAttributes;

  /**
   * The SecurityProvider to use.
   */
  private SecurityProvider securityProvider;

  /**
   * The underlying OutputStream.
   */
  private OutputStream out;


  /**
   * Did we already write the authEnvelopedData's header?
   */
  private boolean headerWritten;

  /**
   * Shall our call to the close method close the underlying
   * OutputStream or not? The default is <code>true</code>.
   */
  private boolean passThroughClose = true;

  /**
   * The closed flag.
   */
  private boolean closed;

  /**
   * Hidden constructor, just setting the defaults.
   */
  private AuthEnvelopedDataOutputStream() {
    recipientInfos = new Vector();
    // -1 marks the input length as unknown. writeHeader() uses the length only when it is 0 or
    // more.
    inputLength = -1;
  }

  /**
   * Create a AuthEnvelopedDataOutputStream for the given <code>OutputStream</code>
   * and <code>contentType</code> that uses the given <code>authEncryptionAlgorithm</code>
   * for the encryption.
   *
   * @param contentType the content type of the data.
   * @param out the underlying <code>OutputStream</code>.
   * @param authEncryptionAlgorithm the authEncryption algorithm to use.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType, OutputStream out,
                                       AlgorithmID authEncryptionAlgorithm) {
    this(contentType, out, authEncryptionAlgorithm, -1, null);
  }

  /**
   * Create a AuthEnvelopedDataOutputStream for the given <code>OutputStream</code>,
   * <code>contentType</code>, that uses the given <code>authEncryptionAlgorithm</code>
   * for the encryption and the given <code>keyLength</code> for the key.
   *
   * @param contentType the content type of the data.
   * @param out the underlying <code>OutputStream</code>.
   * @param authEncryptionAlgorithm the authEncryption algorithm to use.
   * @param keyLength the key size in bits.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType,
                                       OutputStream out,
                                       AlgorithmID authEncryptionAlgorithm,
                                       int keyLength) {
    this(contentType, out, authEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Create a AuthEnvelopedDataOutputStream for the given <code>OutputStream</code>,
   * <code>contentType</code>, that uses the given <code>authEncryptionAlgorithm</code>
   * for the encryption and the given <code>keyLength</code> for the key.
   *
   * @param contentType the content type of the data.
   * @param out the underlying <code>OutputStream</code>.
   * @param authEncryptionAlgorithm the authEncryption algorithm to use.
   * @param keyLength the key size in bits.
   * @param provider the SecurityProvider.
   */
  public AuthEnvelopedDataOutputStream(ObjectID contentType,
                                       OutputStream out,
                                       AlgorithmID authEncryptionAlgorithm,
                                       int keyLength,
                                       SecurityProvider provider) {
    this();

    this.out = out;
    this.securityProvider = provider;

    // The encrypted content writes directly into the same underlying stream, between the header
    // and the trailing fields written by close().
    encryptedContent = new EncryptedContent(contentType, out);
    encryptedContent.setIndefiniteLength(false);
    encryptedContent.setProvider(provider);
    encryptedContent.setAuthenticated(true);
    this.algorithm = authEncryptionAlgorithm;
    this.keyLength = keyLength;
  }

  /**
   * Create a AuthEnvelopedDataOutputStream for the given <code>OutputStream</code>.
   * The content type is set to <code>id-data</code>.
   * The given <code>authEncryptionAlgorithm</code>
   * for the encryption.
   *
   * @param out the underlying <code>OutputStream</code>.
   * @param authEncryptionAlgorithm the authEncryption algorithm to use.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out,
                                       AlgorithmID authEncryptionAlgorithm) {
    this(ObjectID.cms_data, out, authEncryptionAlgorithm, -1, null);
  }

  /**
   * Create a AuthEnvelopedDataOutputStream for the given <code>OutputStream</code>.
   * The content type is set to <code>id-data</code>.
   * The given <code>authEncryptionAlgorithm</code>
   * for the encryption and the given <code>keyLength</code> for the key.
   *
   * @param out the underlying <code>OutputStream</code>.
   * @param authEncryptionAlgorithm the authEncryption algorithm to use.
   * @param keyLength the key size in bits.
   */
  public AuthEnvelopedDataOutputStream(OutputStream out,
                                       AlgorithmID authEncryptionAlgorithm,
                                       int keyLength) {
    this(ObjectID.cms_data, out, authEncryptionAlgorithm, keyLength, null);
  }

  /**
   * Add a <code>RecipientInfo</code> to the <code>AuthEnvelopedData</code> to be
   * created.  If the given <code>RecipientInfo</code> has no
   * <code>SecurityProvider</code> set, the <code>SecurityProvider</code> of
   * this DataOutputStream will be set for it.
   *
   * @param recipientInfo the <code>RecipientInfo</code> to be added.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A provider already set on the RecipientInfo is kept. Only a missing one is filled from this
    // stream.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(this.securityProvider);
    }
    recipientInfos.addElement(recipientInfo);
  }


  // interface OutputStream

  /**
   * Check that this stream has not been closed. If closed, the
   * method will throw an IOException.
   *
   * @exception IOException if this stream has already been closed.
   */
  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Close this output stream and releases system resources associated with
   * the stream.
   *
   * @exception IOException if an IO error occurs.
   */
  public void close() throws IOException {
    checkNotClosed();
    // The flag is set before any output. A second close() then throws even if this one fails
    // partway.
    closed = true;

    // write possibly missing header first, needed if no data was written.
    writeHeader();

    // close encryptedContent and write just buffered data.
    encryptedContent.close();

    // write authenticatedAttributes if any
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      try {
        SET authenticatedAttributesASN = authenticatedAttributes.toAsn1SET(true);
        // write out resulting asn sequence
        out.write(DerCoder.encode(new CON_SPEC(1, authenticatedAttributesASN, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding authenticated attributes: " + ex.toString());
      }
    }

    // The mac is taken from the encrypted content only after it has been closed. A mac already set
    // is written as it is.
    if (mac == null) {// compute the mac here if not yet available.
      mac = encryptedContent.computeMac();
    }
    // If no mac is available, an empty OCTET STRING keeps the structure complete.
    OCTET_STRING asn1Mac = (mac == null) ? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac);
    out.write(DerCoder.encode(asn1Mac));

    // write unauthenticatedAttributes if any
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      try {
        SET unauthenticatedAttributesASN = unauthenticatedAttributes.toAsn1SET(true);
        // The unauthenticated attributes are written as context-specific [2], the last field
        // before the sequence ends.
        out.write(DerCoder.encode(new CON_SPEC(2, unauthenticatedAttributesASN, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding unauthenticated attributes: " + ex.toString());
      }
    }

    // close authEnvelopedData sequence.
    byte[] seqEnd = {0, 0};
    // This ends the indefinite-length SEQUENCE opened in writeHeader().
    out.write(seqEnd);

    // close the underlying output stream if necessary.
    if (passThroughClose) {
      // With passThroughClose false, the caller keeps the underlying stream open, for example to
      // write more data after this structure.
      out.close();
    }
  }

  /**
   * Write the header of this AuthEnvelopedData.
   *
   * @exception IOException if an IO error occurs.
   */
  private void writeHeader() throws IOException {
    // The header is written at most once. The flag is set only after every header part has been
    // written.
    if (!headerWritten) {
      try {
        // write authEnvelopedData sequence begin
        byte[] seqBegin = {0x30, (byte) 0x80};
        // 0x30 is the SEQUENCE tag and 0x80 selects indefinite length. The two zero bytes written
        // at the end of close() are the end-of-contents marker that matches this opening.
        out.write(seqBegin);

        // write Version.
        out.write(DerCoder.encode(new INTEGER(version)));

        // write OriginatorInfo.
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
          // OriginatorInfo is written as context-specific [0], and only when it is present and not
          // empty.
          out.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
        }

        // generate a secret key and encrypt it with the key encryption keys in the
        // RecipientInfos.
        try {
          // create cipher parameters.
          AlgorithmParameterSpec algParamSpec = null;
          byte[] encodedAuthAttributes = null;
          boolean enableAuthAttributes = (authenticatedAttributes != null)
            && (authenticatedAttributes.size() > 0);
          // Cipher parameters are built only when there are authenticated attributes or the input
          // length is known. Otherwise algParamSpec stays null when the key is created.
          if (enableAuthAttributes || (inputLength >= 0)) {
            if (enableAuthAttributes) {
              // These encoded authenticated attributes feed the cipher parameters. close() encodes
              // the list again for output, so the attributes must not change after the header is
              // written, or the bytes sent will differ from the bytes that were authenticated.
              encodedAuthAttributes = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
              encryptedContent.setAuthAttributes(encodedAuthAttributes);
            }
            algParamSpec = AuthEnvelopedDataStream.createParameterSpec(algorithm, encodedAuthAttributes,
                                                                       inputLength);
          }

          // encrypt secret key for all recipients
          SecretKey cek = encryptedContent.createKey(algorithm, keyLength, algParamSpec);
          Enumeration recipients = recipientInfos.elements();
          while (recipients.hasMoreElements()) {
            RecipientInfo info = (RecipientInfo)recipients.nextElement();
            // Recipients that already carry an encrypted key are left as they are. Every other
            // recipient gets the same content-encryption key.
            if (info.getEncryptedKey(null) == null) {
              info.encryptKey(cek);
            }
          }
        } catch (CMSException ex) {
          throw ex;
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
        } catch (Exception ex) {
          throw new CMSException(ex.toString());
        }

        // write RecipientInfos.
        out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));

        // set header written flag.
        headerWritten = true;

      } catch (CMSException ex) {
        throw new IOException(ex.toString());
      }
    }

  }

  /**
   * Flush this output stream and force any buffered output bytes to
   * be written out.
   *
   * @exception IOException if an IO error occurs.
   */
  public void flush() throws IOException {
    // Flushing also forces the header out, so settings must be complete before the first flush.
    checkNotClosed();
    // write possibly missing header first, needed if no data was written.
    writeHeader();
    // flush encryptedContent
    encryptedContent.flush();
  }

  // other methods

  /**
   * Returns the SecurityProvider used by this stream.
   *
   * @return the SecurityProvider.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Returns the version of the authEnvelopedData.
   *
   * @return the version of the authEnvelopedData.
   */
  
  public int getVersion() {
    return this.version;
  }

  /**
   * Indicates whether the passThroughClose option is enabled or not.
   *
   * @return if the close method will close the underlying
   *   <code>OutputStream</code>.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Set the Attributes to be authenticated along with the data.
   *
   * @param attributes the authenticatedAttributes to be authenticated along with the data.
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    // A null array clears the authenticated attributes. An empty array adds nothing to the output,
    // since only non-empty lists are written.
    this.authenticatedAttributes = attributes == null ? null : new AttributeList(attributes);
  }
  
  /**
   * Set length of the input data, if it is known in advance.
   * @param inputLength the length
   */
  public void setInputLength(long inputLength) throws IllegalArgumentException {
    // Negative values are rejected because -1 is reserved internally for an unknown length.
    if (inputLength < 0) throw new IllegalArgumentException("Data input Length must not be negative");
    this.inputLength = inputLength;
  }

  /**
   * Set the originatorInfo of this AuthEnvelopedData.
   *
   * @param originatorInfo the OriginatorInfo of this AuthEnvelopedData.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }

  /**
   * Set, if the close method shall close the underlying
   * <code>OutputStream</code> or not.
   *
   * @param passThroughClose <code>true</code> if the close method shall close
   *  the underlying <code>OutputStream</code>.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }

  /**
   * Set the list of <code>RecipientInfos</code>.
   * If one of the given <code>RecipientInfo</code>s has no
   * <code>SecurityProvider</code> set, the <code>SecurityProvider</code> of
   * this DataOutputStream will be set for it.
   *
   * @param recipientInfos the RecipientInfos of this AuthEnvelopedData.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Any existing recipients are replaced, not appended to. A null array throws only after the
    // old list has been cleared.
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }

  /**
   * Set the SecurityProvider to use.
   * If any <code>RecipientInfo</code>s are attached to this
   * <code>AuthEnvelopedData</code>, the given security provider will be set to
   * those <code>RecipientInfo</code>s that have none.  If the
   * encrypted content of this <code>AuthEnvelopedData</code>
   * has no <code>SecurityProvider</code> set, the given provider will be set
   * also for it.
   *
   * @param securityProvider the SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // if any recipientInfos are attached, also set to it.
    if (recipientInfos != null) {
      Object[] recipients = Util.toArray(recipientInfos);
      for (int i = 0; i < recipients.length; i ++) {
        RecipientInfo info = (RecipientInfo)recipients[i];
        // Recipients that already have a provider keep it.
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(this.securityProvider);
        }
      }
    }
    // also set to the encrypted content in case it has none.
    if (encryptedContent != null) {
      // A provider already set on the encrypted content, including the one given to the
      // constructor, is not replaced.
      if (encryptedContent.getProvider() == null) {
        encryptedContent.setProvider(securityProvider);
      }
    }
  }

  /**
   * Set the unauthenticatedAttributes to be sent along with the data.
   *
   * @param attributes the unauthenticatedAttributes to be sent
   * along with the data.
   */
  public void setUnauthenticatedAttributes(Attribute[] attributes) {
    this.unauthenticatedAttributes = attributes == null ? null : new AttributeList(attributes);
  }

  // methods for displaying and debugging

  /**
   * Get a String representing (some of) the content of this object.
   *
   * @return a String representing (some of) the content of this object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get a String representing (some of) the content of this object.
   *
   * @param withRecipients specifies whether the detailed content of the
   *   <code>RecipientInfos</code>s is included.
   * @return a String representing (some of) the content of this object.
   */
  public String toString(boolean withRecipients) {
    StringBuffer buffer = new StringBuffer();

    // version.
    buffer.append("Version: " + this.version + "\n");

    // OriginatorInfo
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      buffer.append("originatorInfo: " + originatorInfo + "\n");
    }

    // RecipientInfos
    if (withRecipients) {
      for (int i = 0; i < recipientInfos.size(); i ++) {
        buffer.append("RecipientInfo " + (i + 1) + ": {\n");
        // Each RecipientInfo is numbered from 1 and printed indented within its own braces.
        Utils.printIndented(recipientInfos.elementAt(i).toString(), true, buffer);
        buffer.append("\n}\n");
      }
    } else {
      buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }

    // EncryptedContentInfo
    buffer.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContent.toString(), true, buffer);
    buffer.append("\n}");
    buffer.append("\n}");

    // authenticated attributes
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      buffer.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), false, buffer);
      buffer.append("\n}");
    }

    // mac
    buffer.append("\nMac: ");
    if (mac != null) {
      // Only the length and a leading part of the mac are shown. Before close() has run, the mac
      // is normally not set yet.
      buffer.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
    }

    // unauthenticated attributes
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      buffer.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), false, buffer);
      buffer.append("\n}");
    }
    return buffer.toString();
  }

  /**
   * Write one byte.
   */
  public void write(int b) throws IOException {
    checkNotClosed();
    // Only the low eight bits are kept, as the OutputStream contract requires. For example, 0x1A5
    // is written as 0xA5.
    byte[] bb = {(byte) (b & 0xff)};
    write(bb, 0, 1);
  }

  /**
   * Write a byte array.
   */
  public void write(byte[] b) throws IOException {
    // A null array throws a NullPointerException here, before any check that the stream is closed.
    write(b, 0, b.length);
  }

  /**
   * Write a part of a byte array.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    // The header is written lazily here. Recipients, originator info, attributes and input length
    // must therefore be set before the first write, flush or close.
    checkNotClosed();
    // first check if we need to write the header.
    writeHeader();
    // let encryptedContent handle and pass to stream.
    encryptedContent.write(b, off, len);
  }


}
