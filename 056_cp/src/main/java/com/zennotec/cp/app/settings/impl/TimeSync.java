package com.zennotec.cp.app.settings.impl;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Provide time synchronisation for:
 * 	Bootup startup,
 * 	and at a regular interval (regular timer)
 */
public class TimeSync implements TimerListener {
    /** events not triggered when false */
    private boolean running;
    private Timer timerService;

    /** settings wrapper performing the NTP check */
    private SettingsWrapper wrapper;
    
    /** re-sync in seconds */
    private int syncInterval;

    /** true once the initial NTP check after boot has been scheduled **/
    private boolean initialNTPcheckDone = false;
    
    /**
     * Creates the synchronizer for the given settings wrapper
     * @param wrapper
     */
    public TimeSync(final SettingsWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * A zero interval means no regular sync is configured, so setting the service then only stops
     * the timer.
     */
    public void setTimerService(final Timer timerService) {
        this.timerService = timerService;

		if ((timerService != null) && (syncInterval != 0)) {
       		start(syncInterval);
        } else {
        	stop();
        }
    }

    // start timer on set interval
    public void start(final int interval) {
    	syncInterval = interval;
    	
        // restart if already running
        if (running)
            stop();
        
        running = true;

        // With no timer service the interval is stored and running set, and setTimerService starts
        // the timers later.
        if (timerService != null) {
        	// recheck if the project has been updated
        	if (initialNTPcheckDone) {
        		// A project update set through this system property forces the one-time boot check
        		// to be scheduled again.
        		boolean projectUpdating = Boolean.getBoolean("com.zennotec.update");
            	if (projectUpdating) {
            		initialNTPcheckDone = false;
            	}
        	}
        	
        	// check after boot.
        	if (!initialNTPcheckDone) {
       			initialNTPcheckDone = true;
       			
		        // A one-shot check about one second after start, on top of the regular timer
		        // below.
		        timerService.addNotifyListener(this,
		                10,
		                0,
		                1000L,   // 1 seconds
		                1);
        	}
        			
            // regular re-check every syncInterval seconds
            timerService.addNotifyListener(this,
                    10,
                    1,
                    interval * 1000,
                    0);
        }
    }

    public void stop() {
        running = false;
        // stop event-driven timer functions
        if (timerService != null)
            timerService.removeListener(this, 0);
    }

    /**
     * Check the NTP servers
     * @param seconds 
     */
    public void timer(int seconds) {
        if (!running) {
            stop();
            return;
        }

        // synchronize NTP time from wrapper
        Thread th = Thread.currentThread();
        String name = th.getName();
        th.setName(name + (" check NTP time"));
        wrapper.checkNTPServers();
        th.setName(name);
    }

    /**
     * Release Listener resources
     */
    public void dispose() {
        stop();
        this.timerService = null;
        this.wrapper = null;
    }
} // class TimeSync
