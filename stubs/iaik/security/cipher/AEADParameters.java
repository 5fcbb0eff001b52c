/* Stand-in for IAIK-JCE: GCM / CCM AlgorithmParameters, RFC 5084 encoding (see README). */
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters for "GCM" and "CCM". Encoded as RFC 5084
 * {@code SEQUENCE { OCTET STRING nonce, INTEGER ICVlen }}, ICVlen always written.
 */
public class AEADParameters extends AlgorithmParametersSpi {

  private final boolean ccm;
  private long dataLength = -1;
  private byte[] aad;
  private byte[] nonce;
  private int macLen = 12;
  private byte[] mac;

  /**
   * Creates the parameters.
   *
   * @param ccm true for "CCM", false for "GCM"
   */
  public AEADParameters(boolean ccm) {
    this.ccm = ccm;
  }

  /** Takes a GCMParameterSpec or CCMCMSParameterSpec. */
  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    if (spec instanceof GCMParameterSpec) {
      GCMParameterSpec s = (GCMParameterSpec) spec;
      set(s instanceof CCMCMSParameterSpec ? ((CCMCMSParameterSpec) s).getDataLength() : -1,
          s.getAdditionalAuthenticatedData(), s.getNonce(), s.getMacLength(), s.getMac());
    } else {
      throw new InvalidParameterSpecException("unsupported spec: " + spec);
    }
    if (nonce == null) {
      throw new InvalidParameterSpecException("nonce missing");
    }
  }

  private void set(long dataLength, byte[] aad, byte[] nonce, int macLen, byte[] mac) {
    this.dataLength = dataLength;
    this.aad = aad;
    this.nonce = nonce;
    this.macLen = macLen;
    this.mac = mac;
  }

  /** Parses the DER encoding (ICVlen optional, default 12). */
  protected void engineInit(byte[] der) throws IOException {
    try {
      int[] pos = new int[] {0};
      int seqLen = header(der, pos, 0x30);
      int end = pos[0] + seqLen;
      if (end > der.length) {
        throw new IOException("truncated");
      }
      int n = header(der, pos, 0x04);
      byte[] nc = new byte[n];
      System.arraycopy(der, pos[0], nc, 0, n);
      pos[0] += n;
      int icv = 12;
      if (pos[0] < end) {
        int l = header(der, pos, 0x02);
        if (l < 1 || l > 4) {
          throw new IOException("bad ICVlen");
        }
        icv = 0;
        for (int i = 0; i < l; i++) {
          icv = (icv << 8) | (der[pos[0]++] & 0xff);
        }
      }
      set(-1, null, nc, icv, null);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IOException("truncated");
    }
  }

  /** Reads tag and length at pos, returns the length and moves pos to the content. */
  private static int header(byte[] b, int[] pos, int tag) throws IOException {
    if ((b[pos[0]++] & 0xff) != tag) {
      throw new IOException("expected tag " + tag);
    }
    int len = b[pos[0]++] & 0xff;
    if (len > 0x80) {
      int k = len & 0x7f;
      if (k > 3) {
        throw new IOException("bad length");
      }
      len = 0;
      for (int i = 0; i < k; i++) {
        len = (len << 8) | (b[pos[0]++] & 0xff);
      }
    } else if (len == 0x80) {
      throw new IOException("indefinite length");
    }
    if (pos[0] + len > b.length) {
      throw new IOException("truncated");
    }
    return len;
  }

  /** Parses the DER encoding; format may be null, "ASN.1" or "DER". */
  protected void engineInit(byte[] der, String format) throws IOException {
    if (format != null && !format.equalsIgnoreCase("ASN.1") && !format.equalsIgnoreCase("DER")) {
      throw new IOException("unsupported format " + format);
    }
    engineInit(der);
  }

  /** Returns a GCMParameterSpec or CCMCMSParameterSpec. */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class spec)
      throws InvalidParameterSpecException {
    if (nonce == null) {
      throw new InvalidParameterSpecException("not initialized");
    }
    if (spec == GCMParameterSpec.class || (!ccm && spec.isAssignableFrom(GCMParameterSpec.class))) {
      return (mac != null) ? new GCMParameterSpec(aad, nonce, mac)
          : new GCMParameterSpec(aad, nonce, macLen);
    }
    if (spec == CCMCMSParameterSpec.class
        || (ccm && spec.isAssignableFrom(CCMCMSParameterSpec.class))) {
      return (mac != null) ? new CCMCMSParameterSpec(dataLength, aad, nonce, mac)
          : new CCMCMSParameterSpec(dataLength, aad, nonce, macLen);
    }
    throw new InvalidParameterSpecException("unsupported spec class " + spec);
  }

  /** Returns {@code SEQUENCE { OCTET STRING nonce, INTEGER ICVlen }}. */
  protected byte[] engineGetEncoded() throws IOException {
    if (nonce == null) {
      throw new IOException("not initialized");
    }
    byte[] octets = tlv(0x04, nonce);
    byte[] icv = tlv(0x02, new byte[] {(byte) macLen}); // MAC lengths are 4..16
    byte[] body = new byte[octets.length + icv.length];
    System.arraycopy(octets, 0, body, 0, octets.length);
    System.arraycopy(icv, 0, body, octets.length, icv.length);
    return tlv(0x30, body);
  }

  private static byte[] tlv(int tag, byte[] content) {
    int n = content.length;
    byte[] len = (n < 0x80) ? new byte[] {(byte) n}
        : (n < 0x100) ? new byte[] {(byte) 0x81, (byte) n}
        : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
    byte[] out = new byte[1 + len.length + n];
    out[0] = (byte) tag;
    System.arraycopy(len, 0, out, 1, len.length);
    System.arraycopy(content, 0, out, 1 + len.length, n);
    return out;
  }

  /** Returns the DER encoding; format may be null, "ASN.1" or "DER". */
  protected byte[] engineGetEncoded(String format) throws IOException {
    if (format != null && !format.equalsIgnoreCase("ASN.1") && !format.equalsIgnoreCase("DER")) {
      throw new IOException("unsupported format " + format);
    }
    return engineGetEncoded();
  }

  /** Returns a short description. */
  protected String engineToString() {
    StringBuffer sb = new StringBuffer(ccm ? "CCM" : "GCM");
    sb.append(" parameters: nonce=");
    if (nonce != null) {
      for (int i = 0; i < nonce.length; i++) {
        sb.append(Integer.toHexString((nonce[i] & 0xff) | 0x100).substring(1));
      }
    }
    sb.append(", macLen=").append(macLen);
    return sb.toString();
  }
}
