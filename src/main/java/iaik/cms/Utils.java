package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.security.Provider;
import java.security.Security;

/**
 * Helpers used throughout iaik.cms.
 */
public class Utils
{

  private Utils()
  {}

  /**
   * Returns the version of the installed "IAIK" provider.
   *
   * @return the provider version, 0 if it is not installed
   */
  public static double getIaikProviderVersion()
  {
    Provider iaik = Security.getProvider("IAIK");
    // This returns 0 rather than failing, so callers can compare versions without a null check.
    return iaik == null ? 0 : iaik.getVersion();
  }

  /**
   * Decodes the given DER encoding.
   *
   * @param encoded the encoding
   * @param dflt what to return where it does not decode
   * @return the decoded object or <code>dflt</code>
   */
  static ASN1Object decode(byte[] encoded, ASN1Object dflt)
  {
    try {
      return DerCoder.decode(encoded);
    }
    catch (CodingException ex) {
      // Decoding errors are not passed on. The caller's dflt, which may be null, signals an
      // unusable encoding.
      return dflt;
    }
  }

  /**
   * Appends the given text to the buffer, each line indented by two blanks.
   *
   * @param s the text
   * @param trimEnd true to leave out the line break at its end, false to end with one
   * @param sb the buffer
   */
  public static void printIndented(String s, boolean trimEnd, StringBuffer sb)
  {
    // All trailing line breaks are removed first, so no indented empty line ends the block. For
    // example, "a\nb\n" gives "  a\n  b", plus "\n" unless trimEnd. s must not be null.
    while (s.endsWith("\n"))
      s = s.substring(0, s.length() - 1);
    sb.append("  ").append(s.replace("\n", "\n  "));
    if (!trimEnd)
      sb.append("\n");
  }

}
