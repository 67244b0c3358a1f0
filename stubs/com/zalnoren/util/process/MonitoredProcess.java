/*
 * Stand-in for the maker's monitored process (com.zalnoren.util.process): runs a command as an
 * operating system process (Runtime.exec) and watches it from a daemon thread. Every
 * monitorDelay ms the thread calls monitor(), the hook subclasses use to read the output; once the
 * process has ended it calls monitor() a last time and then the callback's onClose. The waitFor
 * methods return after that, so the callback has run when they report the end.
 */
package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MonitoredProcess extends Process {

  /**
   * The running process.
   */
  protected final Process process;

  private final String[] cmd;
  private final long monitorDelay;
  private final MonitoredProcessCallback callback;
  private final Object tick = new Object();
  private final CountDownLatch done = new CountDownLatch(1);
  private final Thread watcher;

  public MonitoredProcess(String[] cmd, long monitorDelay, boolean gcAfterRun, MonitoredProcessCallback callback) throws IOException {
    this(cmd, null, null, monitorDelay, gcAfterRun, callback);
  }

  public MonitoredProcess(String[] cmd, String[] vars, long monitorDelay, boolean gcAfterRun, MonitoredProcessCallback callback) throws IOException {
    this(cmd, vars, null, monitorDelay, gcAfterRun, callback);
  }

  /**
   * @param cmd the command and its arguments
   * @param vars the environment as "name=value" entries, or null for this program's environment
   * @param path the working folder, or null for this program's
   * @param monitorDelay the ms between two calls of monitor()
   * @param gcAfterRun asks for a garbage collection once the process has ended
   * @param callback told when the process has ended, or null
   */
  public MonitoredProcess(String[] cmd, String[] vars, File path, long monitorDelay, final boolean gcAfterRun,
      MonitoredProcessCallback callback) throws IOException {
    this.cmd = cmd.clone();
    this.monitorDelay = Math.max(10L, monitorDelay);
    this.callback = callback;
    this.process = Runtime.getRuntime().exec(cmd, vars, path);
    // wakes the watcher as soon as the process ends
    process.onExit().thenRun(new Runnable() {
      public void run() {
        synchronized (tick) {
          tick.notifyAll();
        }
      }
    });
    watcher = new Thread(new Runnable() {
      public void run() {
        try {
          watch();
        } finally {
          done.countDown();
        }
        if (gcAfterRun) {
          System.gc();
        }
      }
    }, "MonitoredProcess " + cmd[0]);
    watcher.setDaemon(true);
    // a terminal process reads its output into its own fields: it starts the watcher once they are
    // set, since a process may end at once
    if (!(this instanceof TerminalMonitoredProcess)) {
      watcher.start();
    }
  }

  /**
   * Starts watching the process: the last call of TerminalMonitoredProcess's constructor.
   */
  protected void startWatcher() {
    watcher.start();
  }

  private void watch() {
    boolean reported = false;
    while (true) {
      synchronized (tick) {
        try {
          if (process.isAlive()) {
            tick.wait(monitorDelay);
          }
        } catch (InterruptedException e) {
          // keep watching: the callback must learn of the end
        }
      }
      boolean alive = process.isAlive();
      try {
        monitor();
      } catch (Throwable t) {
        if (!reported) {
          reported = true;
          System.err.println("[MonitoredProcess] monitor failed for " + this + ": " + t);
        }
      }
      if (!alive) {
        break;
      }
    }
    try {
      ended();
    } catch (Throwable t) {
      System.err.println("[MonitoredProcess] " + this + ": " + t);
    }
    if (callback != null) {
      callback.onClose(this);
    }
  }

  /**
   * Called every monitorDelay ms while the process runs, and once more after it has ended.
   */
  protected void monitor() throws Exception {
  }

  /**
   * Called once after the last monitor(), before the callback's onClose.
   */
  protected void ended() throws Exception {
  }

  public boolean isRunning() {
    return process.isAlive();
  }

  public OutputStream getOutputStream() {
    return process.getOutputStream();
  }

  public InputStream getInputStream() {
    return process.getInputStream();
  }

  public InputStream getErrorStream() {
    return process.getErrorStream();
  }

  /**
   * Waits for the end of the process.
   * @return its exit value
   */
  public int waitFor() throws InterruptedException {
    process.waitFor();
    return watched();
  }

  /**
   * Waits at most ms for the end of the process.
   * @return its exit value, or Integer.MIN_VALUE if it still runs
   */
  public int waitFor(long ms) throws InterruptedException {
    return process.waitFor(Math.max(0L, ms), TimeUnit.MILLISECONDS) ? watched() : Integer.MIN_VALUE;
  }

  /**
   * Waits at most ms for the end of the process, looking every interval ms after a first wait of
   * firstDelay ms.
   * @return its exit value, or Integer.MIN_VALUE if it still runs
   */
  public int waitFor(long ms, long interval, long firstDelay) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    Thread.sleep(Math.max(0L, Math.min(firstDelay, ms)));
    while (process.isAlive()) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return Integer.MIN_VALUE;
      }
      Thread.sleep(Math.max(1L, Math.min(interval, left)));
    }
    return watched();
  }

  /**
   * Waits until the watcher has handled the end of the process.
   * @return the exit value
   */
  private int watched() throws InterruptedException {
    if (Thread.currentThread() != watcher) {
      done.await();
    }
    return process.exitValue();
  }

  public int exitValue() {
    return process.exitValue();
  }

  public void destroy() {
    process.destroy();
  }

  /**
   * Asks the process to end and waits at most timeout ms for it (not at all when timeout is
   * negative). A process that still runs after a wait is reported to the callback's onCloseHang
   * and then killed.
   * @return its exit value, or Integer.MIN_VALUE if it still ran
   */
  public int destroy(long timeout) {
    process.destroy();
    if (timeout >= 0) {
      try {
        process.waitFor(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if (process.isAlive()) {
        if (callback != null) {
          callback.onCloseHang(this);
        }
        process.destroyForcibly();
        return Integer.MIN_VALUE;
      }
    }
    return process.isAlive() ? Integer.MIN_VALUE : process.exitValue();
  }

  public String toString() {
    return "MonitoredProcess[" + String.join(" ", cmd) + "]";
  }
}
