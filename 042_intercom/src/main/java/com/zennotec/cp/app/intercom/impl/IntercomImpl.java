/*
 * Runs this panel's intercom: it places and receives direct, group, live-broadcast and
 * file-broadcast calls over a broadcast messaging service, and reports them to registered
 * IntercomListener objects. A ServiceTracker attaches to the BroadcastManager, and incoming
 * commands are routed by broadcastMessageReceived to handlers that create DirectIn or BroadcastIn
 * call objects. Outgoing calls are built as DirectOut or BroadcastOut objects. Each call object
 * reports back through registerCall and unregisterCall, which set the shared state and
 * currentCallInfo and announce the panel's state to peers. A separate silence tracker uses
 * sound-peak events and a timer to end a call after a period with no sound.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.DialListener;
import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.IntercomListener;
import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastLiveHandler;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.zennotec.cp.sys.snd.SoundMonitor;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Is both the service implementation and its own callback for tracked services, broadcast
 * messages, live-broadcast requests, OSGi events and timer ticks, so one instance holds all call
 * state.
 */
public class IntercomImpl implements Intercom, ServiceTrackerCustomizer,
		BroadcastListener, BroadcastLiveHandler,
		EventHandler, TimerListener {

	/**
	 * Debug level passed to every Logger check in this class.
	 */
	public static final int LOG_LEVEL = 3;

	/**
	 * LDAP filter that makes the tracker match only services registered under the BroadcastManager
	 * interface name.
	 */
	public static final String SERVICES_FILTER = "(objectClass=" + BroadcastManager.class.getName() + ")";

	/**
	 * Topic used for every intercom message sent and for the live panel search.
	 */
	public static final String BROADCAST_TOPIC = "ICOM";
	/**
	 * Value of the "app" property under which this object is registered as a BroadcastLiveHandler.
	 */
	public static final String LISTENER_TOPIC = "ICOM";

	/**
	 * Panel state values; each one is also the index of its name in STATES, so a new state needs
	 * an entry in both places.
	 */
	public static final int STATE_FREE = 0;
	public static final int STATE_DIRECT_IN = 1;
	public static final int STATE_DIRECT_OUT = 2;
	public static final int STATE_BROADCAST_LIVE_IN = 3;
	public static final int STATE_BROADCAST_LIVE_OUT = 4;
	public static final int STATE_BROADCAST_FILE_IN = 5;
	public static final int STATE_BROADCAST_FILE_OUT = 6;

	/**
	 * Names used only for logs, exception messages and INFO replies; indexed by state, so order
	 * must match the constants above.
	 */
	public static final String[] STATES = { "STATE_FREE", "STATE_DIRECT_IN",
			"STATE_DIRECT_OUT",
			"STATE_BROADCAST_LIVE_IN", "STATE_BROADCAST_LIVE_OUT",
			"STATE_BROADCAST_FILE_IN", "STATE_BROADCAST_FILE_OUT" };

	/**
	 * Per-call state values, indexed into CALL_STATES when answering an INFO request.
	 */
	public static final int CALL_STATE_ACTIVE = 0;
	public static final int CALL_STATE_TERMINATED = 1;
	public static final int CALL_STATE_DIALING = 2;
	public static final int CALL_STATE_RINGING = 3;
	public static final int CALL_STATE_BROADCASTING = 4;
	public static final int CALL_STATE_LISTENING = 5;

	public static final String[] CALL_STATES = { "CALL_STATE_ACTIVE",
			"CALL_STATE_TERMINATED", "CALL_STATE_DIALING", "CALL_STATE_RINGING",
			"CALL_STATE_BROADCASTING", "CALL_STATE_LISTENING" };

	/**
	 * Bundle context used for every service lookup and registration.
	 */
	private BundleContext bc = null;
	/**
	 * IntercomListener objects notified in insertion order; set to null by destroy.
	 */
	private Vector listeners = null;
	/**
	 * Watches for the BroadcastManager; addingService and removedService keep broadcastManager in
	 * step with it.
	 */
	private ServiceTracker tracker;
	/**
	 * Null whenever the broadcast service is absent; most send paths check it first.
	 */
	private BroadcastManager broadcastManager = null;

	/**
	 * Tick of the last search actually sent; zero means no search has run yet.
	 */
	private long lastSearchOperation = 0;

	private Random rnd = new Random();

	/**
	 * Availability set by the application; a panel is only offered for calls when this is true and
	 * state is FREE.
	 */
	private boolean available = false;
	/**
	 * Current panel state, one of the STATE_ constants.
	 */
	private int state;
	/**
	 * The call that owns the current state, or null when FREE.
	 */
	private CallInfo currentCallInfo = null;

	private ServiceRegistration liveHandlerReg = null;
	/**
	 * Panels that may dial back while this panel sends a live broadcast; their direct calls bypass
	 * the availability check.
	 */
	private Vector possibleLiveResponders = null;
	/**
	 * CallInfo entries for dial-back calls received during a live broadcast but not yet answered.
	 */
	private Vector liveResponders = null;
	/**
	 * The direct call placed by this panel while it was receiving a live broadcast.
	 */
	private CallInfo liveRequesterCall = null;

	/**
	 * Serves the file for file broadcasts under "/intercom".
	 */
	private BroadcastServlet broadcastServlet = null;

	private ConfigNode config = null;

	//
	// Silence tracking mechanism
	//

	private final static int SILENCE_EVENT = 0;
	/**
	 * Timer event ids passed to the Timer service and matched in timer().
	 */
	private final static int AUTO_STATE_EVENT = 1;
	/**
	 * True only between a successful startTrackSilence and the matching stopTrackSilence.
	 */
	private boolean trackingSilence;
	private ServiceRegistration soundHandlerReg = null;
	private Call trackSilenceCall = null;
	/**
	 * Silence timeout in seconds; zero turns silence tracking off.
	 */
	private int timeout;
	/**
	 * Sound threshold given to the SoundMonitor while tracking silence.
	 */
	private byte silentLevel;

	/**
	 * Sets defaults and reads configuration before registering anything, because tracker.open can
	 * call addingService at once, which broadcasts the current state.
	 */
	public IntercomImpl(BundleContext bc, ConfigNode config) {
		this.bc = bc;
		this.config = config;
		this.trackingSilence = false;

		this.available = false;
		this.state = STATE_FREE;

		listeners = new Vector(1);

		possibleLiveResponders = new Vector(3);
		liveResponders = new Vector(3);

		// Defaults give a 30 second silence timeout and a threshold of 50.
		this.timeout = getConfigInt("TIMEOUT", 30);
		this.silentLevel = getConfigByte("SILENT_LEVEL", 50);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Create");
		}

		Dictionary props = new Hashtable(1);
		props.put("app", LISTENER_TOPIC);
		// Registers as a live handler with app=ICOM so the broadcast side can find this object.
		liveHandlerReg = bc.registerService(
				BroadcastLiveHandler.class.getName(), this, props);

		registerBroadcastServlet();

		// A failure to build the filter or open the tracker is only printed; the instance then
		// stays without a BroadcastManager and sends fail or report empty results.
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER),
					this);
			tracker.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Replaces the configuration and rereads both silence settings; a silence timer already
	 * running keeps its old length until it is added again.
	 */
	public void configurationUpdated(ConfigNode config) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Configuration updated");
		}

		this.config = config;
		timeout = getConfigInt("TIMEOUT", 30);
		silentLevel = getConfigByte("SILENT_LEVEL", 50);
	}

	/**
	 * Ends any current call and forces the state back to FREE without closing services.
	 */
	public void clean() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Clean");
		}

		destroyCurrentCall();
	}

	/**
	 * Shuts down in order: silence tracking first, then the call, the servlet, and the tracker,
	 * whose close runs removedService and so sends the unavailable state before the broadcast
	 * manager is dropped.
	 */
	public void destroy() {

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Destroy");
		}

		stopTrackSilence();
		destroyCurrentCall();
		unregisterBroadcastServlet();

		if (tracker != null) {
			tracker.close();
			tracker = null;
		}

		if (liveHandlerReg != null) {
			liveHandlerReg.unregister();
			liveHandlerReg = null;
		}

		// Listener notifications after this point would find no list.
		listeners = null;
	}

	//
	// SERVICE TRACKER CUSTOMIZER
	//

	public Object addingService(ServiceReference ref) {
		// Returns the service only when it is a BroadcastManager so the tracker keeps only that;
		// returning null tells the tracker not to track the reference.
		Object service = bc.getService(ref);

		if (service instanceof BroadcastManager) {
			this.broadcastManager = (BroadcastManager) service;
			broadcastManager.addBroadcastListener(this);

			// Announces this panel's state as soon as the broadcast path exists.
			broadcastCurrentState();
			return service;
		}

		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	/**
	 * Sends the unavailable state before clearing the field, because broadcastUnavailable does
	 * nothing once broadcastManager is null.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof BroadcastManager) {
			broadcastManager.removeBroadcastListener(this);
			broadcastUnavailable();
			this.broadcastManager = null;
		}
	}

	//
	// Intercom
	//

	/**
	 * Checks if this panel is alive and available for remote call
	 * @param remoteCP the remote panel who wants to know if this intercom is alive
	 * @return true if available
	 */
	public boolean isAlive(RemoteCP remoteCP) {
		// Delegates to isAvailable, so a panel that is switched on but busy answers false.
		boolean live = isAvailable();

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,
					"Is alive request from " + remoteCP + "\r\n"
							+ "Available     : " + available + "\r\n"
							+ "Current state : " + state + "\r\n"
							+ "Return alive  : " + live);
		}

		return live;
	}

	public void addListener(IntercomListener listener) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Add listener "
					+ listener.getClass().getName());
		}

		// Duplicates are not checked; a listener added twice is notified twice.
		listeners.addElement(listener);
	}

	public void removeListener(IntercomListener listener) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Remove listener "
					+ listener.getClass().getName());
		}

		listeners.removeElement(listener);
	}

	/**
	 * Searches the network for panels running the intercom application and
	 * reports them to the callback. If the broadcast manager is not
	 * available, a zero length array is reported.
	 * 
	 * @param callback
	 *            a non null callback instance to handle the results
	 * @throws Exception
	 *             if the request could not be executed
	 */
	public void searchActivePanels(ActivePanelsCallback callback)
			throws Exception {
		// Reports an empty array at once instead of throwing when the broadcast service is absent.
		if (broadcastManager == null) {
			callback.activePanels(new RemoteCP[] {});
			return;
		}

		long now = Time.getTick();
		// Operation is only allowed if 2 seconds have passed since last search.
		if (lastSearchOperation == 0 || (now - lastSearchOperation) > 2000) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Search active panels");
			}

			broadcastManager.searchLivePanels(BROADCAST_TOPIC, callback);
			lastSearchOperation = now;
		}
	}

	/**
	 * Returns the DirectOut as the Call; on a dial failure the object is destroyed and the
	 * original exception is rethrown.
	 */
	public Call direct(RemoteCP remoteCP, DialListener dialListener)
			throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Direct call to " + remoteCP);
		}

		boolean liveRequesterCall = false;

		// A busy panel rejects the call unless it is only listening to a live broadcast; in that
		// case the call is flagged as a live requester call for DirectOut.
		if (state != STATE_FREE) {
			// Allow a direct call while receiving a live broadcast
			if (state == STATE_BROADCAST_LIVE_IN) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "Broadcast live direct request");
				}
				liveRequesterCall = true;
			} else {
				throw new Exception("Request on occuppied state. "
						+ "Current state " + STATES[state]);
			}
		}

		DirectOut directOut = new DirectOut(this);
		try {
			directOut.directDial(remoteCP, dialListener, liveRequesterCall);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED direct dialing to " + remoteCP
					+ ". Reason: " + ex.getMessage(), ex);

			directOut.destroy();
			directOut = null;
			throw ex;
		}

		return directOut;
	}

	/**
	 * Group calls have no live-broadcast exception: any state other than FREE throws.
	 */
	public Call direct(RemoteCP[] remoteCP, DialListener dialListener)
			throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Multi direct call.");
		}

		if (state != STATE_FREE) {
			// Disallow multi direct call if have active broadcast or calls
			throw new Exception("Request on occuppied state. "
					+ "Current state " + STATES[state]);
		}

		DirectOut directOut = new DirectOut(this);
		try {
			directOut.multiDirectDial(remoteCP, dialListener);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED multi direct dialing. Reason: "
					+ ex.getMessage(), ex);

			directOut.destroy();
			directOut = null;
			throw ex;
		}

		return directOut;
	}

	/**
	 * Only a FREE panel may start a file broadcast; the file is given to the servlet before any
	 * panel is contacted, so receivers can fetch it as soon as they are told.
	 */
	public Call broadCastFile(RemoteCP[] remoteCP, File file) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Broadcast file call. " + file.getPath());
		}

		if (state != STATE_FREE) {
			throw new Exception("Request on occuppied state. "
					+ "Current state " + STATES[state]);
		}

		Call call = null;

		broadcastServlet.setBroadcastFile(file);

		BroadcastOut broadcastOut = new BroadcastOut(this);
		try {
			broadcastOut.broadcastFile(remoteCP);
			call = broadcastOut;
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED broadcast file dialing. Reason: "
					+ ex.getMessage(), ex);

			// Clears the servlet's file on failure so it is not left served after the call is
			// dropped.
			broadcastServlet.reset();
			broadcastOut.destroy();
			broadcastOut = null;
			throw ex;
		}

		return call;
	}

	/**
	 * Clears both responder lists first so panels from an earlier live broadcast are not taken as
	 * dial-back callers of this one.
	 */
	public Call broadCastLive(RemoteCP[] remoteCP) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Broadcast live call.");
		}

		if (state != STATE_FREE) {
			throw new Exception("Request on occuppied state. "
					+ "Current state " + STATES[state]);
		}

		possibleLiveResponders.clear();
		liveResponders.clear();

		Call call = null;

		BroadcastOut broadcastOut = new BroadcastOut(this);
		try {
			broadcastOut.broadcastLive(remoteCP);
			call = broadcastOut;
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED broadcast live dialing. Reason: "
					+ ex.getMessage(), ex);

			broadcastOut.destroy();
			broadcastOut = null;
			throw ex;
		}

		return call;
	}

	/**
	 * True only when availability is on and no call or broadcast holds the panel.
	 */
	public boolean isAvailable() {
		return available && (state == STATE_FREE);
	}

	/**
	 * Announces the new availability at once when the broadcast service is present.
	 */
	public void setAvailable(boolean available) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Set available(" + available + ")");
		}

		this.available = available;

		if (broadcastManager != null) {
			broadcastCurrentState();
		}
	}

	//
	// Broadcast live handler
	//

	public void broadcastMessageReceived(BroadcastEvent event) {
		String cmd = event.getCommand();

		try {
			if (cmd.equals("docall")) {
				if (isForMyPanel(event)) {
					handleIncomingDirect(event);
				}
			} else if (cmd.equals("mdocall")) {
				if (isForMyPanelMulti(event)) {
					handleIncomingGroup(event);
				}
			} else if (cmd.equals("blive")) {
				if (isForMyPanelMulti(event)) {
					handleIncomingBroadcastLive(event);
				}
			} else if (cmd.equals("bfile")) {
				if (isForMyPanelMulti(event)) {
					handleIncomingBroadcastFile(event);
				}
			} else if (cmd.equals("state")) {
				handlePeerState(event);
			} else if (cmd.equals("INFO")) {
				handleInfo(event);
			} else if (cmd.equals("CLEAN")) {
				if (isForMyPanel(event)) {
					handleClean(event);
				}
			}
		}

		catch (Exception ex) {
			Logger.error("[Intercom] Failed to proccess broadcast event: "
					+ event + ". Reason: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Topic under which this handler receives broadcast messages.
	 */
	public String getTopic() {
		return BROADCAST_TOPIC;
	}

	//
	// HandleEvent
	//

	public void handleEvent(Event event) {
		String context = (String) event.getProperty("Context");
		String myContext = bc.getBundle().getSymbolicName();

		if (myContext.equals(context)) {
			try {
				((Integer) event.getProperty("level")).intValue();
				removeSilenceTimer();
				addSilenceTimer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SILENCE_EVENT ends the tracked call; AUTO_STATE_EVENT resends the panel state.
	 */
	public void timer(int event) {
		if (event == SILENCE_EVENT) {
			terminateSilenceCall();
		} else if (event == AUTO_STATE_EVENT) {
			broadcastCurrentState();
		}
	}

	//
	// Package interface
	//

	protected void startTrackSilence(Call call) {
		if (trackingSilence) {
			return;
		}

		if (this.timeout == 0) {
			return;
		}

		this.trackSilenceCall = call;

		SoundMonitor soundMonitor = getSoundMonitor();
		if (soundMonitor == null) {
			return;
		}

		if (!soundMonitor.isMonitoring()) {
			soundMonitor.startMonitoring();
		}

		// Threshold and handler are set before the flag, and the flag before addSilenceTimer,
		// because that method does nothing unless trackingSilence is true.
		soundMonitor.setThreshold(silentLevel);
		registerSoundHandler();

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Start tracking for silence call ["
					+ trackSilenceCall.getPeer() + "]");
		}

		trackingSilence = true;
		addSilenceTimer();
	}

	/**
	 * Removes the timer before clearing the flag, since removeSilenceTimer also acts only while
	 * trackingSilence is true.
	 */
	protected void stopTrackSilence() {
		if (!trackingSilence) {
			return;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Stop tracking for silence call ["
					+ trackSilenceCall.getPeer() + "]");
		}

		removeSilenceTimer();
		trackingSilence = false;
		trackSilenceCall = null;
		unregisterSoundHandler();
	}

	/**
	 * Reads the peer before terminate so listeners still get the peer in callAborted.
	 */
	private void terminateSilenceCall() {
		if (trackSilenceCall != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Terminate silence call ["
						+ trackSilenceCall.getPeer() + "]");
			}

			try {
				RemoteCP peer = trackSilenceCall.getPeer();
				trackSilenceCall.terminate();
				notifyCallAborted(peer);
			} catch (Exception ex) {
				Logger.error(
						"[Intercom] Failed to terminate silence call", ex);
			}
		}
	}

	/**
	 * Looks the service up on each call; logs and returns null when none is registered.
	 */
	private SoundMonitor getSoundMonitor() {
		ServiceReference ref = bc
				.getServiceReference(SoundMonitor.class.getName());
		if (ref != null) {
			return (SoundMonitor) bc.getService(ref);
		} else {
			Logger.error("[Intercom] No SoundMonitor service!");
			return null;
		}
	}

	private Timer getTimerService() {
		ServiceReference ref = bc.getServiceReference(Timer.class.getName());
		if (ref != null) {
			return (Timer) bc.getService(ref);
		} else {
			Logger.error("[Intercom] No Timer service!");
			return null;
		}
	}

	/**
	 * Converts the timeout from seconds to milliseconds, e.g. 30 becomes 30000, and schedules a
	 * SILENCE_EVENT callback to this object.
	 */
	private void addSilenceTimer() {
		if (trackingSilence) {
			long time = this.timeout * 1000;

			Timer timer = getTimerService();
			if (timer == null) {
				return;
			}

			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Add silence timer for " + time
						+ " mils");
			}

			timer.addNotifyListener(this, 1, 0, time, SILENCE_EVENT);
		}
	}

	private void removeSilenceTimer() {
		if (trackingSilence) {
			Timer timer = getTimerService();
			if (timer == null) {
				return;
			}

			timer.removeListener(this, SILENCE_EVENT);

			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Remove silence timer");
			}
		}
	}

	/**
	 * Schedules AUTO_STATE_EVENT with a one second period value, so timer() resends the state.
	 */
	private void addAutoStateTimer() {
		long time = 1000; // 1 sec
		Timer timer = getTimerService();
		if (timer == null) {
			return;
		}

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Add auto state timer " + time + " mils");
		}

		timer.addNotifyListener(this, 1, 1, time, AUTO_STATE_EVENT);
	}

	private void removeAutoStateTimer() {
		Timer timer = getTimerService();
		if (timer == null) {
			return;
		}

		timer.removeListener(this, AUTO_STATE_EVENT);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Remove auto state timer");
		}
	}

	/**
	 * Registers this object as an EventHandler for sound peak events, which arrive in handleEvent.
	 */
	private void registerSoundHandler() {
		Hashtable props = new Hashtable(2);
		props.put("event.topics", new String[] { "com/zennotec/sound/peak" });
		soundHandlerReg = bc.registerService(EventHandler.class.getName(),
				this, props);
	}

	private void unregisterSoundHandler() {
		if (soundHandlerReg != null) {
			soundHandlerReg.unregister();
			soundHandlerReg = null;
		}
	}

	/**
	 * Returns the default when there is no config or no key; a stored value must be an Integer, or
	 * the cast throws ClassCastException.
	 */
	private int getConfigInt(String key, int defaultValue) {
		if (this.config == null) {
			return defaultValue;
		}

		Object prop = this.config.getProperty(key);
		if (prop == null) {
			return defaultValue;
		}

		return ((Integer) prop).intValue();
	}

	/**
	 * Same lookup as getConfigInt but the stored value must be a Byte; the default is narrowed
	 * with a byte cast.
	 */
	private byte getConfigByte(String key, int defaultValue) {
		if (this.config == null) {
			return (byte) defaultValue;
		}

		Object prop = this.config.getProperty(key);
		if (prop == null) {
			return (byte) defaultValue;
		}

		return ((Byte) prop).byteValue();
	}

	//
	// Intercom private events
	//

	private void handleIncomingDirect(BroadcastEvent event) {
		RemoteCP remoteCP = createRemoteCP(event);

		String callID = getCallID(event);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "DIRECT-IN call [" + callID
					+ "] request from " + remoteCP);
		}

		// skip, if this call has already been registered
		if (isCallRegistered(callID)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP DIRECT-IN call [" + callID
						+ "]. Call is already registered.");
			}

			return;
		}

		// A live responder call is only possible while this panel sends a live broadcast, when
		// isAvailable is false, so these calls must not go through the availability check.
		boolean liveResponderCall = isPossibleLiveResponder(remoteCP);

		if (liveResponderCall) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "DIRECT-IN call [" + callID
						+ "] is from broadcast live responder.");
			}

			// skip, if this live resposible call has already been registered
			if (isLiveResponderCallRegistered(callID)) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger
							.debug(
									LOG_LEVEL,
									"SKIP DIRECT-IN call ["
											+ callID
											+ "]. Live responder call is already registered.");
				}

				return;
			}
		} else {
			if (!isAvailable()) {
				rejectCall("ICOM-DIN", callID, remoteCP);
				return;
			}
		}

		// On failure the DirectIn is destroyed and nothing is reported to listeners.
		DirectIn directIn = new DirectIn(callID, this, remoteCP);
		try {
			directIn.handleCalling(liveResponderCall);
			notifyIncomingCall(directIn);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED handle DIRECT-IN call [" + callID
					+ "] request from " + remoteCP + ". Reason: "
					+ ex.getMessage(), ex);

			directIn.destroy();
			directIn = null;
		}
	}

	/**
	 * Same flow as handleIncomingDirect but with no live-responder path, so a busy panel always
	 * rejects.
	 */
	private void handleIncomingGroup(BroadcastEvent event) {
		RemoteCP remoteCP = createRemoteCP(event);

		String callID = getCallID(event);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "MULTI-DIRECT-IN call [" + callID
					+ "] request from " + remoteCP);
		}

		// skip, if this call has already been registered
		if (isCallRegistered(callID)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP MULTI-DIRECT-IN call ["
						+ callID + "]. Call is already registered.");
			}

			return;
		}

		if (!isAvailable()) {
			rejectCall("ICOM-DIN", callID, remoteCP);
			return;
		}

		DirectIn directIn = new DirectIn(callID, this, remoteCP);
		try {
			directIn.handleCalling(false);
			notifyIncomingCall(directIn);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED handle MULTI-DIRECT-IN call ["
					+ callID + "] request from " + remoteCP + ". Reason: "
					+ ex.getMessage(), ex);

			directIn.destroy();
			directIn = null;
		}
	}

	/**
	 * Busy panels skip a live broadcast silently instead of sending a reject.
	 */
	private void handleIncomingBroadcastLive(BroadcastEvent event) {
		RemoteCP remoteCP = createRemoteCP(event);

		String callID = getCallID(event);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "BROADCAST-LIVE-IN call [" + callID
					+ "] request from " + remoteCP);
		}

		// skip, if this call has already been registered
		if (isCallRegistered(callID)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP BROADCAST-LIVE-IN call ["
						+ callID + "]. Call is already registered.");
			}

			return;
		}

		if (!isAvailable()) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP BROADCAST-LIVE-IN call ["
						+ callID + "]. Not free. Current state: " + state);
			}

			return;
		}

		BroadcastIn broadcastIn = new BroadcastIn(callID, this, remoteCP);
		try {
			// The true argument marks this BroadcastIn as live, and listeners get the same flag.
			broadcastIn.handleCalling(true);
			notifyIncomingBroadcast(broadcastIn, true);
		} catch (Exception ex) {
			Logger.error(
					"[Intercom] FAILED handle BROADCAST-LIVE-IN call ["
							+ callID + "] request from " + remoteCP
							+ ". Reason: " + ex.getMessage(), ex);

			broadcastIn.destroy();
			broadcastIn = null;
		}
	}

	/**
	 * Same flow as the live case, with the live flag false.
	 */
	private void handleIncomingBroadcastFile(BroadcastEvent event) {
		RemoteCP remoteCP = createRemoteCP(event);

		String callID = getCallID(event);

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "BROADCAST-FILE-IN call [" + callID
					+ "] request from " + remoteCP);
		}

		// skip, if this call has already been registered
		if (isCallRegistered(callID)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP BROADCAST-FILE-IN call ["
						+ callID + "]. Call is already registered.");
			}

			return;
		}

		if (!isAvailable()) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "SKIP BROADCAST-FILE-IN call ["
						+ callID + "]. Not free. Current state: " + state);
			}

			return;
		}

		BroadcastIn broadcastIn = new BroadcastIn(callID, this, remoteCP);
		try {
			broadcastIn.handleCalling(false);
			notifyIncomingBroadcast(broadcastIn, false);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED handle BROADCAST-FILE-IN call ["
					+ callID + "] request from " + remoteCP + ". Reason: "
					+ ex.getMessage(), ex);

			broadcastIn.destroy();
			broadcastIn = null;
		}
	}

	/**
	 * A peer's state value of "0" (STATE_FREE) means available; every other value, including -1,
	 * is reported as occupied.
	 */
	private void handlePeerState(BroadcastEvent event) {
		RemoteCP peer = createRemoteCP(event);

		String state = event.getProperty("value");
		boolean available = state.equals("0");

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Peer " + peer + " "
					+ (available ? "AVAILABLE" : "OCCUPIED"));
		}

		notifyPeerAvailable(peer, available);
	}

	/**
	 * Replies with an INFORES message holding this panel's state and, if a call is current, its
	 * id, call state and peer; a failed send is ignored.
	 */
	private void handleInfo(BroadcastEvent event) {
		Properties props = new Properties();
		props.put("state", STATES[state]);

		if (currentCallInfo != null) {
			props.put("call", currentCallInfo.getCallID());
			props.put("callstate", CALL_STATES[currentCallInfo.getState()]);

			RemoteCP peer = currentCallInfo.getCall().getPeer();
			if (peer != null) {
				props.put("callpeerip", peer.getIp());
				props.put("callpeername", peer.getFriendlyName());
			}
		}

		try {
			broadcastMessage("INFORES", props);
		} catch (Exception ex) {
		}
	}

	/**
	 * Ends the current call and forces FREE without sending a state message to peers.
	 */
	private void handleClean(BroadcastEvent event) {
		if (currentCallInfo != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Clean current call");
			}

			currentCallInfo.getCall().terminate();
			currentCallInfo = null;
		}

		state = STATE_FREE;
	}

	//
	// Package broadcast methods
	//

	private void sendMessage0(String topic, String cmd, Properties properties)
			throws Exception {
		if (broadcastManager == null) {
			throw new Exception(
					"FAILED to broadcast message. BroadcastManager service not available");
		}

		broadcastManager.broadcastMessage(topic, cmd, properties);

	}

	protected void broadcastMessage(String topic, String cmd,
			Properties properties) throws Exception {
		sendMessage0(topic, cmd, properties);

	}

	protected void broadcastMessage(String cmd, Properties properties)
			throws Exception {

		broadcastMessage(BROADCAST_TOPIC, cmd, properties);

	}

	/**
	 * Adds a "tcp" property listing receiver IPs when receivers can be resolved; otherwise the
	 * message goes out without it, and a null properties object stays null.
	 */
	protected void broadcastTCPMessage(String topic, String cmd,
			Properties properties, Object receivers) throws Exception {

		String tcpReceivers = getTCPReceivers(receivers);

		if (tcpReceivers != null) {
			if (properties == null) {
				properties = new Properties();
			}

			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "TCPMessage to [" + tcpReceivers
						+ "]");
			}

			properties.put("tcp", tcpReceivers);
		}

		broadcastMessage(topic, cmd, properties);
	}

	protected void broadcastTCPMessage(String cmd, Properties properties,
			Object receivers) throws Exception {
		broadcastTCPMessage(BROADCAST_TOPIC, cmd, properties, receivers);

	}

	/**
	 * Returns comma separated IP addresses of TCP receivers.
	 */
	private String getTCPReceivers(Object obj) {
		// Accepts one RemoteCP, an array or a Hashtable of them. An empty collection, any null
		// element or any other type gives null. Example: an array of three panels gives
		// "ip1,ip2,ip3" with no trailing comma.
		if (obj == null) {
			return null;
		}

		if (obj instanceof RemoteCP) {
			RemoteCP remoteCP = (RemoteCP) obj;

			return remoteCP.getIp();

		} else if (obj instanceof RemoteCP[]) {
			RemoteCP[] remoteCPs = (RemoteCP[]) obj;

			if (remoteCPs.length == 0) {
				return null;
			}

			StringBuffer sb = new StringBuffer();

			RemoteCP remoteCP = null;
			String address = null;

			for (int i = 0; i < remoteCPs.length; i++) {
				remoteCP = remoteCPs[i];
				if (remoteCP == null) {
					return null;
				}

				address = remoteCP.getIp();
				sb.append(address);

				if (i < (remoteCPs.length - 1)) {
					sb.append(",");
				}
			}

			return sb.toString();

		} else if (obj instanceof Hashtable) {
			Hashtable remoteCPs = (Hashtable) obj;

			if (remoteCPs.size() == 0) {
				return null;
			}

			StringBuffer sb = new StringBuffer();

			RemoteCP remoteCP = null;
			String address = null;

			// The Hashtable has no index, so i counts elements to place commas between them.
			int i = 0;
			for (Enumeration e = remoteCPs.elements(); e.hasMoreElements();) {
				remoteCP = (RemoteCP) e.nextElement();

				if (remoteCP == null) {
					return null;
				}

				address = remoteCP.getIp();
				sb.append(address);

				if (i < (remoteCPs.size() - 1)) {
					sb.append(",");
				}

				i++;
			}

			return sb.toString();
		}

		return null;
	}

	/**
	 * Creates a RemoteCP instance out of a BroadcastEvent.
	 */
	protected RemoteCP createRemoteCP(BroadcastEvent event) {
		String ip = event.getSenderAddress();
		String panelName = event.getPanelName();
		String serialNumber = event.getSerialNumber();

		return new RemoteCP(ip, panelName, serialNumber);
	}

	/**
	 * Returns the call ID carried by a BroadcastEvent.
	 */
	protected String getCallID(BroadcastEvent event) {
		return event.getProperty("callid");
	}

	/**
	 * Checks only the first panel name property. Needed for non multicall
	 * events.
	 */
	protected boolean isForMyPanel(BroadcastEvent event) throws Exception {
		if (broadcastManager == null) {
			throw new Exception("BroadcastManager service not available");
		}

		String panel = event.getProperty("panel");
		return broadcastManager.isMyPanel(panel);
	}

	/**
	 * Check if one of panel properties is my panel name. Needed for multicall
	 * events.
	 */
	protected boolean isForMyPanelMulti(BroadcastEvent event) throws Exception {
		if (broadcastManager == null) {
			throw new Exception("BroadcastManager service not available");
		}

		// Reads panel0 to panel(size-1). Example: size 3 checks panel0, panel1 and panel2 and
		// stops at the first match. A missing or non-numeric size throws NumberFormatException.
		int size = Integer.parseInt(event.getProperty("size"));
		String panel = null;

		for (int i = 0; i < size; i++) {
			panel = event.getProperty("panel" + i);
			if (broadcastManager.isMyPanel(panel)) {
				return true;
			}
		}

		return false;
	}

	protected void addBroadcastListener(BroadcastListener listener) {
		if (broadcastManager != null) {
			broadcastManager.addBroadcastListener(listener);
		}
	}

	protected void removeBroadcastListener(BroadcastListener listener) {
		if (broadcastManager != null) {
			broadcastManager.removeBroadcastListener(listener);
		}
	}

	//
	// Intercom listener
	//

	protected void notifyIncomingCall(IncomingCall call) {
		IntercomListener listener = null;

		for (int i = 0; i < listeners.size(); i++) {
			listener = (IntercomListener) listeners.elementAt(i);

			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "incomingCall notify "
							+ listener.getClass().getName());
				}

				listener.incomingCall(call);
			} catch (Exception ex) {
				Logger.error("[Intercom] Failed to notify listener!", ex);
			}
		}
	}

	protected void notifyIncomingBroadcast(IncomingCall call,
			boolean broadcastLive) {
		IntercomListener listener = null;

		for (int i = 0; i < listeners.size(); i++) {
			listener = (IntercomListener) listeners.elementAt(i);

			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "incomingBroadcast notify "
							+ listener.getClass().getName());
				}

				listener.incomingBroadcast(call, broadcastLive);
			} catch (Exception ex) {
				Logger.error("[Intercom] Failed to notify listener!", ex);
			}
		}
	}

	protected void notifyCallAborted(RemoteCP peer) {
		IntercomListener listener = null;

		for (int i = 0; i < listeners.size(); i++) {
			listener = (IntercomListener) listeners.elementAt(i);

			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "callAborted notify "
							+ listener.getClass().getName());
				}

				listener.callAborted(peer);
			} catch (Exception ex) {
				Logger.error("[Intercom] Failed to notify listener!", ex);
			}
		}
	}

	protected void notifyPeerAvailable(RemoteCP remoteCP, boolean isAvailable) {
		IntercomListener listener = null;

		for (int i = 0; i < listeners.size(); i++) {
			listener = (IntercomListener) listeners.elementAt(i);

			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "peerAvailable notify "
							+ listener.getClass().getName());
				}

				listener.peerAvailable(remoteCP, isAvailable);
			} catch (Exception ex) {
				Logger.error("[Intercom] Failed to notify listener!", ex);
			}
		}
	}

	protected void notifyVideoSuppressed(RemoteCP remoteCP, boolean isSuppressed) {
		IntercomListener listener = null;

		for (int i = 0; i < listeners.size(); i++) {
			listener = (IntercomListener) listeners.elementAt(i);

			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "videoSuppressed notify "
							+ listener.getClass().getName());
				}

				listener.videoSuppressed(remoteCP, isSuppressed);
			} catch (Exception ex) {
				Logger.error("[Intercom] Failed to notify listener!", ex);
			}
		}
	}

	//
	// Intercom helper methods
	//

	protected NetworkCameraControl getCameraControl(RemoteCP remoteCP)
			throws Exception {
		String ip = remoteCP.getIp();

		NetworkCameraHandler networkHandler = getNetworkCameraHanlder();
		if (networkHandler == null) {
			throw new Exception("Missing NetworkCameraHandler service");
		}

		return networkHandler.getNetworkCameraControl("INTERNAL", ip, -1, null,
				null, "CP-INTCOM");
	}

	private NetworkCameraHandler getNetworkCameraHanlder() {
		ServiceReference ref = bc
				.getServiceReference(NetworkCameraHandler.class.getName());
		if (ref == null) {
			return null;
		} else {
			return (NetworkCameraHandler) bc.getService(ref);
		}
	}

	/**
	 * Sends a "reject" command over TCP to the caller's IP only, carrying the caller's friendly
	 * name and the call id; a failed send is logged and not rethrown.
	 */
	protected void rejectCall(String broadcastTopic, String callID,
			RemoteCP remoteCP) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "REJECT [" + callID + "] from "
					+ remoteCP + ". Current state: " + state);
		}

		Properties props = new Properties();

		props.put("panel", remoteCP.getFriendlyName());
		props.put("callid", callID);

		try {
			broadcastTCPMessage(broadcastTopic, "reject", props, remoteCP);
		} catch (Exception ex) {
			Logger.error("[Intercom] [" + callID
					+ "]  FAILED to broadcast reject message for " + remoteCP
					+ ". Reason: " + ex.getMessage());
		}
	}

	/**
	 * Builds a two-letter id from uppercase A to Z, since 65 is 'A' and nextInt(26) gives 0 to 25.
	 * Example: draws 0 and 25 give "AZ". Only 676 ids exist, and the method is synchronized
	 * because it shares one Random.
	 */
	protected synchronized String generateCallID() {
		int a = rnd.nextInt(26) + 65;
		int b = rnd.nextInt(26) + 65;

		return "" + ((char) a) + ((char) b);
	}

	/**
	 * Matches against the current call only, so a repeated request for the active call is ignored.
	 */
	protected boolean isCallRegistered(String callID) {
		if (currentCallInfo == null) {
			return false;
		}

		return callID.equals(currentCallInfo.getCallID());
	}

	protected boolean isMyCall(String callID, BroadcastEvent event) {
		String id = getCallID(event);

		return id.equals(callID);
	}

	//
	// BroadcastLive
	//

	protected boolean isPossibleLiveResponder(RemoteCP remoteCP) {
		if (state != STATE_BROADCAST_LIVE_OUT) {
			return false;
		}

		return possibleLiveResponders.contains(remoteCP);
	}

	/**
	 * Adds each peer at most once.
	 */
	protected void addPossibleLiveResponder(String callID, RemoteCP remoteCP) {
		if (!possibleLiveResponders.contains(remoteCP)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
						"Add possible live responder for call [" + callID
								+ "] " + remoteCP);
			}

			possibleLiveResponders.addElement(remoteCP);
		}
	}

	protected void removePossibleLiveResponder(String callID, RemoteCP remoteCP) {
		if (possibleLiveResponders.contains(remoteCP)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
						"Remove possible live responder for call [" + callID
								+ "] " + remoteCP);
			}

			possibleLiveResponders.removeElement(remoteCP);
		}
	}

	/**
	 * Each CallInfo is kept at most once; the list is cleared when the live broadcast ends.
	 */
	protected void addLiveResponderCall(CallInfo callInfo) {
		if (!liveResponders.contains(callInfo)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Add live responder call ["
						+ callInfo.getCallID() + "] "
						+ callInfo.getCall().getPeer());
			}

			liveResponders.addElement(callInfo);
		}
	}

	protected void removeLiveResponderCall(CallInfo callInfo) {
		if (liveResponders.contains(callInfo)) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Remove live responder call ["
						+ callInfo.getCallID() + "] "
						+ callInfo.getCall().getPeer());
			}

			liveResponders.removeElement(callInfo);
		}
	}

	/**
	 * Compares call ids, so a resent dial-back request with the same id is ignored.
	 */
	protected boolean isLiveResponderCallRegistered(String callID) {
		CallInfo callInfo = null;

		for (int i = 0; i < liveResponders.size(); i++) {
			callInfo = (CallInfo) liveResponders.elementAt(i);

			if (callID.equals(callInfo.getCallID())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only acts on a pending dial-back: it drops it from the list, ends the current call, which is
	 * the live broadcast, and makes the dial-back the current DIRECT_IN call.
	 */
	protected void answerToLiveResponder(CallInfo callInfo) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Answered to live responder call ["
					+ callInfo.getCallID() + "] " + callInfo.getCall().getPeer());
		}

		if (liveResponders.contains(callInfo)) {
			liveResponders.removeElement(callInfo);

			// Terminate current call
			if (currentCallInfo != null) {
				currentCallInfo.getCall().terminate();
			}

			registerCall(callInfo, STATE_DIRECT_IN);
		}
	}

	/**
	 * Ends every dial-back call still pending when the live broadcast stops.
	 */
	protected void broadcastLiveTerminated(CallInfo callInfo) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Brodcast live call terminated "
					+ callInfo.getCallID());
		}

		terminateLiveResponderCalls();
	}

	/**
	 * Each entry is removed before terminate; if terminate calls back into
	 * removeLiveResponderCall, the contains check makes that a no-op.
	 */
	private void terminateLiveResponderCalls() {
		if (liveResponders.size() > 0) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,
						"Terminate broadcast live responders calls: "
								+ liveResponders.size());
			}

			CallInfo callInfo = null;
			while (liveResponders.size() > 0) {
				callInfo = (CallInfo) liveResponders.remove(0);
				callInfo.getCall().terminate();
				callInfo = null;
			}
			liveResponders.clear();
		}

		possibleLiveResponders.clear();
	}

	/**
	 * Keeps one requester call at a time; a later call replaces an earlier one.
	 */
	protected void addLiveRequesterCall(CallInfo callInfo) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Add live requester call ["
					+ callInfo.getCallID() + "] " + callInfo.getCall().getPeer());
		}

		liveRequesterCall = callInfo;
	}

	protected void removeLiveRequesterCall(CallInfo callInfo) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Remove live requester call ["
					+ callInfo.getCallID() + "] " + callInfo.getCall().getPeer());
		}

		liveRequesterCall = null;
	}

	/**
	 * Ends the direct call placed during a received live broadcast, if any, and forgets it.
	 */
	protected void terminateLiveRequesterCall() {
		if (liveRequesterCall != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Terminate live requester call ["
						+ liveRequesterCall.getCallID() + "] "
						+ liveRequesterCall.getCall().getPeer());
			}

			liveRequesterCall.getCall().terminate();
			liveRequesterCall = null;
		}
	}

	//
	// Intercom private methods
	//

	protected synchronized void registerCall(CallInfo callInfo, int state) {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Register call [" + callInfo.getCallID()
					+ "] " + callInfo.getCall().getClass().getName() + ". STATE: "
					+ state);
		}

		currentCallInfo = callInfo;
		this.state = state;

		broadcastCurrentState();
	}

	/**
	 * Clears the current call and returns to FREE whatever callID is passed, then announces the
	 * state.
	 */
	protected synchronized void unregisterCall(String callID) {
		if (currentCallInfo != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Unregister call [" + callID + "]");
			}
		}

		currentCallInfo = null;
		state = STATE_FREE;

		broadcastCurrentState();
	}

	/**
	 * Sends the state as an Integer, or -1 while availability is off. Example: available and
	 * DIRECT_OUT sends 2; unavailable sends -1. A free, available panel also sends an autopong
	 * PONG on the PM topic.
	 */
	private void broadcastCurrentState() {
		int intercomState = -1;

		if (available) {
			intercomState = state;
		}

		Properties props = new Properties();
		props.put("value", new Integer(intercomState));

		try {
			broadcastMessage("state", props);
		} catch (Exception ex) {
			Logger.error("[Intercom] FAILED to broadcast state message.",
					ex);
		}

		if (isAvailable()) {
			try {
				props = new Properties();
				props.put("autopong", "");
				props.put("appType", BROADCAST_TOPIC);
				// Calls broadcastManager directly; a null manager or a failed send is absorbed by
				// the empty catch.
				broadcastManager.broadcastMessage("PM", "PONG", props);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sends -1 as a String, which peers read as occupied since it is not "0".
	 */
	private void broadcastUnavailable() {
		if (broadcastManager == null) {
			return;
		}

		Properties props = new Properties();
		props.put("value", "-1");

		try {
			broadcastMessage("state", props);
		} catch (Exception ex) {
			Logger.error(
					"[Intercom] FAILED to broadcast state message.", ex);
		}
	}

	/**
	 * Ends the current call, ignoring errors from terminate, and forces FREE without announcing
	 * the state.
	 */
	private synchronized void destroyCurrentCall() {
		if (currentCallInfo != null) {
			try {
				currentCallInfo.getCall().terminate();
			} catch (Exception ex) {
			}
		}
		currentCallInfo = null;
		state = STATE_FREE;
	}

	// HTTP

	private void registerBroadcastServlet() {
		broadcastServlet = new BroadcastServlet();

		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.registerServlet("/intercom", broadcastServlet, null,
						null);
			} catch (Exception ex) {
				Logger.error(
						"[Intercom] FAILED to register intercom servlet", ex);
			}
		}
	}

	/**
	 * Unregisters the "/intercom" path, then clears and drops the servlet.
	 */
	private void unregisterBroadcastServlet() {
		HttpService httpService = getHttpService();
		if (httpService != null) {
			try {
				httpService.unregister("/intercom");
			} catch (Exception ex) {
				Logger
						.error("[Intercom] FAILED to unregister intercom servlet",
								ex);
			}
		}

		if (broadcastServlet != null) {
			broadcastServlet.reset();
			broadcastServlet = null;
		}
	}

	/**
	 * Returns null when no HttpService is registered; servlet setup and teardown then skip the
	 * HTTP step.
	 */
	private HttpService getHttpService() {
		ServiceReference httpRef = bc.getServiceReference(HttpService.class
				.getName());
		if (httpRef != null) {
			return (HttpService) bc.getService(httpRef);
		} else {
			return null;
		}
	}
}
