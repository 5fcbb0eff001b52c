/*
 * Checks that EnvelopedData and AuthEnvelopedData produced by the OpenSSL command line decrypt for
 * recipient1 to the known message.
 */
package iaik.cms;

import static iaik.cms.TestKeys.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Messages that "openssl cms -encrypt -recip recipient1.pem" wrote (see README).
 */
public class OpenSSLTest {

  /**
   * Must match the decrypted bytes exactly, trailing newline included.
   */
  static final byte[] MESSAGE = "Hello from OpenSSL: EnvelopedData for an EC recipient.\n".getBytes();

  @Test
  public void decryptsOpenSSLEnvelopedData() throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(in(resource("openssl-enveloped.der")));
    enveloped.setupCipher(key("recipient1"), cert("recipient1"));
    assertArrayEquals(MESSAGE, readAll(enveloped.getInputStream()));
  }

  @Test
  public void decryptsOpenSSLAuthEnvelopedData() throws Exception {
    // AuthEnvelopedData is read the same way: parse, setupCipher, then read the content to its
    // end.
    AuthEnvelopedDataStream auth = new AuthEnvelopedDataStream(in(resource("openssl-authenveloped.der")));
    auth.setupCipher(key("recipient1"), cert("recipient1"));
    assertArrayEquals(MESSAGE, readAll(auth.getInputStream()));
  }
}
