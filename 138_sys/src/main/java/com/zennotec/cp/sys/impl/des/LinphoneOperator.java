/*
 * Connects the DES service to the phone application container: it registers under "DES" for every
 * configured station IP, dials stations, turns incoming SIP calls and "ringing" messages into DES
 * sessions, and relays door, light, SOS and elevator commands. Each outgoing or incoming session
 * records an event in a 30-slot circular history. The fields last and next index that history, the
 * synchronized methods update it, and each change is persisted through Activator. When the video
 * window opens for an incoming call, a timer callback keeps taking automatic snapshots for the
 * newest event until autoSnapshot returns false.
 */
package com.zennotec.cp.sys.impl.des;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.impl.des.session.GenericDESSession;
import com.zennotec.cp.sys.impl.des.session.MsgDESIncomingSession;
import com.zennotec.cp.sys.impl.des.session.ShortDESSession;
import com.zennotec.cp.sys.impl.des.session.VoipDESIncomingSession;
import com.zennotec.cp.sys.impl.des.session.VoipDESSession;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

public class LinphoneOperator implements PhoneApplication, DESWrapper,
		TimerListener {
	/**
	 * Capacity of the circular history; once it is full, each new event evicts the slot at next,
	 * which is the oldest.
	 */
	private static final int HISTORY_LENGTH = 30;

	private final String appID = "DES";
	private final DESService desClient;
	private final PhoneApplicationContext pacContext;
	private final PhoneApplicationContainer pacContainer;
    private Timer timer;

    /**
     * Window in milliseconds within which a repeated incoming call from the same station reuses
     * the latest history event instead of adding one.
     */
    private final int RECALL_TIME;
    /**
     * SNAPSHOT_TIMEOUT is configured in seconds and stored in milliseconds, so a value of 2 gives
     * a 2000 ms delay between automatic snapshots.
     */
    public final int SNAPSHOT_COUNT;
    public final int SNAPSHOT_TIMEOUT;
    
	// history variables
	DESHistoryEventImpl[] history;
	/**
	 * Count of new history events, pushed to desClient after each increment or decrement.
	 */
	int newEventsNum;
	/**
	 * last is the slot of the newest event and next is the slot the next new event will fill; both
	 * are 0 when the history is empty.
	 */
	int last, next;

	
	/**
	 * Read once when the class loads from system properties; desDeactivated applies the
	 * des.inactive.* pair to the phone context.
	 */
	private static boolean DESACTIVE_EL =
		Boolean.valueOf(System.getProperty("des.active.el", "true")).booleanValue();
	private static boolean DESACTIVE_EC =
		Boolean.valueOf(System.getProperty("des.active.ec", "false")).booleanValue();
	private static boolean DESINACTIVE_EL =
		Boolean.valueOf(System.getProperty("des.inactive.el", "false")).booleanValue();
	private static boolean DESINACTIVE_EC =
		Boolean.valueOf(System.getProperty("des.inactive.ec", "true")).booleanValue();
	
	static public String getCallID(String peerID) {
		StringBuffer caller = new StringBuffer();
		boolean in = false;
		for (int i = 0; i < peerID.length(); i++) {
			char ch = peerID.charAt(i);
			switch (ch) {
				case '<':
				case '>':
					break;
				case '"':
					in = !in;
					break;
				default:
					if (!in) {
						caller.append(ch);
					}
			}
		}

		return caller.toString();
	}

	static public String getCallHost(String peerID) {
		return getCallHost(peerID, null);
	}

	static public String getCallHost(String peerID, Number id) {
		int ipEnd = peerID.length() - 1;
		char ch = peerID.charAt(ipEnd);
		while ((' ' == ch) || ('>' == ch)) {
			if (ipEnd > 0) {
				ipEnd--;
				ch = peerID.charAt(ipEnd);
			} else {
				break;
			}
		}

		int ipStart = 0;
		char startCh = peerID.charAt(0);
		while ((startCh != ':') && (ipStart < peerID.length())) {
			ipStart++;
			startCh = peerID.charAt(ipStart);
		}

		String newID = peerID.substring(ipStart + 1, ipEnd + 1);
		int colInd;
		if (-1 != (colInd = newID.indexOf(':'))) {
			newID = newID.substring(0, colInd);
		}

		int sepInd;
		if (-1 != (sepInd = newID.indexOf('@')) && id != null) {
			newID = id + newID.substring(sepInd);
		}
		
		return newID;
	}

	/**
	 * Parses the peer the same way as getCallHost without an id and tests whether the result
	 * starts with "30000000".
	 */
	static public boolean isGuardUnitID(String peerID) {
		int ipEnd = peerID.length() - 1;
		char ch = peerID.charAt(ipEnd);
		while ((' ' == ch) || ('>' == ch)) {
			if (ipEnd > 0) {
				ipEnd--;
				ch = peerID.charAt(ipEnd);
			} else {
				break;
			}
		}

		int ipStart = 0;
		char startCh = peerID.charAt(0);
		while ((startCh != ':') && (ipStart < peerID.length())) {
			ipStart++;
			startCh = peerID.charAt(ipStart);
		}

		String newID = peerID.substring(ipStart + 1, ipEnd + 1);
		int colInd;
		if (-1 != (colInd = newID.indexOf(':'))) {
			newID = newID.substring(0, colInd);
		}

		return newID.startsWith("30000000");
	}

	/**
	 * Each configuration child contributes a "*IP*" pattern, and these patterns are what the
	 * container registration uses to route calls here. The history array must exist before
	 * Activator.historyFromDB receives this instance, and registration and setDESWrapper come
	 * last, once all fields are set.
	 */
	public LinphoneOperator(PhoneApplicationContainer container,
			DESService des, Timer tm) throws Exception {
        timer= tm;
        desClient = des;
		ConfigNode root = desClient.getApplicationConfiguration().getConfig();
		String[] matches = new String[root.getChildrenCount()];
		for (int i = 0; i < matches.length; i++) {
			ConfigNode child = root.getChildAt(i);
			matches[i] = "*" + (String)child.getProperty("IP") + "*";

			if (Logger.isDebugOn()) {
				Logger.debug(i + " : " + matches[i]);
			}
		}

        // A missing SNAPSHOT_COUNT defaults to 1, and a missing SNAPSHOT_TIMEOUT defaults to 1
        // second, which is 1000 ms.
        Number val =(Number)root.getProperty("SNAPSHOT_COUNT");
        SNAPSHOT_COUNT = val != null? val.intValue() : 1;
        
        val =(Number)root.getProperty("SNAPSHOT_TIMEOUT");
        SNAPSHOT_TIMEOUT = 1000 * (val != null? val.intValue() : 1);
        
		pacContainer = container;

		val =(Number)root.getProperty("SHORT_RESET_TIMER");
		// SHORT_RESET_TIMER is in seconds; when it is absent the recall window is 3000 ms.
		RECALL_TIME = 1000 * (val!= null? val.intValue(): 3);

		history= new DESHistoryEventImpl[HISTORY_LENGTH];
		Activator.historyFromDB(this);
		pacContext = container.registerPhoneApplication(appID, this, matches);
		desClient.setDESWrapper(this);
	}

	public void release() {
		pacContainer.unregister(appID);
	}

	/**
	 * Only abnormal drops are reported, passing the peer IP to sessionAborted.
	 */
	public void dropSession(DESSession session, boolean normally) {
		if (!normally) {
			if (desClient != null) {
				desClient.sessionAborted(session.getPeerIP());
			}
		}
	}

	public void desActivated() {
	}

	/**
	 * Failures are logged rather than thrown, so deactivation always completes.
	 */
	public void desDeactivated() {
		try {
			pacContext.setEchoCancelerState(DESINACTIVE_EC);
			pacContext.setEchoLimiterState(DESINACTIVE_EL);
		} catch (Exception e) {
			Logger.error("Failed DES deactivate states update !", e);
		}
	}

	private void setEchoSettings(ConfigNode cn) {
	}

	public DESSession dialGuardUnit(String ip) throws Exception {
		return dial0(ip, true);
	}

	public DESSession dial(String ip) throws Exception {
		return dial0(ip, false);
	}

	/**
	 * The configuration is looked up with the IP as given, before any guard-unit rewrite, and that
	 * same original IP is passed to assignCall. A configured PORT is appended as ":port". A
	 * history event with direction -2 is recorded only when assignCall returns true. For TYPE 3 or
	 * 4 stations, the calling thread sleeps one second before the video window is shown.
	 */
	private DESSession dial0(String ip, boolean isGuardUnit) throws Exception {
		ConfigNode cfg = matchingConfig(ip);

		// guard unit calls all go to the same guard unit
		String origIP = ip;
		if (isGuardUnit) {
			ip = getGuardUnitIP(ip);
		}

		if (cfg != null) {
			Integer port = (Integer) cfg.getProperty("PORT");
			if (port != null) {
				ip += ":" + port;
			}

			setEchoSettings(cfg);
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Dialing: " + ip);
		}

		VoipDESSession session = new VoipDESSession(this);
		((GenericDESSession) session).assignCodes(cfg);

		VoipCall call = null;

		call = pacContext.call("sip:" + ip, session);

		if (session.assignCall(call, origIP)) {
			((GenericDESSession) session).assignEvent(getCurrentEvent(new DESHistoryEventImpl(
					LinphoneOperator.this, next, ip, -2, 0))); // dir: -2 out
		}

		// if it's an analog adapter dial let's show the video dialog
		if ( (getType(cfg) == 3) ||
			 (getType(cfg) == 4) ) {
			// give it some time to settle
			Thread.sleep(1000);
			desClient.showVideoWindow();
		}
		
		return session;
	}

	private static String getGuardUnitIP(String desIP) {
		String newID = desIP;
		int sepInd;
		if (-1 != (sepInd = newID.indexOf('@'))) {
			newID = newID.substring(sepInd + 1);
		}

		newID = "300000001@" + newID;
		return newID;
	}

	/**
	 * A call is accepted only when the caller's parsed host matches a configuration entry.
	 */
	public boolean handleIncomingCall(String from) {
		ConfigNode config = matchingConfig(getCallHost(from));
		return (config != null);
	}

	public void incomingCall(VoipCall call) {
		if (Logger.isDebugOn()) {
			Logger.debug("Incoming call" + call.getCallerId());
		}
		try {
			ConfigNode config = matchingConfig(getCallHost(call.getCallerId()));
			
			Number id=null;
			// Only TYPE 3 stations pass an ID to the session, defaulting to 0 when ID is missing;
			// for all other types, including an unmatched null config, id stays null.
			if (getType(config) == 3) {
				id = (Number) config.getProperty("ID");
				
				if (id == null) {
					id = new Integer(0); 
				}	
			}
		
			if (Logger.isDebugOn()) {
				Logger.debug("Creating session");
			}
			VoipDESIncomingSession session = new VoipDESIncomingSession(call, this, id);
			((GenericDESSession) session).assignCodes(config);
			((GenericDESSession) session).assignEvent(getCurrentEvent(new DESHistoryEventImpl(
					LinphoneOperator.this, next,
					getCallHost(call.getCallerId()), -1, 0))); // dir: -1 in
			// The session already carries its codes and its direction -1 history event when
			// desClient receives it; the call-state listener and auto answer are attached
			// afterwards.
			desClient.incomingDESSession(session);
			session.assignCallStateListener();
			session.autoAnswer(config);

			// if it's an analog adapter dial let's show the video dialog
			if ( (getType(config) == 3) ||
				 (getType(config) == 4) ) {
				// give it some time to settle
				Thread.sleep(1000);
				clientVideoWindowShow(-1); // dir: -1 incoming 
			}
			
			setEchoSettings(config);
		} catch (Exception e) {
			Logger.error("Failed creating session with: "
					+ e.getClass().getName(), e);
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Session established.");
		}
	}

	/**
	 * True only for a TYPE 3 or 4 station whose message ends with "ringing".
	 */
	public boolean isIncomingCallMessage(String from, String message) {
		ConfigNode config = matchingConfig(getCallHost(from));
		boolean isAnalog = false;
		if (config != null) {
			isAnalog = (getType(config) == 3) || 
					   (getType(config) == 4);		
		}

		return isAnalog && (message != null) && message.endsWith("ringing");
	}

	public boolean messageReceived(String from, String message) {
		if (Logger.isDebugOn()) {
			Logger.debug("Message Received from " + from + " Message: " + message);
		}
		
		boolean msgTaken = false;
		try {
			String callHost = getCallHost(from);
			ConfigNode config = matchingConfig(callHost);
			if ((config == null) || (message == null)) {
				return false;
			}

			// A "ringing" message opens a message-based incoming session and returns true. Any
			// other text is forwarded to desClient with the parsed host, and false is returned.
			if (message.endsWith("ringing")) {
				setEchoSettings(config);
				MsgDESIncomingSession session = new MsgDESIncomingSession(from,
						this);
				((GenericDESSession) session).assignCodes(config);
				((GenericDESSession) session).assignEvent(getCurrentEvent(new DESHistoryEventImpl(
						LinphoneOperator.this, next, getCallHost(from), -1, 0))); // dir: -1 in
				desClient.incomingDESSession(session);
				session.autoAnswer(config);
				msgTaken = true;
				if (Logger.isDebugOn()) {
					Logger.debug("Creating message session");
				}
			} else {
				clientMessageReceived(callHost, message);
			}

		} catch (Exception e) {
			Logger.error("Failed creating session with: "
					+ e.getClass().getName(), e);
		}

		if (Logger.isDebugOn()) {
			Logger.debug("Message Taken:" + msgTaken);
		}
		return msgTaken;
	}

	public String passwordRequested(VoipAccount account) {
		return null;
	}

	public void accountAuthenticated(VoipAccount account) {
	}

	public void authenticationFailed(VoipAccount account) {
	}

	private ConfigNode matchingConfig(String IP) {
		String callingId = null;

		int atIndex = IP.indexOf('@');
		// in case callerID is not null and valid - make it the intersection key
		// to search for in the config
		if (atIndex > -1) {
			callingId = IP.substring(0, atIndex);
			if (atIndex + 1 < IP.length()) {
				IP = IP.substring(atIndex + 1);
			}
		}

		ConfigNode root = desClient.getApplicationConfiguration().getConfig();
		for (int i = root.getChildrenCount() - 1; i >= 0; i--) {
			ConfigNode child = root.getChildAt(i);
			if ( (getType(child) == 3) ||
				 (getType(child) == 4) ) {
				
				// A TYPE 3 or 4 entry without an ID matches caller id "0".
				Number idInt = (Number) child.getProperty("ID");
				String ids = (null == idInt) ? "0" : idInt.toString();

				// found specific match - adapter and caller id
				if (IP.equals(child.getProperty("IP"))
						&& ids.equals(callingId)) {
					return child;
				}

				// last resort for a master adapter: a 9-character caller ID
				// starting with '3' is a guard unit
				if (callingId != null) {
					String idStr = callingId.toString();
					if ((getType(child) == 3)
							&& IP.equals(child.getProperty("IP"))
							&& idStr.length() == 9 && idStr.charAt(0) == '3') {
						return child;
					}
				}
			} else {
				if (IP.equals(child.getProperty("IP"))) {
					return child;
				}
			}
		}

		return null;
	}
	
	/**
	 * Any type except 3 or 4 opens the window; incomingCall passes -1.
	 */
	public void clientVideoWindowShow(int type) {
		if ( (type != 3) &&
		     (type != 4)) {
			desClient.showVideoWindow();
			
			// first auto snapshot if incoming
			if (null != history[last] && -1 == history[last].getDirection()) {
				try {
					if (history[last].autoSnapshot(desClient.getActiveCamera())) {
						timer.addNotifyListener(this, 5, 0, SNAPSHOT_TIMEOUT, last);
					}
				} catch (Exception ex) {
					Logger.error("Failed first auto snapshot capture", ex);
				}
			}
		}
	}
	
	void clientMessageReceived(String from, String msg) {
		desClient.messageReceived(from, msg);
	}

	public void clientDTMFReceived(char tone) {
		desClient.DTMFReceived(tone);
	}

	public void outgoingDESSessionAnswered() {
		desClient.outgoingDESSessionAnswered();
	}

	/**
	 * Each successful autoSnapshot schedules the next one after SNAPSHOT_TIMEOUT, so the chain for
	 * a slot ends when autoSnapshot returns false or throws.
	 */
	public void timer(int event) {
		try {
			if (history[event].autoSnapshot(desClient.getActiveCamera())) {
				timer.addNotifyListener(this, 5, 0, SNAPSHOT_TIMEOUT, event);
			}
		} catch (Exception ex) {
			Logger.error("Failed timer triggered auto snapshot for station: " + 
										  history[event].station, ex);
		}
	}

	public VoipAccount getVoipAccount() {
		return null;
	}

	/**
	 * getType(null) returns 1, so an IP with no matching configuration takes the ShortDESSession
	 * branch without a port. For TYPE 3 or 4 stations, the configured OPEN_DOOR_CODE is sent as a
	 * message to the unmodified IP.
	 */
	public void openDoor(String ip) {
		ConfigNode cfg = matchingConfig(ip);
		if ( (getType(cfg) == 3) ||
			 (getType(cfg) == 4) ) {
			try {
				String openDoorCode = (String) cfg.getProperty("OPEN_DOOR_CODE");
				pacContext.sendMessage(ip, openDoorCode);
			} catch (Exception ex) {
				Logger.error("Failed openDoor message to analog adapter !", ex);
			}			
		} else {
			if (cfg != null) {
				Integer port = (Integer) cfg.getProperty("PORT");
				if (port != null) {
					ip += ":" + port;
				}
			}
			ShortDESSession session = new ShortDESSession(ip, pacContext);
			((GenericDESSession) session).assignCodes(cfg); 
			session.openRelatedDoor();			
		}
	}

	public void switchLight(String ip) {
		ConfigNode cfg = matchingConfig(ip);
		if ( (getType(cfg) == 3) ||
			 (getType(cfg) == 4) ) {
			try {
				String switchLightCode = (String) cfg.getProperty("SWITCH_LIGHT_CODE");
				pacContext.sendMessage(ip, switchLightCode);
			} catch (Exception ex) {
				Logger.error("Failed switchLight message to analog adapter !", ex);
			}			
		} else {
			if (cfg != null) {
				Integer port = (Integer) cfg.getProperty("PORT");
				if (port != null) {
					ip += ":" + port;
				}
			}
			ShortDESSession session = new ShortDESSession(ip, pacContext);
			((GenericDESSession) session).assignCodes(cfg);
			session.switchRelatedLight();
		}
	}

	public void sendSOS(String ip) {
		try {
			pacContext.sendMessage(ip, "9");
		} catch (Exception ex) {
			Logger.error("Failed SOS message to analog adapter !", ex);
		}
	}

	public void requestElevator(String ip) {
		try {
			pacContext.sendMessage(ip, "5");
		} catch (Exception ex) {
			Logger.error("Failed request elevator message to analog adapter !", ex);
		}
	}

	/**
	 * Walks backwards from last, wrapping from 0 to 29, until it reaches an empty slot or has
	 * collected 30 events, so the result is ordered newest first; with last at 1 the order is 1,
	 * 0, 29, 28 and so on.
	 */
	public synchronized DESHistoryEvent[] getHistory() {
		Vector events = new Vector();

		for (int i = last; null != history[i] && events.size() < history.length; i = (i != 0?(i-1) : (history.length-1))) {
			events.add(history[i]);
		}

		return (DESHistoryEvent[]) events.
			toArray(new DESHistoryEvent[events.size()]);
	}

	/**
	 * The event is found by identity. Later entries up to last each shift one slot back, with
	 * their index updated and persisted. The freed slot is then persisted as an empty event.
	 */
	public synchronized void deleteHistoryEvent(DESHistoryEvent event) {
		int index = -1;
		for (int i = 0; i < history.length; i++) {
			if (history[i] == event) {
				index = i;
				break;
			}
		}
		
		if (index >= 0) {
			// move all others left/backward
			history[index].dropSnapshots();
			history[index].setNew(false,false);
			
			for (int i = index; i != last; i = (i+1) % history.length) {
				history[i] = history[(i+1) % history.length];
				history[i].index = i;
				
				Activator.updateDB(history[i]); // persist up to this point
			}
			((DESHistoryEventImpl)event).isValid = false;
			history[last] = null;
			Activator.updateDB(new DESHistoryEventImpl(last));
			
			history[last] = null;
			// Example with last at 4 and slot 2 deleted: slots 3 and 4 move to 2 and 3, slot 4 is
			// cleared, next becomes 4 and last becomes 3. If the previous slot is empty, the
			// history is empty and both indexes reset to 0.
			int prev =  (0 == last?(history.length-1) : (last-1));
			if (null != history[prev] ) {
				next = last;
				last =  prev;
			} else {
				// we dropped all from the list to the bottom - empty it
				last = next = 0;
			}
		}
	}

	public String takeSnapshot(NetworkCameraControl control) throws Exception {
		String path = null;
		// last is always at least 0; with an empty history there is no call to take it from.
		if (last >= 0 && null != history[last]) {
			path = history[last].manualSnapshot(control);
		}

		return path;
	}

	public void sendMessage(String uri, String message) throws Exception {
		pacContext.sendMessage(uri, message);
	}
	
	void incEvents() {
		newEventsNum++;
		desClient.historyEntriesChanged(newEventsNum);
	}

	void decEvents() {
		newEventsNum--;
		desClient.historyEntriesChanged(newEventsNum);
	}

	/**
	 * An incoming newest event for the same station that is younger than RECALL_TIME is reused.
	 * With the default 3000 ms window, a second ring 2000 ms after the first returns the existing
	 * event and stores nothing new.
	 */
	synchronized DESHistoryEventImpl getCurrentEvent(DESHistoryEventImpl newEvent) {
		DESHistoryEventImpl result = null;
		if (last >= 0 && null != history[last] &&
				newEvent.station.equals(history[last].station) &&
				(history[last].getDirection() == -1) && // this branching of code handles incoming calls only!
				(newEvent.time - history[last].time) < RECALL_TIME) {
			result = history[last];
		} else {
			// When the ring is full, the evicted event loses its snapshots and is marked invalid,
			// so later updatedHistoryEvent calls for it no longer write to the database.
			DESHistoryEventImpl evictedEvent = history[next]; // "next" points to free entry
			if (null != evictedEvent) {
				evictedEvent.dropSnapshots();
				evictedEvent.isValid = false;
				evictedEvent.setNew(false,false);
			}

			history[next] = newEvent;
			history[next].setNew(true, false);
	
			last = next;
			next = (next + 1) % history.length;
			
			result = newEvent;
			Activator.updateDB(result);
			newEvent = null; // just made sure it isn't locally used anymore
		}
		return result;
	}

	/**
	 * Events that were deleted or evicted have isValid false and are not persisted.
	 */
	public synchronized void updatedHistoryEvent(DESHistoryEventImpl event) {
		if (event.isValid) {
			Activator.updateDB(event);
		}
	}
	
	/**
	 * A null configuration and an entry without TYPE both count as type 1.
	 */
	private static byte getType(ConfigNode cfg) {
		if (cfg == null) {
			return (byte) 1;
		}
		Byte type = (Byte) cfg.getProperty("TYPE");
		return (type != null)? type.byteValue() : (byte) 1;
	}
	
	public PhoneApplicationContext getPhoneApplicationContext() {
		return pacContext;
	}
}
