/*
 * Round-trips EnvelopedDataStream messages for EC recipients reached through key agreement. Each
 * test builds a message from CONTENT, writes it to bytes, parses a fresh EnvelopedDataStream from
 * those bytes, selects a recipient with setupCipher and reads the content back through
 * getInputStream. The explicit-mode test also hands the separately kept encrypted content to the
 * parsed object with setInputStream before setupCipher. Keys, certificates and the 7-byte readAll
 * come from TestKeys.
 */
package iaik.cms;

import static iaik.cms.TestKeys.*;
import static org.junit.Assert.*;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class EnvelopedDataStreamTest {

  /**
   * Attribute type used by these tests to check that unprotected attributes survive encoding and
   * parsing.
   */
  static final ObjectID ATTR = new ObjectID("1.2.3.4.5", "test attribute");

  static final Attribute[] UNPROTECTED = {
      new Attribute(ATTR, new ASN1Object[] { new OCTET_STRING("unprotected".getBytes()) }) };

  private static byte[] envelope(EnvelopedDataStream enveloped) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The second argument is the block size by which the encoded content is split.
    enveloped.writeTo(os, 16);
    return os.toByteArray();
  }

  /**
   * One KeyAgreeRecipientInfo with two recipient entries, AES-256-CBC content and the unprotected
   * attribute; both the first test and errors use it.
   */
  private static byte[] twoRecipients() throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes256_CBC);
    enveloped.addRecipientInfo(kari(new String[] { "recipient1", "recipient2" }));
    enveloped.setUnprotectedAttributes(UNPROTECTED);
    return envelope(enveloped);
  }

  @Test
  public void eachRecipientDecryptsAndGetsTheUnprotectedAttributes() throws Exception {
    byte[] encoded = twoRecipients();
    String[] names = { "recipient1", "recipient2" };
    for (int i = 0; i < names.length; i++) {
      // Parsed anew for each recipient because reading the content consumes the input stream.
      EnvelopedDataStream parsed = new EnvelopedDataStream(in(encoded));
      X509Certificate cert = cert(names[i]);
      // CMS gives version 2 when unprotected attributes are present or a RecipientInfo has a
      // version other than 0, as a kari does.
      assertEquals(2, parsed.getVersion());
      // Both recipients sit inside the single kari, so there is one RecipientInfo, not two.
      assertEquals(1, parsed.getRecipientInfos().length);
      assertNotNull(parsed.getRecipientInfo(cert));
      parsed.setupCipher(key(names[i]), cert);
      assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
      Attribute attr = parsed.getUnprotectedAttribute(ATTR);
      // The attribute's first value is an OCTET_STRING whose value is the raw bytes.
      assertArrayEquals("unprotected".getBytes(), (byte[])attr.getValue()[0].getValue());
    }
    // The detailed text is expected to name the second recipient as well.
    assertTrue(new EnvelopedDataStream(in(encoded)).toString(true).contains("recipient2"));
    // the encrypted content as it is, read to its end and once more
    InputStream raw = new BufferedInputStream(
        new EnvelopedDataStream(in(encoded)).getEncryptedContentInfo().getInputStream());
    // Reads the still-encrypted content to its end; a further read must keep returning -1 rather
    // than fail.
    readAll(raw);
    assertEquals(-1, raw.read());
  }

  @Test
  public void decryptsByIndexAndByKeyIdentifierInsideContentInfo() throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes128_CBC);
    enveloped.addRecipientInfo(kari(new String[] { "recipient1", "recipient2" }));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    new ContentInfoStream(enveloped).writeTo(os);

    // Unwraps the ContentInfo written above to get the EnvelopedDataStream.
    EnvelopedDataStream byIndex = (EnvelopedDataStream)new ContentInfoStream(in(os.toByteArray())).getContent();
    // Index 0 is the one kari; recipient2's key still decrypts through it.
    byIndex.setupCipher(key("recipient2"), 0);
    assertArrayEquals(CONTENT, readAll(byIndex.getInputStream()));

    // The same ContentInfo bytes, parsed directly with the EnvelopedDataStream constructor.
    EnvelopedDataStream byId = new EnvelopedDataStream(in(os.toByteArray()));
    byId.setupCipher(key("recipient1"), new IssuerAndSerialNumber(cert("recipient1")));
    assertArrayEquals(CONTENT, readAll(byId.getInputStream()));
  }

  @Test
  public void staticOriginatorKeyIsFoundInOriginatorInfo() throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes128_CBC);
    // A static originator key pair with a SHA-256 KDF and AES-128 key wrap, unlike the ephemeral
    // key that kari() uses.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(cert("originator"), key("originator"),
        CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme, CMSAlgorithmID.cms_aes128_wrap, 128);
    kari.addRecipient(cert("recipient1"));
    enveloped.addRecipientInfo(kari);
    // Puts the originator certificate into OriginatorInfo, so the parsed message carries the
    // static originator key.
    OriginatorInfo originatorInfo = new OriginatorInfo();
    originatorInfo.setCertificates(new X509Certificate[] { cert("originator") });
    enveloped.setOriginatorInfo(originatorInfo);

    EnvelopedDataStream parsed = new EnvelopedDataStream(in(envelope(enveloped)));
    assertFalse(parsed.getOriginatorInfo().isEmpty());
    parsed.setupCipher(key("recipient1"), cert("recipient1"));
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
  }

  @Test
  public void explicitModeLeavesTheContentOut() throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes128_CBC);
    enveloped.addRecipientInfo(kari(new String[] { "recipient1" }));
    enveloped.setMode(EnvelopedDataStream.EXPLICIT);
    enveloped.setUnprotectedAttributes(UNPROTECTED);
    byte[] encoded = envelope(enveloped);
    // Read after writing: in explicit mode the encrypted content is kept out of the encoding and
    // taken from the sender's stream.
    byte[] encrypted = readAll(enveloped.getInputStream());

    EnvelopedDataStream parsed = new EnvelopedDataStream(in(encoded));
    assertEquals(EnvelopedDataStream.EXPLICIT, parsed.getMode());
    assertNotNull(parsed.getUnprotectedAttribute(ATTR));
    // Hands the encrypted content over before setupCipher, since the encoding holds none.
    parsed.setInputStream(in(encrypted));
    parsed.setupCipher(key("recipient1"), cert("recipient1"));
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
  }

  @Test
  public void errors() throws Exception {
    EnvelopedDataStream none = new EnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes128_CBC);
    try {
      // Encoding with no RecipientInfo must fail with this exact message.
      none.toASN1Object();
      fail();
    } catch (CMSException ex) {
      assertEquals("No recipients specified.", ex.getMessage());
    }
    try {
      // 7 is not one of the defined modes.
      none.setMode(7);
      fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
    byte[] encoded = twoRecipients();
    try {
      // The originator has no entry among the recipients.
      new EnvelopedDataStream(in(encoded)).setupCipher(key("originator"), cert("originator"));
      fail();
    } catch (CMSException ex) {
      // no recipient
    }
    try {
      // Index 5 lies past the single RecipientInfo.
      new EnvelopedDataStream(in(encoded)).setupCipher(key("recipient1"), 5);
      fail();
    } catch (ArrayIndexOutOfBoundsException ex) {
      // expected
    }
    try {
      EnvelopedDataStream parsed = new EnvelopedDataStream(in(encoded));
      // The wrong key with a valid index; the CMSException may come from setupCipher or while
      // reading, so both are inside the try.
      parsed.setupCipher(key("originator"), 0);
      readAll(parsed.getInputStream());
      fail();
    } catch (CMSException ex) {
      // the key does not unwrap
    }
  }
}
