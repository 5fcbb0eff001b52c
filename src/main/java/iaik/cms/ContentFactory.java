package iaik.cms;

import iaik.asn1.ObjectID;

/**
 * Creates the implementation registered for a type and an object id.
 */
public interface ContentFactory
{

  /**
   * Registers an implementation class.
   *
   * @param type the type the implementation is of, e.g. ContentStream
   * @param oid the object id it implements
   * @param impl the implementing class
   */
  public void register(Class type, ObjectID oid, Class impl);

  /**
   * Creates a new instance of the class registered for type and oid.
   *
   * @param type the type the implementation is of
   * @param oid the object id
   * @param allowNull whether to return null instead of throwing when nothing is registered
   * @return the new instance
   * @exception InstantiationException if nothing is registered or the class cannot be instantiated
   */
  public Object create(Class type, ObjectID oid, boolean allowNull) throws InstantiationException;

  /**
   * Creates a new instance of the given class.
   *
   * @param impl the implementing class
   * @return the new instance
   * @exception InstantiationException if the class cannot be instantiated
   */
  public Object create(Class impl) throws InstantiationException;

}
