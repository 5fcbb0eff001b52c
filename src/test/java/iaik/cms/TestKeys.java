package iaik.cms;

import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The test keys and certificates under src/test/resources (made with openssl), and
 * helpers shared by the tests.
 */
final class TestKeys {

  static {
    // KeyFactory "EC" and the CMS algorithms need this provider; it is added only if missing, so
    // the static block can run in any test order.
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IAIK());
    }
  }

  static final byte[] CONTENT = "The content of a CMS message, long enough for several blocks of AES."
      .getBytes();

  static byte[] resource(String name) throws Exception {
    // Names are relative to the classpath root; a missing resource gives a null stream and readAll
    // fails on it.
    return readAll(TestKeys.class.getResourceAsStream("/" + name));
  }

  static X509Certificate cert(String name) throws Exception {
    return new X509Certificate(resource(name + ".pem"));
  }

  static PrivateKey key(String name) throws Exception {
    return KeyFactory.getInstance("EC").generatePrivate(
        new PKCS8EncodedKeySpec(resource(name + ".key.der")));
  }

  /** A kari with an ephemeral originator key for the given recipients. */
  static KeyAgreeRecipientInfo kari(String[] recipients) throws Exception {
    // This constructor has no originator key or certificate; the test name calls the key it uses
    // ephemeral.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(
        CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme, CMSAlgorithmID.cms_aes256_wrap, 256);
    for (int i = 0; i < recipients.length; i++) {
      kari.addRecipient(cert(recipients[i]));
    }
    return kari;
  }

  /** Reads the stream in small pieces, as a streaming reader would. */
  static byte[] readAll(InputStream is) throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Seven is not a multiple of the 16-octet AES block, so reads end inside blocks and chunks.
    byte[] buf = new byte[7];
    for (int n; (n = is.read(buf)) != -1; ) {
      os.write(buf, 0, n);
    }
    return os.toByteArray();
  }

  static InputStream in(byte[] b) {
    return new ByteArrayInputStream(b);
  }

  private TestKeys() {
  }
}
