/* Stand-in for IAIK-JCE (see README): an input stream that tells listeners about its end. */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Calls each registered {@link EOFListener} once when the wrapped stream reaches its end.
 */
public class NotifyEOFInputStream extends FilterInputStream {

  private Vector listeners = new Vector();
  private boolean notified;

  /**
   * Wraps the given stream.
   */
  public NotifyEOFInputStream(InputStream is) {
    super(is);
  }

  /**
   * Registers a listener.
   */
  public void addEOFListener(EOFListener listener) {
    listeners.addElement(listener);
  }

  public int read() throws IOException {
    return eof(super.read());
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return eof(super.read(b, off, len));
  }

  private int eof(int result) throws IOException {
    if (result == -1 && !notified) {
      notified = true;
      for (int i = 0; i < listeners.size(); i++) {
        ((EOFListener)listeners.elementAt(i)).notifyEOF();
      }
    }
    return result;
  }
}
