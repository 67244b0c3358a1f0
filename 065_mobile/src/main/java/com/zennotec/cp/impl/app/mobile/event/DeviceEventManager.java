/*
 * Collects events for one paired device and one HTTP session in a queue that the client drains by
 * long polling through getEvents. Events arrive from group address value changes on the DP
 * protocol communicator, from a ConfigurationHandler for the device's configurables, and from OSGi
 * events on the project update and user language topics. The constructor registers all of these
 * listeners. Cleanup, session unbinding or the start of a project import unregisters them and
 * wakes any waiting poll.
 */
package com.zennotec.cp.impl.app.mobile.event;

import com.zennotec.cp.impl.app.mobile.Logger;
import com.zennotec.cp.impl.app.mobile.MobileApplicationImpl;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolListener;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class DeviceEventManager implements DPProtocolListener, EventHandler, HttpSessionBindingListener {

	private static final int LOG_LEVEL = 6;
	
	private String TOPICS[] = {"com/zennotec/update", "com/zennotec/settings/USER_LANGUAGE"};
	
	private BundleContext bc = null;
	private ArrayList eventsQueue = null;
	/**
	 * Monitor used only to park and wake a polling thread; the queue is guarded by its own lock.
	 */
	private Object eventWaitSync = new Object();
	private DPProtocolCommunicator eibComm = null;
	private ArrayList configurables = null;
	
	private ArrayList gaList = null;
	private String deviceId = null;
	private ConfigurationHandler configHandler = null;
	private ServiceRegistration eventHandlerReg = null;
	private HttpSession httpSession = null;
	private String sessionId = null;
	private MobileApplicationImpl mobileApplication = null;
	
	public DeviceEventManager(String deviceId, HttpSession httpSession, BundleContext bc, ArrayList configurables, ArrayList gaList, 
			DPProtocolCommunicator eibComm, MobileApplicationImpl mobileApplication) {
		
		this.deviceId = deviceId;
		this.httpSession = httpSession;
		this.sessionId = httpSession.getId();
		this.bc = bc;
		this.configurables = configurables;
		this.gaList = gaList;
		this.eibComm = eibComm;
		eventsQueue = new ArrayList();
		this.mobileApplication = mobileApplication;
		
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Create");
		}
		
		registerListeners();
		
	}
	
	public void cleanup() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Cleanup");
		}
		unregisterListeners();
		mobileApplication = null;
	}
	
	/**
	 * maxWaitTime is in seconds. Below 1, whatever is queued is returned at once. Otherwise, if
	 * the queue is empty, the caller blocks for up to maxWaitTime*1000 ms (30 gives 30000 ms)
	 * until addEvent or unregisterListeners notifies it. After a timeout the returned list may be
	 * empty.
	 */
	public ArrayList getEvents(int maxWaitTime) {
		if (maxWaitTime < 1) {
			return copyEvents();
		}
		if (eventsQueue.size() == 0) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Waiting "+maxWaitTime+"...");
			}
			synchronized (eventWaitSync) {
				try {
					eventWaitSync.wait(maxWaitTime*1000);
				} catch (Exception e) {}
			}
		}
		return copyEvents();
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
		
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Session invalidated");
		}
		unregisterListeners();
	}
	
	public void handleGroupValue(String commType, String address, byte data[], int apci, Object sender, Object sendInfo) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("GroupAddress value changed "+address);
		}
		GAValueEvent event = new GAValueEvent(address, data);
		addEvent(event);
	}
	
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (topic.startsWith("com/zennotec/update")) {
			// Id 1 queues ProjectImportStartedEvent before it invalidates the session and drops
			// the listeners, so a waiting poll still returns it. Id 2 is only logged. A missing or
			// other id is ignored.
			Integer eventType = (Integer)event.getProperty("id");
			if (eventType == null) {
				return;
			} else if (eventType.intValue() == 1) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					debug("Project import started");
				}
				addEvent(new ProjectImportStartedEvent());
				if (this.httpSession != null) {
					if (Logger.isDebugOn(LOG_LEVEL)) {
						debug("Invalidate session");
					}
					try {
						httpSession.invalidate();
					} catch (Exception e) {
						Logger.error(LOG_LEVEL, "Failed to invalidate session.", e);
					}
				}
				unregisterListeners();
			} else if (eventType.intValue() == 2) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					debug("Project import finished");
				}
			}
		} else if (topic.startsWith("com/zennotec/settings/USER_LANGUAGE")) {
			// The language is read from the application when the event arrives, not taken from the
			// event properties.
			String language = mobileApplication.getPanelUserLanguage();
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("User language modified event. Changed to: " + language);
			}
			addEvent(new UserLanguageChangedEvent(language));
		}

	}
	
	/**
	 * Adding and notifying use separate locks; notifyAll wakes every thread waiting in getEvents.
	 */
	public void addEvent(MobileDeviceEvent event) {
		synchronized (eventsQueue) {
			eventsQueue.add(event);
		}
		synchronized (eventWaitSync) {
			eventWaitSync.notifyAll();
		}
	}
	
	/**
	 * The copy and the clear happen under the same lock, so an event added at the same time lands
	 * in either this batch or the next.
	 */
	private ArrayList copyEvents() {
		ArrayList events = null;
		synchronized (eventsQueue) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Events to send "+eventsQueue.size());
			}
			events = new ArrayList(eventsQueue.size());
			events.addAll(eventsQueue);
			eventsQueue.clear();
		}
		return events;
	}
	
	private void registerListeners() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Register listeners");
		}
		String addressList[] = new String[gaList.size()];
		for (int i = 0; i < gaList.size(); i++) {
			String ga = "knx://"+(String)gaList.get(i);
			addressList[i] = ga;
		}
		eibComm.registerDPComunicator(this, addressList);
		configHandler = new ConfigurationHandler(this.deviceId, this.bc, this.configurables, this);
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, TOPICS);
		eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	/**
	 * This can run several times, from session unbinding, project import or cleanup. The null
	 * checks make each handler unregistration happen once, and the final notifyAll lets a blocked
	 * getEvents return early.
	 */
	private void unregisterListeners() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Unregister listeners");
		}
		eibComm.unregisterDPComunicator(this);
		if (configHandler != null) {
			configHandler.unregisterHandler();
			configHandler = null;
		}
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}
		synchronized (eventWaitSync) {
			eventWaitSync.notifyAll();
		}
	}
	
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, new StringBuffer().append("[EventManager][").append(deviceId).append("][").append(sessionId).append("] ").append(msg).toString());
	}

}
