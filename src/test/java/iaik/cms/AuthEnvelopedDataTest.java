/*
 * Round-trip tests for authenticated enveloped data that build messages for a key-agreement
 * recipient and read them back. Each test writes with AuthEnvelopedDataStream,
 * AuthEnvelopedDataOutputStream or AuthEnvelopedData, then parses with AuthEnvelopedDataStream.
 * Content and attributes are compared to what was sent. The tests cover GCM and CCM,
 * unauthenticated attributes, the MAC, single-bit tampering, and malformed GCM parameters. Some
 * helpers find byte patterns in the encoding so a test can flip a bit or splice bytes at a known
 * place.
 */
package iaik.cms;

import static iaik.cms.TestKeys.*;
import static org.junit.Assert.*;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class AuthEnvelopedDataTest {

  private static Attribute[] attributes(String prefix) {
    return new Attribute[] {
        new Attribute(new ObjectID("1.2.3.4.1"), new ASN1Object[] { new OCTET_STRING((prefix + "1").getBytes()) }),
        new Attribute(new ObjectID("1.2.3.4.2"), new ASN1Object[] { new OCTET_STRING((prefix + "2").getBytes()) }) };
  }

  /**
   * Adds the single recipient before writing, because encoding fails with no recipient, as
   * errors() shows.
   */
  private static byte[] write(AuthEnvelopedDataStream auth) throws Exception {
    auth.addRecipientInfo(kari(new String[] { "recipient1" }));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    auth.writeTo(os);
    return os.toByteArray();
  }

  /**
   * Decrypting needs both the recipient's private key and certificate; the certificate selects the
   * matching RecipientInfo.
   */
  private static AuthEnvelopedDataStream open(byte[] encoded) throws Exception {
    AuthEnvelopedDataStream parsed = new AuthEnvelopedDataStream(in(encoded));
    parsed.setupCipher(key("recipient1"), cert("recipient1"));
    return parsed;
  }

  private static void assertSameAttributes(Attribute[] expected, Attribute[] actual) {
    assertEquals(expected.length, actual.length);
    for (int i = 0; i < expected.length; i++) {
      assertArrayEquals(DerCoder.encode(expected[i].toASN1Object()), DerCoder.encode(actual[i].toASN1Object()));
    }
  }

  /**
   * The array is an out parameter: sent[0] receives the writing stream so callers can read its MAC
   * after writeTo has computed it.
   */
  private static byte[] gcmWithAttributes(AuthEnvelopedDataStream[] sent) throws Exception {
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(CONTENT), AlgorithmID.aes128_GCM);
    auth.setAuthenticatedAttributes(attributes("auth"));
    auth.setUnauthenticatedAttributes(attributes("unauth"));
    byte[] encoded = write(auth);
    sent[0] = auth;
    return encoded;
  }

  @Test
  public void gcmStreamWithAttributes() throws Exception {
    AuthEnvelopedDataStream[] sent = new AuthEnvelopedDataStream[1];
    byte[] encoded = gcmWithAttributes(sent);
    assertEquals(16, sent[0].getMac().length);
    AuthEnvelopedDataStream parsed = open(encoded);
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
    assertSameAttributes(attributes("auth"), parsed.getAuthenticatedAttributes());
    assertSameAttributes(attributes("unauth"), parsed.getUnauthenticatedAttributes());
    assertNotNull(parsed.getAuthenticatedAttribute(new ObjectID("1.2.3.4.2")));
    assertArrayEquals(sent[0].getMac(), parsed.getMac());
    assertTrue(parsed.toString().contains("}\nMac: 16 bytes"));
    // Opening a message and closing its content stream without reading any of it must not throw.
    open(encoded).getInputStream().close();
  }

  @Test
  public void algorithmIdWithParametersStillAuthenticatesTheAttributes() throws Exception {
    // The AlgorithmID read back from a parsed message carries its parameters; reusing it for a new
    // message must still authenticate the attributes.
    AlgorithmID withParameters = open(gcmWithAttributes(new AuthEnvelopedDataStream[1]))
        .getEncryptedContentInfo().getContentEncryptionAlgorithm();
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(CONTENT), withParameters);
    auth.setAuthenticatedAttributes(attributes("auth"));
    assertArrayEquals(CONTENT, readAll(open(write(auth)).getInputStream()));
  }

  @Test
  public void ccmStreamWithInputLength() throws Exception {
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(CONTENT), CMSAlgorithmID.aes256_CCM);
    // CCM authenticates the message length before any content, so the length is given up front
    // here.
    auth.setInputLength(CONTENT.length);
    assertArrayEquals(CONTENT, readAll(open(write(auth)).getInputStream()));
  }

  @Test
  public void ccmOutputStreamPastWhatATwelveByteNonceHolds() throws Exception {
    // 2^24 + 1 bytes is two past the 2^24 - 1 bytes that CCM's three-byte length field allows with
    // a 12-byte nonce, yet the round trip must still succeed.
    byte[] content = new byte[(1 << 24) + 1];
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    AuthEnvelopedDataOutputStream out = new AuthEnvelopedDataOutputStream(os, CMSAlgorithmID.aes128_CCM);
    out.addRecipientInfo(kari(new String[] { "recipient1" }));
    out.setInputLength(content.length);
    out.write(content);
    out.close();
    assertArrayEquals(content, readAll(open(os.toByteArray()).getInputStream()));
  }

  @Test
  public void nonStreamAuthEnvelopedData() throws Exception {
    AuthEnvelopedData auth = new AuthEnvelopedData(CONTENT, CMSAlgorithmID.aes256_GCM);
    auth.setAuthenticatedAttributes(attributes("auth"));
    AuthEnvelopedDataStream parsed = open(write(auth));
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
    assertArrayEquals(auth.getMac(), parsed.getMac());
  }

  @Test
  public void outputStream() throws Exception {
    final boolean[] closed = new boolean[1];
    ByteArrayOutputStream os = new ByteArrayOutputStream() {
      public void close() {
        closed[0] = true;
      }
    };
    AuthEnvelopedDataOutputStream out = new AuthEnvelopedDataOutputStream(os, AlgorithmID.aes128_GCM);
    out.addRecipientInfo(kari(new String[] { "recipient1" }));
    out.setAuthenticatedAttributes(attributes("auth"));
    out.setUnauthenticatedAttributes(attributes("unauth"));
    // With pass-through off, close() finishes the message but leaves the underlying stream open,
    // which the closed flag checks.
    out.setPassThroughClose(false);
    // The three write calls use the array, single-byte and offset forms in turn, so their results
    // must join into the same content.
    out.write(CONTENT, 0, 10);
    out.write(CONTENT[10]);
    out.write(CONTENT, 11, CONTENT.length - 11);
    out.close();
    assertFalse(closed[0]);
    try {
      out.write(1);
      fail();
    } catch (IOException ex) {
      assertEquals("Stream already closed!", ex.getMessage());
    }
    AuthEnvelopedDataStream parsed = open(os.toByteArray());
    assertArrayEquals(CONTENT, readAll(parsed.getInputStream()));
    assertSameAttributes(attributes("auth"), parsed.getAuthenticatedAttributes());
    assertSameAttributes(attributes("unauth"), parsed.getUnauthenticatedAttributes());
  }

  /**
   * Returns the first index where part occurs in full, or -1; the loop bound stops a match from
   * running past the end.
   */
  private static int indexOf(byte[] in, byte[] part) {
    for (int i = 0; i + part.length <= in.length; i++) {
      int j = 0;
      while (j < part.length && in[i + j] == part[j]) {
        j++;
      }
      if (j == part.length) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void tamperedMessagesGiveNoPlaintext() throws Exception {
    AuthEnvelopedDataStream[] sent = new AuthEnvelopedDataStream[1];
    byte[] encoded = gcmWithAttributes(sent);
    int mac = indexOf(encoded, sent[0].getMac());
    // The offset is five bytes past the start of the found pattern; adding 20 then lands inside
    // the encrypted content.
    int content = indexOf(encoded, new byte[] { (byte)0xa0, (byte)0x80, 4 }) + 5;
    // One position in the ciphertext, one in the MAC and one in an authenticated attribute value;
    // each gets a single flipped bit.
    int[] positions = { content + 20, mac + 3, indexOf(encoded, "auth2".getBytes()) };
    for (int i = 0; i < positions.length; i++) {
      byte[] tampered = (byte[])encoded.clone();
      tampered[positions[i]] ^= 1;
      try {
        InputStream is = open(tampered).getInputStream();
        readAll(is);
        fail("tampered at " + positions[i]);
      } catch (IOException ex) {
        // the MAC does not verify
      }
    }
  }

  @Test
  public void errors() throws Exception {
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(CONTENT), AlgorithmID.aes128_GCM);
    try {
      auth.toASN1Object();
      fail();
    } catch (CMSException ex) {
      assertEquals("No recipients specified.", ex.getMessage());
    }
    try {
      auth.setInputLength(-1);
      fail();
    } catch (IllegalArgumentException ex) {
      // expected
    }
    // drop the ICVlen of the GCM parameters, and mend the lengths of them and the AlgorithmID
    byte[] encoded = write(auth);
    // params is where the GCM parameter SEQUENCE starts; the splice below copies around it.
    int params = indexOf(encoded, new byte[] { 0x30, 0x11, 4, 12 });
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Copies up to the byte 12 before params, replaces that byte, then copies the 11 bytes after
    // it unchanged.
    os.write(encoded, 0, params - 12);
    os.write(0x1b);
    os.write(encoded, params - 11, 11);
    // The new SEQUENCE length is 0x0e, three less than the original 0x11.
    os.write(0x30);
    os.write(0x0e);
    os.write(encoded, params + 2, 14);
    // Copying 14 bytes from params + 2 ends at params + 16, so the three bytes from params + 16 to
    // params + 18 are left out.
    os.write(encoded, params + 19, encoded.length - params - 19);
    try {
      open(os.toByteArray());
      fail();
    } catch (CMSException ex) {
      assertTrue(ex.getMessage().startsWith("Invalid number of AES128-GCM parameter compontents! Expected 2!"));
    }
  }
}
