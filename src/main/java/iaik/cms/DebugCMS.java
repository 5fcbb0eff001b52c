package iaik.cms;

/**
 * Administrative class used for CMS.
 */
public class DebugCMS
{
  /**
   * Get the user friendly version string.
   *
   * @return String the user friendly version string.
   */
  public static String getVersionAsString()
  {
    // Duplicates LIBRARY_VERSION_STRING and LIBRARY_VERSION. All three must be updated together.
    return "5.1";
  }

  /**
   * Get the library version as a double value.
   *
   * @return double the library version as a double value.
   */
  public static double getVersion()
  {
    return LIBRARY_VERSION;
  }

  /**
   * Return whether debug Mode should be used.
   * @return true if debug mode should be used.
   */
  public static boolean getDebugMode()
  {
    // Nothing in this class ever assigns debug, so this returns false.
    return debug;
  }

  /** The library version as a double value. */
  public static final double LIBRARY_VERSION = 5.1;
  /** The user friendly version string. */
  public static final String LIBRARY_VERSION_STRING = "5.1";
  /** The debug mode. */
  private static boolean debug = false;

  /**
   * The private constructor.
   */
  private DebugCMS()
  {}

}
