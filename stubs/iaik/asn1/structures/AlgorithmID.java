/* Stand-in for IAIK-JCE (see README): an algorithm identifier with names and parameters. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

/**
 * An AlgorithmIdentifier: an OID with optional parameters, a name and the JCA name of its
 * implementation. An id read from an encoding takes its names from the ids built so far.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

  /** Implementation name to algorithm id. */
  protected static Hashtable algorithms = new Hashtable();

  /** Dotted OID to the first algorithm id built with names for it. */
  private static Hashtable registered = new Hashtable();

  /** AES-128 in CBC mode. */
  public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2",
      "AES128-CBC", "AES128/CBC/PKCS5Padding");
  /** AES-128 in CCM mode. */
  public static final AlgorithmID aes128_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.7",
      "AES128-CCM", "AES128/CCM/NoPadding");
  /** AES-192 in CCM mode. */
  public static final AlgorithmID aes192_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.27",
      "AES192-CCM", "AES192/CCM/NoPadding");
  /** AES-256 in CCM mode. */
  public static final AlgorithmID aes256_CCM = new AlgorithmID("2.16.840.1.101.3.4.1.47",
      "AES256-CCM", "AES256/CCM/NoPadding");
  /** AES-128 in GCM mode. */
  public static final AlgorithmID aes128_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.6",
      "AES128-GCM", "AES128/GCM/NoPadding");
  /** AES-192 in GCM mode. */
  public static final AlgorithmID aes192_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.26",
      "AES192-GCM", "AES192/GCM/NoPadding");
  /** AES-256 in GCM mode. */
  public static final AlgorithmID aes256_GCM = new AlgorithmID("2.16.840.1.101.3.4.1.46",
      "AES256-GCM", "AES256/GCM/NoPadding");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String name;
  private String implementationName;
  private boolean absentParametersAsNull = true;

  /**
   * Creates an empty AlgorithmID.
   */
  public AlgorithmID() {
  }

  /**
   * Decodes an AlgorithmID.
   */
  public AlgorithmID(ASN1Object id) throws CodingException {
    decode(id);
  }

  /**
   * Reads an AlgorithmID from the stream.
   */
  public AlgorithmID(DerInputStream is) throws IOException {
    DerInputStream seq = is.readSequence();
    algorithm = seq.readObjectID();
    if (seq.nextTag() != -1) {
      try {
        parameter = DerCoder.decode(seq);
      } catch (CodingException ex) {
        throw new IOException("Error decoding algorithm parameters: " + ex.getMessage());
      }
    } else {
      absentParametersAsNull = false;
    }
    seq.readEOC();
  }

  /**
   * Creates an AlgorithmID of the given OID.
   */
  public AlgorithmID(ObjectID algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Creates an AlgorithmID of the given OID and parameters.
   */
  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
    this.algorithm = algorithm;
    this.parameter = parameter;
  }

  /**
   * Creates an AlgorithmID of the given dotted OID and name.
   */
  public AlgorithmID(String algorithm, String name) {
    this(algorithm, name, null);
  }

  /**
   * Creates an AlgorithmID of the given dotted OID, name and implementation name.
   */
  public AlgorithmID(String algorithm, String name, String implementationName) {
    this.algorithm = new ObjectID(algorithm, name);
    this.name = name;
    this.implementationName = implementationName;
    if (!registered.containsKey(algorithm)) {
      registered.put(algorithm, this);
    }
  }

  /**
   * Creates an AlgorithmID of the given dotted OID, name and implementation name of a
   * cipher or MAC.
   */
  public AlgorithmID(String algorithm, String name, String implementationName, boolean isMac) {
    this(algorithm, name, implementationName);
  }

  private AlgorithmID known() {
    return (AlgorithmID)registered.get(algorithm.getID());
  }

  /**
   * Returns the OID.
   */
  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the name.
   */
  public String getName() {
    if (name == null && known() != null) {
      return known().name;
    }
    return name != null ? name : algorithm.getName();
  }

  /**
   * Returns the JCA name of the implementation.
   */
  public String getImplementationName() throws NoSuchAlgorithmException {
    String implName = implementationName;
    if (implName == null && known() != null) {
      implName = known().implementationName;
    }
    if (implName == null) {
      throw new NoSuchAlgorithmException("No implementation for " + getName());
    }
    return implName;
  }

  /**
   * Returns the implementation name up to its first "/".
   */
  public String getRawImplementationName() throws NoSuchAlgorithmException {
    String implName = getImplementationName();
    int i = implName.indexOf('/');
    return i < 0 ? implName : implName.substring(0, i);
  }

  /**
   * Returns the parameters, or null if there are none.
   */
  public ASN1Object getParameter() {
    return parameter;
  }

  /**
   * Sets the parameters.
   */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /**
   * Sets the parameters from a parameter specification.
   */
  public void setAlgorithmParameterSpec(AlgorithmParameterSpec parameterSpec, String implName)
      throws InvalidAlgorithmParameterException {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(implName);
      params.init(parameterSpec);
      setAlgorithmParameters(params);
    } catch (GeneralSecurityException ex) {
      throw new InvalidAlgorithmParameterException(ex.toString());
    }
  }

  /**
   * Sets the parameters from their DER encoding.
   */
  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Cannot encode parameters: " + ex);
    }
  }

  /**
   * Sets whether absent parameters are encoded as NULL.
   */
  public void encodeAbsentParametersAsNull(boolean asNull) {
    absentParametersAsNull = asNull;
  }

  /**
   * Decodes an AlgorithmIdentifier SEQUENCE.
   */
  public void decode(ASN1Object id) throws CodingException {
    if (id.countComponents() < 1 || !(id.getComponentAt(0) instanceof ObjectID)) {
      throw new CodingException("No AlgorithmIdentifier");
    }
    algorithm = (ObjectID)id.getComponentAt(0);
    parameter = id.countComponents() > 1 ? id.getComponentAt(1) : null;
    absentParametersAsNull = true;
  }

  public ASN1Object toASN1Object() {
    return toASN1Object(false);
  }

  /**
   * Returns the AlgorithmIdentifier SEQUENCE, without parameters if asked.
   */
  public ASN1Object toASN1Object(boolean omitParameters) {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(algorithm);
    if (!omitParameters && parameter != null) {
      seq.addComponent(parameter);
    } else if (!omitParameters && absentParametersAsNull) {
      seq.addComponent(new NULL());
    }
    return seq;
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID)o).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }

  public String toString() {
    return getName();
  }
}
