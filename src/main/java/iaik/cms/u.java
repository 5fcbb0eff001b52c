/*
 * Factory that decides once, at class load, which class create() instantiates for obtaining Cipher
 * objects. It uses IaikJCECipher when the Java version and provider checks pass and that class
 * loads, and u itself otherwise.
 */
package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

class u
  {

    private static Class cipherClass;

    static {
      try {
        // IaikJCECipher requires JDK 1.3 and IAIK provider 3.17 or higher
        String javaVersion = System.getProperty("java.version");
        // java.version is compared to 1.3 as a string, lexicographically; any error during the
        // checks falls back to u.
        if (javaVersion.compareTo("1.3") >= 0 &&
                Utils.getIaikProviderVersion() >= 3.17)
          cipherClass = Class.forName("iaik.cms.IaikJCECipher");
        else
          cipherClass = u.class;
        }
      catch (Throwable t) {
        cipherClass = u.class;
        }
      }

    /**
     * Public no-argument constructor used by newInstance in create().
     */
    public u()
      {
      }

    static u create()
      {
      u result = null;
      try {
        // Any failure to instantiate falls back to a plain u.
        result = (u)cipherClass.newInstance();
        }
      catch (Throwable t) {
        result = new u();
        }
      return result;
      }

    public Cipher getCipher(String name, String providerName)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            NoSuchProviderException
      {
      // Without a provider name the JCA picks the first provider supporting the transformation.
      return providerName == null ? Cipher.getInstance(name) :
          Cipher.getInstance(name, providerName);
      }


  }
