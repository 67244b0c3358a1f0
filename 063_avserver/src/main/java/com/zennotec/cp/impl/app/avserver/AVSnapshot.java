/*
 * Takes a still image by running an external snapshot program that writes to a given file, but
 * refuses whenever a shutter switch file does not read as open. capture checks the switch, builds
 * the command line from system properties, starts the process and waits for it. A timeout or any
 * throw destroys the process, and if destroying also times out, a forced killall is run. capture
 * returns true only when the privacy check passes and the process exits with 0. All members are
 * static, and the switch path and its open value are fixed when the class loads.
 */
package com.zennotec.cp.impl.app.avserver;

import com.zalnoren.util.process.MonitoredProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <code>AVSnapshot</code> provides interface to the external snapshot tool.
 */
public class AVSnapshot {
	private static String PROCESS_PATH = System.getProperty("mmedia.aixsnap.path", "bjesnap");
	private static final String[] KILL_CMD = new String[] { "killall", "-9", "bjesnap" };
	private static final String MMEDIA_PROP_BASE = "mmedia.aixserver";
	public static final String SHUTTER_SWITCH = com.zennotec.cp.impl.sys.activator.Activator.rootPath("/sys/class/video4linux/video0/switch");
	private static final String SWITCH_OPEN_ARG = System.getProperty(MMEDIA_PROP_BASE + ".switch.open");
	/**
	 * Only a property value of exactly one character is used: "0" makes '0' the open value, while
	 * an unset value or "10" leaves the default '1'.
	 */
	private static char SWITCH_OPEN_VALUE = (SWITCH_OPEN_ARG != null && SWITCH_OPEN_ARG.length() == 1) ? SWITCH_OPEN_ARG.charAt(0) : '1';
	private static final File shutterSwitch = new File(SHUTTER_SWITCH);
	
	public static boolean capture(String file, int max_wait) throws Exception {
		// Check if privacy is enforced and prevent capture
		boolean privacyOn = isPrivacyEnforced();
		if (getDebug()) {
			debug("[capture] isPrivacyEnforced = " + privacyOn);
		}

		if (privacyOn) {
			// With privacy on, no process is started at all.
			return false;
		}

		Vector _args = initArgs(file);

		String args[] = new String[_args.size()];
		_args.copyInto(args);

		if (getDebug()) {
			debug("[capture] Launching MonitoredProces " + _args + "");
		}

		MonitoredProcess mProcess = null;

		try {
			mProcess = new MonitoredProcess(args, null, 30L, false, null);

			int returnVal = mProcess.waitFor(max_wait, 200L, 500L);

			// check if we have timeout
			if (returnVal == Integer.MIN_VALUE) {
				if (getDebug()) {
					debug("[capture] Capture timeout. destroying " + mProcess);
				}
				// After a timeout the process is destroyed, and because Integer.MIN_VALUE is not 0
				// the check below still returns false.
				cleanup(mProcess);
				mProcess = null;
			}

			// check for other error
			if (returnVal != 0) {
				// Any nonzero exit status counts as failure; the snapshot file itself is never
				// checked.
				return false;
			}

			if (getDebug()) {
				debug("[capture] Successfully captured " + file);
			}
		} catch (Throwable t) {
			if (getDebug()) {
				debug("[capture] Capture failed" + mProcess);
			}
			// mProcess is still null if the constructor threw; cleanup skips a null process.
			cleanup(mProcess);
			return false;
		}

		mProcess = null;
		return true;
	}

	private static void cleanup(MonitoredProcess mProcess) {
		if (mProcess != null) {
			if (getDebug()) {
				debug("[cleanup] Destroying " + mProcess);
			}

			// A result of Integer.MIN_VALUE is taken as a destroy that timed out and escalates to
			// onCloseHang.
			int returnVal = mProcess.destroy(500);

			// destroy timed out
			if (returnVal == Integer.MIN_VALUE) {
				onCloseHang();
			}
		}
	}

	private static void onCloseHang() {
		error("Process hanged up, terminate failed!", null);

		if (KILL_CMD != null) {
			Thread.yield();

			error("Process hang! Forcing termination ", null);
			try {
				// The kill matches processes named bjesnap, whatever PROCESS_PATH is set to; a
				// failure to launch it is logged, not thrown.
				new MonitoredProcess(KILL_CMD, 1000L, false, null);
			} catch (Throwable e) {
				error("Failed to kill AixPlayer mProcess", e);
			}
		} else {
			error("Process hang but no external KILL command was set", null);
		}
	}

	public static boolean isPrivacyEnforced() {
		// if switch is not found, return -> on
		if (shutterSwitch.exists() == false) {
			// A missing switch file counts as privacy on, so capture is refused.
			return true;
		}

		FileInputStream is = null;
		try {
			is = new FileInputStream(SHUTTER_SWITCH);
			// Only the first byte is compared: a file holding "1\n" reads 49, which equals '1' and
			// allows capture, while "0" (48) or an empty file (-1) keeps privacy on.
			int res = is.read();

			// return if switch is open
			if (res == SWITCH_OPEN_VALUE) {
				return false;
			}

			return true;
		} catch (IOException io) {
			if (getDebug()) {
				debug("Error accessing " + SHUTTER_SWITCH);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException io) {
					// ignore
				}
			}
		}

		// Reached only after an IOException, so read errors also block capture.
		return true; // failed to read value, so default to on
	}

	private static Vector initArgs(String snapshot) {
		Vector _args = new Vector(5);

		// Example: with gain set to 8 and the file /tmp/a.jpg, the list is bjesnap, -v4l_gain, 8,
		// -snapshot, /tmp/a.jpg; a null file name adds no -snapshot pair.
		_args.addElement(PROCESS_PATH);
		// These properties are read on every call, so a change takes effect at the next capture;
		// each one that is set adds its flag and value in the fixed order below.
		String v4l_gain = System.getProperty(MMEDIA_PROP_BASE + ".v4l.gain");
		String v4l_r = System.getProperty(MMEDIA_PROP_BASE + ".v4l.r");
		String v4l_g = System.getProperty(MMEDIA_PROP_BASE + ".v4l.g");
		String v4l_b = System.getProperty(MMEDIA_PROP_BASE + ".v4l.b");
		String v4l_black = System.getProperty(MMEDIA_PROP_BASE + ".v4l.black");
		// The property ending in .v4l.flip is passed as the -v4l_vflip flag.
		String v4l_vflip = System.getProperty(MMEDIA_PROP_BASE + ".v4l.flip");
		String v4l_exp = System.getProperty(MMEDIA_PROP_BASE + ".v4l.exp");

		if (v4l_gain != null) {
			_args.addElement("-v4l_gain");
			_args.addElement(v4l_gain);
		}
		if (v4l_r != null) {
			_args.addElement("-v4l_r");
			_args.addElement(v4l_r);
		}
		if (v4l_g != null) {
			_args.addElement("-v4l_g");
			_args.addElement(v4l_g);
		}
		if (v4l_b != null) {
			_args.addElement("-v4l_b");
			_args.addElement(v4l_b);
		}
		if (v4l_black != null) {
			_args.addElement("-v4l_black");
			_args.addElement(v4l_black);
		}
		if (v4l_vflip != null) {
			_args.addElement("-v4l_vflip");
			_args.addElement(v4l_vflip);
		}
		if (v4l_exp != null) {
			_args.addElement("-v4l_exp");
			_args.addElement(v4l_exp);
		}
		
		if (snapshot != null) {
			_args.addElement("-snapshot");
			_args.addElement(snapshot);
		}
		
		return _args;
	}
	
	private static boolean getDebug() {
		return Logger.isDebugOn(AVServerManager.LOG_LEVEL);
	}
	
	private static void debug(String msg) { 
		Logger.debug(AVServerManager.LOG_LEVEL, "[AVSnap] " + msg); 
	}
	
	private static void error(String msg, Throwable t) { 
		Logger.error(AVServerManager.LOG_LEVEL, "[AVSnap]ERR! " + msg, t); 
	}

}
