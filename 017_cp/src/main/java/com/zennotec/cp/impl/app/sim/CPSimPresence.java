package com.zennotec.cp.impl.app.sim;

import com.zennotec.cp.app.sim.EventsDB;
import com.zennotec.cp.app.sim.SimEvent;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.utils.CurrentTime;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This is the main class of the CPSim bundle. It catches all DP requests,
 * it handles the enabled datapoint and starts the EventsPlayer and EventsLogger. 
 */
public class CPSimPresence extends DPCommunicator implements EventHandler {

	public static final int LOG_LEVEL = 2;

    public static final String APP_TYPE = "CP-SIM";

    public static final int APP_ID = -1;

    /** Datapoint that is sending the ENABLE/DISABLE events */
	public static final int ENABLED_DP_ID = 0;
    
    /** Name of the enabled property, from the Configuration panel. */
    public static final String SIM_ACTIVE_KEY = "ACTIVE";
    
    
    public static final String APP_UNIQUE_ID = "CP-SIM.-1";
    
	
    // -----------------------------------------------------------------
    // SIM MODES:
	/** No simulation mode active and no logging */
	public static final byte SIM_MODE_NONE = 0;	
	/** All incoming events are logged/saved in the db. */	
	public static final byte SIM_MODE_LOG = 1;
	/** The saved events are played. */
	public static final byte SIM_MODE_PLAY = 2;	
	// -----------------------------------------------------------------
	
	/** Bundle context */
	private BundleContext bc = null;    
    
    /** CPConfigurable implementation and it's service registration. */
    private CPSimConfig cpSimConfig = null;
    private ServiceRegistration cpSimConfigReg = null;
    
    /** Needed to read the elements in the CPSimConfig Property Hierarchy Tree. */
    private String[] TREE = { "CP-SIM" }; 
    
    // === SIM MODES ===
	/** Reference to the event logger. */
	private EventsLogger eventsLogger = null;
	
	/** Reference to the event player. */
	private EventsPlayer eventsPlayer = null;
	
	private EventsDB eventsDB = null;
	
	/**
	 * Starts as NONE, so the first setSimulationMode call from the config always counts as a
	 * change.
	 */
	private byte currentMode = SIM_MODE_NONE;	
	
	private CurrentTime currentTime = null;	
	
	private ServiceRegistration systemHandlerReg;
	
	private TimeoutHandler timeoutHandler = null;
	
	private boolean inTimeout = false;
    
	/**
     * Constructor.
     * 
     * @param bc
     * 			The bundle's context
     */
    public CPSimPresence(BundleContext bc) {
        // Type and id must match the CPSimConfig registration properties, "CP-SIM" and -1.
        super(APP_TYPE, APP_ID);
        
        this.bc = bc;
        
        currentTime = CurrentTime.getInstance();
        
        // Create the DB to save/load the events:
        eventsDB = new EventsDB(bc);
        
        // ------ Create the modes:
        eventsLogger = new EventsLogger(this);
        // The logger, player and database must exist before registerConfig(), because the
        // CPSimConfig constructor already sets a mode that starts logging or playing.
        eventsPlayer = new EventsPlayer(this, bc);
        
        inTimeout = false;
        
        // Register the system handler:
        registerSystemHandler();

        // Create and register the CPSimConfig:
        registerConfig();        
        
    }
    
    public boolean handleRequest(int dataID, byte[] value) {
        
        // Data point 0 carries the enable state and is never logged as a simulation event.
        if (dataID == ENABLED_DP_ID) {
        	// The enabled event if normally handled in the other 
        	// handleRequest method. So return false here!
        	return false;
        }
                
        if (currentMode == SIM_MODE_LOG) {
			// Handle the request
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"[CPSimPresence] Handle request SIM DP("
						+ dataID + ", " + value +")");
			}
			// Save the event
			eventsLogger.addEvent(new SimEvent(dataID, value, currentTime.getCurrentTime()));
		}
		// in all other modes, the value are not saved/logged but also no error
		// is catched, because this appl return "true" for all request.        
        return true;
    }
    
    public void handleRequest(int dataID, Object value) {
    	
    	if (dataID == ENABLED_DP_ID) {
    		// Handle the request:
    		handleEnabledDP(value);
    	} else if (currentMode == SIM_MODE_LOG) {
    		// Handle the request
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"[CPSimPresence] Handle request SIM DP("
						+ dataID + ", " + value +")");
			}
			// Save the event
			eventsLogger.addEvent(new SimEvent(dataID, getRawValue(dataID), currentTime.getCurrentTime()));
    	}
    	// in all other modes, the value are not saved/logged    	
    }
    
    /**
     * Registers the cp config as a CPConfigurable service
     * to the BundleContext. 
     */
    private void registerConfig() {
        cpSimConfig = new CPSimConfig(this);
        Dictionary props = new Hashtable(2);
        props.put("appType", "CP-SIM");
        props.put("appId", new Integer(APP_ID));
        cpSimConfigReg = bc.registerService(CPConfigurable.class.getName(), cpSimConfig, props);
    }
    
    /**
     * Unregisters the cp config service from the BundleContext.
     */
    private void unregisterConfig() {
        // Remove this config
        if (cpSimConfigReg != null) {
            cpSimConfigReg.unregister();
            cpSimConfigReg = null;
        }
        
        // Release the cpSimConfig
        if (cpSimConfig != null) {
            cpSimConfig.clear();
            cpSimConfig = null;
        }
    }

    /**
     * Cleans up the resources in this class.
     */
    public void clear() {
    	// Services are unregistered and requests released before the logger, player and database
    	// close, so no handler reaches a closed component.
    	unregisterSystemHandler();
        unregisterConfig();        
        // Release to prevent further requests
        super.release();
        cancelPreviousTask();
        if (eventsLogger != null) {
        	eventsLogger.close();
        	eventsLogger = null;
        }
        if (eventsPlayer != null) {
        	eventsPlayer.close();
        	eventsPlayer = null;
        }    	
        if (eventsDB != null) {
        	eventsDB.close();
        	eventsDB = null;
        }    	
    }
    
    public void resetDB() {
    	if (eventsDB != null) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"[CPSimPresence] Reset DB");
    		}
    		eventsDB.clearAllEvents();
    	}
    }
    
    /**
     * Synchronized because the config update, the enable data point and the timeout all change the
     * mode.
     */
    synchronized void setSimulationMode(byte newmode) {
    	if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"[CPSimPresence] setSimulationMode("
					+newmode+") odlmode: "+currentMode);
		}
    	
		// The same mode is ignored, so a running player or logger is not restarted.
		if (newmode == currentMode) {
			// nothing to see here .. move along right now!
			return;
		}	
		
		if (newmode == SIM_MODE_PLAY) {
			// First cancel the other modes:
			cancelPreviousTask();
			int timeout = 0;
			if (cpSimConfig != null) {
				timeout = cpSimConfig.getTimeout();
			}
			if (timeout == 0) {
		    	if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL,"[CPSimPresence] Start playing");
		    	}
		        eventsPlayer.startPlaying();
			} else {
				// While the timer runs, inTimeout stays true and system time changes do not
				// restart the player.
				startTimer(timeout);
			}
		} else if (newmode == SIM_MODE_LOG) {
			// First cancel the other modes:
			cancelPreviousTask();
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"[CPSimPresence] Start logging");
			}
	        eventsLogger.startLogging();
		} else {
			cancelPreviousTask();
		}
		// Set the new mode
		currentMode = newmode;		
    }
    
    /**
     * Sends the given event to the specified datapoint id.
     */
    void sendSimEvent(SimEvent event) {
    	if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"[CPSimPresence] Send event("+event+")");
    	}
    	Thread th = Thread.currentThread();
    	String oldName = th.getName();
    	// The thread is renamed only while the request is sent; a send failure is logged and the
    	// name is restored afterwards.
    	th.setName("fastknx SimPresence Player play event");    	
    	try {
            sendRequest(event.getDpId(), event.getValue());
	    } catch (Exception e) {
	    	Logger.error(LOG_LEVEL,"[CPSimPresence] Failed to send event", e);
	    } 
    	th.setName(oldName);
    	
    	// After sending the event, save it again:
    	try {
    		// The sent event is stored again through the logger so it is kept for later playback.
    		eventsLogger.reSaveEvent(event);    		
    	} catch (Exception e) {
	    	Logger.error(LOG_LEVEL,"[CPSimPresence] Failed to log event", e);
	    } 
    }			
    
    /**
     * Called as soon as the system date, time or timezone changed.
     * Restarts playing if the player is active and not waiting for the timeout.
     */
    void systemTimeChanged() {
    	if (currentMode == SIM_MODE_PLAY && !inTimeout) {
    		eventsPlayer.restartPlaying();
    	}
    }
	
	byte getCurrentMode() {
		return currentMode;
	}    
	
	EventsDB getEventsDB() {
		return eventsDB;
	}
	
    Object getConfigProperty(String key) {
    	if (cpSimConfig != null) {
    		return cpSimConfig.getProperty(TREE, key);
    	}
    	return null;
    }
	
	
	/**
     * Handle the received enabled event id
     * @param newvalue 
     */
    private void handleEnabledDP(Object newvalue) {

		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"[CPSimPresence] Handle enabled datapoint: "
					+newvalue.toString()+";"+newvalue.getClass().getName());
		}

		if (newvalue instanceof Boolean) {
			boolean enabled = ((Boolean)newvalue).booleanValue();
			boolean updateActiveProperty = false;
			// DS DP value has changed so update
	        updateActiveProperty |= (enabled && currentMode != SIM_MODE_PLAY);
	        updateActiveProperty |= (!enabled && currentMode != SIM_MODE_LOG);
	        if (updateActiveProperty) {
			  ((DefaultCPConfigurable)cpSimConfig).setProperty(TREE, SIM_ACTIVE_KEY, newvalue);
			}
	    } else {
	    	if (Logger.isDebugOn(LOG_LEVEL)) {
			    Logger.debug(LOG_LEVEL,"[CPSimPresence] Received ACTIVE DP event is not BOOLEAN OBJECT!");
	        }
	    }
    }

    /**
     * This method cancels the previous executing mode.
     */
    private void cancelPreviousTask() {
    	if (currentMode == SIM_MODE_PLAY) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL,"[CPSimPresence] Stop playing");
        	}
	    	eventsPlayer.stopPlaying();	    	
	    } else if (currentMode == SIM_MODE_LOG) {
	    	if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL,"[CPSimPresence] Stop logging");
        	}
	    	eventsLogger.stopLogging();	    	
	    }
    	// Always runs, so switching to LOG or NONE also cancels a pending play timeout.
    	stopTimer();
    }
    
    private void startTimer(int timeout) {
    	inTimeout = true;    	
    	if (timeoutHandler == null) {
			timeoutHandler = new TimeoutHandler(bc, this);
		}    	 		
		timeoutHandler.startTimer(timeout);
    }
    
    private void stopTimer() {
    	inTimeout = false;    	
    	if (timeoutHandler != null) {
    		timeoutHandler.stopTimer();    		
			// The handler is dropped after each stop, and startTimer creates a new one on the next
			// use.
			timeoutHandler.release();
			timeoutHandler = null;    			
		}    	
    }
    
    /**
     * Called when the play delay ends; clearing inTimeout lets time-change events restart the
     * player again.
     */
    public void timeoutFinished() {
    	if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL,"[CPSimPresence] Timeout reached. Start playing");
    	}
    	inTimeout = false;
    	eventsPlayer.startPlaying();    	
    }

    
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (topic.equals("com/zennotec/settings/current_date_modified") ||
			topic.equals("com/zennotec/settings/current_time_modified") ||
			topic.equals("com/zennotec/settings/timezone_modified")) {	
			
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL,"[CPSimPresence] System time event: "
						+topic);
			}
			systemTimeChanged();
		}
	}	
	
	/**
	 * Registers the event handler as a service, the "handleEvent" method
	 * is getting called as soon as a topic has sent the event.
	 */
	private void registerSystemHandler() {
		String[] topics = {"com/zennotec/settings/current_date_modified",
				"com/zennotec/settings/current_time_modified",
				"com/zennotec/settings/timezone_modified"};
		// The topics must match those checked in handleEvent.
		Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, topics);
		systemHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);		
	}
	
	/**
	 * Unregisters the event handler service
	 */
	private void unregisterSystemHandler() {
		if (systemHandlerReg != null) {
			systemHandlerReg.unregister();
			systemHandlerReg = null;
		}
	}

    
}
