/*
 * Tests ContentInfoStream. A written AuthEnvelopedDataStream is wrapped, then parsed back into the
 * same class. A caller's own content class is registered and built by its type OID. The errors
 * tested are an unregistered type, an unparsable body and a missing content. A last test checks
 * that CMSAlgorithmID keeps encodings exactly as read and that changing its parameters changes the
 * encoding.
 */
package iaik.cms;

import static iaik.cms.TestKeys.*;
import static org.junit.Assert.*;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;

import org.junit.Test;

public class ContentInfoStreamTest {

  /** A caller's own content type: one OCTET STRING. */
  public static class OwnContent implements ContentStream {
    /**
     * Filled by decode from a single OCTET STRING and written back by toASN1Object.
     */
    byte[] value;

    public ObjectID getContentType() {
      return new ObjectID("1.2.3.99");
    }

    public void decode(InputStream is) throws java.io.IOException {
      value = new DerInputStream(is).readOctetStringByteArray();
    }

    public ASN1Object toASN1Object() {
      return new OCTET_STRING(value);
    }

    public String toString(boolean detailed) {
      return "own";
    }
  }

  @Test
  public void wrapsAuthEnvelopedDataAndFindsItsClass() throws Exception {
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(CONTENT), AlgorithmID.aes128_GCM);
    auth.addRecipientInfo(kari(new String[] { "recipient2" }));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    new ContentInfoStream(auth).writeTo(os);

    ContentInfoStream info = new ContentInfoStream(in(os.toByteArray()));
    assertEquals(ObjectID.cms_authEnvelopedData, info.getContentType());
    // The parsed content comes back as an AuthEnvelopedDataStream, so the cast holds; decrypting
    // still needs the recipient's key and certificate.
    AuthEnvelopedDataStream parsed = (AuthEnvelopedDataStream)info.getContent();
    parsed.setupCipher(key("recipient2"), cert("recipient2"));
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
  }

  @Test
  public void registeredOwnContentType() throws Exception {
    ObjectID oid = new ObjectID("1.2.3.99");
    // After registration, create builds an instance from the OID alone, and with a stream it also
    // calls decode on it.
    ContentInfoStream.register(oid, OwnContent.class);
    assertTrue(ContentInfoStream.create(oid) instanceof OwnContent);
    OwnContent decoded = (OwnContent)ContentInfoStream.create(oid,
        in(DerCoder.encode(new OCTET_STRING("own".getBytes()))));
    assertArrayEquals("own".getBytes(), decoded.value);
  }

  /**
   * Builds a ContentInfo SEQUENCE whose content sits in an explicit [0] tag, or has no content at
   * all when content is null.
   */
  private static byte[] contentInfo(ObjectID type, ASN1Object content) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(type);
    if (content != null) {
      seq.addComponent(new iaik.asn1.CON_SPEC(0, content));
    }
    return DerCoder.encode(seq);
  }

  @Test
  public void errors() throws Exception {
    try {
      ContentInfoStream.create(new ObjectID("1.2.3.98"));
      fail();
    } catch (CMSException ex) {
      assertEquals("No implementation for 1.2.3.98", ex.getMessage());
    }
    try {
      // An empty SEQUENCE is not a valid signed-data body, so the error names the class that
      // failed to parse it.
      new ContentInfoStream(in(contentInfo(ObjectID.cms_signedData, new SEQUENCE()))).getContent();
      fail();
    } catch (CMSException ex) {
      assertTrue(ex.getMessage().contains("SignedDataStream"));
    }
    try {
      new ContentInfoStream(in(contentInfo(ObjectID.cms_data, null))).toASN1Object();
      fail();
    } catch (CMSException ex) {
      assertTrue(ex.getMessage().contains("empty content"));
    }
  }

  private static byte[] hex(String s) {
    // A leading "01" keeps leading zero bytes and stops BigInteger from adding a sign byte; the
    // loop then drops it. For example, "00ab" becomes 01 00 ab, and the result is 00 ab.
    byte[] b = new BigInteger("01" + s, 16).toByteArray();
    byte[] result = new byte[b.length - 1];
    System.arraycopy(b, 1, result, 0, result.length);
    return result;
  }

  @Test
  public void algorithmIDs() throws Exception {
    byte[] gcm = hex("301e060960864801650304010630110" + "40c000102030405060708090a0b020110");
    CMSAlgorithmID withParams = CMSAlgorithmID.read(new DerInputStream(in(gcm)));
    assertEquals("AES128-GCM", withParams.getName());
    // An AlgorithmID read from a stream must give back exactly the bytes it was read from.
    assertArrayEquals(gcm, withParams.getEncoded());

    byte[] wrap = hex("300b0609608648016503040105");
    CMSAlgorithmID absent = CMSAlgorithmID.read(new DerInputStream(in(wrap)));
    assertArrayEquals(wrap, absent.getEncoded());
    CMSAlgorithmID decoded = new CMSAlgorithmID(DerCoder.decode(wrap));
    assertArrayEquals(wrap, DerCoder.encode(decoded.toASN1Object()));

    // Each change starts again from the GCM encoding, so each assertion sees only the effect of
    // the change that follows it.
    withParams.setEncoded(gcm);
    withParams.setParameter(new OCTET_STRING(new byte[3]));
    assertArrayEquals(hex("3010060960864801650304010604030000" + "00"), withParams.getEncoded());
    withParams.setEncoded(gcm);
    withParams.setAlgorithmParameterSpec(new javax.crypto.spec.IvParameterSpec(new byte[16]), "AES");
    assertEquals(16, ((byte[])withParams.getParameter().getValue()).length);
    assertEquals(gcm.length - 1, withParams.getEncoded().length);
  }
}
