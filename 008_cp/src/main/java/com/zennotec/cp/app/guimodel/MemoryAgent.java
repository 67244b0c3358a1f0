package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

/**
 * Periodic heap watchdog, created once per process. When free heap drops below a limit on a heap
 * large enough to matter, it writes a single heap dump. It does this only once per process, and
 * only while activated.
 */
public class MemoryAgent implements TimerListener {

  /** Whether the memory check is enabled */
  private static final String MEMORY_CHECK_ENABLED = "bje.cp.mem.check.enabled";

  /** Defines the memory check interval in seconds */
  private static final String MEMORY_CHECK_INTERVAL = "bje.cp.mem.check.interval";

  /** Defines the absolute free memory limit in Kilobytes */
  private static final String MEMORY_LIMIT = "bje.cp.mem.limit";

  /** Defines the minimum of total JVM heap in Kilobytes */
  private static final String MIN_TOTAL_MEMORY = "bje.cp.mem.total.min";

  /** Whether to use dump() method */
  private static final String CONSOLE_DEBUG_PROP = "bje.cp.mem.debug";

  /** The only agent instance */
  private static MemoryAgent instance = null;

  /** Agent status */
  private boolean activated;

  /** True if a heapdump is already created */
  private boolean heapDumpGenerated = false;

  /**
   * Gets the single instance of the memory agent, creating it on first use.
   */
  public static MemoryAgent getInstance() {
    // Not synchronized; two threads calling at once on first use could each create an instance.
    if (instance != null) {
      return instance;
    }
    instance = new MemoryAgent();
    return instance;
  }

  /**
   * Prohibit Instance Creation.
   * <p>
   * Hidden constructor
   */
  private MemoryAgent() {
    // empty
  }

  /**
   * Starts the memory agent
   */
  public void activate() {
    // If system property is not turned on, ignore activation
    boolean enabled = System.getProperty(MEMORY_CHECK_ENABLED, "false").equals("true");
    if (!enabled) {
      return;
    }

    if (activated) {
      // Already activated
      return;
    }
    info("Activate memory agent");
    // Set before the timer is added so that the first timer event is not dropped by the activated
    // check.
    activated = true;
    addTimer();
  }

  /**
   * Dectivates the memory agent
   */
  public void deactivate() {
    if (!activated) {
      // Already deactivated
      return;
    }
    info("Dectivate memory agent");
    removeTimer();
    activated = false;
  }

  /**
   * Returns whether the memory agent is started
   * 
   * @return Agent's activity status
   */
  public boolean isActive() {
    return activated;
  }

  /**
   * Timer event handler.
   */
  public void timer(int timerID) {
    if (!activated) {
      // Deactivated and still a pending timer (e.g. not removed yet)
      return;
    }
    debug("Checking memory...");
    if (!isMemoryOK()) {
      debug("Memory is not OK.");
      // Only one dump is written per process, so repeated low-memory checks do not fill storage.
      // The flag stays set if a dump is taken, and stays clear if generation throws, so the next
      // tick retries.
      if (!heapDumpGenerated) {
        // Old heap files are removed first so that only the new dump stays in the storage
        // directory.
        deleteOldHeapDump();
        try {
          generateHeapDump();
          heapDumpGenerated = true;

          info("Heapdump generated.");
        }
        catch (Exception e) {
          error("Failed to generate heapdump.", e);
        }
      }
      else {
        debug("Heapdump already generated.");
      }
    }
    else {
      debug("Memory is OK.");
    }
  }

  /** Starts timer to check memory */
  private void addTimer() {
    Timer timerService = Activator.getTimerService();
    if (timerService != null) {
      // Interval in seconds from the system property, default 60; the timer wants milliseconds, so
      // 60 becomes 60000.
      int memoryCheckInterval = Integer.getInteger(MEMORY_CHECK_INTERVAL, 60);
      timerService.addNotifyListener(this, 1, 1,
          memoryCheckInterval * 1000, 0);
    }
  }

  /** Stops timer */
  private void removeTimer() {
    Timer timerService = Activator.getTimerService();
    if (timerService != null) {
      timerService.removeListener(this, 0);
    }
  }

  private boolean isMemoryOK() {
    long freeMemory = Runtime.getRuntime().freeMemory();
    long totalMemory = Runtime.getRuntime().totalMemory();
    // Both limits are in KB, with defaults of 1024 KB free and 25000 KB total. A problem is
    // reported only when the heap has grown to at least 25000*1024 bytes and at most 1024*1024
    // bytes remain free. A small heap that is still growing is not flagged.
    int memoryLimit = Integer.getInteger(MEMORY_LIMIT, 1024);
    int minTotal = Integer.getInteger(MIN_TOTAL_MEMORY, 25000);
    debug("Current free memory: " + (freeMemory / 1024) + " KB. Total: "
        + (totalMemory / 1024) + " KB Free limit: " + memoryLimit + " KB Total minimum: "
        + minTotal + " KB");
    if (totalMemory >= (minTotal * 1024) && freeMemory <= (memoryLimit * 1024)) {
      info("*** DETECTED MEMORY PROBLEM.\r\nFree: " + (freeMemory / 1024) + " KB. Total: "
          + (totalMemory / 1024) + " KB\r\nFree limit: " + memoryLimit
          + " KB Total minimum: " + minTotal + " KB");
      return false;
    }
    return true;
  }

  /**
   * Deletes all old files whose names start with "heap". It does not make any
   * difference if there are no such files.
   */
  private void deleteOldHeapDump() {
    try {
      File storageDir = new File(System.getProperty("mbs.storage.root", "storage"));
      File heapDir = new File(storageDir, "javadumps");
      if (!heapDir.exists()) {
        return;
      }
      // listFiles returns null if the directory cannot be read; the resulting exception is caught
      // and logged below.
      File[] heapFiles = heapDir.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.startsWith("heap");
        }
      });
      for (int i = 0; i < heapFiles.length; i++) {
        debug("Delete old heap file: " + heapFiles[i].getAbsolutePath());
        heapFiles[i].delete();
      }
    }
    catch (Exception e) {
      error("Failed to delete old heap dump.", e);
    }
  }

  /**
   * Makes a heapdump through the IBM JVM's com.ibm.jvm.Dump class. If the JVM is
   * not IBM's the method is left without effect.
   */
  private void generateHeapDump() {
    try {
      // Loaded by reflection so the class compiles and runs without the IBM-specific class; any
      // failure is caught and only logged.
      Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
      Method method = clazz.getMethod("HeapDump");
      System.out.println("run method HeapDump()");
      method.invoke(null);
      info("Java Heap dump stored in /dynamic/bjestorage/javadumps");
    }
    catch (Throwable t) {
      // Heap dumps are an IBM JVM feature; on other JVMs this is only logged.
      info("Cannot make Java Heap dump: " + t.getMessage());
    }
  }

  /**
   * Prints debug messages to the console. Use this method instead of debug if
   * something weird repeats again and again causing Shell to hang unresponsive; otherwise
   * you can use debug().
   * 
   * @param msg
   */
  private void dump(String msg) {
    // Console output only when the system property is exactly "true".
    if (Boolean.getBoolean(CONSOLE_DEBUG_PROP)) {
      System.out.println("[MemoryAgent][" + Time.getTick() + "] " + msg);
    }
  }

  /**
   * Prints debug messages to the log.
   * 
   * @param msg
   */
  private void debug(String msg) {
    if (SysLibLog.isDebugOn(6)) {
      SysLibLog.debug("SYS_LIB", 6, "[MemoryAgent][" + Time.getTick()
          + "] " + msg);
    }

    dump(msg);
  }

  /**
   * Handles error messages. Adds the message with the error type to the log. If an
   * exception is passed, the stack trace is printed in the console. Use this method to
   * describe erroneous situations.
   * 
   * @param msg
   *          the error message
   * @param t
   *          the reason for the error
   */
  private void error(String msg, Throwable t) {
    SysLibLog.error("SYS_LIB", 6, "[MemoryAgent][" + Time.getTick() + "] "
        + msg, t);

    // Dump also to console
    dump(msg);

    if (t != null) {
      t.printStackTrace();
    }
  }

  /**
   * Logs a non-format message.
   * 
   * @param msg
   */
  private void info(String msg) {
    SysLibLog.info("SYS_LIB", 6, "[MemoryAgent][" + Time.getTick() + "] "
        + msg);

    // Dump also to console
    dump(msg);
  }
}
