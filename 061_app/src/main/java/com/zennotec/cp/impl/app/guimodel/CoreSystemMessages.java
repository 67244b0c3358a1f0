/*
 * Turns OSGi Event Admin events about LAN/WLAN state, DHCP, removable media, the KNX connection,
 * firmware updates and memory problems into GUI notifications. Each notification is posted to the
 * SystemNotifications service as a message key with the source "CP-SHELL". start registers this
 * object as an EventHandler for a fixed topic list and replays flags left in system properties,
 * and stop removes that registration. Network update and DHCP start events arm one-shot timers
 * that post a failure warning unless a later network event cancels them first. The isNetRestart
 * flag is set only by a network update event and mutes the next LAN or WLAN down event.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CoreSystemMessages implements EventHandler, TimerListener {

	public static final String SD_PLUGGED = "Message.SD_PLUGGED";
	public static final String SD_UNPLUGGED = "Message.SD_UNPLUGGED";
	public static final String USB_PLUGGED = "Message.USB_PLUGGED";
	public static final String USB_UNPLUGGED = "Message.USB_UNPLUGGED";
	public static final String UNKNOWN_PLUGGED = "Message.UNKNOWN_PLUGGED2";
	public static final String KNX_MEDIA_MISMATCH = "Message.KNX_MEDIA_MISMATCH";
	public static final String KNX_CONN_DOWN = "Message.KNX_CONN_DOWN";
	public static final String KNX_CONN_UP = "Message.KNX_CONN_UP";
	public static final String MEMORY_PROBLEM_REBOOT = "Message.MEMORY_PROBLEM_REBOOT";
	public static final String UPDATE_OK = "Message.UPDATE_OK";
	public static final String UPDATE_FAIL = "Message.UPDATE_FAIL";

	public static final String NET_UPDATE_CHANGES = "Network.UPDATE_CHANGES";
	public static final String NET_UPDATE_ERROR = "Network.UPDATE_ERROR";

	public static final String NET_DHCP_START = "Network.DHCP_START";
	public static final String NET_DHCP_FAIL = "Network.DHCP_FAIL";

	public static final String NET_LAN_UP = "Network.LAN_UP";
	public static final String NET_WLAN_UP = "Network.WLAN_UP";

	public static final String NET_LAN_DOWN = "Network.LAN_DOWN";
	public static final String NET_WLAN_DOWN = "Network.WLAN_DOWN";

	public static final String TOPIC_KNX_CONN_DOWN   = "com/zennotec/knx/conn-down";
	public static final String TOPIC_KNX_CONN_UP     = "com/zennotec/knx/conn-up";
	public static final String TOPIC_KNX_MEDIA_MISMATCH = "com/zennotec/knx/media-mismatch";
	/**
	 * The wildcard form is used only to subscribe; handleEvent matches the plain prefix with
	 * startsWith so that any subtopic is caught.
	 */
	public static final String TOPICG_MEMORY_PROBLEM = "mbs/mbsaevents/*";
	public static final String TOPIC_MEMORY_PROBLEM  = "mbs/mbsaevents";
	public static final String TOPIC_NET_UPDATE     = "com/zennotec/net/update";
	public static final String TOPIC_UPDATE_OK = "com/zennotec/system/updateok";
	public static final String TOPIC_UPDATE_FAIL = "com/zennotec/system/updatefail";

	public static final String KNX_STATE_PROP = "com/zennotec/knx";

	private ServiceRegistration eventHandlerReg;

	/**
	 * Event codes handed to the Timer with each listener and received back in timer(int); the two
	 * values must differ so that the switch can tell the timers apart.
	 */
	private static final int UPDATE_NET_TIMER = 345;
	private static final int DHCP_TIMER = 346;

	/**
	 * True only between a network update event and the next handled event or timer expiry.
	 */
	private boolean isNetRestart = false;

	private BundleContext bc;
	private KShellImpl kshell = null;
	
    public CoreSystemMessages(BundleContext bc, KShellImpl kshell) {
        this.bc = bc;
        this.kshell = kshell;
    }

	/**
	 * Each lookup releases its reference right after fetching the service, so no use count is held
	 * between calls; callers look the service up again on every use and must handle null when none
	 * is registered.
	 */
	private FirmwareHandler getFirmwareHandler() {
		ServiceReference sRef = bc.getServiceReference(FirmwareHandler.class.getName());
		if (sRef != null) {
			FirmwareHandler fwh = (FirmwareHandler) bc.getService(sRef);
			bc.ungetService(sRef);
			return fwh;
		}
		return null;
	}

	private Timer getTimer() {
		ServiceReference sRef = bc.getServiceReference(Timer.class.getName());
		if (sRef != null) {
			Timer tim = (Timer) bc.getService(sRef);
			bc.ungetService(sRef);
			return tim;
		}
		return null;
	}

	private SystemNotifications getSystemNotifications() {
		ServiceReference sRef = bc.getServiceReference(SystemNotifications.class.getName());
		if (sRef != null) {
			SystemNotifications sysNotif = (SystemNotifications) bc.getService(sRef);
			bc.ungetService(sRef);
			return sysNotif;
		}
		return null;
	}

	public void start() {

		// A second start keeps the existing registration and only prints a trace, so handlers are
		// never registered twice.
		if (this.eventHandlerReg != null) {
			System.out.println("CoreSystemMessages started!!!");
			Thread.dumpStack();
			return;
		}

		try {
			String[] topics = {
					   		   "com/zennotec/fwh/lan-up",
					   		   "com/zennotec/fwh/lan-down",
							   "com/zennotec/fwh/wlan-up",
							   "com/zennotec/fwh/wlan-down",
							   "com/zennotec/fwh/dhcp-start",
							   "com/zennotec/fwh/dhcp-fail",

					           "com/zennotec/fwh/sdcard-plugged",
					           "com/zennotec/fwh/sdcard-unplugged",
					           "com/zennotec/fwh/usb-plugged",
					           "com/zennotec/fwh/usb-unplugged",
					           "com/zennotec/fwh/unknown-plugged",
							   TOPIC_KNX_CONN_DOWN,
							   TOPIC_KNX_CONN_UP,
							   TOPIC_KNX_MEDIA_MISMATCH,
							   TOPIC_UPDATE_OK,
							   TOPIC_UPDATE_FAIL,
							   TOPICG_MEMORY_PROBLEM,
							   TOPIC_NET_UPDATE,};
			Hashtable serviceProps = new Hashtable(2);
			// Event Admin reads the subscribed topics from the "event.topics" property, which
			// accepts a String array.
			serviceProps.put("event.topics", topics);
			if (Logger.isDebugOn()) {
				Logger.debug("Register Event handler for system error messages");
			}
            this.eventHandlerReg = this.bc.registerService(EventHandler.class.getName(), this, serviceProps);

			// Some property possibly set, and now inform GUI about that...
			if (Boolean.getBoolean(TOPIC_KNX_MEDIA_MISMATCH)) {
				System.setProperty(TOPIC_KNX_MEDIA_MISMATCH, "false");
				postWarning(KNX_MEDIA_MISMATCH);
			}
			if (Boolean.getBoolean(TOPIC_UPDATE_FAIL)) {
				System.setProperty(TOPIC_UPDATE_FAIL, "false");
				postWarning(UPDATE_FAIL);
			}
			if (Boolean.getBoolean(TOPIC_UPDATE_OK)) {
				System.setProperty(TOPIC_UPDATE_OK, "false");
				postInfo(UPDATE_OK);
			}
			if (Boolean.getBoolean(TOPIC_KNX_CONN_UP)) {
				System.setProperty(TOPIC_KNX_CONN_UP, "false");
				postInfo(KNX_CONN_UP);
			}

		} catch (Throwable t) {
			// Failures are printed and swallowed, so start never throws; if registration failed,
			// eventHandlerReg stays null and start can be called again.
			t.printStackTrace();
		}
	}

	public void stop() {
		if (this.eventHandlerReg != null) {
			this.eventHandlerReg.unregister();
			this.eventHandlerReg = null;
		}
	}

	public void close() {
		stop();
		// After close, bc is null, so any later start or post call fails with a
		// NullPointerException when it looks up a service.
		bc = null;
		kshell = null;
	}

	void postInfo(String msgKey) {
		// If no SystemNotifications service is registered, the message is dropped without notice.
		SystemNotifications sysNotif = getSystemNotifications();
		if (sysNotif != null) sysNotif.postInfo(null, "CP-SHELL", msgKey);
	}

	void postWarning(String msgKey) {
		SystemNotifications sysNotif = getSystemNotifications();
		if (sysNotif != null) sysNotif.postWarning(null, "CP-SHELL", msgKey);
	}

	void postBlockWarning(String msgKey) {
		SystemNotifications sysNotif = getSystemNotifications();
		if (sysNotif != null) sysNotif.postWarning(null, "CP-SHELL", msgKey, true);
	}

	void postError(String msgKey) {
		SystemNotifications sysNotif = getSystemNotifications();
		if (sysNotif != null) sysNotif.postError(null, "CP-SHELL", msgKey);
	}

	private boolean isLanAndNoCable(Event event) {
		Integer lanType = (Integer) event.getProperty("WLAN_LAN");
		// type 2 denotes a wired LAN connection
		if (lanType != null && lanType.intValue() == 2) {
			FirmwareHandler fh = getFirmwareHandler();
			if (fh != null) {
				return !fh.checkNetworkCable();
			}
		}
		return false;
	}


	private void dumpSnapshotInfo() {
		try {
			// Snapshot failures are only printed, so a memory event never propagates an exception
			// out of handleEvent.
			kshell.createSnapshot(null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void stopTimers() {
		// Removing both listeners cancels whichever timer is pending; removing one that is not
		// registered is harmless to the flow here.
		Timer t = getTimer();
		if (t != null) {
			t.removeListener(this, DHCP_TIMER);
			t.removeListener(this, UPDATE_NET_TIMER);
		}
	}

	private void addTimerListener(int event, long delay) {
		Timer t = getTimer();
		if (t != null) {
			// Does nothing when no Timer service is present, in which case no failure warning can
			// follow.
			t.addNotifyListener(this, 1, 0, delay, event);
		}
	}

	/**
	 * Runs when no cancelling event arrived in time. For example, DHCP starts at t=0 and no LAN
	 * up, WLAN up or DHCP fail event arrives by t=65000 ms, so NET_DHCP_FAIL is posted. Both
	 * listeners are removed so that nothing fires again.
	 */
	public void timer(int event) {
		isNetRestart = false;
		stopTimers();
		switch (event) {
			case UPDATE_NET_TIMER : postWarning(NET_UPDATE_ERROR); break;
			case DHCP_TIMER : postWarning(NET_DHCP_FAIL); break;
		}
	}

	public void handleEvent(Event event) {
		String topic = event.getTopic();

		if (topic.equals("com/zennotec/fwh/lan-up")) {
			stopTimers();
			postInfo(NET_LAN_UP);
		} else if (topic.equals("com/zennotec/fwh/lan-down") && !isNetRestart) {
			stopTimers();
			postInfo(NET_LAN_DOWN);
		} else if (topic.equals("com/zennotec/fwh/wlan-up")) {
			stopTimers();
			postInfo(NET_WLAN_UP);
		} else if (topic.equals("com/zennotec/fwh/wlan-down") && !isNetRestart) {
			stopTimers();
			postInfo(NET_WLAN_DOWN);
		} else if (topic.equals("com/zennotec/fwh/dhcp-start")) {
			stopTimers();
			postInfo(NET_DHCP_START);
			// Any later LAN up, WLAN up or DHCP fail event within 65 s calls stopTimers and
			// cancels this warning.
			addTimerListener(DHCP_TIMER, 65000L);
		} else if (topic.equals("com/zennotec/fwh/dhcp-fail")) {
			stopTimers();
			postWarning(NET_DHCP_FAIL);


		} else if (topic.equals("com/zennotec/fwh/sdcard-plugged")) {
			postInfo(SD_PLUGGED);
		} else if (topic.equals("com/zennotec/fwh/sdcard-unplugged")) {
			postInfo(SD_UNPLUGGED);
		} else if (topic.equals("com/zennotec/fwh/usb-plugged")) {
			postInfo(USB_PLUGGED);
		} else if (topic.equals("com/zennotec/fwh/usb-unplugged")) {
			postInfo(USB_UNPLUGGED);
		} else if (topic.equals("com/zennotec/fwh/unknown-plugged")) {
			postWarning(UNKNOWN_PLUGGED);
		} else if (topic.equals(TOPIC_KNX_CONN_DOWN)) {
			postInfo(KNX_CONN_DOWN);
		} else if (topic.equals(TOPIC_KNX_CONN_UP)) {
			System.setProperty(TOPIC_KNX_CONN_UP, "false");
			postInfo(KNX_CONN_UP);
		} else if (topic.equals(TOPIC_KNX_MEDIA_MISMATCH)) {
			System.setProperty(TOPIC_KNX_MEDIA_MISMATCH, "false");
			postWarning(KNX_MEDIA_MISMATCH);
		} else if (topic.startsWith(TOPIC_MEMORY_PROBLEM)) {
			postError(MEMORY_PROBLEM_REBOOT);
			dumpSnapshotInfo();
		} else if (topic.equals(TOPIC_UPDATE_OK)) {
			System.setProperty(TOPIC_UPDATE_OK, "false");
			postInfo(UPDATE_OK);
		} else if (topic.equals(TOPIC_UPDATE_FAIL)) {
			System.setProperty(TOPIC_UPDATE_FAIL, "false");
			postWarning(UPDATE_FAIL);
		} else if (topic.equals(TOPIC_NET_UPDATE)) {
			stopTimers();
			postInfo(NET_UPDATE_CHANGES);
			// The flag is set after the timer is armed; a LAN or WLAN up event within 40 s cancels
			// the update error.
			addTimerListener(UPDATE_NET_TIMER, 40000L);
            isNetRestart = true;
		}
		// Trace: a network update sets the flag, then a LAN down event is muted and clears it, so
		// a second LAN down event would post NET_LAN_DOWN.
		if (!topic.equals(TOPIC_NET_UPDATE)) {
			isNetRestart = false;
		}
	}
}
