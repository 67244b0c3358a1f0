/*
 * Discovers live panels on the broadcast topic "PM" with a PING/PONG exchange, and answers PINGs
 * from other panels. A search broadcasts PING with the wanted application type, collects distinct
 * PONG senders into livePanels, sends a second PING at the first timer event and hands the panels
 * to the callback at the second, after which the search state is reset. Incoming PINGs get a PONG
 * when the broadcast manager has a listener for the requested type and, if one is registered, a
 * BroadcastLiveHandler agrees. Only one search runs at a time; searching, searcAppType,
 * currentCallback, timerEvents and livePanels are shared by the search call, the broadcast
 * listener and the timer.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastLiveHandler;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Responsible for 
 *   - send ping messages for live panels through broadcast
 *   - receive and notify broadcast PING messages
 *   - return PONG to BroadcastManager if has application PING for
 *   - cache broadcast PONG messages
 */
public class PanelsManager implements BroadcastListener, TimerListener {

	public static final int LOG_LEVEL = Logger.BROADCAST_SEARCH_LEVEL;
	
	public static final String BROADCAST_TOPIC = "PM";
	
	
	/**
	 * Read once from a system property, default 2000 ms; the timer interval is half of it, and the
	 * blocking fallback waits the full period.
	 */
	private int SEARCH_PERIOD = Integer.getInteger("bje.sys.broadcast.search", 2000).intValue();
	
	private static final String SEARCH_APP_TYPE_KEY = "appType";
	
	private BundleContext bc = null;
	
	private BroadcastManagerImpl broadcastManager = null;
	
	private Vector livePanels = null;
	
	/**
	 * Monitor for the blocking fallback wait, which release wakes early.
	 */
	private Object syncObj = new Object();
	
	
	private boolean searching = false;
	private String searcAppType = null;
	private ActivePanelsCallback currentCallback = null;
	
	private int  timerEvents = 0;
	
	public PanelsManager(BundleContext bc, BroadcastManagerImpl broadcastManager) {
		this.bc = bc;
		this.broadcastManager = broadcastManager;
		this.livePanels = new Vector(3);
		this.broadcastManager.addBroadcastListener(this);
		searching = false;
		searcAppType = null;
	}

	
	/**
	 * Wakes a blocked synchronous search first so it can notify its callback, then stops the timer
	 * if a search is running. The instance must not be used afterwards, because the broadcast
	 * manager and panel list are cleared.
	 */
	public void release() {
		synchronized (syncObj) {
			syncObj.notifyAll();
		}
		if (searching) {
			Timer timer = Activator.getTimerService();
			if (timer != null) {
				timer.removeListener(this, 1221);
			}
		}
		this.broadcastManager.removeBroadcastListener(this);
		broadcastManager = null;
		livePanels = null;
		searching = false;
		searcAppType = null;
		currentCallback = null;
	}
	
	
	public String getTopic() {
		return BROADCAST_TOPIC;
	}
	
	
	public void broadcastMessageReceived(BroadcastEvent event) {
		String cmd = event.getCommand();
		if (cmd.equals("PING")) {
			RemoteCP remoteCP = createRemoteCP(event);
			String appType = event.getProperty(SEARCH_APP_TYPE_KEY);
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Received PING request from " + remoteCP + ". App type '" + appType + "'");
			}
			boolean alive = false;
			// alive becomes true as soon as any listener exists for the type; a live handler, when
			// found, can override it to false so no PONG is sent.
			if(broadcastManager.hasListenerFor(appType)) {
				alive = true;
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "Has BroadcastListener. Live status: " + alive);
				}
				BroadcastLiveHandler liveHandler = getBroadcastLiveHandler(appType);
				if (liveHandler != null) {
					alive = liveHandler.isAlive(remoteCP);
					if (Logger.isDebugOn(LOG_LEVEL)) {
						Logger.debug(LOG_LEVEL, "Has BroadcastLiveHandler. Live status: " + alive);
					}
				}
				if (alive) {
					try {
						if (Logger.isDebugOn(LOG_LEVEL)) {
							Logger.debug(LOG_LEVEL, "Return alive to " + remoteCP + ". App type '" + appType + "'");
						}
						Properties props = new Properties();
						props.put(SEARCH_APP_TYPE_KEY, appType);
						// The PONG echoes the requested app type so the searcher can match it
						// against its own search.
						broadcastManager.broadcastMessage(BROADCAST_TOPIC, "PONG", props);
					} catch (Exception e) {
						Logger.error(LOG_LEVEL, "[PanelsManager] Failed to return PONG.", e);
					}
				}
			}
		} else if (cmd.equals("PONG")) {
			// PONGs outside a search or for another app type are dropped, and a panel already
			// listed is not added twice, as judged by RemoteCP equality through contains.
			if (searching) {
				String respongingAppType = event.getProperty(SEARCH_APP_TYPE_KEY);
				if (respongingAppType == null || !respongingAppType.equals(searcAppType)) {
					return;
				}
				RemoteCP remoteCP = createRemoteCP(event);
				if (livePanels.contains(remoteCP)) {
					return;
				}
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "RemoteCP '" + remoteCP + "' App type '" + respongingAppType + "' is alive.");
				}
				livePanels.addElement(remoteCP);
			}
		}
	}
	
	
	/**
	 * Counts events: the first sends a repeat PING to reach panels that missed the first one, the
	 * second delivers results and removes this listener. With the default period of 2000 the
	 * events fall about 1000 and 2000 ms after the search starts.
	 */
	public void timer(int event) {
		timerEvents++;
		if (timerEvents > 1) {
			notifyCallback(currentCallback);
			Timer timer = Activator.getTimerService();
			if (timer != null) {
				timer.removeListener(this, 1221);
			}
		} else {
			// Send one more ping request messages
			try {
				Properties props = new Properties();
				props.put(SEARCH_APP_TYPE_KEY, searcAppType);
				broadcastManager.broadcastMessage(BROADCAST_TOPIC, "PING", props);
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "[PanelsManager] Failed to send SECOND search.", e);
			}
		}
	}
	
	
	/**
	 * Rejects a second search while one is running, and a null callback. If the first PING fails,
	 * the callback is still notified with an empty array and the search state is reset before the
	 * exception is rethrown, so a later search can start.
	 */
	protected void searchLivePanels(String appType, ActivePanelsCallback callback) throws Exception {
		if (searching) {
			throw new IllegalStateException("In searching mode...");
		}
		if (callback == null) {
			throw new IllegalStateException("Callback is null");
		}
		searcAppType = appType;
		searching = true;
		timerEvents = 0;
		livePanels.clear();
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Start searching for live panels with topic[" + appType + "]... Callback " + callback.getClass().getName());
			}
			Properties props = new Properties();
			props.put(SEARCH_APP_TYPE_KEY, appType);
			broadcastManager.broadcastMessage(BROADCAST_TOPIC, "PING", props);
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "[PanelsManager] Searching live panels with topic[" + appType+ "] failed.", e);
			notifyCallback(callback);
			throw e;
		}
		searchLivePanelsAsync(callback);
	}
	
	
	private void searchLivePanelsSync(ActivePanelsCallback callback) {
		synchronized (syncObj) {
			try {
				syncObj.wait(SEARCH_PERIOD);
			} catch (Exception e) {
			}
		}
		notifyCallback(callback);
	}
	
	
	/**
	 * Falls back to blocking the caller for the whole search period when no timer service is
	 * available.
	 */
	private void searchLivePanelsAsync(ActivePanelsCallback callback) {
		currentCallback = callback;
		Timer timer = Activator.getTimerService(); 
		if (timer == null) {
			searchLivePanelsSync(callback);
			return;
		}
		// Fires every half search period; the second event ends the search
		timer.addNotifyListener(this, 1, 1, SEARCH_PERIOD / 2, 1221);
	}
	
	
	/**
	 * Hands over a snapshot array and clears the list; searching and searcAppType are reset even
	 * when the callback is null or throws, which ends the search.
	 */
	private void notifyCallback(ActivePanelsCallback callback) {
		if (callback != null) {
			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "Search finished. Notify " + callback.getClass().getName());
				}
				RemoteCP[] panels = new RemoteCP[livePanels.size()];
				panels = (RemoteCP[])livePanels.toArray(panels);
				callback.activePanels(panels);
				livePanels.clear();				
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "[PanelsManager] Failed to notify callback " + callback.getClass().getName(), e);
			}
		}
		searching = false;
		searcAppType = null;
	}
	
	
	private RemoteCP createRemoteCP(BroadcastEvent event) {
		String ip = event.getSenderAddress();
		String panelName = event.getPanelName();
		String serialNumber = event.getSerialNumber();
		return new RemoteCP(ip, panelName, serialNumber);
	}

	
	/**
	 * The wildcard type "*" never consults a handler; otherwise the first service whose app
	 * property matches the type is used, and any lookup error counts as no handler.
	 */
	private BroadcastLiveHandler getBroadcastLiveHandler(String appType) {
		if (appType.equals("*")) {
			return null;
		}
		try {
			String filter = "(app="+appType+")";
			ServiceReference[] refs = bc.getServiceReferences(BroadcastLiveHandler.class.getName(), filter);
			if (refs != null && refs.length > 0) {
				return (BroadcastLiveHandler) bc.getService(refs[0]);
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
}
