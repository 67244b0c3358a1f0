/*
 * Runs an alarm control unit as an application service: it builds eight circuits over a shared
 * sensor state manager from the configuration, turns incoming data point requests into arming,
 * disarming, sensor enabling and fault ignoring, and publishes the arm status text on DP14. Arming
 * has two stages kept in armedTime and realArmTime: setArm stores the arm tick and schedules timer
 * id 1, whose callback marks the real arm after the delay at arm. Both ticks are persisted in a
 * custom DB so loadPreviousState can resume after a power loss. Sensor callbacks from the state
 * manager refresh the ready-to-arm view and, once the system is real armed, start the alarm
 * through the alarm triggerer, with a delayed alarm on timer id 3. Timer id 0 releases temporarily
 * excluded sensors 60 seconds after it is scheduled, and id 2 resumes the real arm after recovery.
 */
package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.impl.Activator;
import com.zennotec.cp.app.alarmcu.AlarmCUConfig;
import com.zennotec.cp.app.alarmcu.AlarmCUListener;
import com.zennotec.cp.app.alarmcu.AlarmCUService;
import com.zennotec.cp.app.alarmcu.Circuit;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zennotec.cp.app.alarmcu.SensorInfo;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

import org.osgi.framework.ServiceReference;

public class AlarmCUWrapper extends ApplicationService implements
		AlarmCUService, TimerListener, SensorStateChangedListener {
	
    /**
     * Name of the custom DB that holds the persisted ARMTIME and REALARMTIME ticks;
     * configurationInitted, loadPreviousState, saveState and deleteApp all open it by this name.
     */
    static final String CUSTOM_DB = "bje_alarmcu";
	
    /**
     * DP14 status texts; the defaults are replaced by localized values at the end of every
     * configurationInitted, so the Disarmed request sent by a rebuild during the first init still
     * uses the default text.
     */
    public String DISARMED_STATE = "Disarmed";
    public String READY_TO_ARM_STATE = "Ready to arm";
    public String ARMING_STATE = "Arming";
    public String ARMED_STATE = "Armed";
    public String FLASHING_STATE = "Flashing";

    // Refenece to activator
    Activator activator;

    /**
     * Created on the first configurationInitted and re-inited on later ones; its monitoring time
     * from before the re-init is compared to detect a change.
     */
    private AlarmCUConfig generalConfig;
    /**
     * Disposed and rebuilt whenever a rebuild is needed, and set to null by stopApp.
     */
    private SensorsStateManager sensorsStateMngr; // Manager of all sensors
    /**
     * Indexed 0 to 7, matching the $CIRCUIT1 to $CIRCUIT8 mapping entries; empty when there is no
     * MAPPING node, and null until the first rebuild, which checkReadyToArm guards against.
     */
    private CircuitImpl[] circuits; // collection of all circuits
	
    private AlarmTrigerer alarmTrigerer; // Object used to trigger the real alams!

    private ListenersNotifier listenersNotifier = new ListenersNotifier();
	
    /**
     * Zero means disarmed and any nonzero tick means armed, including the arming delay; isArmed
     * and setArm rely on this.
     */
    private long armedTime = 0; // When the system was armed !!!
    /**
     * Zero until timer id 1 fires after the delay at arm; sensors are only checked for alarms
     * while this is nonzero.
     */
    private long realArmTime = 0; // When the delay at arm time has elapsed !!!
	
    /**
     * Set by the first alarm in checkForAlarm so the delayed-alarm timer is scheduled only once;
     * cleared on disarm.
     */
    private boolean triggered = false; // Is alarm triggered (in case of delayed alarm)!!!
	
    /**
     * Set from DP3; while false, DP0 to DP2 no longer arm or disarm.
     */
    private boolean enableArmingViaDP3 = true; // if false - will prevent arm/disarm via DP3

    /**
     * Guards loadPreviousState so the stored arm state is restored at most once per wrapper, not
     * on every configuration rebuild.
     */
    private boolean loadedPreviousSettings = false;

    public static final String RINGTONE = "SETTINGS.RINGTONE";
    public static final String DEFAULT_VOL_ACU = "SETTINGS.DEFAULT_VOL_ACU";
    public static final String OFF = "SETTINGS.OFF";

    /**
     * The alarm triggerer is created once here and disposed in stopApp.
     */
    public AlarmCUWrapper(String appType, int appId, Activator a){
        super(appType, appId, a);
        activator = a;
        alarmTrigerer = new AlarmTrigerer(this);
    }

    protected void configurationInitted() {
        super.configurationInitted();
        Logger.debug("Wrapper configuration inited!");
		
        try {
            // In update mode the persisted arm ticks and the Circuit0 to Circuit7 keys are removed
            // before the configuration is rebuilt; any failure is only logged, so init continues.
            if("true".equals(System.getProperty("com.zennotec.update"))){
                Logger.debug("Update System. Deliting old settings");
                ServiceReference sref = activator.bc.getServiceReference(DBManager.class.getName());
                if(sref != null){
                    DBManager dbManager = (DBManager)activator.bc.getService(sref);
                    DB alcuDB = dbManager.getCustomDB(CUSTOM_DB);
                    alcuDB.delete(new String[] {"ARMTIME"});
                    alcuDB.delete(new String[] {"REALARMTIME"});
                    for(int i = 0; i < 8; i++){
                        alcuDB.delete(new String[] {"Circuit" + i});
                    }
                    dbManager.ungetCustomDB(alcuDB);
                }
            }
        }catch(Throwable ex){
            Logger.error("Error deleting old settings!", ex);
        }
		
        try {
			
            // Stays 0 on the first init; on later ones it holds the monitoring time read before
            // the re-init, so a changed value forces a rebuild.
            int cyclicMonitoringTime = 0;
			
            if(generalConfig == null){
                generalConfig = new AlarmCUConfig();
            }else{
                cyclicMonitoringTime = generalConfig.getMonitoringTime();
            }
            generalConfig.init(root, this);
            int count = generalConfig.getSensorsCount();
			
            // Rebuild when in update mode, when there is no manager yet, when the sensor count
            // changed or when the monitoring time changed; otherwise the existing circuits and arm
            // state are kept and only the status texts are reloaded.
            if("true".equals(System.getProperty("com.zennotec.update")) || sensorsStateMngr == null || sensorsStateMngr.getSensorsCount() != count || cyclicMonitoringTime != generalConfig.getMonitoringTime()){
                // the number of sensors chaged -> recreate the whole system!!!
                sendRequest(14, DISARMED_STATE); // Init state of DP14 will be Disarmed - it will be set on Init of the wrapper! Does not care about current state!

                // The old manager is disposed before a new one is built over the same config root
                // and data point communicator, with this wrapper passed for both of its last two
                // parameters.
                if(sensorsStateMngr != null){
                    sensorsStateMngr.dispose();
                }
                sensorsStateMngr = new SensorsStateManager(count, root, dpCommunicator, this, this);
				
                // Eight circuits are created whenever a MAPPING node exists, whatever the sensor
                // count.
                int circuitsCount = 8;
				
                // Inititalize inputs for every circuit
                circuits = new CircuitImpl[circuitsCount];

                ConfigNode mappingNode = root.getChild("MAPPING");
                if(mappingNode != null){
                    for (int i = 0; i < circuitsCount; i++) {
                        int[] sensors = new int[0];
                        try{
                            // Index 0 reads $CIRCUIT1 and so on; a read failure is logged and
                            // leaves that circuit with no sensors instead of aborting the rebuild.
                            sensors = AlarmCUConfig.getIntArray(mappingNode, "$" + "CIRCUIT" + (i + 1), new int[]{});
                        }catch(Exception ex){
                            Logger.error("Cannot load inputs mapping for circuit:" + i);
                        }

                        Logger.debug("Creating circuit " + i + " eith sensors count: " + sensors.length);
						
                        circuits[i] = new CircuitImpl(i, sensors, sensorsStateMngr, activator, this);
                    }
                }else{
                    // With no MAPPING node there are no circuits, so arming succeeds with nothing
                    // to arm and checkReadyToArm reports ready.
                    circuits = new CircuitImpl[0];
                }
				
                // Runs only on the first rebuild, and after the circuits are built, because the
                // resumed timer paths use generalConfig and scan the circuits.
                if(!loadedPreviousSettings){
                    loadPreviousState();
                }
				
                // Reschedules timer id 0; if loadPreviousState has just done so, the pending one
                // is replaced rather than doubled.
                restartIgnoreTimeout(); // Will start monitoring the inputs

                refreshView();
            }
			
            // try to get values for states from properties file
            DISARMED_STATE = getLocalizer().getLocalizedConfigProperty("DP14Status.Disarmed", "DP14Status.Disarmed", DISARMED_STATE);
            READY_TO_ARM_STATE = getLocalizer().getLocalizedConfigProperty("DP14Status.ReadyToArm", "DP14Status.ReadyToArm", READY_TO_ARM_STATE);
            ARMING_STATE = getLocalizer().getLocalizedConfigProperty("DP14Status.Arming", "DP14Status.Arming", ARMING_STATE);
            ARMED_STATE = getLocalizer().getLocalizedConfigProperty("DP14Status.Armed", "DP14Status.Armed", ARMED_STATE);
            FLASHING_STATE = getLocalizer().getLocalizedConfigProperty("DP14Status.Flashing", "DP14Status.Flashing", FLASHING_STATE);
			
        }catch(Throwable ex){
            Logger.error("Error while initializig configuration!", ex);
        }
	
    }
    
    /**
     * Releases the triggerer, the sensor manager and timer ids 0 to 3 so no scheduled callback
     * reaches a stopped wrapper; errors while removing timers are ignored, and circuits is left as
     * it is.
     */
    public void stopApp(){
        Logger.debug("Dispose called!");
		
        try{
            if(alarmTrigerer != null){
                alarmTrigerer.dispose();
            }

            if(sensorsStateMngr != null){
                sensorsStateMngr.dispose();
                sensorsStateMngr = null;
            }
            try{
                Timer t = activator.getTimer();
                if(t != null){
                    t.removeListener(this, 0);
                    t.removeListener(this, 1);
                    t.removeListener(this, 2);
                    t.removeListener(this, 3);
                }
            }catch(Exception ex){
            }
		
            Logger.debug("Wrapper disposed!");
        }catch(Exception ex){
            Logger.error("Error disposing wrapper!", ex);
        }
    }

    public AlarmCUConfig getGeneralConfig() {
        return generalConfig;
    }
	
    /**
     * Restores the two stored ticks and resumes the matching stage: stored nonzero ticks are moved
     * to the current tick so the delays restart from power-up. A real armed system then schedules
     * timer id 2, an armed-only one schedules timer id 1, and a disarmed one restarts the ignore
     * timeout. If the DB is missing or fails, the ticks keep their previous values, which are 0 on
     * first load, so the disarmed branch runs.
     */
    private void loadPreviousState(){
        loadedPreviousSettings = true; // once in a life time we load previous settings !!!
		
        DBManager dbManager = activator.getDBService();
        if(dbManager != null){
            try {
                DB alcuDB = dbManager.getCustomDB(CUSTOM_DB);
                if(alcuDB.isPresent(new String[] {"ARMTIME"})){
                    armedTime = alcuDB.getLongValue(new String[] {"ARMTIME"});
                }
                if(alcuDB.isPresent(new String[] {"REALARMTIME"})){
                    realArmTime = alcuDB.getLongValue(new String[] {"REALARMTIME"});
                }
                dbManager.ungetCustomDB(alcuDB);
            }catch(Exception ex){
                Logger.error("DB exception loading ALCU settings: " + id, ex);
            }
        }else{
            Logger.error("DB service not available - cannot load arm state of the arm system!!!");
        }
		
        if(armedTime != 0){
            // if power failure happen while system is armed, we move armed time to now
            armedTime = Time.getTick();
        }

        if(realArmTime != 0){
            // if power failure happen while system is armed, we move armed time to now
            realArmTime = Time.getTick();
        }
		
        if(armedTime != 0 && realArmTime != 0){
            // Power failure during real armed system!
            // Start arm again after specified time!!!
            Logger.debug("Power failure during real armed system!!!");
            Timer t = activator.getTimer();
            if(t != null){
                // Example: a recovery wait time of 5 gives 5 * 60 * 1000 = 300000 ms before
                // timer(2) resumes the arm; without a timer service timer(2) runs at once.
                t.addNotifyListener(this, 1, 0, generalConfig.getRecoveryWaitTime() * 60 * 1000, 2); // recover start after RECOVERY_WAIT_TIME in milliseconds
            }else{
                timer(2); // Arm inmediately without timer!!!
                Logger.error("Timer service not available to wait for arming!!!");
            }
        }else if(armedTime != 0){
            // Power failure during real armed system before WAIT_ARM_TIME has elapsed!
            // Start arm again after max period (which is arm time)!!!
            Logger.debug("Power failure during real armed system before arming time has elapsed!!!");
            Timer t =activator.getTimer();
            if(t != null){
                // Arming was interrupted during its delay, so the full delay at arm is waited
                // again before timer(1) marks the real arm.
                t.addNotifyListener(this, 1, 0, generalConfig.getDelayAtArmMillis(), 1);
            }else{
                Logger.error("Timer service not available to wait for arming!!!");
                timer(1); // Real arm inmediately without timer!!!
            }
        }else{
            // Start monitoring inputs of the previously armed system - which was disarmed because of power failure (means initally disarmed)
            Logger.debug("Power failure when alarm CU system was disarmed!!!");
            restartIgnoreTimeout();
        }
    }
	
    /**
     * Writes both ticks, with 0 standing for not armed and not real armed, so loadPreviousState
     * can tell the three cases apart; failures are logged and the in-memory state is kept.
     */
    private void saveState(){
        DBManager dbManager = activator.getDBService();
        if(dbManager != null){
            try {
                DB alcuDB = dbManager.getCustomDB(CUSTOM_DB);
				
                alcuDB.setValue(new String[] {"ARMTIME"}, armedTime);
                alcuDB.setValue(new String[] {"REALARMTIME"}, realArmTime);
				
                dbManager.ungetCustomDB(alcuDB);
            }catch(Exception ex){
                Logger.error("DB exception saving ALCU settings: " + id, ex);
            }
        }else{
            Logger.error("DB service not available - cannot save arm state of the arm system!!!");
        }
    }
	
    /**
     * Removes only the two arm ticks, not the Circuit keys cleared in update mode, and finds the
     * DB manager through the bundle context instead of getDBService.
     */
    public void deleteApp(){
        ServiceReference sref = activator.bc.getServiceReference(DBManager.class.getName());
        if(sref != null){
            try {
                DBManager dbManager = (DBManager)activator.bc.getService(sref);
                DB alcuDB = dbManager.getCustomDB(CUSTOM_DB);
				
                alcuDB.delete(new String[] {"ARMTIME"});
                alcuDB.delete(new String[] {"REALARMTIME"});
				
                dbManager.ungetCustomDB(alcuDB);
            }catch(Exception ex){
                Logger.error("Cannot delete ALCU current config!!!", ex);
            }
        }
    }
    
    public long getArmTime(){
        return armedTime;
    }

    /**
     * Dispatches data point writes by id. DP15 to DP74 go to the sensor manager and end the call;
     * DP12 ignores all faults; DP0 to DP2 arm or disarm; DP3 switches arming via data point; DP83
     * enables circuits by bit mask. Every branch except DP83 casts data to Boolean, and DP83 casts
     * it to Number.
     */
    public void handleRequest(int dpId, Object data) {
        Logger.debug("Handle request (DP" + dpId + "): " + data);
				
        // Change all sensor DPs
        if(dpId >= 15 && dpId < 75){
            // all changes to sensors and circuits are handled here
            sensorsStateMngr.handleDP(dpId, (Boolean)data);

            // Each sensor owns two DPs from 15 on, an even offset followed by an odd one. Example:
            // DP18 gives offset 3 and index 1, and since 3 equals 1 * 2 + 1 it is the mode DP of
            // index 1; DP17 gives offset 2, also index 1, and only goes to handleDP.
            int sensorIndex = (dpId - 15) / 2;

            if(dpId - 15 == sensorIndex * 2 + 1){
                // mode DP for that sensor from the circuit is changed -> done
                boolean enable = ((Boolean)data).booleanValue();
				
                // activate or deactivate the sensor permanently
                enableDisableSensorPermanently(sensorIndex, enable);
            }
            return;
        }

        // A true DP12 sends an empty text on DP11 and then ignores every faulty monitored sensor
        // in monitored circuits; a false DP12 does nothing.
        if(dpId == 12 && ((Boolean)data).booleanValue()){
            sendRequest(11, "");

            // ignore all faults
            ignoreAll();
        }
            
        // Arm DP n is accepted only for n below the configured door count, so with 2 doors DP0 and
        // DP1 act and DP2 does not; arming via DP must also be configured and not switched off
        // through DP3.
        if(dpId >= 0 && dpId < 3 && dpId <= generalConfig.getDoorsCount() - 1 && generalConfig.isArmViaDP() && enableArmingViaDP3){
            // change for arm DP
            boolean val = ((Boolean)data).booleanValue();
            if(val){
                setArm(true);
            }else{
                setArm(false);
            }
        }
		
        // Only affects later DP0 to DP2 requests, since the check above has already run for this
        // one.
        if(dpId == 3){
            // arming via DP enabled/disabled
            enableArmingViaDP3 = ((Boolean)data).booleanValue();
        }		
		
        // Bit i of the value enables circuit i and a clear bit disables it. Example: 5, binary
        // 101, monitors circuits 0 and 2 and unmonitors the rest.
        if(dpId == 83 && generalConfig.isEnableDPCircuit()){
            int enableVal = ((Number)data).intValue(); // get circuits to enable DP
            Logger.debug("Enabling circuits with integer value: " + enableVal);
            for (int i = 0; i < circuits.length; i++) {
                    circuits[i].setCircuitMonitored(((enableVal & (1 << i)) > 0) ? true : false);
            }
        }
    }
	
    /**
     * True when the sensor belongs to any monitored circuit, whatever the sensor's own monitored
     * flag; null circuit entries are skipped.
     */
    public boolean isSensorMonitored(int sensorId){
        Circuit[] circuits = getCircuits();
        for (int i = 0; i < circuits.length; i++) {
            if(circuits[i] != null && circuits[i].isCircuitMonitored()){
                // circuit enabled
				
                // Check sensors!
                SensorInfo[] sis = circuits[i].getSensors();
                for (int j = 0; j < sis.length; j++) {
                    if(sis[j].getId() == sensorId){
                        return true;
                    }
                }
            }
        }
		
        return false;
    }
	
    /**
     * Logs each outgoing value before handing it to the base class; every DP write in this class
     * goes through here.
     */
    public void sendRequest(int dpId, Object javaValue) {
        Logger.debug("Sending (DP" + dpId + "): " + javaValue);
        super.sendRequest(dpId, javaValue);
    }
	
    /**
     * Applies the change in every circuit that holds the sensor, since one id may be mapped into
     * several circuits, passing true where ignoreAll passes false for a temporary ignore; the view
     * is refreshed once afterwards.
     */
    public void enableDisableSensorPermanently(int sensorId, boolean enable){
        // find the sensor info and update it!!!
            
        for (int i = 0; i < circuits.length; i++) {
            CircuitImpl c = circuits[i];
            SensorInfo[] sensors = c.getSensors();
            for (int j = 0; j < sensors.length; j++) {
                SensorInfo s = sensors[j];
            	
                if(s.getId() == sensorId){
                    c.setMonitoredSensor(s.getId(), enable, true);	
                }
            }
        }
		
        refreshView();
    }
	
	
    public void changePin(int newPin) {
        generalConfig.setPin(newPin);
    }
	
    public void changePinSilentAlarm(int newPin) {
        generalConfig.setSilentPin(newPin);
    }

    public Circuit[] getCircuits() {
        return circuits;
    }
	
    /**
     * Lists the sensors that would block arming, meaning monitored but not ready sensors in
     * monitored circuits. Ids are collected first so a sensor mapped into two circuits appears
     * once: sensor 4 not ready in circuits 0 and 2 yields a single entry. New SensorInfoImpl
     * objects over the state manager are returned instead of the circuits' own objects.
     */
    public Vector getFaultAndOnSensorsForArming() {
        Vector tempRes = new Vector();
        for (int i = 0; i < circuits.length; i++) {
            Circuit c = circuits[i];
            if(c.isCircuitMonitored()){
                SensorInfo[] sensors = c.getSensors();
                for (int j = 0; j < sensors.length; j++) {
                    SensorInfoImpl s = (SensorInfoImpl)sensors[j];
                    if(s.isMonitored() && !s.isReady()){
                        Integer intObj = new Integer(s.getId()); // to are integer object to filter doubles later if any!!!
                        if(!tempRes.contains(intObj)){
                            tempRes.add(intObj);
                        }
                    }
                }
            }
        }

        Vector res = new Vector();
        for (int i = 0; i < tempRes.size(); i++) {
            res.add(new SensorInfoImpl(((Integer)tempRes.elementAt(i)).intValue(), sensorsStateMngr));
        }
        return res;
    }
	
    /**
     * Temporarily unmonitors the faulty monitored sensors of monitored circuits; sensors that are
     * already unmonitored or not faulty are left as they are.
     */
    public void ignoreAll() {
        for (int i = 0; i < circuits.length; i++) {
            CircuitImpl c = circuits[i];
			
            if(c.isCircuitMonitored()){
                SensorInfo[] sensors = c.getSensors();
                for (int j = 0; j < sensors.length; j++) {
                    SensorInfo s = sensors[j];
            	
                    if(s.isMonitored() && s.getFault()){
                        // will ignore the sensor temporary
                        c.setMonitoredSensor(s.getId(), false, false);	
                    }
                }
            }
        }
		
        refreshView();
    }

    /**
     * Same as ignoreAll for one circuit, except that the circuit's own monitored flag is not
     * checked; circuitId must be a valid index into circuits.
     */
    public void ignoreAll(int circuitId) {
        CircuitImpl c = circuits[circuitId];
        SensorInfo[] sensors = c.getSensors();
        for (int j = 0; j < sensors.length; j++) {
            SensorInfo s = sensors[j];

            if(s.isMonitored() && s.getFault()){
                // will ignore the sensor temporary
                c.setMonitoredSensor(s.getId(), false, false);	
            }
        }
		
        refreshView();
    }
	
    /**
     * Arming returns true without change when already armed. Otherwise every monitored circuit
     * must arm; the first refusal ends the loop and returns false without setting armedTime. On
     * success the arm tick is stored and persisted before the delay timer starts. Disarming
     * returns true without change when not armed; otherwise it disarms the triggerer, cancels a
     * pending delayed alarm and clears all arm state. The finally block refreshes the view on
     * every return path.
     */
    public boolean setArm(boolean arm) {
        try{
            if(arm){
                if(armedTime > 0){
                    Logger.debug("Trying to arm already armed system!");
                    return true; // System is already armed, do nothing
                }
                
                boolean error = false;
                for (int i = 0; i < circuits.length; i++) {
                    CircuitImpl c = circuits[i];
                    if(c.isCircuitMonitored()){
                        boolean armedCircuit = c.arm();
                        if(!armedCircuit){
                            error = true;
                            break;
                        }
                    }
                }
                if(error){
                    return false;
                }
				
                armedTime = Time.getTick(); // remember what time the system was armed
                saveState();
				
                alarmTrigerer.armInitally(); // trigger the initial arm DC

                Timer t = activator.getTimer();
                if(t != null){
                    // After the delay at arm, timer(1) sets realArmTime; without a timer service
                    // the real arm happens at once, before this method returns.
                    t.addNotifyListener(this, 1, 0, generalConfig.getDelayAtArmMillis(), 1);
                }else{ // do it immediately
                    Logger.error("Timer service not available => cannot wait for arm time!");
                    timer(1);
                }

                // An unmonitored sensor that is faulty counts as ignored; the inner break only
                // ends the scan of one circuit, which is enough because the flag stays true.
                boolean hasIgnored = false;
                for (int i = 0; i < circuits.length; i++) {
                    if(circuits[i].isCircuitMonitored()){
                        SensorInfo[] sens = circuits[i].getSensors();
                        for (int j = 0; j < sens.length; j++) {
                            if(!sens[j].isMonitored() && sens[j].getFault()){
                                // we have at least one ignored faulty sensor
                                hasIgnored = true;
                                break;
                            }
                        }
                    }
                }
				
                if(hasIgnored){
                    alarmTrigerer.sendDP11OnArmingIfFailureIsIgnored();
                }
				
                return true;
            }else{
            	
                // Disarm sequence !!!
            	
                if(armedTime == 0){
                    Logger.debug("Trying to disarm already disarmed system!");
                    return true; // System not armed, nothing to disarm
                }
				
                alarmTrigerer.disarm(true);

                Timer t = activator.getTimer();
                if(t != null){
                    // Cancels timer id 3 so an alarm already running its delay does not fire after
                    // the disarm.
                    t.removeListener(this, 3); // remove the listener for the delayed alarm (if any)
                }

                armedTime = 0; // Not armed!
                realArmTime = 0; // not armed!
                triggered = false; 
				
                saveState(); // remember that the system is disarmed

                // Once disarmed, the fault monitoring window restarts as it does after startup.
                restartIgnoreTimeout(); // start monitoring the sensor for failures
				
                return true;
            }
        }finally{
            refreshView();
        }
    }
	
    /**
     * True from setArm(true) until disarm, including the arming delay; realArmTime tells the two
     * stages apart.
     */
    public boolean isArmed() {
        return (armedTime > 0);
    }

    public void addAlarmCUListener(AlarmCUListener listener) {
        listenersNotifier.addListener(listener);
    }

    public void removeAlarmCUListener(AlarmCUListener listener) {
        listenersNotifier.removeListener(listener);
    }

    /**
     * Plays the file on the system sound channel for the given seconds.
     */
    public void playRingtone(String fileName, int duration) {
        // duration is in seconds and is passed on in milliseconds, so 3 becomes 3000; the service
        // is released after the call.
        ServiceReference reference = activator.bc.getServiceReference(SoundChannelFactory.class.getName());
        if (reference == null) {
            Logger.error("SoundChannelFactory service not found!");
            return;
        }
        SoundChannelFactory soundChannelFactory = (SoundChannelFactory) activator.bc.getService(reference);
        soundChannelFactory.getChannelInstance("system").playSoundFile(fileName, duration * 1000);
        activator.bc.ungetService(reference);
    }

    /** @return the configured ringtone, none if none is set. */
    public String[] getRingtoneFileNames() {
        String ringtone = generalConfig.getRingTone();
        // An empty configured name means no ringtone and gives an empty array; otherwise the array
        // has one entry.
        return ringtone.length() == 0 ? new String[0] : new String[] {ringtone};
    }
	
    /**
     * Clears the arm state like setArm(false), but calls triggerSilentAlarm instead of the normal
     * disarm, and it has no already-disarmed check, so that call is made in any state.
     */
    public void silentDisarm(){
        Timer t = activator.getTimer();
        if(t != null){
            t.removeListener(this, 3); // remove the listener for the delayed alarm (if any)
        }
        alarmTrigerer.triggerSilentAlarm();

        armedTime = 0; // Not armed!
        realArmTime = 0; // not armed!
        triggered = false; 
				
        saveState(); // remember that the system is disarmed

        restartIgnoreTimeout(); // start monitoring the sensor for failures
		
        refreshView();
    }
	
    /**
     * Replaces any pending timer id 0 with one that fires 60 * 1000 = 60000 ms from now, when
     * timer(0) lets each circuit release its temporarily excluded sensors; calling it again only
     * pushes that moment back.
     */
    void restartIgnoreTimeout(){
        Timer t = activator.getTimer();
        if(t != null){
            t.removeListener(this, 0); // Stop any pending timer tasks if any
            t.addNotifyListener(this, 1, 0, 60 * 1000, 0);
        }else{
            Logger.error("Timer service not available => cannot monitor monitorable input sensor!");
        }
    }
	
    /**
     * Errors from checkReadyToArm are swallowed so listeners are always told that the circuits
     * changed.
     */
    void refreshView(){
        try{
            checkReadyToArm();
        }catch(Exception ex){
        }
        listenersNotifier.circuitsUpdated();
    }

    /**
     * The view is refreshed on every fault change, but only a new fault reaches the triggerer,
     * together with whether the system is real armed and whether an alarm is already triggered.
     */
    public void sensorFaultStateChanged(int sensorId, boolean fauled) {
        Logger.debug("Fault for sensor " + sensorId + " changed to: " + fauled);
        refreshView();
        
		boolean faultAlarm = fauled;
        if(faultAlarm){
            alarmTrigerer.faultInput(realArmTime > 0, triggered, sensorId);
        }
        if(realArmTime == 0){
            return;
        }
    }
	
    public void sensorOnStateChanged(int sensorId, boolean on) {
        Logger.debug("State for sensor " + sensorId + " changed to: " + on);
        // Warns via DP10 only while armed, and only for a sensor turning on inside a monitored
        // circuit. An entry door warns only after the real arm, so opening it during the arming
        // delay stays silent; any other sensor warns during the delay too.
        if(armedTime > 0 && on && isSensorMonitored(sensorId)){
            if (sensorsStateMngr.isEntryDoor(sensorId)) {
                if(realArmTime > 0){
                    // The system is real armed, no alarm if door leading to exit
                    // so send warning
                    alarmTrigerer.sendDP10SensorOnWhenArmed(sensorId);
                }
            } else {
                // send warning
                alarmTrigerer.sendDP10SensorOnWhenArmed(sensorId);
            }
        }
        refreshView();
        // Before the real arm a sensor turning on never starts an alarm; after it, only an on
        // transition starts the scan.
        if(realArmTime == 0){
            return;
        }
        if(on){
            checkForAlarm();
        }
    }
    
    /**
     * Scans every circuit in state 2, the armed state in getState's descriptions, and triggers the
     * internal alarm for each monitored sensor that is on, so several sensors can each trigger it
     * in one scan.
     */
    private void checkForAlarm(){
        if(realArmTime == 0){
            return;
        }
        for (int i = 0; i < circuits.length; i++) {
            if(circuits[i].getState() == 2){ // circuit armed
                SensorInfo[] sensors = circuits[i].getSensors();
                for (int j = 0; j < sensors.length; j++) {
                    SensorInfoImpl s = (SensorInfoImpl)sensors[j];
                    if(s.isMonitored() && s.getOn()){
                        // Monitored sensor from monitored circuit that is ON
                        // Start the alarm of monitored even from the monitor thread

                        alarmTrigerer.triggerInternalAlarm(triggered, i, s);

                        // Only the first alarm since the last disarm schedules the delayed alarm.
                        // Example: a delay alarm of 2 gives 2 * 60 * 1000 + 10 = 120010 ms before
                        // timer(3); a disarm before then cancels it.
                        if(!triggered){
                            triggered = true;
                            Logger.debug("Register timer for disarming time!!!");
                            Timer t = activator.getTimer();
                            if(t != null){
                                // fire a little bit later than the configured alarm delay
                                t.addNotifyListener(this, 1, 0, generalConfig.getDelayAlarm() * 60 * 1000 + 10, 3);
                            }else{
                                Logger.error("Timer service not available alarm imediately!");
                                timer(3); // Alarm inmediately without timer!!!
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs only while disarmed and after circuits exist. The system is ready when no monitored
     * circuit is in state 0, so with no monitored circuits it is ready. DP14 is written only when
     * the text differs; a missing or non-text current value throws, and that is logged at debug
     * level.
     */
    void checkReadyToArm(){
        if(armedTime > 0 || circuits == null){
            return;
        }
        
        boolean readyToArm = true;
        for (int i = 0; i < circuits.length; i++) {
            if(circuits[i].isCircuitMonitored()){
                if(circuits[i].getState() == 0){ // circuit not ready to arm
                    readyToArm = false;
                    break;
                }
            }
        }
		
        try{
            String currentValue = (String)getDataPointValue(14);
            String newValue = readyToArm ? READY_TO_ARM_STATE : DISARMED_STATE;
            if(!currentValue.equals(newValue)){
                sendRequest(14, newValue);
            }
        }catch(Exception ex){
            Logger.debug("Cannot set DP14 value for current state! May be DP14 is not configured!");
        }
		
    }

    /**
     * Builds a diagnostic tree: the DP14 text, the arm flags, alarm DPs 4 to 7 defaulting to
     * false, one CIRCUIT_n node per circuit numbered from 1 with its sensors, and the non-null raw
     * values of DP0 to DP83. A sensor shows Fault before Triggered, so a faulty sensor that is on
     * reads Fault.
     */
    public StateNode getState() {
        StateNode rootStateNode = new StateNode();
        rootStateNode.setName(getType());

        try{
            rootStateNode.setProperty("@DS_STATE", (String)getDataPointValue(14));
        }catch(Exception ex){
        }
        rootStateNode.setProperty("@DS_ARMED", new Boolean(armedTime > 0));
        rootStateNode.setProperty("@DS_DELAYED_ARM", new Boolean(realArmTime > 0));
        rootStateNode.setProperty("@DS_TRIGGERED", new Boolean(triggered));
		
        rootStateNode.setProperty("@DS_ALARM", getDataPointValue(4, new Boolean(false)));
        rootStateNode.setProperty("@DS_ALARM_INTERNAL", getDataPointValue(5, new Boolean(false)));
        rootStateNode.setProperty("@DS_ALARM_SILENT", getDataPointValue(6, new Boolean(false)));
        rootStateNode.setProperty("@DS_ALARM_PULSE", getDataPointValue(7, new Boolean(false)));
		
        for (int i = 0; i < circuits.length; i++) {
            Circuit circ = circuits[i];
			
            StateNode circuitNode = new StateNode();
            circuitNode.setName("CIRCUIT_" + (i + 1));
			
            int state = circ.getState();
            circuitNode.setProperty("@DS_CIRC_STATE", new Integer(state));
            // Every state above 1 is described as ARMED, matching checkForAlarm's test for 2.
            circuitNode.setProperty("@DS_CIRC_STATE_DESCR", state == 0 ? "Not Ready to Arm" : state == 1 ? "Ready to Arm" : "ARMED");
			
            circuitNode.setProperty("@DS_CIRC_MONITORED", new Boolean(circ.isCircuitMonitored()));

            SensorInfo[] sensors = circ.getSensors();
            for (int j = 0; j < sensors.length; j++) {
                SensorInfo s = sensors[j];
				
                StateNode sensNode = new StateNode();
                sensNode.setName("SENSOR_" + s.getId());
                sensNode.setProperty("@DS_SENS_STATE", s.getFault() ? "Fault" : s.getOn() ? "Triggered" : "OK");
				
                sensNode.setProperty("@DS_SENS_MONITORED", new Boolean(s.isMonitored()));
				
                circuitNode.addChild(sensNode);
            }
			
            rootStateNode.addChild(circuitNode);
        }

        StateNode dp = new StateNode();
        dp.setName("DATA_POINTS");
		
        for (int i = 0; i <= 83; i++) {
            byte[] dpValue = getDataPointRawValue(i);
            if(dpValue != null){
                dp.setProperty("@DS_VALUE" + i, dpValue);
            }
        }
		
        rootStateNode.addChild(dp);
		
        return rootStateNode;
    }
    
    /**
     * Dispatches timer callbacks by id and renames the thread while one runs, restoring its name
     * at the end: 0 releases temporary exclusions, 1 performs the real arm, 2 resumes the real arm
     * after power recovery and 3 fires the delayed alarm.
     */
    public void timer(int timerId) {
        Thread th = Thread.currentThread();
        String oldName = th.getName();
		
        if(timerId == 0){
            th.setName(oldName + " AlarmCU->Timer->TempExclude");
            // Time to release/include temporary excluded sensors!!!
            for (int i = 0; i < circuits.length; i++) {
                CircuitImpl c = circuits[i];
                try {
                    // Caught per circuit so a failure in one does not keep the others from
                    // releasing.
                    c.temporaryExcludeTimedOut();
                }catch(Exception ex){
                    Logger.debug("Cannot include temporary excluded circuits");
                }
            }
        }
            
        if(timerId == 1){
            // A disarm does not remove timer id 1, so this guard drops a callback that was
            // scheduled before a disarm.
            if(armedTime == 0){
                // Oh no we queue arm task, but the system is already disarmed!!! 
                return;
            }
            th.setName(oldName + " AlarmCU->Timer->RealArm");
            Logger.debug("Real arm after delay!!!");
            realArmTime = Time.getTick();
			
            alarmTrigerer.armAfterDelay();
			
            // Persisting the new tick lets a restart tell a real armed system from one still in
            // its delay.
            saveState(); // remember what time the system was armed

            // may be some items are already on
            checkForAlarm();
        }
			
        if(timerId == 2){
            th.setName(oldName + " AlarmCU->Timer->ArmAfterRecover");
            // realArmTime is nonzero here only when it was restored and no disarm has cleared it
            // since; the triggerer is told again and sensors that are already on are checked.
            if(realArmTime > 0){
                Logger.debug("Arm anyway after power failure!!!");
                // arm normal after power failure but first DELAY_ARM time has elapsed
                alarmTrigerer.armAfterDelay();
                checkForAlarm();
            }
        }

        // Reached only when neither setArm(false) nor silentDisarm removed timer id 3 during the
        // alarm delay.
        if(timerId == 3){
            th.setName(oldName + " AlarmCU->Timer->DelayAlarm");
            Logger.debug("Alarm after DELAY_ALARM time elapsed!!!");
            // Disarm not occure mean alarm
            alarmTrigerer.triggerDelayedAlarm();
        }
		
        th.setName(oldName);
    }
    
    void showDialog(boolean isAlarm, String message, String dialogSubType, String soundFile, int duration, int volume, boolean isHighPriority){
        // The sound plays for the duration (in ms) on the system channel at that channel's volume,
        // as the other ringtones do; a null file means a notice without sound.
        if (soundFile != null) {
            // Cut to whole seconds for playRingtone: 1500 becomes 1 and is played for 1000 ms.
            playRingtone(soundFile, duration / 1000);
        }
        // The sound is played even when no notification service is available.
        SystemNotifications notifications = activator.getNotifications();
        if (notifications == null) {
            return;
        }
        // Alarms are posted as errors, notices as information.
        if (isAlarm) {
            notifications.postError(getLocalizer().getLocalizedProperty("Dialog.Title.Alarm"), message, dialogSubType);
        } else {
            notifications.postInfo(getLocalizer().getLocalizedProperty("Dialog.Title.Notice"), message, dialogSubType);
        }
    }
}
