/*
 * Schedules an automatic maintenance reboot for the cp in a configured daily, weekly or monthly
 * window. init() reads the preferences and installs one periodical-timer configuration whose start
 * time is the window start. The periodical timer sends OSGi events that reach handleEvent through
 * the handler registered in the constructor. A start event calls tryReboot, which checks the day
 * and the window end, then either forces maintenance mode or retries every five minutes through
 * the Timer service's timer() callback. The running flag is shared by both callbacks, and stop()
 * removes both timers.
 */
package com.zennotec.cp.impl.app.settings;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Rebooter for the cp. 
 */
public class Rebooter implements TimerListener, EventHandler
{
    /**
     * Key under which the timer configuration is set in start() and removed in stop(); the event
     * filter also matches condition ids starting with this text.
     */
    private static final String TIMERS_CONFIG_TYPE = "REBOOTER";
    private static final String MAIN_TIMER = "REBOOT_MAIN_TIMER";
    /**
     * Listener id for the five-minute retry timer; stop() removes the listener by the same id.
     */
    private static final int SECOND_TIMER = 2;
    
    public static final String REBOOT_MODE = "REBOOT_MODE";
    private static final String REBOOT_WEEKLY = "REBOOT_WEEKLY";
    private static final String REBOOT_MONTHLY = "REBOOT_MONTHLY";
    private static final String REBOOT_STARTTIME = "REBOOT_STARTTIME";
    private static final String REBOOT_ENDTIME = "REBOOT_ENDTIME";
    /**
     * Marks "no restriction" for the week or month day; when both day fields hold it, every day is
     * a reboot day.
     */
    private static final int EVERY_DAY = -1;
    
    private CPSysPrefsService sysPrefsService;
    
    private PeriodicalTimer periodicalTimer;
    private FirmwareHandler firmware;
    private Timer timerService;
    private ServiceRegistration eventHandler;
    
    private boolean running;
    
    /**
     * Mode values read in init: 1 off, 2 daily, 3 weekly, 4 monthly.
     */
    private byte rebootMode = 1;
    private String endTime;
    private int endTimeHour;
    private int endTimeMinute;
    private BundleContext bc;
    private byte rebootWeekDay = EVERY_DAY;
    private byte rebootMonthDay = EVERY_DAY;
    /**
     * Set once the window end has passed on a valid day, so the next start event skips the week
     * and month checks.
     */
    private boolean tryRebootNextDay = false;
    private String startTime;
    
    /**
     * Only the event handler is registered here; no timers exist until init() runs.
     */
    public Rebooter(CPSysPrefsService sysPrefsService, BundleContext bc) {
        this.sysPrefsService = sysPrefsService;
        this.bc = bc;
        
        registerEventHandler();
    }
    
    /**
     * The handler is withdrawn before stop() so no new periodical events arrive while the timers
     * are removed; with bc cleared, init() cannot be called again.
     */
    public void dispose() {
        unregisterEventHandlers();
        stop();
        periodicalTimer = null;
        firmware = null;
        timerService = null;
        sysPrefsService = null;
        bc = null;
    }

    private void registerEventHandler()
    {
        final Hashtable configProps = new Hashtable();
        final String[] configTopic = new String[] { "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER" };
        // The trailing wildcard admits any condition_id that begins with REBOOTER.
        final String eventFilter = "(condition_id=" + "REBOOTER" + "*)";
        configProps.put("event.topics", configTopic);
        configProps.put("event.filter", eventFilter);
        
        eventHandler = bc.registerService(EventHandler.class.getName(), this, configProps);
    }
    
    public void unregisterEventHandlers() {
        if (eventHandler != null) {
            eventHandler.unregister();
            eventHandler = null;
        }
    }
    
    /**
     * Stops the reboot.
     */
    public synchronized void stop() {
        // Cleared first so a callback that is already in progress sees running false and returns.
        running = false;
        debug("stop");
        if (periodicalTimer != null) 
            ((ConfigManipulator)periodicalTimer).removeConfig(TIMERS_CONFIG_TYPE);
        if (timerService != null)
            timerService.removeListener(this, SECOND_TIMER);
    }
    
    private Object getService(Class clazz) {
        return bc.getService(bc.getServiceReference(clazz.getName()));
    }
    
    /**
     * Initialise the reboots.
     */
    public synchronized void init() {
        // Services are looked up again on every init, so a re-init uses the instances that are
        // registered at that time.
        periodicalTimer = (PeriodicalTimer)getService(PeriodicalTimer.class);
        firmware = (FirmwareHandler)getService(FirmwareHandler.class);
        timerService = (Timer)getService(Timer.class);
        
        // Removes the old periodical configuration and retry listener before the settings are
        // re-read.
        if (running) stop();

        // Read with the bounds 1 and 4 and a default of 1.
        rebootMode = ((DefaultCPConfigurable)sysPrefsService).getByte(REBOOT_MODE, 1, 4, (byte)1);
        // In mode 1 running stays false and no timer is set, so any later event or timer callback
        // only calls stop().
        if (rebootMode == 1) {
            debug("no reboot mode");
            return;
        }
        
        startTime = ((DefaultCPConfigurable) sysPrefsService).getString(REBOOT_STARTTIME, "00:00");
        endTime = ((DefaultCPConfigurable) sysPrefsService).getString(REBOOT_ENDTIME, "04:59");
        
        // endTime must have the form "HH:MM"; the default "04:59" gives endTimeHour 4 and
        // endTimeMinute 59. Only the end is parsed here; startTime goes to the periodical timer as
        // text.
        StringTokenizer st = new StringTokenizer(endTime, ":");
        this.endTimeHour = Integer.parseInt(st.nextToken());
        this.endTimeMinute = Integer.parseInt(st.nextToken());
        debug("time period[ " + startTime + " - " + endTime + " ]");

        if (rebootMode == 2) {
            rebootWeekDay = EVERY_DAY;
            rebootMonthDay = EVERY_DAY;
            debug("every day");
        }
        else
            if (rebootMode == 3) {
                // Weekday numbers 1..7 are compared with CPSysPrefsService.toKNXDayOfWeek in
                // isValidRebootDay.
                rebootWeekDay = ((DefaultCPConfigurable) sysPrefsService).getByte(REBOOT_WEEKLY, 1, 7, (byte)1);
                rebootMonthDay = EVERY_DAY;
                debug("once weekly on " + rebootWeekDay);
            }
            else
                if (rebootMode == 4) {
                    rebootMonthDay = ((DefaultCPConfigurable)sysPrefsService).getByte(REBOOT_MONTHLY, 1, 31, (byte)1); 
                    rebootWeekDay = EVERY_DAY;
                    debug("once monthly on " + rebootMonthDay);
                }
        
        // Reached only for modes 2 to 4, because mode 1 returned above.
        start();
    }
    
    private void start()
    { 
        ((ConfigManipulator)periodicalTimer).setConfig(getPeriodicalConfig(), TIMERS_CONFIG_TYPE);
        // Set after the configuration is installed, so events that come in before this point are
        // answered with stop().
        running = true;
    }
    
    /* (non-Javadoc)
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) 
            return;

        // Events that arrive after stop(), or in mode 1, call stop() again to clear any leftover
        // timers.
        if (!running) {
            stop();
            return;
        }
        
        String eventID = (String)event.getProperty("condition_id");
        debug(" timer eventID: " + eventID);
        
        // The timer id is the text after the first '$'; for example "X$Y.leadin" gives "Y.leadin".
        // Without a '$', indexOf returns -1 and the whole id is used.
        int sepIndex = eventID.indexOf("$");
        String timerID = eventID.substring(sepIndex + 1);
        // Lead-in, snooze and stop events are only logged; any other suffix counts as the start
        // event and leads to a day-checked reboot attempt.
        if (timerID.endsWith(".leadin")) {
            debug("LEADIN EVENT:" + new Date() + " : " + eventID);
        } else if (timerID.endsWith(".snooze")) {
            debug("SNOOZE EVENT:" + new Date() + " : " + eventID);
        } else if (timerID.endsWith(".stop")) {
            debug("STOP EVENT:" + new Date() + " : " + eventID);
        } else {
            debug("START EVENT:" + new Date() + " : " + eventID);
            tryReboot(true);
        }
    }
    
    /**
     * Checks in this order: the delayed flag, then daily (both sentinels), then monthly (only the
     * weekday is a sentinel), then weekly.
     */
    private boolean isValidRebootDay() {
        Calendar cal = Calendar.getInstance();
        boolean isValidRebootDay = false;
        
        if (tryRebootNextDay) {
            isValidRebootDay = true;
            debug("delayed reboot from previous day");
        }
        else 
            if (rebootWeekDay == EVERY_DAY && rebootMonthDay == EVERY_DAY) {
                isValidRebootDay = true;
                debug("every day is valid for reboot");
            }
            else 
                if (rebootWeekDay == EVERY_DAY) {
                    int currentMonthDay = cal.get(Calendar.DAY_OF_MONTH);
                    if (rebootMonthDay == currentMonthDay) {
                        isValidRebootDay = true;
                        debug("month day " + currentMonthDay + " is valid for reboot");
                    }
                    else 
                        debug("month day " + currentMonthDay + " is NOT VALID for reboot");
                }
                else 
                    if (rebootMonthDay == EVERY_DAY) {
                        // Uses the same 1..7 numbering as the REBOOT_WEEKLY preference.
                        int currentWeekDay = CPSysPrefsService.toKNXDayOfWeek(cal);
                        if (rebootWeekDay == currentWeekDay) {
                            isValidRebootDay = true;
                            debug("week day " + currentWeekDay + " is valid for reboot");
                        }
                        else 
                            debug("week day " + currentWeekDay + " is NOT VALID for reboot");
                    }
        
        return isValidRebootDay;
    }
    
    /**
     * Only the window end is tested, and the end minute itself still counts: with end 04:59, 04:59
     * passes and 05:00 fails. The start is set by the periodical timer's start time.
     */
    private boolean isValidTime() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        if (hour > endTimeHour || (hour == endTimeHour && minute > endTimeMinute)) {
            debug("Reboot time period elapsed for this day (current time: "+hour+":"+minute+"), try again next day");
            return false;
        }
        
        debug("valid time for reboot (current time: "+hour+":"+minute+")");
        return true;
    }
    
    private void tryReboot(boolean checkDay) {
        // Retries from timer() pass false, because the day was already accepted on the start
        // event.
        if (checkDay && !isValidRebootDay()) {
            debug("This day is not reboots");
            return;
        }
        
        if (!isValidTime()) {
            // The window has passed for today, so the next start event takes the delayed-day path.
            tryRebootNextDay = true;
            return;
        }
        
        // Boolean.getBoolean reads a JVM system property; the reboot happens only while that
        // property is "true".
        if (Boolean.getBoolean("bje.cp.screensaver.started")) {
            debug("Screen Saver is started, reboot NOW ");
            rebootNow();
        }
        else {
            debug("Screen Saver is not started, checkAgain after 5 minutes ");
            // Otherwise a check is scheduled five minutes later; timer() calls tryReboot(false),
            // which reboots once the screen saver has started or stops retrying once the window
            // end passes.
            startSecondTimer();
        }
    }
    
    private void rebootNow()
    {
        // The thread name is extended for the duration of the reboot and restored afterwards.
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        th.setName(oldName + " RebootNow");
        
        // Stopping before forcing maintenance mode keeps further timer and event callbacks from
        // starting a second reboot.
        stop();
        
        debug("Rebooting at " + new Date());
        firmware.forceMaintenanceMode();
        
        th.setName(oldName);
    }
    
    private void startSecondTimer() {
        if (timerService != null) {
            int delay = 300000; // 5 min.
            timerService.addNotifyListener(this, 10, 0, delay, SECOND_TIMER);
        }
    }
    
    /**
     * Only SECOND_TIMER is registered with this listener, so the event id is not checked.
     */
    public void timer(int event) {
        if (!running) {
            stop();
            return;
        }

        tryReboot(false);
    }
    
    /**
     * Builds PERIODICAL_TIMERS > TIMERS > REBOOT_MAIN_TIMER, with start date "*" and the window
     * start as the start time.
     */
    private ConfigNode getPeriodicalConfig() {
        ConfigNode root = new ConfigNode();
        root.setName("PERIODICAL_TIMERS");
        
        ConfigNode timersNode = new ConfigNode();
        timersNode.setName("TIMERS");
        
        ConfigNode mainTimerConfig = new ConfigNode();
        mainTimerConfig.setName(MAIN_TIMER);
        mainTimerConfig.setProperty("$DESCRIPTION", "Mainenance Reboot");
        mainTimerConfig.setProperty("$START_DATE", "*");
        mainTimerConfig.setProperty("$START_TIME", startTime);
        mainTimerConfig.setProperty("$EVENT_ON_CONFIRM", Boolean.TRUE);
        timersNode.addChild(mainTimerConfig);
        
        root.addChild(timersNode);
        
        debug("timer config: " + timersNode.toString());
        
        return root;
    }

    private void debug(String message) {
        Logger.debug("MaintenanceReboot: " + message);
    }
}
