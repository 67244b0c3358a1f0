package com.zennotec.cp.impl.sys.errlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalnoren.util.ini.IniFile;
import com.zalnoren.util.ini.IniSection;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The error log (133) as the launcher starts it: the counters it keeps in errlog.txt of the error
 * memory (mnt/errormem in the run folder), saved on its hourly main tick.
 */
public class ErrorLogTest {

  /** ErrorLog's event id of the main (hourly) tick. */
  private static final int MAIN_TICK = 569023;

  /**
   * Created once and shared by all tests of this class; the error log keeps the listeners it gave
   * this clock.
   */
  private static Clock clock;

  @BeforeClass
  public static void clock() {
    // The error log takes its ticks from every Timer service that comes up. This one passes the
    // notifications on to the program's timer and lets the test give the main tick now. It stays
    // registered: the parts that take the newest timer keep working through it.
    if (clock == null) {
      // The program's timer is looked up before the clock is registered, so the clock never wraps
      // itself.
      clock = new Clock(Panel.service(Timer.class));
      Panel.context().registerService(Timer.class.getName(), clock, null);
    }
  }

  @Test
  public void anErrorCountedIsReadBackFromTheErrorLog() throws Exception {
    // The log is kept in the run folder between runs, so counters are compared with their value
    // before the tick, not with zero.
    long before = value("MassStorage", "USBErrMounts[num]");
    // FirmwareIO (021) counts the failed USB mounts of this run in this property
    System.setProperty("bje.cp.fw.usberrmounts", "3");
    // The tick runs the listener in this thread, so errlog.txt is saved by the time it returns.
    clock.tick(MAIN_TICK);

    assertEquals(before + 3, value("MassStorage", "USBErrMounts[num]"));
  }

  @Test
  public void unknownPacketsOfTheAtmelDemuxerAreSavedInTheErrorLog() throws Exception {
    long before = value("AtmelDemuxer", "UnknownPackets[num]");
    // the Atmel demuxer's driver counts the packets of this run it could not read in this file
    File unknown = new File(Launcher.getRunDir(), "dev/atmel_demuxer/statistics/unknown");
    unknown.getParentFile().mkdirs();
    Files.write(unknown.toPath(), "4".getBytes());
    try {
      clock.tick(MAIN_TICK);

      assertEquals(before + 4, value("AtmelDemuxer", "UnknownPackets[num]"));
    } finally {
      // so that the next start of the program does not count these packets again
      unknown.delete();
    }
  }

  @Test
  public void eachMainTickAddsAnOperatingHourAndKeepsTheLastLogAsBackup() throws Exception {
    // Read before the tick: the tick must leave exactly this text as backup 0.
    String last = new String(Files.readAllBytes(errlog().toPath()));
    long hours = value("General Parameters", "OperatingHours[hours]");
    clock.tick(MAIN_TICK);

    assertEquals(hours + 1, value("General Parameters", "OperatingHours[hours]"));
    assertEquals(last, new String(Files.readAllBytes(ErrorLog.getBackupFile(0).toPath())));
  }

  @Test
  public void theStartSetsTheErrorLevelAndLogsTheCountersOfTheEEPROM() throws Exception {
    // Panel starts the program with the counters 1 to 10 and the error level 3 in the EEPROM
    Panel.context();
    File eeprom = new File(Launcher.getRunDir(), "dev/eeprom");
    assertEquals("0", Files.readAllLines(eeprom.toPath()).get(10));
    assertEquals(1, value("General Parameters", "AtmelWDResets[num]"));
    assertEquals(6, value("General Parameters", "Fault-OSReboots[num]"));
    assertEquals(10, value("General Parameters", "MBSTimeouts-MBSRestarts[num]"));
  }

  private static File errlog() {
    Panel.context();
    return new File(Launcher.getRunDir(), "mnt/errormem/stat/errlog.txt");
  }

  /**
   * A key missing from its section counts as 0; a missing section fails the test.
   */
  private static long value(String section, String key) throws Exception {
    IniFile log = new IniFile();
    log.load(errlog());
    IniSection s = log.getSection(section, false);
    assertNotNull("no section " + section, s);
    String value = s.getValue(key);
    return value == null ? 0 : Long.parseLong(value);
  }

  /**
   * A timer that hands its notifications on to the program's timer and keeps the listeners, so
   * that a tick can be given at once.
   */
  static class Clock implements Timer {

    private final Timer timer;
    /**
     * One listener per event id: a second registration for the same event replaces the first here.
     */
    private final Map<Integer, TimerListener> listeners = new HashMap<Integer, TimerListener>();

    Clock(Timer timer) {
      this.timer = timer;
    }

    public synchronized void addNotifyListener(TimerListener listener, int priority, int type, long timeout, int event) {
      listeners.put(event, listener);
      timer.addNotifyListener(listener, priority, type, timeout, event);
    }

    public synchronized void removeListener(TimerListener listener, int event) {
      listeners.remove(event);
      timer.removeListener(listener, event);
    }

    /**
     * The listener is taken under the lock but called outside it, so its work does not hold up
     * registrations from other threads.
     */
    void tick(int event) {
      TimerListener listener;
      synchronized (this) {
        listener = listeners.get(event);
      }
      assertNotNull("nothing listens to event " + event, listener);
      listener.timer(event);
    }
  }
}
