/*
 * Keeps a table per requested type from ObjectID to implementing class; register fills it, and
 * create looks a class up and builds a fresh instance through its no-argument constructor.
 */
package iaik.cms;

import iaik.asn1.ObjectID;

import java.util.Hashtable;

/**
 * The default ContentFactory: a table of registered classes per type.
 */
class c
  implements ContentFactory
  {

    private Hashtable types = new Hashtable();

    public void register(Class type, ObjectID oid, Class impl)
      {
      Hashtable impls = (Hashtable)types.get(type);
      if (impls == null) {
        impls = new Hashtable();
        types.put(type, impls);
        }
      // A second registration for the same type and oid replaces the earlier class.
      impls.put(oid, impl);
      }

    public Object create(Class type, ObjectID oid, boolean allowNull)
    throws InstantiationException
      {
      Hashtable impls = (Hashtable)types.get(type);
      Class impl = impls == null ? null : (Class)impls.get(oid);
      if (impl == null) {
        // With allowNull set, a missing type or oid gives null instead of throwing.
        if (allowNull)
          return null;
        throw new InstantiationException("No implementation registered for " + oid.getName());
        }
      return create(impl);
      }

    public Object create(Class impl)
    throws InstantiationException
      {
      try {
        return impl.newInstance();
        }
      catch (IllegalAccessException ex) {
        // An InstantiationException from newInstance passes through unchanged.
        throw new InstantiationException(ex.toString());
        }
      }

  }
