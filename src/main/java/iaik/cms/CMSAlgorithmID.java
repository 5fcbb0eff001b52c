package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * An internal ID class for CMS algorithms. This class adds some functionality to its super
 * class.
 * 
 */
public class CMSAlgorithmID
    extends AlgorithmID
{

  /**
   * The raw implementation name of the AES-128 cipher, used to build the AES-128
   * transformation names below.
   */
  static private String aes128Name = "AES128";
  static {
    // Static initializers run in textual order, so this block runs before the constants below that
    // concatenate aes128Name. If the lookup fails, the default "AES128" stays in use.
    try {
      // The raw name feeds the CBC, CCM and GCM transformation strings for AES-128, for example
      // "AES128/CBC/PKCS5Padding" when the default is kept.
      aes128Name = AlgorithmID.aes128_CBC.getRawImplementationName();
    } catch (NoSuchAlgorithmException ex) {
      // use default aes128Name
    }
  }

  /**
   * Name for the Password-Recipient-Info symmetric KEK cipher.
   */
  public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");

  /**
   * The <code>aes128_CBC</code> algorithm with additional padding scheme.
   */
  public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2",
      "AES128-CBC", aes128Name + "/CBC/PKCS5Padding");

  /**
   * The <code>aes192_CBC</code> algorithm with additional padding.
   */
  public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22",
      "AES192-CBC", "AES192/CBC/PKCS5Padding");

  /**
   * The <code>aes256_CBC</code> algorithm with additional padding.
   */
  public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42",
      "AES256-CBC", "AES256/CBC/PKCS5Padding");

  /**
   * CMS aes128 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_aes128_wrap = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES");

  /**
   * CMS aes192 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_aes192_wrap = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AES192WrapAES192");

  /**
   * CMS aes256 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_aes256_wrap = new CMSAlgorithmID(
      "2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AES256WrapAES256");

  /**
   * CMS camellia128 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_camellia128_wrap = new CMSAlgorithmID(
      "1.2.392.200011.61.1.1.3.2", "CMS-Camellia128-Wrap",
      "CamelliaWrapCamellia", false);

  /**
   * CMS camellia192 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_camellia192_wrap = new CMSAlgorithmID(
      "1.2.392.200011.61.1.1.3.3", "CMS-Camellia192-Wrap",
      "Camellia192WrapCamellia192", false);

  /**
   * CMS camellia256 key wrap algorithm.
   */
  public static CMSAlgorithmID cms_camellia256_wrap = new CMSAlgorithmID(
      "1.2.392.200011.61.1.1.3.4", "CMS-Camellia256-Wrap",
      "Camellia256WrapCamellia256", false);

  /**
   * ZLIB compression algoritm.
   */
  public static CMSAlgorithmID zlib_compress = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /**
   * CMS HMACwith3DES key wrap algorithm.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap",
      "3DESWrapHMAC", true);

  /**
   * CMS HMACwithAES key wrap algorithm.
   */
  public static CMSAlgorithmID cms_HMACwithAES_wrap = new CMSAlgorithmID(
      "1.2.840.113549.1.9.16.3.12", "CMS-HMACwithAES-Wrap",
      "AESWrapHMAC", true);

  /**
   * The <code>rsassaPss</code> algorithm.
   */
  public static CMSAlgorithmID rsassaPss = new CMSAlgorithmID(
      "1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

  /**
   * The <code>standard DH with SHA-1 KDF</code> algorithm for single pass
   * (one way) key agreement.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID(
      "1.3.133.16.840.63.0.2", "STD-ECDH",
      "ECDH");

  /**
   * The <code>cofactor DH with SHA-1 KDF</code> algorithm for single pass
   * (one way) key agreement.
   */
  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID(
      "1.3.133.16.840.63.0.3", "COFACTOR-ECDH",
      "ECDHwithCofactor");

  /**
   * The <code>standard DH with SHA-256 KDF</code> algorithm for single pass
   * (one way) key agreement.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID(
      "1.3.132.1.11.1", "STD-ECDH", "ECDH");

  /**
   * The <code>standard DH with SHA-384 KDF</code> algorithm for single pass
   * (one way) key agreement.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID(
      "1.3.132.1.11.2", "STD-ECDH", "ECDH");

  /**
   * The <code>sha224</code> message digest algorithm.
   */
  public static CMSAlgorithmID sha224 = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4",
      "SHA224", "SHA224");

  /**
   * The <code>ripemd256</code> message digest algorithm.
   */
  static final AlgorithmID ripeMd256 = new AlgorithmID("1.3.36.3.2.3",
      "RipeMd256", "RIPEMD256");


  /**
   * The <code>whirlpool</code> message digest algorithm.
   */
  static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55",
      "Whirlpool", "Whirlpool");

  /**
   * The <code>ECDSA with SHA-1</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA1 = new CMSAlgorithmID(
      "1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA", false);

  /**
   * The <code>ECDSA with SHA-224</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA224 = new CMSAlgorithmID(
      "1.2.840.10045.4.3.1", "ecdsaWithSHA224", "SHA224withECDSA",
      false);

  /**
   * The <code>ECDSA with SHA-256</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA256 = new CMSAlgorithmID(
      "1.2.840.10045.4.3.2", "ecdsaWithSHA256", "SHA256withECDSA",
      false);

  /**
   * The <code>ECDSA with SHA-384</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA384 = new CMSAlgorithmID(
      "1.2.840.10045.4.3.3", "ecdsaWithSHA384", "SHA384withECDSA",
      false);

  /**
   * The <code>ECDSA with SHA-512</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID(
      "1.2.840.10045.4.3.4", "ecdsaWithSHA512", "SHA512withECDSA",
      false);

  /**
   * The <code>ECDSA Plain with SHA-1</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA1 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.1", "ecdsaPlainWithSHA1",
      "SHA1withECDSAPlain", false);

  /**
   * The <code>ECDSA Plain with SHA-224</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA224 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.2", "ecdsaPlainWithSHA224",
      "SHA224withECDSAPlain", false);

  /**
   * The <code>ECDSA Plain with SHA-256</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA256 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.3", "ecdsaPlainWithSHA256",
      "SHA256withECDSAPlain", false);

  /**
   * The <code>ECDSA Plain with SHA-384</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA384 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.4", "ecdsaPlainWithSHA384",
      "SHA384withECDSAPlain", false);

  /**
   * The <code>ECDSA Plain with SHA-512</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA512 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.5", "ecdsaPlainWithSHA512",
      "SHA512withECDSAPlain", false);

  /**
   * The <code>ECDSA Plain with RIPEMD-160</code> signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 = new CMSAlgorithmID(
      "0.4.0.127.0.7.1.1.4.1.6", "ecdsaPlainWithRIPEMD160",
      "RIPEMD160withECDSAPlain", false);
  
  /**
   * The <code>aes128_CCM</code> algorithm.
   */
  public static CMSAlgorithmID aes128_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.7",
      "AES128-CCM", aes128Name + "/CCM/NoPadding");

  /**
   * The <code>aes192_CCM</code> algorithm.
   */
  public static CMSAlgorithmID aes192_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.27",
      "AES192-CCM", "AES192/CCM/NoPadding");

  /**
   * The <code>aes256_CCM</code> algorithm.
   */
  public static CMSAlgorithmID aes256_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.47",
      "AES256-CCM", "AES256/CCM/NoPadding");

  /**
   * The <code>aes128_GCM</code> algorithm.
   */
  public static CMSAlgorithmID aes128_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.6",
      "AES128-GCM", aes128Name + "/GCM/NoPadding");

  /**
   * The <code>aes192_GCM</code> algorithm.
   */
  public static CMSAlgorithmID aes192_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.26",
      "AES192-GCM", "AES192/GCM/NoPadding");

  /**
   * The <code>aes256_GCM</code> algorithm.
   */
  public static CMSAlgorithmID aes256_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.46",
      "AES256-GCM", "AES256/GCM/NoPadding");

  /**
   * Cached DER bytes. While set, getEncoded and toASN1Object return them instead of re-encoding
   * from the fields. Every parameter setter in this class clears them.
   */
  private byte[] encoded;

  /**
   * Create an uninitialized AlgorithmID.
   */
  public CMSAlgorithmID()
  {
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>id</CODE>.
   * 
   * @param id
   *          The algorithm id as an ASN1 object.
   * @exception CodingException
   *              If the input stream does not contain correct ASN1 data.
   */
  public CMSAlgorithmID(ASN1Object id)
      throws CodingException
  {
    super(id);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> from inputStream.
   * 
   * @param inputStream
   *          The algorithm id as an ASN1 object.
   * @exception IOException
   *              If the input stream does not contain correct DER encoded ASN1 data.
   */
  CMSAlgorithmID(DerInputStream inputStream)
      throws IOException
  {
    super(inputStream);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>algorithm</CODE>.
   * 
   * @param algorithm
   *          The algorithm id.
   */
  public CMSAlgorithmID(ObjectID algorithm)
  {
    super(algorithm);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>algorithm</CODE> and algorithm parameter <CODE>parameter</CODE>.
   * 
   * @param algorithm
   *          The algorithm id.
   * @param parameter
   *          The algorithm parameter (e.g. initialization vector ...).
   */
  public CMSAlgorithmID(ObjectID algorithm, ASN1Object parameter)
  {
    super(algorithm, parameter);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>algorithm</CODE>.
   * 
   * @param algorithm
   *          The algorithm id.
   * @param aName
   *          An algorithm name
   */
  public CMSAlgorithmID(String algorithm, String aName)
  {
    super(algorithm, aName);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>algorithm</CODE>. A mapping between both names is established.
   * 
   * @param algorithm
   *          The algorithm id.
   * @param aName
   *          An algorithm name
   * @param implName
   *          The JCE algorithm name.
   */
  public CMSAlgorithmID(String algorithm, String aName, String implName)
  {
    super(algorithm, aName, implName);
    // Only this three-name constructor enters the instance into algorithms, keyed by implName. The
    // four-argument constructor does not. Several constants share "ECDH", so what that key
    // resolves to depends on declaration order and on how algorithms handles repeated keys.
    algorithms.put(implName, this);
  }

  /**
   * Create an <CODE>AlgorithmID</CODE> by the algorithm ID specified by
   * <CODE>algorithm</CODE>.
   * 
   * @param algorithm
   *          The algorithm id.
   * @param aName
   *          An algorithm name
   * @param implName
   *          The JCE algorithm name.
   */
  public CMSAlgorithmID(String algorithm, String aName, String implName, boolean isMac)
  {
    // The key-wrap, HMAC-wrap and ECDSA constants use this constructor, so they are not entered
    // into algorithms here.
    super(algorithm, aName, implName, isMac);
  }

  /**
   * Clears encoded.
   */
  public void clearEncoded()
  {
    // The next getEncoded or toASN1Object call rebuilds the encoding from the current fields.
    this.encoded = null;
  }

  /**
   * Interprete <CODE>asn1Object</CODE> as an algorithm ID. This method is
   * intended for internal use only.
   * 
   * @param asn1Object
   *          The ASN1 object.
   * @exception CodingException
   *              If the input stream does not contain correct ASN1 data.
   */
  public void decode(ASN1Object asn1Object)
      throws CodingException
  {
    super.decode(asn1Object);
    // Only a missing parameter changes the flag. A decoded parameter keeps the default encoding
    // behaviour.
    if (getParameter() == null) {
      // absent parameters stay absent when encoded again
      encodeAbsentParametersAsNull(false);
    }
  }

  /**
   * Return byte array of encoded DER.
   * 
   * @return byte[]
   */
  public byte[] getEncoded()
  {
    // The cached array itself is returned, not a copy. A caller that modifies it changes what
    // later calls return.
    return (encoded == null) ? DerCoder.encode(toASN1Object()) : encoded;
  }

  /**
   * Method read
   * 
   * @param inputStream
   * @return AlgorithmID
   * @exception IOException
   */
  static final CMSAlgorithmID read(DerInputStream inputStream)
      throws IOException
  {
    // An AlgorithmIdentifier is a SEQUENCE of an OID followed by optional parameters.
    DerInputStream algorithmId = inputStream.readSequence();
    ObjectID oid = algorithmId.readObjectID();
    CMSAlgorithmID result = new CMSAlgorithmID(oid);
    try {
      // -1: no further component (parameters absent)
      if (algorithmId.nextTag() != -1) {
        // setParameter also clears any cached encoding.
        result.setParameter(DerCoder.decode(algorithmId));
      }
      else {
        // Mirrors decode, so a read-then-write round trip keeps the parameters absent rather than
        // emitting NULL.
        result.encodeAbsentParametersAsNull(false);
      }
    }
    catch (CodingException ex) {
      // The CodingException's message is replaced by this fixed text.
      throw new IOException("Error decoding algorithm parameter.");
    }
    // Closes the sequence opened by readSequence above.
    algorithmId.readEOC();
    return result;
  }

  /**
   * Sets algorithm parameter spec.
   * 
   * @param parameterSpec
   *          algorithm parameter specification
   * @param implName
   *          The JCE algorithm name.
   * @exception InvalidAlgorithmParameterException
   *              The exception is thrown by a certain parameter specification, e.g. an
   *              initialization vector.
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec parameterSpec,
      String implName)
      throws InvalidAlgorithmParameterException
  {
    super.setAlgorithmParameterSpec(parameterSpec, implName);
    // This must run after super, so a cache set before the call cannot outlive the new parameters.
    clearEncoded();
  }

  /**
   * Method setAlgorithmParameters
   * 
   * @param algorithmParameters
   */
  public void setAlgorithmParameters(AlgorithmParameters algorithmParameters)
  {
    super.setAlgorithmParameters(algorithmParameters);
    clearEncoded();
  }

  /**
   * Method setEncoded, used to cache the original encoded DER bytes.
   * 
   * @param encoded
   *          DER encoded bytes.
   */
  void setEncoded(byte[] encoded)
  {
    // The array is stored as given, with no check against the current fields and no copy. Later
    // changes to it show up in the encoding.
    this.encoded = encoded;
  }

  /**
   * Method setParameter
   * 
   * @param parameter
   */
  public void setParameter(ASN1Object parameter)
  {
    super.setParameter(parameter);
    clearEncoded();
  }

  /**
   * Method asn1Object
   * 
   * @param omitParameters
   * 
   * @return ASN1Object
   */
  public ASN1Object toASN1Object(boolean omitParameters)
  {
    ASN1Object result = null;
    if (encoded != null) {
      // When cached bytes exist and decode, omitParameters is ignored. If decoding yields null,
      // the encoding is built from the fields.
      result = Utils.decode(encoded, null);
    }
    return (result == null) ? super.toASN1Object(omitParameters) : result;
  }

}
