/*
 * Authenticated-encryption engine built on ByteArrayCipherEngine. It stores additional
 * authenticated data for callers and reads the MAC back from the parameters of the underlying
 * Cipher.
 */
package iaik.cms;

import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;

class IaikAuthCipherEngine extends ByteArrayCipherEngine
  implements ByteArrayAuthCipherEngine
  {

    private byte[] mac;

    private byte[] additionalAuthData;

    public byte[] getAdditionalAuthData()
      {
      return additionalAuthData;
      }

    /**
     * Returns a MAC only for a Cipher from the provider named IAIK that has parameters. GCM
     * transformations take it from GCMParameterSpec, CCM ones from CCMCMSParameterSpec, and any
     * other algorithm yields null. Prefixes are compared in upper case, so aes/gcm/NoPadding takes
     * the GCM branch.
     */
    static byte[] extractMac(Cipher cipher)
    throws CMSCryptoException
      {
      byte[] currMac = null;
      if ((cipher != null) && cipher.getProvider().getName().equals("IAIK")) {
        AlgorithmParameters params = cipher.getParameters();

        if (params != null) {
          String alg = cipher.getAlgorithm();

          // The GCM test is negated, so anything without a GCM prefix falls through to the CCM
          // check.
          if (    (!alg.toUpperCase().startsWith("AES/GCM"))
               && (!alg.toUpperCase().startsWith("AES128/GCM"))
               && (!alg.toUpperCase().startsWith("AES192/GCM"))
               && (!alg.toUpperCase().startsWith("AES256/GCM"))) {
            if (    (alg.toUpperCase().startsWith("AES/CCM"))
                 || (alg.toUpperCase().startsWith("AES128/CCM"))
                 || (alg.toUpperCase().startsWith("AES192/CCM"))
                 || (alg.toUpperCase().startsWith("AES256/CCM"))) {
              try {
                CCMCMSParameterSpec tagSpec = params.getParameterSpec(CCMCMSParameterSpec.class);
                if (tagSpec != null) {
                  currMac = tagSpec.getMac();
                  }
                }
              catch (Exception e) {
                // A failure to read the parameter spec is rethrown as CMSCryptoException rather
                // than giving null.
                throw new CMSCryptoException("Cannot get CCM parameters: "+e.toString());
                }
              }
            }
          else {
            try {
              GCMParameterSpec tagSpec = params.getParameterSpec(GCMParameterSpec.class);
              if (tagSpec != null) {
                currMac = tagSpec.getMac();
                }
              }
            catch (Exception e) {
              throw new CMSCryptoException("Cannot get GCM parameters: "+e.toString());
              }
            }
          }
        }
      return currMac;
      }

    public byte[] getMac()
    throws CMSCryptoException
      {
      // Reads the MAC afresh from the cipher inherited from ByteArrayCipherEngine on every call.
      return extractMac(cipher);
      }

    public void setAdditionalAuthData(byte[] additionalAuthData)
      {
      this.additionalAuthData = additionalAuthData;
      }

    public void setMac(byte[] mac)
      {
      this.mac = mac;
      }

  }
