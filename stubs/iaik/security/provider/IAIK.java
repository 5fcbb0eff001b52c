/* Stand-in for IAIK-JCE: the "IAIK" provider, AES via SunJCE and Bouncy Castle (see README). */
package iaik.security.provider;

import iaik.security.cipher.AEADCipher;
import iaik.security.cipher.AEADParameters;
import iaik.security.cipher.AESKeyGenerator;
import iaik.security.cipher.DelegateCipher;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * The "IAIK" provider (version 5.0): AES CBC / GCM / CCM ciphers, AES key wrap,
 * AES key generators and GCM / CCM parameters. Install with
 * {@code Security.addProvider(new IAIK())}.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  private static final int CBC = 0;
  private static final int GCM = 1;
  private static final int CCM = 2;
  private static final int WRAP = 3;
  private static final int KEYGEN = 4;
  private static final int PARAMS_GCM = 5;
  private static final int PARAMS_CCM = 6;

  /** Creates the provider and registers its algorithms. */
  public IAIK() {
    super("IAIK", 5.0, "IAIK provider stand-in (AES via SunJCE and Bouncy Castle)");
    // This stub registers only AES services (CBC, GCM and CCM ciphers, AES key wrap, key
    // generators and GCM/CCM parameters), and each is served by SunJCE or Bouncy Castle. The real
    // IAIK provider offers many more algorithms through its own implementations.
    String[] names = {"AES", "AES128", "AES192", "AES256"};
    int[] sizes = {0, 128, 192, 256};
    for (int i = 0; i < names.length; i++) {
      add("Cipher", names[i] + "/CBC/PKCS5Padding", CBC, 0);
      add("Cipher", names[i] + "/GCM/NoPadding", GCM, 0);
      add("Cipher", names[i] + "/CCM/NoPadding", CCM, 0);
      add("KeyGenerator", names[i], KEYGEN, sizes[i]);
    }
    add("Cipher", "AESWrapAES", WRAP, 0);
    add("Cipher", "AES192WrapAES192", WRAP, 0);
    add("Cipher", "AES256WrapAES256", WRAP, 0);
    add("AlgorithmParameters", "GCM", PARAMS_GCM, 0);
    add("AlgorithmParameters", "CCM", PARAMS_CCM, 0);
  }

  private void add(String type, String algorithm, int kind, int size) {
    putService(new Svc(this, type, algorithm, kind, size));
  }

  /** A service that builds its Spi directly. */
  private static final class Svc extends Provider.Service {
    private final int kind;
    private final int size;

    Svc(Provider p, String type, String algorithm, int kind, int size) {
      super(p, type, algorithm, className(kind), null, null);
      this.kind = kind;
      this.size = size;
    }

    private static String className(int kind) {
      switch (kind) {
        case CBC:
        case WRAP:
          return DelegateCipher.class.getName();
        case GCM:
        case CCM:
          return AEADCipher.class.getName();
        case KEYGEN:
          return AESKeyGenerator.class.getName();
        default:
          return AEADParameters.class.getName();
      }
    }

    /** Creates the Spi. */
    public Object newInstance(Object param) throws NoSuchAlgorithmException {
      switch (kind) {
        case CBC:
          return new DelegateCipher("AES/CBC/PKCS5Padding");
        case WRAP:
          return new DelegateCipher("AESWrap");
        case GCM:
          return new AEADCipher(false, getProvider());
        case CCM:
          return new AEADCipher(true, getProvider());
        case KEYGEN:
          return new AESKeyGenerator(size);
        case PARAMS_GCM:
          return new AEADParameters(false);
        default:
          return new AEADParameters(true);
      }
    }
  }
}
