/* Stand-in for IAIK-JCE (see README): told when a stream reaches its end. */
package iaik.utils;

import java.io.IOException;

/**
 * Gets notified when a {@link NotifyEOFInputStream} reaches the end of its data.
 */
public interface EOFListener {

  /**
   * Called once when the end of the stream is reached.
   */
  void notifyEOF() throws IOException;
}
