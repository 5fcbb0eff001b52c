import iaik.cms.CMSAlgorithmID;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Enumeration;

/**
 * Encrypts a file as EnvelopedData (AES-128-CBC, ECDH key agreement with AES-128 key wrap)
 * for the EC key in a PKCS#12 file, writes it to FILE.p7m, parses that file back, decrypts
 * it with the private key and prints the content.
 * <pre>
 * java -cp "target/classes:target/lib/*" example/EnvelopedDataExample.java recipient.p12 password message.txt
 * </pre>
 */
public class EnvelopedDataExample {

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("Usage: EnvelopedDataExample KEYSTORE.p12 PASSWORD FILE");
      System.exit(2);
    }
    // the library's ciphers come from the provider "IAIK"
    Security.addProvider(new IAIK());

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try {
      InputStream ksIn = new FileInputStream(args[0]);
      keyStore.load(ksIn, args[1].toCharArray());
      ksIn.close();
    } catch (IOException ex) {
      System.err.println("Cannot read " + args[0] + ": " + ex.getMessage());
      System.exit(1);
    }
    PrivateKey privateKey = null;
    X509Certificate certificate = null;
    for (Enumeration e = keyStore.aliases(); e.hasMoreElements() && privateKey == null; ) {
      String alias = (String)e.nextElement();
      if (keyStore.isKeyEntry(alias)) {
        privateKey = (PrivateKey)keyStore.getKey(alias, args[1].toCharArray());
        certificate = new X509Certificate(keyStore.getCertificate(alias).getEncoded());
      }
    }
    if (privateKey == null) {
      System.err.println("No private key in " + args[0]);
      System.exit(1);
    }

    // encrypt the file for the certificate's owner
    String encrypted = args[2] + ".p7m";
    EnvelopedDataStream enveloped = new EnvelopedDataStream(new FileInputStream(args[2]),
        CMSAlgorithmID.aes128_CBC);
    KeyAgreeRecipientInfo recipient = new KeyAgreeRecipientInfo(
        CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme, CMSAlgorithmID.cms_aes128_wrap, 128);
    recipient.addRecipient(certificate);
    enveloped.addRecipientInfo(recipient);
    OutputStream out = new FileOutputStream(encrypted);
    new ContentInfoStream(enveloped).writeTo(out);
    out.close();
    System.err.println("Wrote " + encrypted);

    // parse it back and decrypt it with the private key
    InputStream in = new FileInputStream(encrypted);
    EnvelopedDataStream parsed = (EnvelopedDataStream)new ContentInfoStream(in).getContent();
    parsed.setupCipher(privateKey, certificate);
    InputStream content = parsed.getInputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = content.read(buf)) != -1; ) {
      System.out.write(buf, 0, n);
    }
    System.out.flush();
    in.close();
  }
}
