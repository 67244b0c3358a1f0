package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.BackgroundPlayerInterrupter;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESGUI;
import com.zennotec.cp.app.des.DESServiceImpl;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.des.DESSession;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.des.DESTimerListener;
import com.zennotec.cp.app.impl.des.session.GenericDESSession;
import com.zennotec.cp.app.impl.des.session.MsgDESIncomingSession;
import com.zennotec.cp.app.impl.des.session.NullCallStateLister;
import com.zennotec.cp.app.impl.des.session.ShortDESSession;
import com.zennotec.cp.app.impl.des.session.VoipDESIncomingSession;
import com.zennotec.cp.app.impl.des.session.VoipDESSession;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class DESApplicationImpl
	extends ApplicationService
	implements
		DESApplication,
		TimerListener,
		ServiceListener,
		BackgroundPlayerInterrupter
{
	BundleContext bc;
	PhoneApplicationContainer pac;
	ServiceReference sRef;
	ServiceRegistration playerInterrupter;
	ServiceRegistration desServiceReg;
	
	DESStation[] stations;
	DESConfig desConfig;
	DESSession activeSession;
	
	boolean areIncomingCallsBlocked = false;
	boolean isLevelPushButtonScreenVisible = false;
	
	Object
		backgroundSyncRegistration = new Object(),
		historySync = new Object();
	
	long lastLevelPushButton = 0;
	
	static ApplicationLocalizer localizer;
	
	NullCallStateLister nullListener;
	public DESTimers timers; 
	public DataPointsImpl dps;
	
	/**
	 * History length
	 */
	private static final int HISTORY_LENGTH = 30;
	
	/**
	 * Timer event id used to hide the level push button screen.
	 */
	private static final int SHORT_TIMER_EVENT = Integer.MIN_VALUE;

	DESGUI gui;
	
	// Echo Limiter and Echo Canceler enable/disable
	private static boolean DESACTIVE_EL = Boolean.valueOf(System.getProperty("des.active.el", "true")).booleanValue();
	private static boolean DESACTIVE_EC = Boolean.valueOf(System.getProperty("des.active.ec", "false")).booleanValue();
	private static boolean DESINACTIVE_EL = Boolean.valueOf(System.getProperty("des.inactive.el", "false")).booleanValue();
	private static boolean DESINACTIVE_EC = Boolean.valueOf(System.getProperty("des.inactive.ec", "true")).booleanValue();
	
	
	/**
	 * Constructor.
	 */
	public DESApplicationImpl(ApplicationFactory app,BundleContext bc) {
		super("CP-DES",-1,app);
		areIncomingCallsBlocked = !getBoolean("STANDBY",Boolean.TRUE.booleanValue());
		this.bc = bc;
		nullListener = new NullCallStateLister();
		
		localizer = this.getLocalizer();
		
		timers = new DESTimers(this);
		dps = new DataPointsImpl(this);
		
		try{
			bc.addServiceListener(this,"(objectClass="+PhoneApplicationContainer.class.getName()+")");	
		}catch (InvalidSyntaxException e){	
		}
		sRef = bc.getServiceReference(PhoneApplicationContainer.class.getName());
		if (sRef!=null){
			pac = (PhoneApplicationContainer)bc.getService(sRef);
		}
	}

	/**
	 * Start application, called after configuration has been initialized
	 */
	protected void configurationInitted() {
		Number val;

		val = ((Number)root.getProperty("SNAPSHOT_COUNT"));
		// Missing settings default to a snapshot count of 1, a 1-second snapshot interval and a
		// 3-second recall time, with the values stored in ms.
		SNAPSHOT_COUNT = val != null ? val.intValue() : 1;
		
		val = ((Number)root.getProperty("SNAPSHOT_TIMEOUT"));
		SNAPSHOT_TIMEOUT = (val != null ? val.intValue() : 1)*1000;
		
		val = ((Number)root.getProperty("SHORT_RESET_TIMER"));
		RECALL_TIME = (val != null ? val.intValue() : 3)*1000;
		
		// The history ring is reset before it is reloaded from the DB; stations are read
		// afterwards.
		history = new DESHistoryEventImpl[HISTORY_LENGTH];
		newEventsNum = 0;
		Activator.historyFromDB(this);
		
		// the door-entry core runs once the DESService is there; registered before the systems
		// so that their registrations with the container come first
		if (desServiceReg == null) {
			desServiceReg = bc.registerService(DESService.class.getName(), new DESServiceImpl(this), null);
		}
		this.desConfig=DESStationImpl.getConfig(this.root,this,this.desConfig);
		this.stations=this.desConfig.stations;
		
	}
	
	public PhoneApplicationContext getPACContext(DESStation station){
		if (station !=null){
			return ((DESStationImpl)station).pacContext;
		}
		// A null station falls back to the first system's context, so desConfig must hold at least
		// one system.
		return desConfig.systems[0].pacContext;
	}
	
	boolean hasAnalogStation(){
		for (int i=0;i<this.stations.length;i++){
			if (this.stations[i].isAnalog()) return true;
		}
		return false;
	}
	
	/**
	 * Handles all AAS systems PAC registrations.
	 */
	void handlePACRegistration(){
		for (int i=0;i<desConfig.systems.length;i++){
			desConfig.systems[i].handlePACRegisration();
		}	
	}
	
	public void setBackgroundPlayerInterrupterActive(boolean active) {
		synchronized (backgroundSyncRegistration) {
			// This is idempotent: it registers or unregisters only when the state changes, and
			// runs under its own lock so concurrent toggles cannot register twice.
			if ((playerInterrupter != null) == active) {
				return;
			}
			if (active) {
				playerInterrupter = bc.registerService(
					BackgroundPlayerInterrupter.class.getName(), this, null);
			} else {
				playerInterrupter.unregister();
				playerInterrupter = null;
			}
		}
	}

	public DESStation[] getStations() {
		return stations;
	}

	public DESSession getActiveSession() {
		return activeSession;
	}

	/**
	 * Sets the gui handler for this application
	 */
	public DESGUI getGUIHandler() {
		return gui;
	}

	public void setGUIHandler(DESGUI gui) {
		this.gui = gui;
		if (gui != null && activeSession != null) {
			gui.incomingDESSession(activeSession);
		}
	}
	
	/**
	 * This method returns a caller ID from a less specified caller ID eventually
	 * containing extra user credentials and addresses etc.
	 * 
	 * 
	 * @param peerID
	 * 			The caller ID to be cleared
	 * @return
	 * 		The caller ID without any extra data.
	 */
	public static String getCallID(String peerID){
		// Finding caller ID 
		StringBuffer caller = new StringBuffer();
		boolean in = false;
		for (int i=0;i<peerID.length();i++){
			char ch = peerID.charAt(i);
			switch (ch){
				case '"':
					in = !in;
					break;
				case '<':
				case '>':
					continue;
				default:
					if (!in){
						caller.append(ch);
					}
			}
		}
		return caller.toString();
	}
	
	public static String getCallHost(String peerID){
		return getCallHost(peerID, null);
	}
	
	public static String getCallHost(String peerID, String id){
		int ipEnd = peerID.length()-1;
		char ch = peerID.charAt(ipEnd);
		
		// The check ipEnd>0 keeps the index in range on an input made only of spaces and '>'; an
		// empty peerID still throws, since charAt runs before the loop.
		while((' ' == ch || '>' == ch) && ipEnd>0)
		{
			ipEnd--;
			ch = peerID.charAt(ipEnd);
		}
		
		int ipStart = 0;
		ch = peerID.charAt(0);
		
		// If the string has no ':', ipStart reaches the length and charAt throws
		// StringIndexOutOfBoundsException, so callers must pass an ID that contains a scheme
		// separator.
		while (ch != ':' && ipStart<peerID.length()){
			ipStart++;
			ch = peerID.charAt(ipStart);
		}
		String newID = peerID.substring(ipStart+1,ipEnd+1);
		int colInd = newID.indexOf(':');
		if (colInd != -1){
			newID=newID.substring(0,colInd);
		}
		// lets see if callid is off the form guardunit@des
		int sepInd = newID.indexOf('@');
		if (sepInd != -1 && id != null){
			newID = id + newID.substring(sepInd);
		}
		return newID;
	}
	
	/**
	 * Returns true if the peerID is a guard unit
	 */
	public static boolean isGuardUnitID(String peerID,int stationType) {
		int ipEnd = peerID.length()-1;
		char ch = peerID.charAt(ipEnd);
		
		while((' ' == ch || '>' == ch) && ipEnd>0)
		{
			ipEnd--;
			ch = peerID.charAt(ipEnd);
		}
		
		int ipStart = 0;
		ch = peerID.charAt(0);
		
		while (ch != ':' && ipStart<peerID.length()){
			ipStart++;
			ch = peerID.charAt(ipStart);
		}
		String newID = peerID.substring(ipStart+1,ipEnd+1);
		int colInd = newID.indexOf(':');
		if (colInd != -1){
			newID=newID.substring(0,colInd);
		}
		return isGuardUnitStart(newID,stationType);
	}
	
	/**
	 * Type 3 expects IDs starting with '3' and type 2 expects IDs starting with '2'; any other
	 * type is never a guard unit. An empty id throws from charAt.
	 */
	public static boolean isGuardUnitStart(String id, int stationType) {
		if(stationType==3){
			return id.charAt(0)=='3';
		}else if(stationType==2){
			return id.charAt(0)=='2';
		}
		return false;
	}
	
	public void stopApp(){
		if (timers!=null){
			timers.release();
			timers=null;
		}
		
		if (dps!=null){
			dps.release();
			dps=null;
		}
		
		for (int i=0;i<desConfig.systems.length;i++){
			desConfig.systems[i].release();
		}
		
		if (desServiceReg != null) {
			desServiceReg.unregister();
			desServiceReg = null;
		}
		bc.removeServiceListener(this);
		if (sRef!=null){
			bc.ungetService(sRef);
			sRef = null;
		}
		
		bc=null;
		gui=null;
		pac = null;
		localizer=null;
		
		// Runs after bc is set to null; this is only fine when the interrupter is already
		// unregistered, otherwise unregister goes through the stored registration.
		setBackgroundPlayerInterrupterActive(false);
		super.stopApp();
	}

	public void deleteApp() {
		Activator.releaseDB();
		super.deleteApp();
	}

	/**
	 * Enables/disables this application's vwindow display on the currently
	 * active video view.
	 * 
	 * @param visible
	 *            If the vwindow should be visible or not
	 */
	public void showVWindow(boolean visible) {
		DESSession session = getActiveSession();
		if (session != null) {
			if (getActiveSession().getPeer().getStaticImage() != null) {
				// a static image is used instead, so skip this
				return;
			}
		}
		try {
			getPACContext(null).setVWindowVisible(visible);
		} catch (Exception e) {
			Logger.error("Cannot show vwindow", e);
		}
	}

	/**
	 * Notifies the application that a session has been dropped
	 * @param session The session which was dropped
	 * @param normally true if session was dropped with a SIP bye
	 */
	public void dropSession(GenericDESSession session, boolean normally) {
		if (!normally) {
			// dropped unexpectedly, inform GUI
			if (gui != null) {
				gui.sessionAborted();
			}
			
			timers.stopTimer();
			
			// Busy is shown only for an outgoing session that never got established and was not
			// hung up by the user.
			if (activeSession instanceof VoipDESSession && 
				!activeSession.isEstablished() && 
				!((VoipDESSession)activeSession).manualTerminate)
			{
				// error ocured in the des call, we need to show the busy indicator 
				showBusyIndication();
			}
		}
		
		// Sound channels are reset on every drop, normal or not, before the session is cleared.
		session.resetSoundChannels();

		// a session has been dropped, stop level push button and incoming call
		// handling
		setBackgroundPlayerInterrupterActive(false);

		activeSession = null;
	}
	
	/**
	 * Display the busy indication on idle screen and post a notification.
	 */
	void showBusyIndication(){
		if (gui!=null){
			gui.showBusyIndication();	
		}
		
		if(Activator.sysNotif != null){
			Activator.sysNotif.postInfo("CP-DES","Busy.Station");
		}
	}
	
	/**
	 * Notify the Application that the DES has been activated.
	 */
	public void desActivated() {
	}

	/**
	 * Notify the Application that the DES has been Deactivated.
	 */
	public void desDeactivated() {
		try{
			getPACContext(null).setEchoCancelerState(DESINACTIVE_EC);
			getPACContext(null).setEchoLimiterState(DESINACTIVE_EL);
		}catch (Exception e) {
			Logger.error("Failed DES deactivate states update !",e);
		}
	}

	/**
	 * Asks the GUI application to dial a guard unit for a specific video door
	 * station.
	 * 
	 * @param station
	 *            The video door station for which to dial a guard unit for
	 * @throws Exception
	 *             if any problem occured trying to perform the specified call
	 */
	public void dialGuardUnit(DESStation station) throws Exception {
		dial0(station, true);
	}
	
	/**
	 * Asks the GUI application to dial a video door station.
	 * 
	 * @param station
	 *            The video door station to perform call to
	 * @throws Exception
	 *             if any problem occured trying to perform the specified call
	 */
	public void dial(DESStation station) throws Exception {
		dial0(station, false);
	}
	
	/**
	 * Performs call to the specified video door station (dial information is from station param)
	 * If guard unit dial is enabled, a guard unit will be dialled with the specified peer
	 * if possible. 
	 * @param station
	 *            The video door station to perform call to
	 * @throws Exception
	 *             if any problem occured trying to perform the specified call
	 */
	private void dial0(DESStation station, boolean isGuardUnit) throws Exception {
		try {
			String ip = station.getSIPAddress(); 
			if(isGuardUnit){
				// get guard unit address instead if possible
				ip = getGuardUnitIP(ip, station.getGuardUnitID());
			}
			if (station.getPort() != -1) {
				ip = ip + ":" + station.getPort();
			}
			// The guard unit flag is recomputed from the final dial string, so a plain dial whose
			// address starts with the type digit is also treated as a guard unit call, and a guard
			// unit dial whose ID does not start with it is not.
			isGuardUnit = isGuardUnitStart(ip, station.getType());

			if (Logger.isDebugOn()) {
				Logger.debug("Dialing: "+ip);
			}
			
			VoipDESSession session = 
				new VoipDESSession(this, station);
				
			VoipCall call = null;
			
			call = getPACContext(station).call("sip:" + ip, session);
			
			// A history event is only created when the call was assigned, but the session still
			// becomes active either way.
			if (session.assignCall(call)) {
				((GenericDESSession)session).assignEvent(getCurrentEvent(
					new DESHistoryEventImpl(this, next, ip, -2, 0)));
			}
			
			activeSession = session;
			
			if (station.isAnalog()) {				
				// For analog stations this waits one second before showing the video and before
				// checking whether the line was found busy.
				Thread.sleep(1000);
				if (gui!=null){
					if(!((GenericDESSession)session).isBroken()){
						gui.showVideoWindow();
					}
				}
			}
			
			// A broken session is reported as busy and returns before answer and before any timer
			// starts, leaving activeSession set to it.
			if (((GenericDESSession)session).isBroken()){
				showBusyIndication();
				return;//busy has been detected
			}
			
			((GenericDESSession)session).isGuardUnit = isGuardUnit;
			
			// always answer
			session.answer();
			
			if (isGuardUnit) {
				timers.startTimer(3, ((GenericDESSession)session).getPeer().getRingingTimeout());
				dps.sendGuardUnit(station);
			} else {
				timers.startTimer(3, ((GenericDESSession)session).getPeer().getMonitoringTimeout());
			}
			
		} catch (Exception e) {
			// Busy is only shown on failure while incoming calls are blocked; the exception is
			// always rethrown to the caller.
			if(areIncomingCallsBlocked){
				showBusyIndication();
			}
			throw e;
		}
	}
	
	/**
	 * Given the address to a video door station and the id of the guard unit,
	 * this method will create an URL to that guard unit.
	 * 
	 * Example:
	 * Video door station address is 192.168.1.123
	 * A guardid = 2123
	 * 
	 * The guardUnitIP will become: 2123@192.168.1.123
	 * 
	 * If however the actual address was for example in the form of
	 * 4123$des@192.168.1.123
	 * Only the part after the '@' will be kept as host part. Thus
	 * making the guardUnitIP 2123@192.168.1.123 and not 2123@4123$des@192.168.1.123
	 * 
	 * @param desIP The address of the video door station
	 * @param id The id of the guard unit
	 * @return guardUnitIP The address to the guard unit for this station address
	 */
	private static String getGuardUnitIP(String desIP, String id) {
		int sepInd = desIP.indexOf('@');
		if (sepInd != -1) {
			desIP = desIP.substring(sepInd+1);
		}
		desIP = id +'@'+desIP;
		return desIP;
	}
	
	
	/**
	 * Checks if this message should be taken by the Application.
	 * @param from the caller ID
	 * @return If this call should be taken by the Application.
	 */
	public boolean handleIncomingCall(String from){
		DESStation station = matchingStation(DESApplicationImpl.getCallHost(from));
		return station!= null;
	}

	/**
	 * Notifies the application that an incoming call has been received.
	 * Only accepts message from Video Door Stations.
	 * 
	 * @param call
	 *            The newly created incoming call.
	 */
	public void incomingCall(VoipCall call) {
		if (Logger.isDebugOn()) {
			Logger.debug("Incoming call" + call.getCallerId());
		}
		
		DESSession currentSession = activeSession;
		if (currentSession != null) {
			if (Logger.isDebugOn()) {
				Logger.debug("active session, will be dropped: " +
					currentSession.getPeer().getName());
			}
			
			// if the cp is currently handling some call
			((GenericDESSession)currentSession).forceTerminate();
		}
		
		try {
			DESStation station = matchingStation(getCallHost(call.getCallerId()));

			String id = null;// for now be blank for our stations

			// Only type 3 stations pass their ID to the session; others pass null. If no station
			// matches, station is null and the call reaches the catch block and is only logged.
			if(station.getType() == DESStation.WELCOME8_STATION_TYPE){
				id = station.getID(); 
			}
			
			if (Logger.isDebugOn()) {
				Logger.debug("Creating session");
			}
			
			// When blocked, the call is given a no-op state listener before it is terminated so
			// termination events are not handled, and the listener is cleared afterwards.
			if (areIncomingCallsBlocked) {
				call.setCallStateListener(nullListener);
				call.terminate();
				call.setCallStateListener(null);
			}else{
				VoipDESIncomingSession session = new VoipDESIncomingSession(
						call, this, id, station);
				
				((GenericDESSession)session).assignEvent(getCurrentEvent(
					new DESHistoryEventImpl(this, next, getCallHost(call.getCallerId()), -1, 0)));
				
				activeSession = session;
	
				// An incoming session hides the level push button screen and cancels its pending
				// hide timer so that timer cannot fire later against the new call.
				if (isLevelPushButtonScreenVisible) {
					Activator.timer.removeListener(this, SHORT_TIMER_EVENT);
					isLevelPushButtonScreenVisible = false;
					if (gui != null) {
						gui.setLevelPushButtonScreenVisible(false);
					}
				}
				
				if (gui != null) {
					gui.incomingDESSession(session);
				}
				
				timers.startTimer(2, ((GenericDESSession)session).getPeer().getRingingTimeout());
				
				session.assignCallStateListener();
				session.autoAnswer(station);//auto-answer will take care if needed
	
				//for analog guardUnits let's show the monitor 
				if(station.isAnalog()){
					
					// Waits one second so the video window exists before it is shown for analog
					// stations.
					Thread.sleep(1000); //just to get the window
					clientVideoWindowShow(-1);
					
				}
			}
			
		} catch (Exception e) {
			Logger.error("Failed creating session with: "+e.getClass().getName(), e);
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("Session established.");
		}
	}

	public boolean isIncomingCallMessage(String from, String message) {
		DESStation station = matchingStation(getCallHost(from));
		boolean isAnalog = false;
		if (station != null) {
			isAnalog = station.isAnalog();
		}
		return isAnalog && (message != null) && message.endsWith("ringing");
	}
	/**
	 * Notifies this GUI application of a received message.
	 * 
	 * @param from
	 *            The originator of the received message.
	 * @param message
	 *            The received message. For analog ones a ringing message
	 *            starts an incoming session.
	 * @return true if the message was taken by the application
	 */
	public boolean messageReceived(String from, String message) {
		if (Logger.isDebugOn()) {
			Logger.debug("Message Received from " + from +" Message: " + message);
		}
		boolean msgTaken = false;
		try{
			String callHost = getCallHost(from);
			DESStation station = matchingStation(callHost);
			// Returns false before creating anything when the sender matches no station or there
			// is no message.
			if(station == null || message == null){ //if no match or no message it is not our call
				return false;
			}
			if(message.endsWith("ringing")){
				MsgDESIncomingSession session = new MsgDESIncomingSession(from, station, this);
	
				((GenericDESSession)session).assignEvent(getCurrentEvent(
					new DESHistoryEventImpl(this, next, getCallHost(from), -1, 0)));
				
				activeSession = session;
				msgTaken = true;
				// When blocked, the message session is still created and recorded in history but
				// expires immediately.
				if(areIncomingCallsBlocked()){
					activeSession.expire();
				}else{
					if (isLevelPushButtonScreenVisible) {
						Activator.timer.removeListener(this, SHORT_TIMER_EVENT);
						isLevelPushButtonScreenVisible = false;
						if (gui != null) {
							gui.setLevelPushButtonScreenVisible(false);
						}
					}
					
					if (gui != null) {
						gui.incomingDESSession(session);
					}
					
					timers.startTimer(2, ((GenericDESSession)session).getPeer().getRingingTimeout());
					session.autoAnswer(station);//auto-answer will take care if needed
					
					if (Logger.isDebugOn()) {
						Logger.debug("Creating message session");
					}
					
				}

			}else{
				// not time for incoming session yet, let's look at the message
				clientMessageReceived(callHost, message);		
			}
		} catch (Exception e) {
			Logger.error("Failed creating session with: "+e.getClass().getName(), e);
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("Message Taken:"+msgTaken);
		}
		
		return msgTaken;
	}
	
	/**
	 * Given a peerID, this method will search all available video door stations
	 * and return the station matching that id if possible.
	 * 
	 * @param IP
	 * 			The id to match.
	 * 
	 * @return station
	 * 			the videodoor station matching the input id.
	 *          null if no match could be made
	 */
	DESStation matchingStation(String IP){
		
		//check if this is a guard unit
		String callingId = null;
		
		// A user part before '@' is split off as the calling ID; if the '@' is the last character,
		// the IP keeps the trailing '@' and so matches no station.
		int n = IP.indexOf('@'); //if it has an @ it might be guardUnit call
		
		if (n>-1) { //then we have found an ID to use
			callingId = IP.substring(0, n);
			if((n+1)<IP.length()) 
				IP = IP.substring(n+1);
		}
		
		// Stations are scanned from the last to the first, so when several stations share an
		// address the highest index wins.
		for(int i = (stations.length-1); 0 <= i; i-- ) {
			if(stations[i].isAnalog()){
				// An analog station matches its own ID exactly; callingId may be null here, and
				// getID() must not return null or equals throws.
				if(IP.equals(stations[i].getIPAddress()) && (stations[i].getID()).equals(callingId)){
					return stations[i];	
				}else if(callingId != null){ // if this is a guard unit from another device
					String idStr = callingId.toString();
					
					// An analog station of type 3 or 2 also accepts any 9-character calling ID at
					// the same IP that starts with its type digit, which covers guard units from
					// other devices.
					if( stations[i].getType() == DESStation.WELCOME8_STATION_TYPE &&
						IP.equals(stations[i].getIPAddress()) && 
						idStr.length() == 9 &&
						idStr.charAt(0) == '3') return stations[i];	
					
					if( stations[i].getType() == DESStation.WELCOMEM_STATION_TYPE &&
						IP.equals(stations[i].getIPAddress()) && 
						idStr.length() == 9 &&
						idStr.charAt(0) == '2') return stations[i];
				}					
			}
			else if(IP.equals(stations[i].getIPAddress())){
				return stations[i];
			}
		}
		return null;
	}

	/** 
	 * Shows the video window on the currently active view filling the
	 * complete screen with the video, and starts the automatic snapshots
	 * for an incoming event.
	 * 
	 * @param type
	 *            The session type; types 1 and 3 show nothing.
	 */
	public void clientVideoWindowShow(int type) {
		// Negative types such as -1 from incomingCall show the window; snapshots start only when
		// the newest history event is incoming.
		if (type != 3 && type != 1){
			if (gui != null) {
				gui.showVideoWindow();
			}
			
			//if the session is an incoming one
			if (-1 == history[last].getDirection()) {
				try {
					if (history[last].autoSnapshot(getActiveCamera())) {
						// Schedules a follow-up snapshot after SNAPSHOT_TIMEOUT ms, using the
						// history slot as the event id; timer() handles it and keeps rescheduling
						// while autoSnapshot returns true.
						Activator.timer.addNotifyListener(this,
							5, 0, SNAPSHOT_TIMEOUT, last);
					}
				} catch (Exception e) {
					Logger.error("Failed first auto snapshot capture", e);
				}
			}
		}
	}

	void clientMessageReceived(String from, String msg) {
		if (msg != null && msg.length() > 0) {
			checkLevelPushButton(matchingStation(from), msg.charAt(0));
			checkRingRequest(matchingStation(from), msg.charAt(0));
		}
	}

	/**
	 * Notifies this application that a tone has been played to the client and received it correctly
	 * @param tone dtmf tone character
	 */
	public void clientDTMFReceived(char tone) {
		// messages only received from currently active session
		if (activeSession != null) {
			checkLevelPushButton(activeSession.getPeer(), tone);
			checkRingRequest(activeSession.getPeer(), tone);
		}
	}
	
	/**
	 * Checks if the char c is a level push button indication char, if so, then
	 * display the levelpushbutton screen if no call is in progress, or send
	 * locking tone if a call is in progress
	 * 
	 * @param station
	 *            The station whom caused this event
	 * @param c
	 *            the char to check
	 */
	void checkLevelPushButton(DESStation station, char c) {
		if (station != null && c == '8') {
			handleLevelPushButton(station);
		}
	}
	
	/**
	 * Performs a Analog ring if and only if the tone is '0'
	 * and incoming call or message session
	 */
	void checkRingRequest(DESStation station, char c) {
		switch(c){
			case '0':
				break;
			default:
				return;
		}
		
		if(activeSession!= null 
				&& ( activeSession instanceof VoipDESIncomingSession || activeSession instanceof MsgDESIncomingSession)){
			GenericDESSession session = (GenericDESSession)(activeSession);
			if (! session.isEstablished()){
				timers.startTimer(2, session.getPeer().getRingingTimeout());
				session.doRing();
			}
		}
	}
	
	/**
	 * Handles a level push button tone sent by DES.
	 */
	void handleLevelPushButton(DESStation station) {
		// Presses less than 600 ticks apart are ignored, and lastLevelPushButton is only updated
		// for presses that pass the filter.
		if ((Time.getTick() - lastLevelPushButton) < 600) {
			// filter levellock events under 0.6 seconds apart
			return;
		}
		lastLevelPushButton = Time.getTick();

		if (gui != null) {
			gui.levelPushButtonPressed(station);
		}
		
		if (activeSession == null) {
			// currently no call in progress, display levelpushbutton screen
			// if one is available
			isLevelPushButtonScreenVisible = true;
			if (gui != null) {
				gui.setLevelPushButtonScreenVisible(true);
			}
			
			String ringTone = station.getRingtone();
			
			if (ringTone != null) {
				// The ringtone is not restarted while one is already playing, so notifications in
				// progress are not cut off.
				if (!Activator.soundFactory
					.getChannelInstance("ringtone")
					.isPlaying()) {
					// only change ringtone if we are not playing a ringtone
					// right now (notifications might be disturbed
					// otherwise)
					this.setBackgroundPlayerInterrupterActive(true);
					Activator.soundFactory.setActive("CP-DES", "ringtone");
					Activator.soundFactory
						.getChannelInstance("ringtone")
						.playSoundFile(
							ringTone,
							-3,
							new SoundChannel.SoundPlayerCallback() {
					
								/**
								 * Invoked when playback is stopped
								 */
								public void playingStopped() {
									isLevelPushButtonScreenVisible = false;
									if (gui != null) {
										gui.setLevelPushButtonScreenVisible(false);
									}
									
									if (activeSession == null) {
										Activator.soundFactory.setActive("CP-DES", null);
										setBackgroundPlayerInterrupterActive(false);
									}
								}
				
					});
				}
			} else {
				// if the default ringtone is selected, do not play anything, we
				// only turn on the screen for the RECALL_TIME interval
				Activator.timer.addNotifyListener(this, 5, 0, RECALL_TIME, SHORT_TIMER_EVENT);
			}
		} else if (activeSession instanceof VoipDESSession || activeSession.isEstablished()) {
			// session has already been established, make door locking tone or
			// sound a sound during a call
			String ringTone = activeSession.getPeer().getRingtone();
			
			if (ringTone != null) {
				if (!Activator.soundFactory
					.getChannelInstance("ringtone")
					.isPlaying()) {
					Activator.soundFactory.setActive("CP-DES",
						"ringtone");
					Activator.soundFactory
						.getChannelInstance("ringtone")
						.playSoundFile(
							ringTone,
							-1,
							new SoundChannel.SoundPlayerCallback() {

								/**
								 * Invoked when playback is stopped
								 */
								public void playingStopped() {
									// Audio returns to the communication channel only if the
									// session survived the tone.
									if (activeSession != null) {
										Activator.soundFactory
											.setActive("CP-DES",
												"communication");
									}
								}
					
					});
				}
			}
		}
	}

	/**
	 * Perform some DES-related action when an outgoing call is answered.
	 */
	public void outgoingDESSessionAnswered() {
		if(gui != null){
			gui.outgoingDESSessionAnswered();	
		}
		// Guard units and welcome M peers always get a call timeout after answer.
		if (activeSession.isGuardUnit() || activeSession.getPeer().isIndoorWelcomeM()) {
			// always times out on a call gui screen for guard units and welcome M's
			timers.startTimer(3, activeSession.getPeer().getCallTimeout());
		}
	}
	
	public void timer(int event) {
		
		// SHORT_TIMER_EVENT is Integer.MIN_VALUE so it can never clash with a history slot index
		// of 0 to 29 used by snapshot timers.
		if (event == SHORT_TIMER_EVENT) {
			isLevelPushButtonScreenVisible = false;
			if (gui != null) {
				gui.setLevelPushButtonScreenVisible(false);
			}
		}else {
			
			try {
				if(history[event].autoSnapshot(getActiveCamera())){
					Activator.timer.addNotifyListener(this, 5,
						0, SNAPSHOT_TIMEOUT, event);
				}
			} catch (Exception e) {
				Logger.error("Failed timer triggered auto snapshot for station: "+history[event].station, e);
			}
		}
	}
	

	private NetworkCameraControl getActiveCamera() {
		return gui == null ? null : gui.getActiveCamera();
	}
	
	/**
	 * Opens the door for the specified station peer.
	 */
	public void openDoor(DESStation station) {
		openDoor(station, true);
	}
	
	/**
	 * Method for sending open door command to a station, set the parameter to what code shall be send
	 * @param station The querried station
	 * @param sendDP This boolean can be used to decide that we are to send a Data Point with this event, use it for new command
	 */
	void openDoor(DESStation station,boolean sendDP) {
		// Inside the session with this station, the session sends the command; otherwise audio
		// stations get a short SIP session and analog ones a raw message.
		if (activeSession != null && activeSession.getPeer() == station) {
			// if we have a current session with station which needs to open
			// the gate we do that
			((GenericDESSession)activeSession).openRelatedDoor(sendDP);
		} else {
			// if not and station is audio des we do that
			if(!station.isAnalog()){
				String ip = station.getSIPAddress();
				if (station.getPort() != -1) {
					ip = ip + ":" + station.getPort();
				}
				ShortDESSession session = new ShortDESSession(this, ip, getPACContext(station), station);
				session.openRelatedDoor(sendDP);
			} else {
				// if analog, we send raw message
				try {
					getPACContext(station).sendMessage(station.getSIPAddress(), station.getOpenDoorCode());
					
					if (sendDP) {
						dps.sendDoorOpen(station);
					}
				} catch (Exception e) {
					Logger.error("Failed openDoor message to analog adapter !", e);
				}
			}
		}
	}

	public void switchLight(DESStation station) {
		switchLight(station, true);
	}
	
	void switchLight(DESStation station, boolean sendDP){
		if (activeSession != null && activeSession.getPeer() == station) {
			((GenericDESSession)activeSession).switchRelatedLight(sendDP);
		} else {
			if(!station.isAnalog()){
				String ip = station.getSIPAddress();
				if (station.getPort() != -1) {
					ip = ip + ":" + station.getPort();
				}
				ShortDESSession session = new ShortDESSession(this, ip, getPACContext(station), station);
				session.switchRelatedLight(sendDP);
			} else {
				try {
					getPACContext(station).sendMessage(station.getSIPAddress(), station.getSwitchLightCode());
					if (sendDP) {
						dps.sendSwitchLight(station);
					}
				} catch (Exception e) {
					Logger.error("Failed switchLight message to analog adapter !", e);
				}
			}
		}
	}

	public void sendSOS(DESStation station) {
		sendSOS(station, true);
	}
	
	void sendSOS(DESStation station, boolean sendDP){
		if (activeSession != null && activeSession.getPeer() == station) {
			((GenericDESSession)activeSession).sendSOS(sendDP);
		} else {
			try {
				// The SOS code "9" and the elevator code "5" are sent as raw messages to any
				// station outside a session, whether analog or not.
				getPACContext(station).sendMessage(station.getSIPAddress(), "9");
				if (sendDP) {
					dps.sendSOS(station);
				}
			} catch (Exception e) {
				Logger.error("Failed SOS message to analog adapter !", e);
			}
		}
	}

	public void requestElevator(DESStation station) {
		requestElevator(station, true);
	}
	
	void requestElevator(DESStation station, boolean sendDP) {
		if (activeSession != null && activeSession.getPeer() == station) {
			((GenericDESSession)activeSession).requestElevator(sendDP);
		} else {
			try {
				getPACContext(station).sendMessage(station.getSIPAddress(), "5");
				if (sendDP) {
					dps.sendRequestElevator(station);
				}
			} catch (Exception e) {
				Logger.error("Failed request elevator message to analog adapter !", e);
			}
		}
	}
	static byte[] buffer = new byte[1024];
	
	DESHistoryEventImpl[] history;
	int newEventsNum;
	private int RECALL_TIME;
	public int SNAPSHOT_COUNT;
	public int SNAPSHOT_TIMEOUT;
	
	int last, next;
	
	public void switchToMonitoringTimeout() {
		if (activeSession != null) {
			int currentRemainingTime = timers.getRemainingTime();
			int newTimer = activeSession.getPeer().getMonitoringTimeout();
			
			// The timer is only ever extended, never shortened, by switching to the monitoring
			// timeout.
			if (currentRemainingTime < newTimer) {
				// only restart timer if new time to live is greater than what
				// was previously there
				timers.startTimer(1, newTimer);
			}
		}
	}

	public DESHistoryEvent[] getHistory() {
		synchronized (historySync) {
			Vector eventList = new Vector();
			int i;
			// Walks the ring backwards from the newest entry, wrapping from 0 to the end, and
			// stops at the first empty slot or once every slot is taken, so a full ring of 30
			// yields all 30 newest-first without looping forever.
			for (i = last; history[i] != null && eventList.size() < history.length; i = (i == 0) ? history.length-1 : i-1) {
				eventList.add(history[i]);
			}
			
			return (DESHistoryEvent[])eventList.toArray(
				new DESHistoryEvent[eventList.size()]);
		}
	}

	public void deleteAllHistoryEvents() {
		synchronized (historySync) {
			Activator.releaseDB();
			history = new DESHistoryEventImpl[HISTORY_LENGTH];
			newEventsNum = 0;
			last = 0;
			next = 0;
			
			if (gui != null) {
				gui.historyEntriesChanged();
			}
		}
	}

	public void deleteHistoryEvent(DESHistoryEvent event) {
		synchronized(historySync) {
			// find ind of history event
			int ind, i;
			// Matches by identity, not equals, so only the exact event object handed out by
			// getHistory is found; if it is absent nothing is removed but the GUI is still
			// notified.
			for (i = 0, ind = -1; i < history.length; i++) {
				if (history[i] == event) {
					ind = i;
					break;
				}
			}
			
			if (ind >= 0) {
				// we found the history event, delete it
				history[ind].dropSnapshots();
				history[ind].setNew(false, false);
				
				// Shifts every entry after the deleted one down by one slot, wrapping modulo the
				// length, and rewrites each moved entry's index and DB record; this stops when it
				// reaches last, leaving last as the now-duplicated tail.
				for (i = ind; i != last; i = (i+1)%history.length) {
					history[i] = history[(i+1)%history.length];
					history[i].index = i;
					Activator.updateDB(history[i]);
				}
				// The deleted event is invalidated and the old tail slot cleared, and a placeholder
				// event carrying only that index is written so the DB row for that slot is emptied as well.
				((DESHistoryEventImpl)event).isValid = false;
				history[last] = null;
				//removing from DB the last event
				Activator.updateDB(new DESHistoryEventImpl(last));
				history[last] = null;
				// If the slot before the old tail still holds an entry, it becomes the newest and
				// the freed slot becomes the next insert position; otherwise the ring is empty and
				// both pointers reset to 0.
				int prev = (0 == last ? history.length-1 : last-1);
				if (history[prev] != null) {
					next = last;
					last = prev;
				} else {
					last = 0;
					next = 0;
				}
			}
			
			if (gui != null) {
				gui.historyEntriesChanged();
			}
		}
	}
	

	public String takeSnapshot() throws Exception {
		String path = null;
		if (last>=0 && activeSession != null) {
			path = history[last].manualSnapshot(getActiveCamera());
		}
		return path;
	}
	
	/**
	 * Increase unseen events and update GUI
	 */
	void incEvents() {
		newEventsNum++;
		if (gui != null) {
			gui.newHistoryEntriesChanged(newEventsNum);
		}
	}
	
	/**
	 * Decrease unseen events and notify GUI
	 */
	void decEvents() {
		newEventsNum--;
		if (gui != null) {
			gui.newHistoryEntriesChanged(newEventsNum);
		}
	}

	/**
	 * Gets the DESHistoryEvent that corresponds to the input event.
	 * This method will possibly add the input event to the history array if 
	 * permitted. It is not certain that the input event gets added.
	 * 
	 * <p>
	 * The last event is reused if it is an incoming event from the same
	 * station and less than RECALL_TIME has passed since it; otherwise
	 * the input event is added to the history array.
	 * </p>
	 * @param newEvent
	 * The event to be added if permitted
	 * @return result
	 * 		The resulting DESHistoryEvent
	 */
	DESHistoryEventImpl getCurrentEvent(DESHistoryEventImpl newEvent) {
		synchronized (historySync) {
			DESHistoryEventImpl result = null;
			// A new entry is created unless the newest one is an incoming event (direction -1)
			// from the same station less than RECALL_TIME ago; a repeated ring within that window
			// reuses the existing event instead of adding another.
			if(last < 0
					|| history[last] == null
					|| !newEvent.station.equals(history[last].station) 
					|| history[last].getDirection() != -1
					|| (newEvent .time-history[last].time) >= RECALL_TIME){
			
				// The slot at next holds the oldest entry once the ring is full, so it is evicted
				// here: its snapshots are dropped and it is marked invalid so later
				// updatedHistoryEvent calls no longer write it to the DB.
				DESHistoryEventImpl evictedEvent = history[next]; 
				if (evictedEvent != null) {
					evictedEvent.dropSnapshots();
					evictedEvent.isValid = false;
					evictedEvent.setNew(false, false);
				}
			
				history[next] = newEvent;
				history[next].setNew(true, false);
				last = next;
				// next advances modulo the array length, so with 30 slots an insert at slot 29
				// sets next to 0 and the ring overwrites from the start.
				next = (next + 1)%history.length;
				result = newEvent;
				Activator.updateDB(result);
				newEvent = null;
			}else {
				//the same station
				result = history[last];
			}
			
			if(gui != null) {
				gui.historyEntriesChanged();
			}
			return result;
	
		}
	}
	
	/**
	 * Updates the DB with fresh values from the supplied event.
	 * 
	 * This includes updating the actual event, it's index and each event snapshot
	 * paths.
	 * 
	 * @param event	the event to be updated in the DB
	 */
	
	public void updatedHistoryEvent(DESHistoryEventImpl event) {
		synchronized (historySync){
			if(event.isValid){
				Activator.updateDB(event);
			}
		}
	}
	
	
	/*************************** DATA PONITS RELATED ***************************/
	/**
	 * Used to handle requests.
	 * Request-handle handshake is implemented inside DataPointsImpl class.
	 * Some data points handle their own requests.
	 */
	public void handleRequest(int dpId, Object value) {
		dps.handleRequest(dpId, value);
	}

	public StateNode getState() {
		return null;
	}

	public void serviceChanged(ServiceEvent ev) {
		if (ev.getType() == ServiceEvent.REGISTERED){
			sRef = ev.getServiceReference();
			pac = (PhoneApplicationContainer)bc.getService(sRef);
			
			handlePACRegistration();
		}
		else if(ev.getType() == ServiceEvent.UNREGISTERING){
			bc.ungetService(sRef);
			pac = null;
			sRef = null;
		}
	}
	
	public void addTimerListener(DESTimerListener l) {
		timers.addTimerListener(l);
	}

	public void removeTimerListener(DESTimerListener l) {
		timers.removeTimerListener(l);
	}

	/**
	 * Turn on or off blocking of all incoming calls.
	 * @param isBlocked If true all incoming calls will be automatically terminated
	 */
	public void setIncomingCallsBlocked(boolean isBlocked) {
		// The data point is sent only on a real change; setIncomingCallsBlocked0 changes state
		// without sending it.
		if (areIncomingCallsBlocked == isBlocked) {
			return;
		}
			
		dps.sendBlockIncomingCalls(isBlocked);
		setIncomingCallsBlocked0(isBlocked);
	}
	
	public void setIncomingCallsBlocked0(boolean isBlocked) {
		if (areIncomingCallsBlocked == isBlocked) {
			return;
		}

		areIncomingCallsBlocked = isBlocked;
		// The stored STANDBY flag is the inverse of blocked.
		saveConfigProperty(new String[]{"CP-DES"},"STANDBY",isBlocked?Boolean.FALSE:Boolean.TRUE);
	}
	
	/**
	 * Checks if incoming calls are being blocked or not.
	 * @return blocked
	 * 		This destination IS blocking incoming messages IF true
	 */
	public boolean areIncomingCallsBlocked() {
		return areIncomingCallsBlocked;
	}
	
	
	/************************ EXPORT RELATED ************************/
	
	public void exportAllHistoryEvents(FSMount mount, String destinationPath) {
		
		DESHistoryEvent[] expHistory = history;
		
		if(expHistory.length == 0){
			//NO DES files to export
			unmount(mount);
			if(Activator.sysNotif != null){
				Activator.sysNotif.postWarning("CP-DES", "Export.Message.DES_NO_EXPORT");
			}
			return;
		}
		
		//Determine total size of the export files
		long totalSize = -1;
		for (int i = 0; i < expHistory.length; i++) {
			if(expHistory[i] != null){
				String[] snapshots = expHistory[i].getAllSnapshots(); 
				if (snapshots != null) {
					for (int j = 0; j < snapshots.length; j++) {
						File f = new File(snapshots[j]);
						if (f.exists()) {
							totalSize += f.length();
						}
					}
				}
			}
		}
		
		//handle if nothing to export
		if(totalSize == -1){
			// nothing to export
			unmount(mount);
			if(Activator.sysNotif != null){
				Activator.sysNotif.postWarning("CP-DES", "Export.Message.DES_NO_EXPORT");
			}
			return;
		}
		
		//Determine free space
		long freeSpace = -1;
		try {
			// Free space is reported in units scaled by 1000 to give bytes.
			freeSpace = mount.getFreeSpace()*1000L;
		} catch (IOException e) {
			//unable to determine free space
			unmount(mount);
			Logger.error("Cannot determinte free space.", e);
			
			//Write warning
			if(mount.getTargetType() == FSMount.TYPE_NET) {
				if(Activator.sysNotif!=null){
					Activator.sysNotif.postWarning("CP-DES", "Message.MOUNT_NET_SHARE_FAILED");
				}
			}else {
				if(Activator.sysNotif!=null){
					Activator.sysNotif.postWarning("CP-DES", "Message.MOUNT_STORAGE_FAILED");
				}
			}
			return;
		}
		
		if (freeSpace < totalSize) {
			//no enought space!
			unmount(mount);
			if(Activator.sysNotif != null){
				Activator.sysNotif.postWarning("CP-DES", "Export.Message.NO_SPACE");
			}
			return;
		}
			
		//enought free space. Copy the snapshots
		try{
			for (int i = 0; i < expHistory.length; i++) {
				if (expHistory[i] != null) {
					String[] snapshots = expHistory[i].getAllSnapshots();
					if (snapshots != null) {
						for (int j = 0; j < snapshots.length; j++) {
							File f = new File(snapshots[j]);
							if (f.exists()) {
								// we can copy the data
								String newFileName = getExportFileName(expHistory[i], j, snapshots);
								copy(f.getAbsolutePath(), destinationPath, newFileName);
							}
						}
					}
				}
				
			}		
			
			if(Activator.sysNotif != null){
				Activator.sysNotif.postInfo("CP-DES", "Export.Message.EXPORT_SUCCESSFUL");
			}
			
		}catch(Exception ex){
			//some kind of failure occured, report it
			Logger.error("Cannot export snapshots.", ex);
			if(mount.getTargetType() == FSMount.TYPE_NET) {
				if(Activator.sysNotif!=null){
					Activator.sysNotif.postWarning("CP-DES", "Message.MOUNT_NET_SHARE_FAILED");
				}
			}else {
				if(Activator.sysNotif!=null){
					Activator.sysNotif.postWarning("CP-DES", "Message.MOUNT_STORAGE_FAILED");
				}
			}
		}
		
		unmount(mount);
	}
	
	/**
	 * Unmounts a storage, logs any IOExceptions raised in the process
	 * @param mount
	 */
	private void unmount(FSMount mount){
		try {
			mount.unmount();
		} catch (IOException e) {
			Logger.error("Cannot unmount.", e);
		}
	}
	
	/**
	 * Helper method for exporting files copies a file represented by sourcefile to dir/name
	 * 
	 * @param sourcefile
	 *            the full path to the source file
	 * @param dir
	 *            the target directory where the copy shall be done
	 * @param name
	 *            the actual file name
	 */
	static void copy(String sourcefile, String dir, String name) throws Exception {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int n;

		try {
			fis = new FileInputStream(sourcefile);
			fos = new FileOutputStream(new File(dir, name));
			// Copies in 1 KB chunks through a shared static buffer, so concurrent copies would
			// corrupt each other's data.
			do {
				n = fis.read(buffer);
				if (n > 0) {
					fos.write(buffer, 0, n);
				}
			} while (n != -1);

			fis.close();
			fos.close();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					//ignore
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
	}
	static String getExportFileName(DESHistoryEvent event, int snapshotN, String[] snapshots) {
		boolean moreThanOne = snapshots.length > 1;
		String fileName;
		Calendar calendar;
		calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		calendar.setTimeInMillis(event.getTimestamp());
		// The name uses local time, as in "2024-03-05_14-07-09", with "_n" (1-based) added when
		// the event has several snapshots and the source extension kept.
		fileName = (getNumber(calendar.get(Calendar.YEAR), 4) + '-'
						+ getNumber(calendar.get(Calendar.MONTH)+1, 2) + '-'
						+ getNumber(calendar.get(Calendar.DAY_OF_MONTH), 2) + '_'
						+ getNumber(calendar.get(Calendar.HOUR_OF_DAY), 2) + '-'
						+ getNumber(calendar.get(Calendar.MINUTE), 2) + '-'
						+ getNumber(calendar.get(Calendar.SECOND), 2));
		
		if (moreThanOne) {
			fileName = fileName + "_" + (snapshotN + 1);
		}
		
		int dotInd = snapshots[snapshotN].lastIndexOf('.');
		if (dotInd >= 0) {
			String ext = snapshots[snapshotN].substring(dotInd);
			fileName = fileName + ext;
		}
		
		return fileName;
	}
	
	/**
	 * Gets the number as string preceds with 0:es if the number has
	 * fewer digits than digits
	 * 
	 * @param number
	 *            The integer to get
	 * @param digits
	 *            the amount of digits
	 * @return number number as string
	 */
	static String getNumber(int number, int digits) {
		// Pads with leading zeros only; longer numbers are not cut and negatives are padded before
		// the sign.
		String text = String.valueOf(number);

		for (int i = text.length(); i < digits; i++) {
			text = '0' + text;
		}
		return text;
	}


}
