/* Stand-in for IAIK-JCE: AES-GCM (SunJCE) and AES-CCM (BC), MAC kept apart (see README). */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;

/**
 * AES in GCM or CCM mode. The ciphertext carries no MAC: after encryption the
 * MAC is in the spec got from {@link #engineGetParameters}; for decryption it is
 * given in the spec ({@link GCMParameterSpec#getMac}, {@link CCMCMSParameterSpec#getMac})
 * and fed to the inner cipher at doFinal. Without a MAC in the spec, decryption
 * expects it at the end of the ciphertext.
 */
public class AEADCipher extends CipherSpi {

  private final boolean ccm;
  private final Provider provider;
  private Cipher cipher;
  private boolean encrypt;
  private long dataLength;
  private byte[] aad;
  private byte[] nonce;
  private int macLen;
  private byte[] mac;

  /**
   * Creates the cipher.
   *
   * @param ccm true for CCM, false for GCM
   * @param provider the provider whose AlgorithmParameters getParameters() returns
   */
  public AEADCipher(boolean ccm, Provider provider) {
    this.ccm = ccm;
    this.provider = provider;
  }

  /** The mode is fixed by the registered name. */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase(ccm ? "CCM" : "GCM")) {
      throw new NoSuchAlgorithmException("mode is fixed");
    }
  }

  /** Only NoPadding. */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("NoPadding")) {
      throw new NoSuchPaddingException("only NoPadding");
    }
  }

  protected int engineGetBlockSize() {
    return 16;
  }

  protected int engineGetOutputSize(int inputLen) {
    if (encrypt) {
      return Math.max(0, inner().getOutputSize(inputLen) - macLen);
    }
    return inner().getOutputSize(inputLen + (mac == null ? 0 : mac.length));
  }

  protected byte[] engineGetIV() {
    return (nonce == null) ? null : (byte[]) nonce.clone();
  }

  /** Returns "GCM" / "CCM" parameters holding nonce and MAC (or MAC length). */
  protected AlgorithmParameters engineGetParameters() {
    if (nonce == null) {
      return null;
    }
    AlgorithmParameterSpec spec;
    if (ccm) {
      spec = (mac != null) ? new CCMCMSParameterSpec(dataLength, aad, nonce, mac)
          : new CCMCMSParameterSpec(dataLength, aad, nonce, macLen);
    } else {
      spec = (mac != null) ? new GCMParameterSpec(aad, nonce, mac)
          : new GCMParameterSpec(aad, nonce, macLen);
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(ccm ? "CCM" : "GCM", provider);
      params.init(spec);
      return params;
    } catch (Exception e) {
      throw new IllegalStateException("cannot make parameters: " + e);
    }
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return DelegateCipher.keySize(key);
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("parameters needed: " + e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      Class cls = ccm ? CCMCMSParameterSpec.class : GCMParameterSpec.class;
      try {
        spec = params.getParameterSpec(cls);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException("bad parameters: " + e.getMessage());
      }
    }
    engineInit(opmode, key, spec, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
      throw new UnsupportedOperationException("only ENCRYPT_MODE and DECRYPT_MODE");
    }
    long len = -1;
    byte[] a = null;
    byte[] n = null;
    int ml = 16;
    byte[] m = null;
    if (params instanceof GCMParameterSpec) {
      GCMParameterSpec s = (GCMParameterSpec) params;
      a = s.getAdditionalAuthenticatedData();
      n = s.getNonce();
      ml = s.getMacLength();
      m = s.getMac();
      if (params instanceof CCMCMSParameterSpec) {
        len = ((CCMCMSParameterSpec) params).getDataLength();
      }
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("unsupported parameters: " + params);
    }
    encrypt = (opmode == Cipher.ENCRYPT_MODE);
    if (n == null) {
      if (!encrypt) {
        throw new InvalidAlgorithmParameterException("nonce needed for decryption");
      }
      int q = 3; // the CCM length field, 15 - nonce length bytes, must hold the data length
      while (ccm && len >= 0 && q < 8 && (len >>> (8 * q)) != 0) {
        q++;
      }
      n = new byte[ccm ? 15 - q : 12];
      (random != null ? random : new SecureRandom()).nextBytes(n);
    }
    AlgorithmParameterSpec inner = ccm ? (AlgorithmParameterSpec) new AEADParameterSpec(n, ml * 8)
        : new javax.crypto.spec.GCMParameterSpec(ml * 8, n);
    Cipher c;
    try {
      c = ccm ? DelegateCipher.getCipher("AES/CCM/NoPadding", DelegateCipher.bc())
          : DelegateCipher.getCipher("AES/GCM/NoPadding", DelegateCipher.sunJce());
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidAlgorithmParameterException("no inner cipher: " + e.getMessage());
    }
    c.init(opmode, DelegateCipher.aes(key), inner, random);
    if (a != null && a.length > 0) {
      c.updateAAD(a);
    }
    cipher = c;
    dataLength = len;
    aad = a;
    nonce = n;
    macLen = ml;
    mac = encrypt ? null : m;
  }

  private Cipher inner() {
    if (cipher == null) {
      throw new IllegalStateException("cipher not initialized");
    }
    return cipher;
  }

  protected void engineUpdateAAD(byte[] src, int offset, int len) {
    inner().updateAAD(src, offset, len);
  }

  protected byte[] engineUpdate(byte[] input, int offset, int len) {
    return inner().update(input == null ? DelegateCipher.EMPTY : input, offset, len);
  }

  protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
      throws ShortBufferException {
    return inner().update(input == null ? DelegateCipher.EMPTY : input, offset, len, output,
        outOffset);
  }

  /** Encryption: cuts the MAC off the end. Decryption: feeds the MAC after the input. */
  protected byte[] engineDoFinal(byte[] input, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException {
    Cipher c = inner();
    if (input == null) {
      input = DelegateCipher.EMPTY;
    }
    if (encrypt) {
      byte[] out = c.doFinal(input, offset, len);
      if (out.length < macLen) {
        throw new IllegalStateException("inner cipher gave no MAC");
      }
      byte[] tag = new byte[macLen];
      System.arraycopy(out, out.length - macLen, tag, 0, macLen);
      byte[] ct = new byte[out.length - macLen];
      System.arraycopy(out, 0, ct, 0, ct.length);
      mac = tag;
      return ct;
    }
    if (mac == null) {
      return c.doFinal(input, offset, len);
    }
    byte[] part = c.update(input, offset, len);
    byte[] last = c.doFinal(mac);
    if (part == null || part.length == 0) {
      return last;
    }
    byte[] out = new byte[part.length + last.length];
    System.arraycopy(part, 0, out, 0, part.length);
    System.arraycopy(last, 0, out, part.length, last.length);
    return out;
  }

  protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    if (output == null || output.length - outOffset < engineGetOutputSize(len)) {
      throw new ShortBufferException("output buffer too short");
    }
    byte[] out = engineDoFinal(input, offset, len);
    System.arraycopy(out, 0, output, outOffset, out.length);
    return out.length;
  }
}
