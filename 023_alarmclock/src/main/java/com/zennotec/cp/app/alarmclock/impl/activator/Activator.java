/*
 * Starts and stops the alarm clock bundle and acts as the factory for its single "CP-ALARM"
 * application type. On start it adds a listener for the periodical timer, application manager and
 * timer services, and also looks them up directly; it keeps the current instances in fields that
 * serviceChanged later refreshes or clears. Creating the application wrapper registers two event
 * handlers: one sends periodical timer condition events for alarm IDs to the wrapper, and one
 * recomputes the status bar when date, time or language settings change. updateStatusBar shows the
 * earliest future run time of the enabled alarm timers on the status bar, as minutes since
 * midnight, or -1 when there is none.
 */
package com.zennotec.cp.app.alarmclock.impl.activator;

import com.zennotec.cp.app.alarmclock.impl.AlarmClock;
import com.zennotec.cp.app.alarmclock.impl.AlarmListener;
import com.zennotec.cp.app.alarmclock.impl.Logger;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.util.timer.Timer;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Provides the code to start and stop the Alarm Clock bundle. 
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceListener
{
	private static final String APP_TYPES[] = { "CP-ALARM" };				
	private ServiceRegistration eventHandler;

	private Timer timer;

	private PeriodicalTimer pT;

    /**
     * Matches a service registered under any of the three classes; Constants.OBJECTCLASS is the
     * same "objectClass" key written literally in the first term.
     */
    private static final String FILTER = 
		"(|(objectClass=" + PeriodicalTimer.class.getName() + ")" + 
		"(" + Constants.OBJECTCLASS + "=" + ApplicationManager.class.getName() + ")" +
		"(" + Constants.OBJECTCLASS + "=" + Timer.class.getName() + ")" + ")";

    private KStatusBar statusBar;

	/**
	 * The most recently created AlarmClock; it gets the new periodical timer when that service
	 * reappears and is disposed on stop.
	 */
	private AlarmClock ac;

    public BundleContext bc;
    
    private ServiceRegistration systemEventHandlerReg;

	private SystemSettings settings;

	private Logger logger = null;

    /**
     * The wrapper from the last createApplicationWrapper call, or null after wrapperDisposed;
     * updateStatusBar does nothing while it is null.
     */
    private AlarmListener wrapper;
	private SystemEventHandler systemEventHandler;
	/**
	 * These topics are given to the system event handler's registration, and SystemEventHandler
	 * checks incoming topics against them again.
	 */
	private String [] systemTopics = {	
    		"com/zennotec/settings/first_day_of_week_modified",
            "com/zennotec/settings/current_date_modified",        
            "com/zennotec/settings/current_time_modified",       
            "com/zennotec/settings/timezone_modified",       
            "com/zennotec/settings/time_format_modified",
    		"com/zennotec/settings/user_language_modified"     
    };	

    /* (non-Java-doc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context)
    {
        bc = context;
        
  		// create the logger
		logger = new Logger(bc);
        
        // register for the services
        try {
            try {
                // If the filter fails to parse, the error is logged and start continues with the
                // direct lookups below, without tracking later changes.
                context.addServiceListener(this, FILTER);
            } catch (InvalidSyntaxException e) {
                Logger.error("", e);
            }
    
            // A service registered before the listener was added produces no REGISTERED event, so
            // each service is also fetched here if it is already present.
            ServiceReference ref = context.getServiceReference(PeriodicalTimer.class.getName());
            if (ref != null)
            {
                pT = (PeriodicalTimer) context.getService(ref);
            }
    
            ref = bc.getServiceReference(ApplicationManager.class.getName());
    
            if (ref != null)
            {
                // The application manager service object is cast to KShell to reach the status
                // bar.
                KShell shell = (KShell) bc.getService(ref);
    
                 statusBar = shell.getStatusBar();
            }
    
            ref = bc.getServiceReference(Timer.class.getName());
    
            if (ref != null)
            {
                timer = (Timer) context.getService(ref);
            }
    
            super.init(context);
            
        } catch (Throwable t) {
            // Any failure in this block, including from super.init, is logged rather than thrown,
            // so start itself never fails.
            Logger.error("Bundle start error!", t);
        }
    }

    /* (non-Java-doc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context)
    {
        // Handlers are removed first so no event reaches the wrapper or the status bar code while
        // the fields below are being cleared.
        unregisterEventHandlers();
        
        try {
            context.removeServiceListener(this);
        } catch (Exception e) {}
        
        if (ac != null)
        {
        	ac.dispose();
        }
        
        settings = null;
        
        super.destroy(context);
        
        pT = null;
        
        if (statusBar != null)
        {
        	// -1 is the same value updateStatusBar sends when no upcoming alarm is found, so the
        	// shell's alarm indicator is cleared before the reference is dropped.
        	statusBar.updateAlarmClock(-1);
        	statusBar = null;
        }
		
        if (timer == null)
		{
			timer = null;
		}
		
		logger.close();
		logger = null;
        
        bc = null;
    }

    public String[] getApplicationTypes()
    {
        return APP_TYPES;
    }

    /**
     * Returns null for any type other than "CP-ALARM". The new AlarmClock gets whatever wrapper
     * createApplicationWrapper last stored, and the periodical timer cached at that moment, which
     * may be null.
     */
    public KApplication createApplication(String applicationType, int instanceId)
    {
        KApplication app = null;
        for (int i = 0; i < APP_TYPES.length; i++)
        {
            if (APP_TYPES[i].equals(applicationType))
            {
				ac = new AlarmClock(this, APP_TYPES[i], wrapper);
				ac.setTimer(pT);
                app = ac;
                break;
            }
        }
        return app; 
    }
    
    
    /**
     * The settings service is looked up on the first call and cached until stop clears the field.
     */
    public SystemSettings getSystemSettings()
    {
        if (settings == null)
        {
            ServiceReference ref = bc.getServiceReference(SystemSettings.class.getName());
            settings = (SystemSettings) bc.getService(ref);
        }
        
        return settings;
    }

	private void registerEventHandler()
    {
		// Removing the previous registrations first keeps each handler registered only once when a
		// wrapper is created again.
		unregisterEventHandlers();
		
        Hashtable hash = new Hashtable();
        String[] configTopic = new String[]{"com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER"};
        // Only condition events whose condition_id starts with "CP-ALARM$" reach the wrapper.
        String eventFilter = "(condition_id=CP-ALARM$*)"; 
         
        hash.put(EventConstants.EVENT_TOPIC, configTopic); 
        hash.put(EventConstants.EVENT_FILTER, eventFilter); 

        eventHandler = bc.registerService(EventHandler.class.getName(), 
                wrapper,
                hash);
        
		//Register to system events 
		Hashtable sysPrefProps = new Hashtable(); 
		sysPrefProps.put(EventConstants.EVENT_TOPIC, systemTopics); 
		systemEventHandler = new SystemEventHandler(this);
		systemEventHandlerReg = bc.registerService(EventHandler.class.getName(), systemEventHandler, sysPrefProps);
		
    }
    
    public void unregisterEventHandlers()
    {
        if (eventHandler != null)
        {
            eventHandler.unregister();
            eventHandler = null;
        }
        if (systemEventHandlerReg != null)
        {
        	systemEventHandlerReg.unregister();
        	systemEventHandlerReg = null;
        	systemEventHandler = null;
        }
    }
    
    public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId)
    {
        wrapper = new AlarmListener(applicationType, instanceId, this);
        // Handlers are registered only once a wrapper exists, because the wrapper is the event
        // handler for timer conditions.
        registerEventHandler();
        return wrapper;
    }

	/*
	 * Tracks the periodical timer, application manager and timer services.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event)
	{
		int type = event.getType();
		Object eventService;
		switch (type)
		{
			case ServiceEvent.REGISTERED :
				eventService = bc.getService(event.getServiceReference());
				if (eventService instanceof ApplicationManager)
				{
					// The MODIFIED case below repeats this so that a changed shell also refreshes
					// the status bar reference and its contents.
					KShell shell = (KShell) eventService;
					statusBar = shell.getStatusBar();
					if (statusBar != null)
					{
						updateStatusBar();
					}
				}
				else if (eventService instanceof PeriodicalTimer)
				{
					pT = (PeriodicalTimer) eventService;
					if (ac != null)
					{
						ac.setTimer(pT);
					}
				}
				else if (eventService instanceof Timer)
				{
					timer = (Timer) eventService;
				}
				break;
			case ServiceEvent.MODIFIED :
				eventService = bc.getService(event.getServiceReference());
				if (eventService instanceof ApplicationManager)
				{
					KShell shell = (KShell) eventService;
					statusBar = shell.getStatusBar();
					if (statusBar != null)
					{
						updateStatusBar();
					}
				}
				break;
			case ServiceEvent.UNREGISTERING :
				eventService = bc.getService(event.getServiceReference());
				// The periodical timer is matched against the cached instance with equals; the
				// other two services are matched by type.
				if (eventService.equals(pT))
				{
					pT = null;
				}
				else if (eventService instanceof ApplicationManager)
				{
					statusBar = null;
				}
				else if (eventService instanceof Timer)
				{
					timer = null;
				}
				break;
		}
	}
	
	public void updateStatusBar(int time)
	{
		if (statusBar != null)
		{
			statusBar.updateAlarmClock(time);
		}
	}
	
	/**
	 * Takes the earliest enabled timer whose run time is still in the future. For example, at
	 * 06:00 with timers at 08:30 and 07:15, the 08:30 timer first sets currentMin and minutes
	 * becomes 510. Then 07:15 is earlier and still in the future, so it replaces currentMin and
	 * minutes becomes 7*60+15 = 435.
	 */
	public void updateStatusBar()
	{
		if (pT == null)
			return;
		
		if(wrapper == null) return;
		
		String[] running = pT.listTimers("CP-ALARM");
		int minutes = -1;
		long currentTime = System.currentTimeMillis();
		long currentMin = 0;
		if (running != null && running.length > 0)
		{
			for (int i = 0; i < running.length; i++)
			{
				// Check if the timer is disabled
				// If yes, do not consider it for run time display
				if (!pT.isEnabled(running[i])) {
					continue;
				}
				long absTime = pT.getStartTimeAbs(running[i]);
				// A timer is left out when any of its skip dates falls on the same day of the year
				// as its next start. Days are compared by day of year only.
				Date[] skipDatesForTimer = pT.getSkipDatesAbs(running[i]);
				if (skipDatesForTimer != null)
				{
					boolean skip = false;
					for (int j = 0; j < skipDatesForTimer.length; j++)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTime(skipDatesForTimer[j]);
						Calendar calTimer = Calendar.getInstance();
						Date td = new Date();
						td.setTime(absTime);
						calTimer.setTime(td);
						if (cal.get(Calendar.DAY_OF_YEAR) == calTimer.get(Calendar.DAY_OF_YEAR))
						{
							skip = true;
							break;
						}
					}
					if (skip)
						continue;
				}

				if (Logger.isDebugOn())
				{
					Logger.debug("running timer: " + running[i]);
				}

				// Timers whose start time is not after now never set currentMin, so if every timer
				// is in the past, minutes stays -1.
				if (currentMin == 0 && absTime > currentTime)
				{
					currentMin = absTime;
				}
				
				if (currentMin > 0 && currentMin > absTime && absTime > currentTime)
				{
					currentMin = absTime;
				}

				// This holds only when the current timer has just set or replaced the minimum, so
				// minutes always reflects the latest minimum found.
				if (currentMin == absTime)
				{
					// This timer is the earliest future run time found so
					// far, so its time is used for the status bar
					if (Logger.isDebugOn())
					{
						Logger.debug("absTime:" + absTime);
					}
					Date date = new Date(absTime);
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					int hours = c.get(Calendar.HOUR_OF_DAY);
					int mins = c.get(Calendar.MINUTE);
					minutes = (hours * 60) + mins;
					if (Logger.isDebugOn())
					{
						Logger.debug("hours: " + hours + ", minutes: " + mins);
					}
				}
			}
		}
		else
		{
			if(Logger.isDebugOn())
				Logger.debug("No running timers");
			// With no timers listed, the seven per-day configurations are only written to the
			// debug log, and minutes remains -1.
			for (int i = 0; i < 7; i++)
			{
				String timerId = AlarmClock.getTimerUniqueID(AlarmClock.DAYS[i]);
				String startTime = "Not Available";
				if (pT.isAvailable(timerId))
				{
					startTime = pT.getStartTime(timerId);
				}
				if(Logger.isDebugOn())
					Logger.debug(" configuration: " + AlarmClock.DAYS[i] + " -> " + startTime);
			}
		}

		if (statusBar != null)
		{
			statusBar.updateAlarmClock(minutes);
		}
	}

    public Timer getTimer()
    {
        return timer;
    }
    
    /**
     * After this, createApplication passes a null wrapper and updateStatusBar returns early until
     * a new wrapper is created.
     */
    public void wrapperDisposed()
    {
    	wrapper = null;
    }

	private class SystemEventHandler implements EventHandler
	{
		private final Activator activator;

		public SystemEventHandler(Activator activator)
		{
			this.activator = activator;
		}

		/**
		 * The registration already limits delivery to systemTopics; each topic is listed once, so
		 * a matching event triggers exactly one status bar refresh.
		 */
		public void handleEvent(Event event)
		{

			String topic = event.getTopic();
			for (int i=0; i < systemTopics.length; i++)
			{
				if (topic.equals(systemTopics[i]))
				{
					activator.updateStatusBar();
				}
			}
		}
	}

}
