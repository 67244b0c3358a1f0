/*
 * Detects a stalled Qt event loop by running two timers at the same interval: a QTimer on the Qt
 * thread, whose qtTick() records when it last ran, and a platform timer service that calls
 * timer(). Each platform tick measures how long ago the last Qt tick happened. Once that gap
 * exceeds the timeout, doExit() logs the recorded state, tries a thread dump, writes a marker file
 * and raises a fault or exits the JVM. start() closes any previous singleton and reads the enable
 * flag, interval and timeout from system properties. close() stops both timers and clears the
 * singleton.
 */
package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class QTWatchdog implements TimerListener {

	/**
	 * System property <b>bje.cp.qt.dog.debug</b> to enable the trace
	 */
	public static final String CONSOLE_DEBUG_PROP = "bje.cp.qt.dog.debug";
	
	/**
	 * System property <b>bje.cp.qt.dog.enabled</b> to enable the QT watch dog
	 */
	public static final String QTQOG_ENABLED_PROP = "bje.cp.qt.dog.enabled";

	/**
	 * System property <b>bje.cp.qt.dog.qttick</b> to define the QT timer run interval<br>
	 * Default value is 5000 ms (5 sec)
	 */
	public static final String QT_TIMER_TICK_PROP = "bje.cp.qt.dog.qttick";
	
	/**
	 * System property <b>bje.cp.qt.dog.timeout</b> to define the QT application timeout
	 * Default value is 30000 ms (30 sec.)
	 */
	public static final String TIMEOUT_PROP = "bje.cp.qt.dog.timeout";

	/**
	 * doExit writes files named qtdog_<wall-clock millis> under the storage root.
	 */
	public static final String QT_DOG_FILENAME = "qtdog";
	
	private int qtTimerTick;
	private int timeout;
	
	private boolean activated;

	private QTimer timer;
	
	// diffs is real current ticks - recorded tick
	
	private long lastQTTick;
	/**
	 * Reset to -1 on activation, so the first measured gap always becomes the maximum.
	 */
	private long lastQTTickDiff;
	private long maxQTTickDiff;
	
	private long lastPSTick;
	private long lastPSTickDiff;
	private long maxPSTickDiff;
	/**
	 * Counts platform ticks since the last Qt tick; qtTick resets it to zero.
	 */
	private int currentPsTickCount;
	
	/**
	 * Last platform tick minus last Qt tick; this is the value compared against timeout.
	 */
	private long timersDiff;
	private long maxTimersDiff;

	/**
	 * Timeout multiplier applied by start(int) only when greater than 1; kept here for reporting.
	 */
	private int factor;
	
	private static QTWatchdog instance = null;
	
	private Timer timerService;
	
	public static QTWatchdog getInsatnce() {
		return instance;
	}
	
	public static void close() {
		if (instance==null) {
			return;
		}
		instance.deactivate();
		instance = null;
	}

	public static void start() {
		start(1);
	}
	
	/**
	 * Example: with the default timeout 30000 and factor 3, the timeout becomes 90000 ms while the
	 * tick interval stays 5000 ms. A factor of 1 or less leaves the timeout unchanged.
	 */
	public static void start(int factor) {
		close();
		// Any value other than exactly "true" disables the watchdog. The old instance is closed
		// first, so getInsatnce() then returns null.
		boolean enabled = System.getProperty(QTQOG_ENABLED_PROP, "true").equals("true");
		if (!enabled) {
			System.out.println("[QTWatchdog] Not enabled. SKIP START.");
			return;
		}
		int qtTimerTick = Integer.getInteger(QT_TIMER_TICK_PROP, 5 * 1000).intValue();
		int timeout = Integer.getInteger(TIMEOUT_PROP, 30 * 1000).intValue();
		if (factor>1) {
			timeout = factor * timeout;
		}
		instance = new QTWatchdog(qtTimerTick, timeout, factor);
	}
	
	/**
	 * Construction activates immediately, so both timers are running when start() returns.
	 */
	private QTWatchdog(int qtTimerTick, int timeout, int factor) {
		timerService = Activator.getTimerService();
		this.qtTimerTick = qtTimerTick;
		this.timeout = timeout;
		this.factor = factor;
		this.currentPsTickCount = 0;
		activate();
	}
	
	public boolean isActivated() {
		return activated;
	}
	
	public int getQtTimerTick() {
		return qtTimerTick;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public long getLastQTTick() {
		return lastQTTick;
	}
	
	public long getLastPSTick() {
		return lastPSTick;
	}
	
	public int getCurrentPsTickCount() {
		return currentPsTickCount;
	}
	
	public long getCurrentTimersDiff() {
		return timersDiff;
	}
	
	public long getMaxTimersDiff() {
		return maxTimersDiff;
	}
	
	public long getLastQTTickDiff() {
		return lastQTTickDiff;
	}
	
	public long getMaxQTTickDiff() {
		return maxQTTickDiff;
	}
	public long getLastPSTickDiff() {
		return lastPSTickDiff;
	}
	
	public long getMaxPSTickDiff() {
		return maxPSTickDiff;
	}
	
	public int getFactor() {
		return factor;
	}
	
	private void activate() {
		if (activated) {
			return;
		}
		dump("Activating. qtTimerTick:" + qtTimerTick + " factor: " + factor + " timeout: " + timeout);
		activated = true;
		// Both ticks start at activation time, so the first gaps are measured from now and not
		// from zero.
		lastPSTick = Time.getTick();
		lastQTTick = Time.getTick();
		lastQTTickDiff = -1;
		maxQTTickDiff = -1;
		lastPSTickDiff = -1;
		maxPSTickDiff = -1;
		currentPsTickCount = 0;
		timersDiff = -1;
		maxTimersDiff = -1;
		addPSTimer();
		addQTTimer();
		info("Activated. qtTimerTick:" + qtTimerTick + " factor: " + factor + "  timeout: " + timeout);
	}
	
	private void deactivate() {
		if (!activated) {
			return;
		}
		dump("Deactivating");
		lastPSTick = -1;
		lastQTTick = -1;
		
		removePSTimer();
		removeQTTimer();
		activated = false;
		info("Deactivated.  maxQTTickDiff: " + maxQTTickDiff + " maxTimersDiff: " + maxTimersDiff);
	}
	
	/**
	 * Called by the timer service. Example: with a 5000 ms interval and a 30000 ms timeout, a
	 * blocked Qt thread makes the gap grow by about 5000 per call. Exit fires on the first call
	 * where the gap is strictly greater than 30000.
	 */
	public void timer(int type) {
		if (!activated) {
			return;
		}
		long now = Time.getTick();
		lastPSTickDiff = now - lastPSTick;
		if (lastPSTickDiff > maxPSTickDiff) {
			maxPSTickDiff = lastPSTickDiff;
		}
		currentPsTickCount++;
		debug("PS tick! Real Time between last tick: " + lastPSTickDiff + " ms Counter: " + currentPsTickCount);
		lastPSTick = now;

		timersDiff = lastPSTick - lastQTTick;
		if (timersDiff > timeout) {
			removePSTimer();
			doExit();
		}
		// The maximum is updated after the timeout check, so doExit reports the maximum from
		// before the triggering gap.
		if (timersDiff > maxTimersDiff) {
			maxTimersDiff = timersDiff;
		}
	}
	
	/**
	 * Runs on the Qt thread through the QTimer signal. Moving lastQTTick forward shrinks the gap
	 * that timer() sees, which keeps the watchdog from firing.
	 */
	public void qtTick() {
		long now = Time.getTick();
		lastQTTickDiff = now - lastQTTick;
		if (lastQTTickDiff > maxQTTickDiff) {
			maxQTTickDiff = lastQTTickDiff;
		}
		debug("QT tick! Real Time between last tick: " + lastQTTickDiff + " ms");
		currentPsTickCount = 0;
		lastQTTick = now;
	}
	
	private synchronized void addQTTimer() {
		if (!activated) {
			return;
		}
		currentPsTickCount = 0;
		final Object qtTimerListener = this;
		// invokeAndWait creates the QTimer on the Qt thread and blocks the caller until that is
		// done. Failures are only logged, so activation still completes without a Qt timer.
		QCoreApplication.invokeAndWait(new Runnable() {
			public void run() {
				try {
					info("Add QT Timer (" + qtTimerTick + ")");
					timer = new QTimer();
					// The slot is bound by its signature string, so renaming qtTick breaks the
					// connection without a compile error.
					timer.timeout.connect(qtTimerListener, "qtTick()");
					timer.start(qtTimerTick);
				}catch(Throwable t) {
					error("ERROR adding QTTimer", t);
				}
			}
		});
		
	}

	private synchronized void addPSTimer() {
		info("Add PS Timer (" + qtTimerTick + ") : " + Thread.currentThread().getName());
		// Passes qtTimerTick, so the platform timer runs at the same interval as the Qt timer.
		timerService.addNotifyListener(this, 1, 1, qtTimerTick, 0);
	}
	
	private synchronized void removePSTimer() {
		info("Remove PS Timer");
		timerService.removeListener(this, 0);
	}
	
	private synchronized void removeQTTimer() {
		if (timer!=null) {
			info("Remove QT Timer");
			// Disconnecting the timer's signals stops further qtTick calls from it.
			timer.disconnect();
		}
	}

	
	private void doExit() {
		StringBuffer sb = new StringBuffer();
		sb.append("#########################").append("\r\n");
		sb.append("DETECTED QT PROBLEM. WILL EXIT").append("\r\n");
		sb.append("Last QT tick: ").append(lastQTTick).append("\r\n");
		sb.append("Last QT tick diff: ").append(lastQTTickDiff).append("\r\n");
		sb.append("Max QT tick diff: ").append(maxQTTickDiff).append("\r\n");
		sb.append("");
		sb.append("Last PS tick: ").append(lastPSTick).append("\r\n");
		sb.append("Last PS tick diff: ").append(lastPSTickDiff).append("\r\n");
		sb.append("Max PS tick diff: ").append(maxPSTickDiff).append("\r\n");
		sb.append("");
		sb.append("Timers diff: ").append(timersDiff).append("\r\n");
		sb.append("Max timers diff (before): ").append(maxTimersDiff).append("\r\n");
		sb.append("#########################").append("\r\n");
		System.out.println(sb);
		
		error(sb.toString(), null);
		
		dumpStackTraces();

		// Wall-clock time is used for the file name and content, while the measurements use
		// Time.getTick.
		long now = System.currentTimeMillis();
		// The storage root comes from mbs.storage.root and defaults to the relative directory
		// "storage".
		File storageDir = new File(System.getProperty("mbs.storage.root", "storage"));
		File qtDog = new File(storageDir, QT_DOG_FILENAME + '_' + now);
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(qtDog);
			String data = "" + now;
			fout.write(data.getBytes());
			fout.write("\r\n".getBytes());
			fout.write(sb.toString().getBytes());
			fout.flush();
		}catch(Exception e) {
			
		}finally {
			if (fout!=null) {
				try {
					fout.close();
				}catch(Exception e) {}
				fout = null;
			}
		}

		// When a fault manager is available, fault code 3 is raised with the report; otherwise the
		// JVM exits with status 42.
		FaultManager faultManager = Activator.getFaultManager();
		if (faultManager!=null) {
			faultManager.fault(3, sb.toString());
		}else {
			Runtime.getRuntime().exit(42);
		}
	}
	
	private void dumpStackTraces() {
		try {
			// Looked up by reflection; on JVMs without this class the failure is printed and
			// execution continues.
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			Method method = clazz.getMethod("JavaDump");
			method.invoke(null);
			info("Threads stack dump stored in /dynamic/bjestorage/javadumps");
		}catch(Throwable t) {
			System.out.println("Cannot make threads stack dump: " + t.getMessage());
		}
	}
	
	private void dump(String msg) {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if (Boolean.getBoolean(CONSOLE_DEBUG_PROP)) {
			System.out.println("[QTWatchdog][" + this.hashCode() + "] [" +  Time.getTick() + "] " + msg);
		}
	}
	

	private void debug(String msg) {
		// SysLibLog output depends on level 6 debug; the console dump is gated separately by
		// CONSOLE_DEBUG_PROP.
		if (SysLibLog.isDebugOn(6)) {
			SysLibLog.debug("SYS_LIB", 6, "QTWatchDog[" + this.hashCode() + "] " + msg);
		}	
		dump(msg);
	}
	
	private void error(String msg, Throwable t) {
		SysLibLog.error("SYS_LIB", 6, "QTWatchDog[" + this.hashCode() + "] " + msg, t);	
		dump(msg);
		if (t!=null) {
			t.printStackTrace();
		}
	}
	private void info(String msg) {
		SysLibLog.info("SYS_LIB", 6, "QTWatchDog[" + this.hashCode() + "] " + msg);	
		dump(msg);
	}
	

}
