package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Handles inactivity and defines the behaviour after inactivity timeout occurs.
 */
public class InactivityHandler implements EventHandler, TimerListener {
    
	private static final int LOG_LEVEL=7;
    
    private static final String CP_SYS_PREFS = "CP-SYS-PREFS";
    private static final String CP_WELCOME = "CP-WELCOME";

    private static final int RETURN_START_TIMER = 0;
    private static final int APP_IDLE_TIMEOUT_TIMER = 1;
    private static final String[] TOPICS = { "com/zennotec/config/"+CP_SYS_PREFS, "com/zennotec/app/"+CP_SYS_PREFS };    
    
    private static final String CPSTATE_IH_ACTIVITY_STATE_KEY = "IH_ACTIVITY_STATE";
    private static final String CPSTATE_IH_PINON_TOP__KEY = "IH_PINONTOP";

    private static final String CPSTATE_IH_RETURN_START_TIMEOUT_STARTED_KEY = "IH_RETURN_START_TIMER_TIMEOUT_STARTED";
    private static final String CPSTATE_IH_RETURN_START_TIMEOUT_KEY = "IH_RETURN_START_TIMER_TIMEOUT";
    private static final String CPSTATE_IH_RETURN_START_TIMEOUT_AFTER_KEY = "IH_RETURN_START_TIMER_TIMEOUT_AFTER";

    private static final String CPSTATE_IH_APP_IDLE_TIMEOUT_KEY = "IH_APP_IDLE_TIMEOUT";
    private static final String CPSTATE_IH_APP_IDLE_TIMEOUT_TIMER_KEY = "IH_APP_IDLE_TIMEOUT_TIMER";
    private static final String CPSTATE_APP_IDLE_TIMEOUT_TIMER_STARTED_KEY = "IH_APP_IDLE_TIMEOUT_TIMER_STARTED";
    private static final String CPSTATE_IH_APP_IDLE_TIMEOUT_AFTER_KEY = "IH_APP_IDLE_TIMEOUT_AFTER";
    
    private KShellImpl shell = null;
    private ServiceRegistration reg = null;
    private BundleContext bc = null;
    private ApplicationService sysPrefsApp = null;
    
    private ApplicationGUIManager guiManager = null;

    private boolean pinnedOnTop = false;
    
    private boolean skipTouchEvent = false;
    
    /*
     * If activity state is true, the timer is not running.
     * The return start timer should be started on leaving the activity.
     * The timer must be stopped on entering the activity.
     */
    private boolean activityState = false;

    private int returnStartTimerTimeout = 0;
    private boolean returnStartTimerStarted = false;
    private long returnStartTimerStartedTime = -1;
    
    private int appIdleTimerTimeout = 0;
    private boolean appIdleTimerStarted = false;    
    private long appIdleTimerStartedTime = -1;
    private boolean appIdleTimout = false;

    /**
     * Creates the handler and registers it as event handler.
     * 
     * @param bc
     * @param shell
     * @param guiManager
     */
    public InactivityHandler(BundleContext bc, KShellImpl shell, ApplicationGUIManager guiManager) {
        this.bc = bc;
        this.shell = shell;
        this.guiManager = guiManager;
        // Without CP-SYS-PREFS the defaults apply, as after it is destroyed.
        returnStartTimerTimeout = getReturnStartTimerTimeout();
        appIdleTimerTimeout = getAppIdleTimerTimeout();
        registerHandler();
    }
    
    /**
     * Unregisters the handler and stops the timers.
     */
    protected void close()
    {
        // The handler is unregistered before the timers stop, so no event can restart a timer
        // during shutdown.
        unregisterHandler();
        
        /* Stop timers */
        stopTimers();
        
        // After close() these references are null, and any late timer callback would fail in
        // redirect(), which is why the timers are stopped above.
        sysPrefsApp = null;
        shell = null;
        guiManager = null;
    }

    /**
     * This method is called by the platform after timer timeout.
     * It means that one of the timers timed out and the
     * platform is inactive for long time. 
     * 
     * @param type
     *            the type of the timer that timed out.
     */
    public void timer(int type) {
        /*
         * If return start timer is timed out => redirect to the default
         * application.
         */
        if (type == RETURN_START_TIMER) {
        	if(Logger.isDebugOn(LOG_LEVEL) )
				debug("RETURN_START_TIMEOUT_TIMER");
            // The timer has already fired, so the flag is cleared without unregistering. A later
            // start call can then register a fresh timer.
            returnStartTimerStarted = false;
            
            /* Skip touch events during the redirect */
            skipTouchEvent = true;

            // Make the redirect
            redirect();            
            
            skipTouchEvent = false;
        } else if (type == APP_IDLE_TIMEOUT_TIMER) {
    	   /* If application idle timeout timer is timed out => report idle timeout */
        	if(Logger.isDebugOn(LOG_LEVEL) )
				debug("APP_IDLE_TIMEOUT_TIMER");
    	   // The flag stays set until stopAppIdleTimer or startAppIdleTimer clears it. Callers
    	   // poll it through isAppIdleTimeout().
    	   appIdleTimout = true;
    	   appIdleTimerStarted = false;   
       }
    }

    /**
     * Event handling method.
     * 
     * @param event
     *            the event.
     */
    public void handleEvent(Event event) {
       
        String topic = event.getTopic();
        
        if (topic.startsWith("com/zennotec/config")) {
            /* Handle CP-SYS-PREFS changed */
           if(sysPrefsApp==null) return;
	    	if(Logger.isDebugOn(LOG_LEVEL) )
				debug(CP_SYS_PREFS+" changed");
            handleUpdated();            
        }			
		else if (topic.startsWith("com/zennotec/app")) {	
        
          /* Handle CP-SYS-PREFS app lifecycle */          
          Integer eventType = (Integer) event.getProperty("id");
          // A lifecycle event without an integer "id" property is ignored. A non-Integer value
          // would make the cast above throw.
          if(eventType==null) return;
          
          // The created event is delivered on the com/zennotec/app topic, and handling it makes later
          // property changes effective.
          if (ApplicationManager.EVENT_APPLICATION_CREATED.equals(eventType)) {
    	    if(Logger.isDebugOn(LOG_LEVEL) )
				debug(CP_SYS_PREFS+" created");
    		handleCreated();
    	  } else if (ApplicationManager.EVENT_APPLICATION_STOPPING.equals(eventType)) {
    	    if(Logger.isDebugOn(LOG_LEVEL) )
				debug(CP_SYS_PREFS+" stopping");
            handleDestroyed();           
          } 
       }
    }
    
    /**
     * Handles task starting/finishing events by stopping/starting the return start timer.
     */
    protected void handleJob(boolean isStarting) {
        
    	if(Logger.isDebugOn(LOG_LEVEL)) debug("handleJob("+isStarting+")");
    	
        /* if task started then stop timer */
        if (isStarting) {            
            /*
             * If return start timer is started then stop it.
             * No redirection is permitted while the task is running.
             */
            stopReturnStartTimer();            
        } else {
            /*
             * If return start timer is not started then start it.
             */
            startReturnStartTimer();            
        }
    }
    
    /**
     * Returns idle timeout event flag.
     * 
     * @return flag
     */
    protected boolean isAppIdleTimeout() {
       return appIdleTimout;
    }

    /**
     * Handle update started
     */
    protected void handleUpdateStarted() {
        if(Logger.isDebugOn(LOG_LEVEL)) debug("handleUpdateStarted()");
    	
        /* Stop timers */
        stopTimers();
        
        /* Reset the state */
        activityState = false;
        // The pin and activity flags are reset without going through their setters, so no timer is
        // restarted here.
        pinnedOnTop = false;
        appIdleTimout = false; 
    }
    
    /**
     * Handle update finished
     */
    protected void handleUpdateFinished() {
       if(Logger.isDebugOn(LOG_LEVEL)) debug("handleUpdateFinished()");
    	
      // The timeouts are reloaded because handleUpdateStarted reset the state. Only the idle timer
      // is restarted here; the return start timer waits for the next job, activity or touch event.
      returnStartTimerTimeout = getReturnStartTimerTimeout();    
      appIdleTimerTimeout = getAppIdleTimerTimeout();
      processAppIdleTimer();
    }
    
    /**
     * Sets pinned application on top of the device.
     * 
     * @param state - <code>true</code> if pinned app is on top,
     *                <code>false</code> otherwise. 
     */
    protected void setPinnedOnTop(boolean state) {
       
    	// Repeating the same state is ignored, so an unchanged pin state never restarts the
    	// countdown.
    	if(state==pinnedOnTop) return;
    	
    	if(Logger.isDebugOn(LOG_LEVEL)) debug("setPinnedOnTop("+state+")");
    	
        pinnedOnTop = state;

        if(pinnedOnTop && returnStartTimerStarted) {
           /* If app is pinned on top the return start timer must be cancelled */
           stopReturnStartTimer();           
        }
        
        if(!pinnedOnTop && !returnStartTimerStarted) {
           /* If pinned app looses focus the timer should be started back (if not already started) */
           startReturnStartTimer();    
        }
    }
    
    /**
     * If activity state is <code>true</code>, the timer is not running.
     * The return start timer should be started on leaving the activity.
     * The timer must be stopped on entering the activity.
     * 
     * @param state
     */
    protected void setActivityState(boolean state) {
       
    	// Repeating the same state is ignored, so leaving an activity does not reset timers that
    	// are already running.
    	if(state==activityState) return;
    	
        if(Logger.isDebugOn(LOG_LEVEL)) debug("setActivityState("+state+")");
        
    	activityState = state;

        // Entering an activity stops both timers. Leaving it starts them again with their full
        // timeouts rather than resuming the remaining time.
        if(activityState) {
           /* If entered activity we should stop the timer */
           stopReturnStartTimer();
           stopAppIdleTimer();
        }
        
        if(!activityState) {
           /* If left activity we should start (or resume) the timer */
           startReturnStartTimer();
           startAppIdleTimer();
        }
    }

    /**
     * Disables the return start timer. To be used at critical case wrn
     * end user must not be interrupted when it is in process.
     */
    protected synchronized void disableTimers() {

      if(Logger.isDebugOn(LOG_LEVEL)) debug("Disable return start timer");      

      // The flag stays set until enableTimers() clears it. While it is set, restartTimers() no
      // longer re-arms the return start timer on activity, but the idle timer is still processed.
      skipTouchEvent = true;
      stopReturnStartTimer();
    }

    /**
     * Enables the return start timer if timeout is seated to value
     * greater than 0.
     */
    protected synchronized void enableTimers() {

      if(Logger.isDebugOn(LOG_LEVEL)) debug("Enable return start timer");      

      skipTouchEvent = false;
      startReturnStartTimer();
    }
    
    protected synchronized void restartTimers() {
       // Touch activity restarts the return start timer only while it is not disabled. The idle
       // timer is always restarted.
       if(!skipTouchEvent) {
          processReturnStartTimer();
       }
       processAppIdleTimer();
    }
    
 
    /**
     * Stops timers
     */
    private void stopTimers() {
        
       if(Logger.isDebugOn(LOG_LEVEL)) debug("Stop timers");      
        
        stopReturnStartTimer();
        stopAppIdleTimer();
    }
    
    /**
     * Restarts the RETURN_START_TIMER if it is enabled
     */
    private void processReturnStartTimer() {      
       stopReturnStartTimer();
       startReturnStartTimer();
    }
    
    /**
     * Restarts the APP_IDLE_TIMEOUT_TIMER if it is enabled
     */
    private void processAppIdleTimer() {
       stopAppIdleTimer();
       startAppIdleTimer();
    }
    
    /**
     * Stopping of a RETURN_START_TIMER if it is started
     */
    private void stopReturnStartTimer() {
      // The flag guards against unregistering a timer that was never registered or has already
      // fired.
      if (returnStartTimerStarted) {
         if(Logger.isDebugOn(LOG_LEVEL)) debug("Stop RETURN_START_TIMER");
         ApplicationGUIManager.unregisterTimer(this, RETURN_START_TIMER);
         returnStartTimerStarted = false;
      }
    }
    
    /**
     * If activity state is <code>true</code>, the timer is not running.
     * The return start timer should be started on leaving the activity.
     * The timer must be stopped on entering the activity.
     */
    private void startReturnStartTimer() {   
    	
    	// Neither an activity in progress nor a pinned application may be interrupted by a
    	// redirect. Both conditions block the start, and the setters call this method again once
    	// they clear.
    	if(activityState) return;   
    	if(pinnedOnTop) return;
        
        if (!returnStartTimerStarted && returnStartTimerTimeout > 0) {
           if(Logger.isDebugOn(LOG_LEVEL)) debug("Start RETURN_START_TIMER: " + returnStartTimerTimeout);
           returnStartTimerStartedTime = System.currentTimeMillis();
           // The timeout is held in seconds and the timer is registered in milliseconds. The
           // getters cap the value at 3600, so 3600 * 1000 stays well inside the int range.
           ApplicationGUIManager.registerTimer(this, returnStartTimerTimeout * 1000, RETURN_START_TIMER);
           returnStartTimerStarted = true;
        }
    }
    
    /**
     * Stops the APP_IDLE_TIMEOUT_TIMER timer.
     */
    private void stopAppIdleTimer() {
       // The timeout flag is cleared on every stop, not only when a timer was registered.
       appIdleTimout = false;
       if (appIdleTimerStarted) {
          if(Logger.isDebugOn(LOG_LEVEL)) debug("Stop APP_IDLE_TIMEOUT_TIMER");
          ApplicationGUIManager.unregisterTimer(this, APP_IDLE_TIMEOUT_TIMER);
          appIdleTimerStarted = false;
       }
    }
    
    /**
     * Starts the APP_IDLE_TIMEOUT_TIMER timer.
     */
    private void startAppIdleTimer() {
       // The idle timer never runs during an activity. Starting clears any previous timeout flag,
       // even when the timeout is 0 and no timer gets registered.
       if(activityState) return;   
       appIdleTimout = false;
       if (!appIdleTimerStarted && appIdleTimerTimeout > 0) {
          if(Logger.isDebugOn(LOG_LEVEL)) debug("Start APP_IDLE_TIMEOUT_TIMER: " + appIdleTimerTimeout);
          appIdleTimerStartedTime = System.currentTimeMillis();
          ApplicationGUIManager.registerTimer(this, appIdleTimerTimeout * 1000, APP_IDLE_TIMEOUT_TIMER);
          appIdleTimerStarted = true;
       }
    }
    
    /**
     * This method is called after CP-SYS-PREFS creation. 
     * Application service is obtained for future use, TIMEOUT values are
     * refreshed from properties and the app idle timer is restarted.
     */
    private void handleCreated() {
        // Once this reference is set, the getters and redirect() read their values from the
        // application instead of the built-in defaults.
        sysPrefsApp = guiManager.getApplicationService(CP_SYS_PREFS, -1);
		returnStartTimerTimeout = getReturnStartTimerTimeout();
        appIdleTimerTimeout = getAppIdleTimerTimeout();
        
        if(Logger.isDebugOn(LOG_LEVEL)) debug("Handle created:\r\n "+CP_SYS_PREFS+": " + (sysPrefsApp != null)
           + "\r\n RETURN_START_TIMEOUT: "
           + returnStartTimerTimeout+ "\r\n APP_IDLE_TIMEOUT: " + appIdleTimerTimeout);        
    
        // The return start timer is not restarted here, so a running one keeps its old timeout
        // until the next restart.
        processAppIdleTimer();
     }
    
    /**
     * This method is invoked when CP-SYS-PREFS is stopping. The application
     * service is released and the timeout values are reset to their defaults.
     */
    private void handleDestroyed() {
       if(Logger.isDebugOn(LOG_LEVEL)) debug("Handle destroy");
       
       // Clearing the reference first makes both getters return their defaults of 60 and 120
       // seconds. Running timers keep their current duration.
       sysPrefsApp = null;
       returnStartTimerTimeout = getReturnStartTimerTimeout();     
       appIdleTimerTimeout = getAppIdleTimerTimeout();

       /*
        * Do not restart timers on destroyed
        */
    }
    
    /**
     * This method is called after CP-SYS-PREFS properties are updated. If update affects timeout setting the corresponding
     * timer will be restarted.
     */
    private void handleUpdated() {
       
       // A timer is restarted only when its effective timeout actually changes, so unrelated
       // preference updates leave the countdowns untouched.
       int t1 = getReturnStartTimerTimeout();
       if (returnStartTimerTimeout != t1) {
          if(Logger.isDebugOn(LOG_LEVEL)) debug("Handle RETURN_START_TIMEOUT updated: " + t1);
          returnStartTimerTimeout = t1;
          processReturnStartTimer();
       }
       
       int t2 = getAppIdleTimerTimeout();
       if (appIdleTimerTimeout != t2) {
          if(Logger.isDebugOn(LOG_LEVEL)) debug("Handle APP_IDLE_TIMEOUT updated: " + t2);
          appIdleTimerTimeout = t2;
          processAppIdleTimer();
       }        
    }
    
    /**
     * Registers InactivityHandler as EventHandler for
     * CP-SYS-PREFS life cycle and it's properties changes.
     */
    private void registerHandler() {
        // Registration happens at most once. The topics cover both the config-change events and
        // the lifecycle events of CP-SYS-PREFS.
        if (reg != null)
            return;
        Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, TOPICS);
        reg = bc.registerService(EventHandler.class.getName(), this, props);
    }
    
    /**
     * Unregisters InactivityHandler.
     */
    private void unregisterHandler() {
        if (reg == null)
            return;
        reg.unregister();
        reg = null;
    }

    /**
     * Gets the RETURN_START_TIMEOUT value from CP-SYS-PREFS if it is created,
     * otherwise the default value.
     * 
     * @return RETURN_START_TIMEOUT timeout in seconds.
     */
    protected int getReturnStartTimerTimeout() {
        
        // This default is used until CP-SYS-PREFS exists or after it stops.
        int defaultValue = 60;
        
        if(sysPrefsApp==null) return defaultValue;
        
        int timeout = ((DefaultCPConfigurable) sysPrefsApp)
                 .getInt("RETURN_START_TIMEOUT", 0, 3600, defaultValue);
        
        /*
         * Timeout must be 0 or at least 10 seconds
         */
        if(timeout>0 && timeout<10) timeout = 10;
        
        return timeout;
    }

    /**
     * Gets the APP_IDLE_TIMEOUT value from CP-SYS-PREFS if it is created,
     * otherwise the default value.
     * 
     * @return APP_IDLE_TIMEOUT timeout in seconds.
     */
    private int getAppIdleTimerTimeout() {
       
       // This default is used until CP-SYS-PREFS exists or after it stops.
       int defaultValue = 120;
       if(sysPrefsApp==null) return defaultValue;
       
       int timeout = ((DefaultCPConfigurable) sysPrefsApp)
                .getInt("APP_IDLE_TIMEOUT",0, 3600, defaultValue);

       /*
        * Timeout must be 0 or at least 10 seconds
        */
       if(timeout>0 && timeout<10) timeout = 10;
       
       return timeout;
    }

    /**
     * Redirect to the configured return application (CP-WELCOME by default).
     * 
     * If the return start timer is timed out, the AM can
     * be redirected to some of the configured applications in order to return the AM to default state.
     * 
     * If the system is in project importing step the redirect
     * to default app is skipped.
     */
    private void redirect() {
       
       // The system property is read on every timeout, so setting it at runtime suppresses the
       // redirect.
       boolean systemUpdating = Boolean.getBoolean("com.zennotec.update");
       if(systemUpdating) {
          if(Logger.isDebugOn(LOG_LEVEL)) debug("Project importing. SKIP redirect. ");
          return;
       }
       
       String returnToAppType = CP_WELCOME;
       int returnToAppId = -1;
       
       if(sysPrefsApp != null) {
         // The return target can be configured. Without the preferences application the target is
         // CP-WELCOME with id -1.
         returnToAppType =  ((DefaultCPConfigurable) sysPrefsApp).getString("$RETURN_PAGE_TYPE", CP_WELCOME);
         returnToAppId =  ((DefaultCPConfigurable) sysPrefsApp).getInt("$RETURN_PAGE_ID", -1); 
       }  
       
       if(Logger.isDebugOn(LOG_LEVEL)) debug("Redirect app: "+returnToAppType+","+returnToAppId);

       shell.showApplicationGUI(returnToAppType, returnToAppId);       
    }
    
    /**
     * Gets CPState information of the inactivity handler.
     * 
     * @return Hashtable
     */
    protected Hashtable getCPStateInfoTable() {
       
       Hashtable cpStateInfoTable = new Hashtable();    
       
       /*
        * Activity state 
        */
       cpStateInfoTable.put(CPSTATE_IH_ACTIVITY_STATE_KEY, "" + activityState);
       
       /*
        * Pinned state 
        */
       cpStateInfoTable.put(CPSTATE_IH_PINON_TOP__KEY, "" + pinnedOnTop);
       
       cpStateInfoTable.put(CPSTATE_IH_RETURN_START_TIMEOUT_STARTED_KEY, "" + returnStartTimerStarted);      
       cpStateInfoTable.put(CPSTATE_IH_RETURN_START_TIMEOUT_KEY, "" + returnStartTimerTimeout);     
       
       /* If RETURN_START_TIMEOUT timer is started => calculate the time after which it will be redirected */
       if(returnStartTimerStarted) {
          long now = System.currentTimeMillis();
          // Milliseconds left before the redirect. For example, a 60 s timeout started 15 000 ms
          // ago gives 60*1000 - 15000 = 45000. It can go slightly negative if the timer fires
          // late, and the value is only put in the table while the timer is marked started.
          long remain = returnStartTimerTimeout*1000 - (now-returnStartTimerStartedTime);
          cpStateInfoTable.put(CPSTATE_IH_RETURN_START_TIMEOUT_AFTER_KEY, ""  + remain);          
       }
       
       /*
        * APP_IDLE_TIMEOUT timer 
        */
       cpStateInfoTable.put(CPSTATE_IH_APP_IDLE_TIMEOUT_KEY, "" + appIdleTimout);
       cpStateInfoTable.put(CPSTATE_IH_APP_IDLE_TIMEOUT_TIMER_KEY, ""  + appIdleTimerTimeout); 
       cpStateInfoTable.put(CPSTATE_APP_IDLE_TIMEOUT_TIMER_STARTED_KEY, ""  + appIdleTimerStarted); 
       
       /* If APP_IDLE_TIMEOUT timer is started => calculate the time remaining until it times out */
       if(appIdleTimerStarted) {
          long now = System.currentTimeMillis();
          // Same calculation for the idle timer. A 120 s timeout started 30 000 ms ago reports
          // 90000 ms remaining.
          long remain = appIdleTimerTimeout*1000 - (now-appIdleTimerStartedTime);
          cpStateInfoTable.put(CPSTATE_IH_APP_IDLE_TIMEOUT_AFTER_KEY, ""  + remain);          
       }
       
      return cpStateInfoTable;
    }
    
    private void debug(String msg) {
	   Logger.debug(LOG_LEVEL, msg);
    }
}
