package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that allows client code to provide a callback for
 * when transfer of data is taking a long time.
 */
public final class TimeoutInputStream extends InputStream implements Runnable {
  private volatile boolean timedOut;
  private long timeoutMillis;
  private volatile long lastActivity;
  private Thread watchdog;
  private int readCount;
  private InputStream stream;
  private Job listener;
  private boolean interrupted;

  /**
   * Default in seconds, shared by all instances created afterwards.
   */
  private static int timeoutSeconds =60;       // default timeout


  /**
   * Create a wrapped input stream
   *
   * @param stream the stream that gets wrapped
   * @param listener An optional listener that will be called when the stream times out
   */
  public TimeoutInputStream(InputStream stream, Job listener) {

    this.watchdog = null;
    this.stream = null;
    this.listener = null;


    if (stream == null) {
      throw new Error("null stream to tis");
    }
    this.stream = stream;
    this.listener = listener;
    this.interrupted = false;
    // At least 2 s, matching the watchdog's poll interval. For example, 60 gives 60000 ms.
    this.timeoutMillis = Math.max(timeoutSeconds, 2) * 1000L;


    timedOut = false;
    lastActivity = System.currentTimeMillis();
    // One watchdog thread per stream. It ends on timeout, end of stream, read error or close.
    watchdog = new Thread(this);
    watchdog.start();
  }

  public int available() throws IOException {
    return stream.available();
  }

  public void close() throws IOException {
    stopWatchdog();
    if (stream != null) {
      try {
        stream.close();
      } catch (Throwable ignored) {
      }
      stream = null;
    }
    super.close();
  }

  public void mark(int readlimit) {
    stream.mark(readlimit);
  }

  public boolean markSupported() {
    return stream.markSupported();
  }

  public void reset() throws IOException {
    stream.reset();
  }

  public long skip(long n) throws IOException {
    return stream.skip(n);
  }


  /**
   * Reads the next byte of data
   *
   * @return int - The byte value of the byte read, or -1 if the end of
   *         the stream has been reached
   */
  public int read() throws IOException {
    if (stream == null) {
      return -1;
    }
    int result = -1;
    try {
      if ((result = stream.read()) == -1) {
        stopWatchdog();
      } else {
        readCount++;
        // The clock is read once per 50 single-byte reads, so up to 49 bytes can pass unrecorded.
        if (readCount >= 50) {
          readCount = 0;
          lastActivity = System.currentTimeMillis();
        }
      }
    } catch (IOException e) {
      // Once the watchdog has been stopped by an interrupt, a read error is returned as -1 instead
      // of thrown.
      if (!interrupted) {
        stopWatchdog();
        throw e;
      }
    }
    return result;
  }

  /**
   * Reads some number of bytes from the input stream.
   *
   * @param b - The array into which the bytes are read
   * @return int - The actual number of bytes read, or -1 if the end of
   *         the stream is reached
   */

  public int read(byte b[]) throws IOException {
    if (stream == null) {
      return -1;
    }
    int result = -1;
    try {
      if ((result = stream.read(b)) == -1) {
        stopWatchdog();
      } else {
        // Any successful bulk read counts as activity at once and restarts the single-byte
        // counter.
        readCount = 0;
        lastActivity = System.currentTimeMillis();
      }
    } catch (IOException e) {
      if (!interrupted) {
        stopWatchdog();
        throw e;
      }
    }
    return result;
  }

  /**
   * Reads up to len bytes from input stream into an array of bytes.
   *
   * @param b   - The buffer into which the data is read
   * @param off - The start offset of the data
   * @param len - The maximum number of bytes to read
   * @return int - The actual number of bytes read, or -1 if the end of
   *         the stream is reached
   */

  public int read(byte b[], int off, int len) throws IOException {
    if (stream == null) {
      return -1;
    }
    int result = -1;
    try {
      if ((result = stream.read(b, off, len)) == -1) {
        stopWatchdog();
      } else {
        readCount = 0;
        lastActivity = System.currentTimeMillis();
      }
    } catch (IOException e) {
      if (!interrupted) {
        stopWatchdog();
        throw e;
      }
    }
    return result;
  }

  public String toString() {
    return stream.toString();
  }

  /**
   * Only signals the thread. run sees the interrupt during sleep, or the null field after it, and
   * returns without calling the listener.
   */
  private void stopWatchdog() {
    if (watchdog != null) {
      watchdog.interrupt();
      watchdog = null;
    }
  }

  /**
   * Polls every 2 s, so a timeout is noticed up to about 2 s late. The listener runs once, on this
   * thread, and the stream is not closed.
   */
  public void run() {
    try {
      while (!timedOut) {
        Thread.sleep(2000);
        if (watchdog == null) {
          return;
        }
        long now = System.currentTimeMillis();
        long deltaTime = now - lastActivity;
        if (deltaTime < timeoutMillis) {
          continue;
        }
        timedOut = true;
      }
    } catch (InterruptedException e) {
      // An interrupt means normal shutdown; timedOut is still false, so the listener is skipped.
      interrupted = true;
    } catch (Throwable e) {
      System.err.println("<tis...> run: throwable killed me. " + e.getMessage());
      e.printStackTrace();
    }
    if (timedOut && listener != null) {
      listener.run();
    }
  }

  /**
   * @return true if the underlying stream did not make
   * any progress within the timeout.
   */
  public boolean isTimedOut() {
    return timedOut;
  }


}
