/*
 * Polls a proximity device file on a background daemon thread and posts an OSGi event each time it
 * reads "1". setProximitySensorValue runs an external command with the value scaled to 0..255,
 * then starts polling for a nonzero value or stops it for zero; cleanup also stops it. The poll
 * loop and stopRunning share syncObj, so stopping clears running and wakes a sleeping poll at
 * once. After a "1" reading polling pauses 10 seconds, otherwise 1 second.
 */
package com.zennotec.cp.impl.sys.atmel;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ProximityMonitor implements Runnable {
	/**
	 * System property naming the file to poll; when unset, run falls back to a path resolved
	 * through Activator.rootPath.
	 */
	public static final String PROXIMITY_FILE_PROP = "bje.cp.amtel.proximity.file";
	/**
	 * Read once at class load; when null or empty, setProximitySensorValue returns at once and
	 * neither runs the command nor starts or stops polling.
	 */
	public static final String PROXIMITY_SET = System.getProperty("bje.cp.proximity.set");
	public static final int LOG_LEVEL = 2;

	private BundleContext bc;
	/**
	 * Set by startRunning; cleared by stopRunning, or by run itself when the file is missing or a
	 * read fails.
	 */
	private boolean running = false;
	private Object syncObj = new Object();
	private BufferedReader in;
	private Thread waitingThread;

	public ProximityMonitor(BundleContext bc) {
		this.bc = bc;
	}

	public void setProximitySensorValue(int value) {
		if (PROXIMITY_SET == null || PROXIMITY_SET.length() == 0) {
			return;
		}

		final String PROXIMITY_CMD [] = {PROXIMITY_SET, ""};
		try {
			// scale the percentage to the 0..255 range
			int v = (value * 255) / 100;
			// Integer division truncates, so 50 becomes 50*255/100 = 127; values above 100 are
			// passed through unclamped.
			PROXIMITY_CMD[1] = ""+v;
			if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[AtmelHandler] setProximitySensorValue(" + v + ") - " + PROXIMITY_CMD[0] + ' ' + PROXIMITY_CMD[1]);
			MonitoredProcess tmp = new TerminalMonitoredProcess(PROXIMITY_CMD, 100, false, null);
			// Waits for the command to finish, so polling only starts or stops after the sensor
			// has been set.
			tmp.waitFor();
			synchronized(syncObj) {
				if(value == 0) {
					stopRunning();
				} else {
					startRunning();
				}
			}
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "Exception while setting proximity value." , e);
		}
	} 

	public void run() {
		final String filename = System.getProperty(PROXIMITY_FILE_PROP, Activator.rootPath("/dev/atmel_demuxer/proximity"));
		File file = new File(filename);
		if(file.exists() == false) {
			if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "Proximity file is not found '" + filename + "'");
			running = false;
			return;
		}
		String data = null;
		while (running) {
			// The file is reopened on each pass, so every read sees its current first line.
			try {
				in = new BufferedReader(new FileReader (filename));
				data = in.readLine();
				if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "Proximity  '" + data + "'");
				// Only the exact text "1" posts an event; null at end of file or any other text
				// just waits one second.
				if ("1".equals(data)) {
					notifyEventAdmin(data);
					synchronized (syncObj) {
						// stopRunning's notifyAll can end this wait early, after which the loop
						// rechecks running and exits.
						syncObj.wait(10000); // wait before start next polling
					}
				} else {
					synchronized (syncObj) {
						syncObj.wait(1000);
					}
				}
			} catch (InterruptedException ie) {
				// stop polling when interrupted
				return;
			} catch (Exception e) {
				// Any other failure ends polling; a later nonzero setProximitySensorValue starts a
				// fresh thread because running is now false.
				Logger.error(LOG_LEVEL, "Failed to read from file " + filename, e);
				running = false;
				break;
			} finally {
				// Runs on every path, including the return on interrupt, so the reader is always
				// closed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
					in = null;
				}
			}
		}
	}

	public void cleanup() {
		stopRunning();
	}

	private void startRunning() {
		// Prevents a second poll thread while one is still looping.
		if(running) {
			return;
		}
		running = true;
		waitingThread = new Thread(this, "BJE Proximity Thread started on [" + new Date().toString() + "]");
		// Daemon, so the poll thread does not keep the JVM alive.
		waitingThread.setDaemon(true);
		waitingThread.start();
	}

	private void stopRunning() {
		synchronized(syncObj) {
			running = false;
			syncObj.notifyAll();
		}
		// Only renames the thread; it is not interrupted or joined and exits when it next checks
		// running.
		if(waitingThread != null) {
			waitingThread.setName(waitingThread.getName() + " stopped");
		}
	}

	private EventAdmin getEventAdmin() {
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());                
		if(ref != null) {
			return (EventAdmin)bc.getService(ref);
		}
		return null;
	}

	/**
	 * Returns silently when no EventAdmin is registered; the lookup is repeated for each event.
	 */
	private void notifyEventAdmin(String data) {
		EventAdmin eventAdmin = getEventAdmin();
		if (eventAdmin == null) {
			return;
		}
		Dictionary eventProps = new Hashtable(3);
		eventProps.put("value", data);
		Event event = new Event("com/zennotec/proximity", eventProps);
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "Posting proximity [" + data + "] event");
			// postEvent delivers asynchronously; any exception is swallowed so polling continues.
			eventAdmin.postEvent(event);
		} catch (Exception ex) {
		}
	}
}
