/*
 * Stand-in for the maker's terminal process (com.zalnoren.util.process): a MonitoredProcess
 * driven like a terminal. Commands are written to its standard input; each line it prints on its
 * standard output or error (ended by CR, LF or both) goes to the callback's onOutLine or onErrLine.
 */
package com.zalnoren.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TerminalMonitoredProcess extends MonitoredProcess {

  private final TerminalMonitoredProcessCallback callback;
  private final OutputStream in;
  private final InputStream out;
  private final InputStream err;
  private final StringBuffer outBuf = new StringBuffer(80);
  private final StringBuffer errBuf = new StringBuffer(80);
  private final Object ioSync = new Object();
  private volatile long lastReadTime;
  private String lastLine;
  private long lineCount;
  private boolean outCr;
  private boolean errCr;

  public TerminalMonitoredProcess(String[] cmd, long monitorDelay, boolean gcAfterRun,
      TerminalMonitoredProcessCallback callback) throws IOException {
    this(cmd, null, monitorDelay, gcAfterRun, callback);
  }

  public TerminalMonitoredProcess(String[] cmd, String[] vars, long monitorDelay, boolean gcAfterRun,
      TerminalMonitoredProcessCallback callback) throws IOException {
    super(cmd, vars, null, monitorDelay, gcAfterRun, callback);
    this.callback = callback;
    this.in = process.getOutputStream();
    this.out = process.getInputStream();
    this.err = process.getErrorStream();
    startWatcher();
  }

  /**
   * Writes a command to the process.
   */
  public void write(String command) throws IOException {
    synchronized (in) {
      in.write(command.getBytes());
      in.flush();
    }
  }

  /**
   * Writes a command and waits at most wait ms for the next line the process prints.
   * @return that line, or null if none came
   */
  public String write(String command, long wait) throws IOException {
    long count;
    synchronized (ioSync) {
      count = lineCount;
    }
    write(command);
    long end = System.currentTimeMillis() + wait;
    synchronized (ioSync) {
      while (lineCount == count) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        try {
          ioSync.wait(left);
        } catch (InterruptedException e) {
          return null;
        }
      }
      return lastLine;
    }
  }

  /**
   * Waits until the process has printed nothing for ms, or has ended.
   */
  public void skipLines(long ms) {
    long started = System.currentTimeMillis();
    while (isRunning() && System.currentTimeMillis() - Math.max(started, lastReadTime) < ms) {
      try {
        Thread.sleep(Math.min(ms, 50L));
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public long getLastReadTime() {
    return lastReadTime;
  }

  protected void monitor() throws Exception {
    read(out, outBuf, true);
    read(err, errBuf, false);
  }

  protected void ended() throws Exception {
    if (outBuf.length() > 0) {
      line(outBuf, true);
    }
    if (errBuf.length() > 0) {
      line(errBuf, false);
    }
  }

  private void read(InputStream stream, StringBuffer buf, boolean isOut) throws IOException {
    while (stream.available() > 0) {
      int c = stream.read();
      if (c == -1) {
        return;
      }
      lastReadTime = System.currentTimeMillis();
      boolean afterCr = isOut ? outCr : errCr;
      if (isOut) {
        outCr = c == '\r';
      } else {
        errCr = c == '\r';
      }
      if (c == '\n' && afterCr) {
        // the LF of a CR LF pair
        continue;
      }
      if (c == '\n' || c == '\r') {
        line(buf, isOut);
      } else {
        buf.append((char) c);
      }
    }
  }

  private void line(StringBuffer buf, boolean isOut) {
    String line = buf.toString();
    buf.setLength(0);
    synchronized (ioSync) {
      lastLine = line;
      lineCount++;
      ioSync.notifyAll();
    }
    if (callback != null) {
      if (isOut) {
        callback.onOutLine(line, this);
      } else {
        callback.onErrLine(line, this);
      }
    }
  }
}
