/*
 * Keeps the current access level of the control panel, which starts at 0 and can be raised by
 * entering a PIN, and logs the user out after a configured number of idle minutes. A
 * ServiceTracker supplies the PIN configuration and a sound channel factory, and configuration
 * events re-read the timeout and ringtone. Any configuration change or removal logs out a user
 * whose level is above zero. restartTimer re-arms the logout timer on activity, and the timer
 * callback reports the logout to the shell.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class InternalAccessControl implements ServiceTrackerCustomizer,
		EventHandler, TimerListener {
	// log
	private static final int LOG_LEVEL = 5;
	
	// configuration
	protected static final String CP_PIN = "CP-PIN";
	
	/**
	 * Event topic the handler registers for, so it is called when the CP-PIN configuration
	 * changes.
	 */
	private static final String[] TOPICS = new String[] {
		"com/zennotec/config/" + CP_PIN
	};
	/**
	 * Matches either any SoundChannelFactory service or a CPConfigurable service whose appType
	 * property is CP-PIN.
	 */
	private static final String FILTER = "(|("
		+ Constants.OBJECTCLASS + "=" + SoundChannelFactory.class.getName() + ")"
		+ "(&"
		+ "(" + Constants.OBJECTCLASS + "=" + CPConfigurable.class.getName() + ")"
		+ "(" + "appType" + "=" + CP_PIN + ")"
		+ ")"
		+ ")";
	
	// Level property in configuration
	public static final String LEVEL = "LEVEL";
	public static final String PIN = "$PIN";
	public static final String TEMEOUT = "TIMEOUT";
	
	private int currentLevel;
	
	private KShellImpl shell				= null;
	private BundleContext bc				= null;
	private ServiceRegistration reg			= null;
	private ServiceTracker tracker;				// Track CPConfigurable service
	private DefaultCPConfigurable pinConfigurable	= null;
	
	private boolean closing				= false;
	
	private int timeout;
	private String ringtone;
	private boolean skipTouchEvent;

	private boolean started					= false;	// Timer started
	private long timerStartedTime			= 0;		// Start time for debug information

	private SoundChannelFactory soundChannelFactory = null;

	public InternalAccessControl(BundleContext bc, KShellImpl shell) {
		this.bc = bc;
		this.shell = shell;
		
		currentLevel = 0;
		timeout = 0;
		
		// Track CPConfiguration, SoundChannel service factory
		try {
			// If the filter cannot be created, the exception is swallowed and tracker stays null,
			// which close checks for.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch(Exception exc) {
		}
		
		
		// Register for configuration events
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, TOPICS);
		reg = bc.registerService(
				EventHandler.class.getName(),
				this,
				props);
	}
	
	public void close() {
		// Set before tracker.close, so the removedService callbacks fired by closing skip
		// handleUpdate and do not log the user out during shutdown.
		closing = true;
		ApplicationGUIManager.unregisterTimer(this, 0);
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		pinConfigurable = null;
		shell = null;
	}
	
	protected void handleUpdateStarted() {
		if(isDebugOn()) debug("handleUpdateStarted");
		
		// An update drops the level back to 0 at once, without going through the shell.
		logout();
	}
	
	protected void handleUpdateFinished() {
		if(isDebugOn()) debug("handleUpdateFinished");
		
		timeout = getTimeout();
		ringtone = getRingtone();
	}
	
	
	public void logout() {
		if(isDebugOn()) debug("logout");
		
		currentLevel = 0;
	}
	
	/**
	 * Disable timer to detect activation
	 *
	 */
	public void disableTimer() {
		if(isDebugOn()) debug("disable timers");
		// While set, restartTimer does nothing, so activity cannot re-arm the logout timer until
		// enableTimer is called.
		skipTouchEvent = true;
		started = false;
		ApplicationGUIManager.unregisterTimer(this, 0);
		
	}
	
	/**
	 * Enable timer to detect deactivation
	 *
	 */
	public void enableTimer() {
		if(isDebugOn()) debug("enable timers");
		skipTouchEvent = false;
		restartTimer();
	}
	
	public void restartTimer() {
		
		// Any running timer is cancelled first, so each call measures the full timeout again from
		// now.
		if(skipTouchEvent) return;
		
		if(started) {
			ApplicationGUIManager.unregisterTimer(this, 0);
			started = false;
		}
		
		if(pinConfigurable == null) {
			return;
		}
		
		// The timer is armed only when a user is logged in and the timeout is positive; a timeout
		// of 0 disables automatic logout. The value is in minutes, so 2 gives 2 * 60 * 1000 =
		// 120000 ms.
		if(currentLevel > 0 & timeout > 0) {
			timerStartedTime = System.currentTimeMillis();
			ApplicationGUIManager.registerTimer(this, timeout * 60 * 1000, 0);
			started = true;
		}
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public boolean hasAccess(int level) {
		// For example, a current level of 3 grants requests for levels 1 to 3 but not 4.
		return level <= currentLevel;
	}
	
	public void playRingtone() {
		if(soundChannelFactory == null) return;
		if(ringtone != null && !ringtone.equals("")) {
			try {
				SoundChannel channel = soundChannelFactory.getChannelInstance("system");
				if(isDebugOn()) debug("Play ringtone: " + ringtone);
				channel.playSoundFile(ringtone, -1);
			} catch(Exception exc) {
				error("Failed to play ringtone: " + ringtone, exc);
			}
		}
	}
	
	/**
	 * 
	 * @param level Access level
	 * @param pin PIN for selected access level
	 * @return true if level may be selected
	 */
	public boolean requestAccess(int level, int pin) {
		if(isDebugOn()) 
			debug("requestAccess(current: " + currentLevel + " requested: " + level + " pin: " + pin + ")");
		if(pinConfigurable == null) {
			return false;
		}
		ConfigNode pinRoot = pinConfigurable.getConfig();
		if(pinRoot == null) {
			return false;
		}

		// Check for PIN. If PIN is OK for selected level,
		// set that level as current level.
		for(int nextLevel = level; nextLevel <= 8; nextLevel++) {

			int configuredPin = getConfiguredPIN(pinRoot, nextLevel);
			if(pin == configuredPin) {
				currentLevel = nextLevel;
				restartTimer();
				return true;
			}
		}
		return false;
	}

	public void handleEvent(Event event) {
		if(isDebugOn()) debug("PIN configuration updated");

		timeout = getTimeout();
		ringtone = getRingtone();
		handleUpdate();
	}

	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);

		if(service instanceof CPConfigurable) {
			// The tracked CPConfigurable must be a DefaultCPConfigurable, otherwise this cast
			// throws ClassCastException.
			pinConfigurable = (DefaultCPConfigurable)service;

			timeout = getTimeout();
			ringtone = getRingtone();
		} else if(service instanceof SoundChannelFactory) {
			soundChannelFactory = (SoundChannelFactory)service;
		}
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		
	}

	public void removedService(ServiceReference ref, Object service) {
		if( service instanceof CPConfigurable ) {
			pinConfigurable = null;
			timeout = 0;
			ringtone = null;
			// While no PIN configuration is present, requestAccess returns false and restartTimer
			// arms no timer.
			if(!closing) handleUpdate();
		} else if(service instanceof SoundChannelFactory) {
			soundChannelFactory = null;
		}
	}

	public void timer(int type) {
		if(isDebugOn()) debug("timer()");
		started = false;
		// Only clears the started flag and informs the shell; currentLevel itself is not reset
		// here.
		shell.userLoggedOut();
	}
	
	protected Hashtable getCPStateTable() {
		Hashtable table = new Hashtable();
		table.put("TIMER_STARTED", "" + started);
		table.put("TIMEOUT", "" + timeout);
		table.put("CURRENT_LEVEL", "" + currentLevel);
		if(started) {
			long now = System.currentTimeMillis();
			// Remaining milliseconds until logout: with a 2 minute timeout started 30 s ago,
			// 120000 - 30000 = 90000.
			long remain = timeout * 60 * 1000 - (now - timerStartedTime);
			table.put("TIMEOUT_AFTER", "" + remain);
		}
		return table;
	}
	
	private void handleUpdate() {

		if(currentLevel > 0) {
			// Stop timer and logout user!
			ApplicationGUIManager.unregisterTimer(this, 0);
			shell.userLoggedOut();
		}
	}
	
	private int getConfiguredPIN(ConfigNode root, int level) {
		// Level nodes are named LEVEL plus the number, e.g. LEVEL3. A missing node or missing $PIN
		// property gives -1.
		ConfigNode levelConfig = root.getChild(InternalAccessControl.LEVEL + level);
		if(levelConfig != null) {
			Integer obj = (Integer)levelConfig.getProperty(InternalAccessControl.PIN);
			if(obj != null) {
				return obj.intValue();
			}
		}
		return -1;
	}

	private int getTimeout() {
		if(pinConfigurable == null) return 0;
		// The timeout is in minutes, defaults to 2 and is clamped to the range 0 to 60.
		int timeout = pinConfigurable.getInt(TEMEOUT, 2);
		if(timeout < 0) timeout = 0;
		if(timeout > 60) timeout = 60;
		return timeout;
	}
	
	private String getRingtone() {
		if(pinConfigurable == null) return null;
		return pinConfigurable.getString("RINGTONE", "02_warn_master_stereo.wav");
	}
	
	private boolean isDebugOn() {
		return Logger.isDebugOn(LOG_LEVEL);
	}
	
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, "[AccessControl] " + msg);
	}
	
	private void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, "[AccessControl] " + msg, t);
	}
}
