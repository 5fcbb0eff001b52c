/*
 * Runs one whole byte array through a cipher that the caller must set and initialize first.
 */
package iaik.cms;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A cipher engine working on byte arrays.
 */
class ByteArrayCipherEngine
  {

    Cipher cipher;

    byte[] doFinal(byte[] data)
    throws CMSCryptoException
      {
      try {
        return cipher.doFinal(data);
        }
      catch (GeneralSecurityException ex) {
        // Only the message text is carried over; the original exception is not chained as cause.
        throw new CMSCryptoException("Cipher operation failed: " + ex.toString());
        }
      }

  }
