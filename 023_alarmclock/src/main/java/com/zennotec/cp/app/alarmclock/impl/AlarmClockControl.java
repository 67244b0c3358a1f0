/*
 * Runs an alarm clock application on top of a periodical-timer automation configuration. It reads
 * and writes per-weekday wake-up timers and their rule nodes, reacts to timer condition events,
 * and shows a snooze/OK dialog with a ringtone when an alarm fires. Condition events arrive
 * through the OSGi event handler registered in the constructor; start, lead-in, snooze and stop
 * events are told apart by the suffix of the condition id. Those events drive the dialog, the DP0
 * and DP1 datapoint requests and confirmation of the timer. Configuration changes go through the
 * timers node and end with updateAlarmClockTime, which pushes the next alarm time in minutes after
 * midnight, or -1, to the registered listeners. Day names come from weekDays, which initDays
 * rotates to the system's first day of week.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.alarmclock.AlarmClockListener;
import com.zennotec.cp.app.alarmclock.AlarmClockScene;
import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.TimerInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Uses the inherited timer, root config node, bundleContext, type and id fields throughout, and is
 * itself the event handler, timer listener and scenes provider that it registers.
 */
public class AlarmClockControl extends ApplicationServiceAt 
                               implements EventHandler, TimerListener, ScenesAndSequencesProvider, AlarmClockService{

    /**
     * Datapoint indices: DP0 and DP1 are sent on lead-in and wake-up events, while DP2 to DP4 are
     * received in handleRequest.
     */
    private static final int DP0 = 0;
    private static final int DP1 = 1;
    private static final int DP2 = 2;
    private static final int DP3 = 3;
    private static final int DP4 = 4;

    /**
     * Rule child names for a day are the day name plus one of these suffixes; handleEvent checks
     * the same suffixes on the condition id to tell the event kind, and an id with none of them is
     * a wake-up start.
     */
    private static final String LEADIN_SUFFIX_CONFIG = ".leadin";
    private static final String SNOOZE_SUFFIX_CONFIG = ".snooze";
    private static final String STOP_SUFFIX_CONFIG = ".stop";

    private static final String SUFFIX_SEPARATOR = ".";
    private static final String TIME_SEPARATOR = ":";
    
    /**
     * Formats lead-in hours and minutes in getScenes; saveScenes parses them back with
     * Integer.parseInt.
     */
    private static final NumberFormat N = NumberFormat.getInstance();

    /**
     * Indexed in getScenesAndSequencesByGroup to name the four sequences; index 0 is not used
     * there.
     */
    private static final String[] HEADERS_RES = { 
        "Header.Day",
        "Header.Wakeup",
        "Header.Off",
        "Header.Snooze",
        "Header.Leadin"
    };
    
    /**
     * Skip dates are stored in $SKIP_DAYS joined by this character and written in DATE_FORMAT.
     */
    private static final char DATES_SEPARATOR = ',';
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    
    private static final String CP_ALARM = "CP-ALARM";
    private static final String CONDITIONS = "CONDITIONS";
    private static final String CP_AUTOMATION = "CP-AUTOMATION";
    private static final String CP_SEQUENCES = "SEQUENCES";
    private static final String RULES = "RULES";
    
    /**
     * The *_PATH arrays name the node passed to saveConfigNode; the *_PATH_PROP arrays are walked
     * from their second element down from root in getTimersNode and getRulesNode, so the first
     * element is never looked up as a child.
     */
    private static final String[] TIMERS_PATH = { CP_ALARM, CP_AUTOMATION,
        CONDITIONS, "PERIODICAL_TIMERS" };
    private static final String[] RULES_PATH = { CP_ALARM, CP_AUTOMATION };
    private static final String[] TIMERS_PATH_PROP = { CP_ALARM, CP_AUTOMATION,
        CONDITIONS, "PERIODICAL_TIMERS", "TIMERS" };
    private static final String[] RULES_PATH_PROP = { CP_ALARM, CP_AUTOMATION, RULES };

    private static final String SNOOZE = "Button.Snooze";
    private static final String OK = "Button.OK";

    private static final int RINGTONE_PLAYTIME = 2147483;

    /**
     * In minutes. It bounds the snooze window and sets the auto-hide and auto-stop delays, so it
     * is multiplied by 60 or 60000 wherever seconds or milliseconds are needed.
     */
    private int alarmTimeout = 60;  // default 60 minutes
    /**
     * Shared by all days: getScenes leaves the last day's value here, and saveScenes writes this
     * one value to every day's $LEADIN_TIME.
     */
    private String leadInTime;  // leadIn time as "hours:minutes"

    /**
     * Id of the timer whose dialog is showing, or null when none is; compared in
     * hideDialog(String) and handleEvent, and stopped by timer.
     */
    String dialogTimerUniqueId; // current alert timer

    // saved when wakeup timer triggered
    private long lastWakeUpTicked;  // in milli-seconds

    // the timer names by Calendar day (Monday = 0); weekDays is rotated to the first day of week
    private static final String[] MONDAY_FIRST_DAYS = { "Monday", "Tuesday", "Wednesday", "Thursday",
                                 "Friday", "Saturday", "Sunday" };

    /**
     * Gives the UI order and the saveScenes indexing; initDays replaces the array rather than
     * changing it in place.
     */
    private String[] weekDays = { "Monday", "Tuesday", "Wednesday", "Thursday",
                                 "Friday", "Saturday", "Sunday" };
                                 
    // service regitration
    private ServiceRegistration scenesProviderRegistration;
    private ServiceRegistration eventHandlerRegistraion;
    
    /**
     * -1 matches no first-day value, so the first initDays call always rotates.
     */
    private int currentFirstDayOfWeek = -1;
    
    /**
     * Fans alarm time and selection updates out to the registered AlarmClockListener instances.
     */
    private final AlarmClockNotifier notifier = new AlarmClockNotifier();
    private String ringtoneFile;
    private TimerInfo dialogInfo;


    /**
     * The event handler is registered at once, so handleEvent can run with the default
     * alarmTimeout of 60 and a null ringtoneFile until configurationInitted sets them.
     */
    public AlarmClockControl(BundleContext context, String appType, int id, ApplicationFactory factory)
    {
        super(context, appType, id, factory);
        registerEventHandler();
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationService#stopApp()
     */
    public void stopApp()
    {
        // -1 tells listeners there is no next alarm, the same value updateAlarmClockTime sends
        // when no timer qualifies.
        notifier.alarmClockUpdated(-1);
        
        unregisterEventHandler();
        
        // unregister service
        if (scenesProviderRegistration != null) {
            scenesProviderRegistration.unregister();
            scenesProviderRegistration = null;
        }

        // Cancels the pending auto-stop notification, which was registered under the hash code of
        // the same id.
        if (dialogTimerUniqueId != null) {
            TimerRef.removeListener(this, dialogTimerUniqueId.hashCode());
        }
        hideDialog();
        
        super.stopApp();
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationServiceAt#handleRequest(int, java.lang.Object)
     */
    public void handleRequest(int dpIndex, Object data)
    {
        debug("---- handle request: " + dpIndex + ", " + data);
        switch (dpIndex) {
            // DP2 carries a Boolean that enables or disables every day's timer and mirrors the
            // choice to listeners; a non-Boolean payload throws ClassCastException.
            case DP2:
                boolean isOn = ((Boolean) data).booleanValue();
                setAllAlarmsEnabled(isOn);
                
                notifier.setAllSelected(isOn);
                break;
    
            // Confirms today's timer, chosen from the current weekday, whether or not its alarm is
            // ringing.
            case DP3:
                String weekday = getWeekday();
                stop(getTimerUniqueID(weekday));
                break;
    
            // Hides the dialog only if it still belongs to the current dialog timer; with no
            // dialog showing this does nothing.
            case DP4:
                hideDialog(dialogTimerUniqueId);
                break;
    
            default:
                break;
        }
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationService#getState()
     */
    public StateNode getState()
    {
        // No state node is exposed, so callers always get null.
        return null;
    }

    protected synchronized void configurationInitted()
    {
        // The base initialisation runs while holding the inherited timer's lock, so no timer query
        // interleaves with it.
        synchronized (super.timer) {
            super.configurationInitted();
        }
        // Clears any dialog left from an earlier configuration before days and timers are rebuilt.
        hideDialog();
        
        // weekDays must be rotated before updateTimers, because its call to updateAlarmClockTime
        // reads the array.
        initDays();
        
        alarmTimeout = getInt("ALARM_TIMEOUT", 1, 300, 60); // from 1 to 300 minutes, default 60
        
        // registering the alarm timers
        updateTimers(true);

        // Stays null when RINGTONE is absent; playRingtone passes it on unchanged.
        ringtoneFile = getString("RINGTONE", null);

        Logger.debug("ALARM INITIALIZED!!!");
        
        // registering the available sequences once the configuration is received
        // and after the timers are set
        registerScenesProviderService();
    }

    /**
     * Besides the base checks, requires SEQUENCE0 to SEQUENCE3 under CP-AUTOMATION/SEQUENCES; a
     * missing intermediate node makes the next getChild run on null, and the catch turns that into
     * false.
     */
    public boolean checkSequencesNodes()
    {
        boolean res = super.checkSequencesNodes();
        if (!res) return false;

        try {
            for (int i = 0; i < 4; i++) {
                String[] arr = new String[] { CP_AUTOMATION, CP_SEQUENCES, "SEQUENCE"+i };

                ConfigNode tmp = root;
                for (int s = 0; s < arr.length; s++) 
                {
                    tmp = tmp.getChild(arr[s]);
                }

                if (tmp == null) {
                    Logger.error("SEQUNCE0-SEQUENCE4 are required in the Alarm Clock configuration!", null);
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.error("SEQUNCE0-SEQUENCE4 are required in the alarmClock configuration!", null);
            return false;
        }

        return true;
    }
    
    /**
     * The base rebuild runs under this instance's lock, but listeners are notified afterwards,
     * outside it.
     */
    public void updateTimers(boolean analyzeChangedConfig) {
        synchronized (this) {
            super.updateTimers(analyzeChangedConfig);
        }
        updateAlarmClockTime();
    }

    ////////////////////////////////////// UI methods /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    public void addAlarmClockListener(AlarmClockListener listener) {
        // The following updateAlarmClockTime notifies every listener, so existing listeners also
        // receive the current time again.
        notifier.addListener(listener);
        
        // send the initial event to the listener
        updateAlarmClockTime();
    }

    public void removeAlarmClockListener(AlarmClockListener listener) {
        notifier.removeListener(listener);
    }
    
    /**
     * Returns the field itself; callers see a later rotation only if they call again.
     */
    public synchronized String[] getWeekDays() {
        return weekDays;
    }

    /**
     * Timer ids are CP-ALARM$ followed by the day name, e.g. CP-ALARM$Monday, the same prefix the
     * event filter selects on.
     */
    public synchronized String getTimerUniqueID(String day) {
        return CP_ALARM + "$" + day;
    }
    
    public synchronized String getAlarmStartTime(String id) {
        return super.timer.getStartTime(id);
    }
    
    public synchronized boolean isAlarmEnabled(String id) {
        return super.timer.isEnabled(id);
    }

    /**
     * True when any entry in the timer's skip list parses as tomorrow; entries that are day names
     * or malformed fail to parse and count as no match.
     */
    public synchronized boolean skipDatesForAlarm(String timerId) {
        
        String skipDates = super.timer.getSkipDates(timerId); // of the format: "dd/MM/yyyy,dd/MM/yyyy,..."
        if (skipDates == null) {
            return false;
        }

        // A single entry has no separator and is checked directly.
        if (skipDates.indexOf(DATES_SEPARATOR) == -1) {
            return isTomorrow(skipDates);
        }
        
        StringTokenizer tokens = new StringTokenizer(skipDates, String.valueOf(DATES_SEPARATOR)); 
        while (tokens.hasMoreElements()) {
            String date = (String) tokens.nextElement(); 
            if (isTomorrow(date)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * day must name an existing child of the timers node. The new time reaches the running timers
     * only through updateTimers(true).
     */
    public void setAlarmTime(String day, String time) {
        ConfigNode timersNode = getTimersNode(); 
        ConfigNode child = timersNode.getChild(day);
        child.setProperty("$START_TIME", time);
        saveConfigNode(TIMERS_PATH, timersNode);
        updateTimers(true);
    }

    /**
     * Changes the in-memory node and persists just the $ENABLED property, without rebuilding
     * timers through updateTimers.
     */
    public void setAlarmEnabled(String day, boolean value) {
        synchronized (this) {
            ConfigNode timersNode = getTimersNode();
            updateConfigEnable(day, value, timersNode);
            
            // Built from the timers property path with the day name as the last element.
            String[] paths = new String[TIMERS_PATH_PROP.length + 1];
            for (int i = 1; i < TIMERS_PATH_PROP.length; i++)
            {
                paths[i] = TIMERS_PATH_PROP[i];
            }
            paths[paths.length - 1] = day;
            
            saveConfigProperty(paths, "$ENABLED",  value ? Boolean.TRUE:Boolean.FALSE);
        }
        // Runs after the lock is released; both calls take it themselves where needed.
        removeSkipIfTomorrowIsToday(day);
        updateAlarmClockTime();
    }

    /**
     * When checked, every day skips tomorrow; when unchecked, all skip dates are dropped.
     */
    public void setNotTomorrow(boolean checked) {
        updateConfigNotTomorrow(checked);
    }

    /**
     * Builds one scene per day in weekDays order. Days whose nodes fail are logged and left out,
     * so the array can hold fewer than seven entries, and its positions then no longer match
     * weekDays.
     */
    public synchronized AlarmClockScene[] getScenes() {
        List scenes = new ArrayList();
        ConfigNode timersNode = getTimersNode(); 
        ConfigNode rulesNode = getRulesNode();
        
        if (rulesNode != null) {
            for (int i = 0; i < weekDays.length; i++)
            {
                String day = weekDays[i];
                debug("Day: " + day);
                
                try {
                    ConfigNode child = timersNode.getChild(day);
                    // $LEADIN_TIME is in seconds: 5400 gives 90 minutes, shown as 1:30; a missing
                    // value shows 0:0.
                    Object property = child.getProperty("$LEADIN_TIME");
                    
                    int hours = 0;
                    int minutes = 0;
                    if (property != null) {
                        int time = ((Integer) property).intValue();
                        debug("  Lead-in: " + time);
                        int secs = time / 60;
                        hours = secs / 60;
                        minutes = secs % 60;
                    }
                    leadInTime = N.format((hours)) + TIME_SEPARATOR  
                                 + N.format(minutes);
                    
                    ConfigNode wakeUpNode = rulesNode.getChild(day);
                    ConfigNode offNode = rulesNode.getChild(day + STOP_SUFFIX_CONFIG);
                    ConfigNode snoozeNode = rulesNode.getChild(day + SNOOZE_SUFFIX_CONFIG);
                    ConfigNode leadInNode = rulesNode.getChild(day + LEADIN_SUFFIX_CONFIG);
                    
                    // Missing rule nodes or missing $ENABLED properties count as enabled.
                    boolean wakeUp = isEnabled(wakeUpNode);
                    debug("  Wake-up: " + wakeUp);
                    boolean off = isEnabled(offNode);
                    debug("  off: " + off);
                    boolean snooze = isEnabled(snoozeNode);
                    debug("  snooze: " + snooze);
                    boolean leadIn = isEnabled(leadInNode);
                    debug("  leadIn: " + leadIn);
                    
                    // The scene carries the localized day name but keeps the index into weekDays,
                    // which saveScenes relies on.
                    day = getLocalizer().getLocalizedProperty(day);
                    scenes.add(new AlarmClockScene(day, i, wakeUp, off, snooze, leadIn));
                } catch (Throwable e) {
                    Logger.error("Cannot fill rules and scenes!", e);
                }
            }
        } else {
            Logger.debug("No rules node in the configuration. No scenes available!!!");
        }
        
        return (AlarmClockScene[]) scenes.toArray(new AlarmClockScene[scenes.size()]);
    }

    /**
     * Pairs scenes[i] with weekDays[i], so scenes must come in getScenes order and number at most
     * seven. The nodes are saved only after all scenes are applied, so an exception midway leaves
     * changed in-memory nodes unsaved.
     */
    public synchronized void saveScenes(AlarmClockScene[] scenes) {
        ConfigNode rulesNode = getRulesNode();
        ConfigNode timersNode = getTimersNode();
        
        try {
            if (rulesNode != null) {
                for (int i = 0; i < scenes.length; i++)
                {
                    AlarmClockScene scene = scenes[i];
                    String day = weekDays[i];

                    ConfigNode child = timersNode.getChild(day);
                    String wakeUpName = day;
                    enableNode(rulesNode, wakeUpName, scene.isWakeUp());
                    String offName = day + STOP_SUFFIX_CONFIG;
                    enableNode(rulesNode, offName, scene.isOff());
                    String snoozeName = day + SNOOZE_SUFFIX_CONFIG;
                    enableNode(rulesNode, snoozeName, scene.isSnooze());
                    String leadInName = day + LEADIN_SUFFIX_CONFIG;
                    enableNode(rulesNode, leadInName, scene.isLeadIn());
                    
                    // The one shared leadInTime is converted back to seconds for every day: 1:30
                    // gives 30*60 + 1*3600 = 5400. A null value, or one without a colon, throws
                    // and is caught below.
                    String string = leadInTime;
                    int indexOf = string.indexOf(TIME_SEPARATOR);
                    String hours = string.substring(0, indexOf);
                    String mins = string.substring(indexOf + 1);
                    int time = Integer.parseInt(mins) * 60;
                    time += Integer.parseInt(hours) * 60 * 60;
                    child.setProperty("$LEADIN_TIME", new Integer(time));
                }

                saveConfigNode(TIMERS_PATH, timersNode);
                saveConfigNode(RULES_PATH, rulesNode);
            } else {
                Logger.debug("No rules node available!");
            }
        } catch (Exception e) {
            Logger.error("Cannot update configuration!!!", e);
        }
    }

    public String getLeadInTime() {
        return leadInTime;
    }

    public void setLeadInTime(String value) {
        this.leadInTime = value;
    }

    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Timer methods //////////////////////////////// 
    
    /**
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(int id)
    {
        // Called when the alarmTimeout delay set in handleEvent elapses; it stops the timer of the
        // dialog currently shown, if any.
        Logger.debug("Alarm timed out: " + dialogTimerUniqueId);
        if (dialogTimerUniqueId != null) {
            stop(dialogTimerUniqueId);
        }
    }

    
    ///////////////////////////// Event Handler methods ////////////////////////

    /**
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event)
    {
        // The registration filter already limits events, but the topic is checked again before the
        // condition id is cast and parsed.
        String topic = event.getTopic();
        if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
            return;
        } 
        debug("---- handle event: " + event);

        String eventID = (String) event.getProperty("condition_id");
        debug("  eventID: " + eventID);
        // From CP-ALARM$Monday.snooze this yields Monday.snooze; a missing $ gives index -1, so
        // the whole id is kept.
        int sepIndex = eventID.indexOf("$");
        String timerID = eventID.substring(sepIndex + 1);
        
        if (timerID.endsWith(LEADIN_SUFFIX_CONFIG)) {
            Logger.debug("LEADIN EVENT:" + new Date() + " : " + eventID);
            sendRequest(DP0, Boolean.TRUE);
        } else if (timerID.endsWith(SNOOZE_SUFFIX_CONFIG)) {
            Logger.debug("SNOOZE EVENT:" + new Date() + " : " + eventID);
            long snoozeTick = Time.getTick(); // milli seconds
            // Time elapsed since the last start event. For example, 3570 s is 59.5 minutes, which
            // rounds to 60, so with the default timeout the alarm is stopped instead of the dialog
            // being shown again.
            long wakeUpTimeoutSec = (snoozeTick - lastWakeUpTicked) / 1000; // seconds
            double wakeUpTimeoutMin = wakeUpTimeoutSec / 60.0;
            Logger.debug("snooze timeout from the wakeup event: " +  wakeUpTimeoutSec + " seconds");

            // Cutting at the last dot turns CP-ALARM$Monday.snooze back into the timer id
            // CP-ALARM$Monday.
            String timerUniqueId = eventID.substring(0, eventID.lastIndexOf("."));
            if (Math.round(wakeUpTimeoutMin) >= (alarmTimeout)) {
                Logger.debug("alarm timeout limit exceeded, stop the alarm");
                stop(timerUniqueId);
            } else {
                showDialog(timerUniqueId);
            }
        } else if (timerID.endsWith(STOP_SUFFIX_CONFIG)){
            String timerUniqueId = eventID.substring(0, eventID.lastIndexOf("."));
            Logger.debug("STOP EVENT:" + new Date() + " : " + eventID);
            // Only the dialog of this same timer is hidden; a dialog for another timer stays up.
            if (dialogTimerUniqueId != null &&
                dialogTimerUniqueId.equals(timerUniqueId))
            {
                hideDialog(timerUniqueId);
                dialogTimerUniqueId = null;
            }
            // Cancels the auto-stop notification that the start event registered under the same
            // hash code.
            TimerRef.removeListener(this, timerUniqueId.hashCode());
            updateAlarmClockTime();
        } else {
            Logger.debug("START EVENT!!!!" + new Date() + " : " + eventID);
            // Recorded for the snooze branch, which measures the alarm's age from this tick.
            lastWakeUpTicked = Time.getTick();  // in milli-seconds
            String timerUniqueId = eventID;
            Logger.debug("Add notify listener for " + alarmTimeout + " minutes!!!");
            // Schedules timer(int) after alarmTimeout minutes; with the default of 60 that is
            // 3,600,000 ms.
            TimerRef.notifyAfter(this, alarmTimeout * 60 * 1000, timerUniqueId.hashCode());
            // A new alarm replaces a dialog from a different timer by stopping that timer first.
            if (dialogTimerUniqueId != null &&
                !dialogTimerUniqueId.equals(timerUniqueId))
            {
                stop(dialogTimerUniqueId);
            }
            
            int timerSnoozeTime = 0;
            synchronized (this)
            {
                // The timer's snooze time in seconds is divided by 60 so it can be compared with
                // alarmTimeout, which is in minutes.
                timerSnoozeTime = super.timer.getSnoozeTime(timerUniqueId) / 60;
            }
            Logger.debug("alarm clock timer triggered main event, expecting snooze after "
                            + timerSnoozeTime + " minutes, max limit is " + alarmTimeout  + " minutes");
            // If the snooze would fall at or beyond the timeout, the timer is confirmed now, yet
            // the dialog and DP1 below still follow.
            if (timerSnoozeTime >= alarmTimeout) {
                Logger.debug("Snooze limit reached! Stop the timer to avoid next snooze scenes!");
                stop(timerUniqueId);
            }
            
            // The dialog and DP1 are tried separately, so a failure in one does not prevent the
            // other.
            try {
                showDialog(eventID);
            } catch (Throwable t) {
                Logger.error("cannot show wakeup dialog, eventID:" + eventID, t);
            }
            try {
                Logger.debug("sending DP1 datapoint");
                sendRequest(DP1, Boolean.TRUE);
            } catch (Throwable t) {
                Logger.error("cannot send wakeup datapoint DP1", t);
            }
        }
    }

    ////////////////////////// ScenesProvider methods ////////////////////////////////////

    public String[] getGroups() {
        return null;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getScenesAndSequencesByGroup(int)
     */
    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int index) {
        // Walks CP-AUTOMATION/SEQUENCES down from root, skipping the first path element as
        // getTimersNode does.
        ConfigNode scenesNode = root;
        String[] SCENES_ROOT = new String[] {
            CP_ALARM, CP_AUTOMATION, CP_SEQUENCES
        };
        for (int i = 1; i < SCENES_ROOT.length; i++) {
            scenesNode = scenesNode.getChild(SCENES_ROOT[i]);
        }

        SceneAndSequenceInfo[] infos;
        int count = scenesNode.getChildrenCount();
        // Holds at most four entries: six sequence children give four infos, and two give two.
        if (count > 3) {
            infos = new SceneAndSequenceInfo[4];
        } else {
            infos = new SceneAndSequenceInfo[count];
        }
        
        // Positions map to lead-in, wake-up, snooze and off, in that order, with ids built from
        // the application type and SEQUENCE plus the position.
        for (int i = 0; (i < 4) && (i < count); i++) {
            String name = "";
            switch (i) {
                case 0:
                    name = getLocalizer().getLocalizedProperty(HEADERS_RES[4]); // Leadin Sequence
                    break;
                case 1:
                    name = getLocalizer().getLocalizedProperty(HEADERS_RES[1]); // Wake-up Sequence
                    break;
                case 2:
                    name = getLocalizer().getLocalizedProperty(HEADERS_RES[3]); // Snooze Sequence
                    break;
                case 3:
                    name = getLocalizer().getLocalizedProperty(HEADERS_RES[2]); // Off Sequence
                    break;
            }
            infos[i] = new SceneAndSequenceInfo(name, getType() + "$SEQUENCE" + i);
        }
        
        return infos;
    }
    
    
    ////////////////////////////////////////////////// Get/Set methods //////////////////////////////////////////////
    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationService#getApplicationLocalizedName()
     */
    public String getApplicationLocalizedName() {
        return getLocalizer().getLocalizedProperty("TITLE");
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationService#getApplicationType()
     */
    public String getApplicationType() {
        return super.type;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ApplicationService#getApplicationId()
     */
    public int getApplicationId() {
        return id;
    }

    /**
     * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getApplicationService()
     */
    public ApplicationService getApplicationService() {
        return this;
    }

    ////////////////////////////////////////// Utility methods ///////////////////////////////
    
    private void registerEventHandler() {
        
        // The topic and LDAP filter restrict delivery to periodical-timer conditions whose id
        // starts with CP-ALARM$.
        Hashtable configProps = new Hashtable();
        
        // register the service to listener to only wanted events
        String[] configTopic = { "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER" };
        String eventFilter = "(condition_id=CP-ALARM$*)";
        configProps.put(EventConstants.EVENT_TOPIC, configTopic);
        configProps.put(EventConstants.EVENT_FILTER, eventFilter);
        
        eventHandlerRegistraion = bundleContext.registerService(EventHandler.class.getName(), this, configProps);
    }
    
    /**
     * Clears the registration, so a second call does nothing.
     */
    public void unregisterEventHandler() {
        if (eventHandlerRegistraion != null) {
            eventHandlerRegistraion.unregister();
            eventHandlerRegistraion = null;
        }
    }

    /**
     * Registers at most once; a later configurationInitted finds the registration and returns.
     */
    private void registerScenesProviderService() {
        try {
            if (scenesProviderRegistration != null) return;
            
            Hashtable h = new Hashtable();
            h.put("APP_ID", new Integer(id));
            h.put("APP_TYPE", type);
            
            scenesProviderRegistration = bundleContext.registerService(
                        ScenesAndSequencesProvider.class.getName(), this, h);
        } catch (Exception e) {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", e);
        }
    }

    /**
     * Records timerID as the dialog timer before showing, so later stop and hide calls match it.
     * The dialog shows the timer's start time and hides itself after alarmTimeout minutes.
     */
    private void showDialog(String timerID) {
        Logger.debug("SHOW DIALOG: " + timerID);
        
        ApplicationLocalizer localizer = getLocalizer();
        dialogInfo = new TimerInfo(0, getApplicationType());
        dialogInfo.setListener(new AlarmStopListener(this));
        dialogInfo.setAutoHideTimeout(alarmTimeout * 60); // in seconds
        dialogInfo.setTitle(localizer.getTitle());
        dialogInfo.setButtonText(localizer.getLocalizedProperty(SNOOZE));
        dialogInfo.setRightButtonText(localizer.getLocalizedProperty(OK));
        
        String startTime = super.timer.getStartTime(timerID);

        this.dialogTimerUniqueId = timerID;
        dialogInfo.setMessage(startTime);
        DialogManager.getInstance().showDialog(dialogInfo);

        playRingtone();
    }

    /**
     * Hides whatever dialog is shown without touching dialogTimerUniqueId; hideDialog(String)
     * clears that id before calling this.
     */
    private void hideDialog() {
        if (dialogInfo != null) {
            DialogManager.getInstance().hideDialog(dialogInfo);

            dialogInfo = null;
        }
    }

    /**
     * The factory is looked up on each call and released after playSoundFile returns; without the
     * service nothing plays.
     */
    private void playRingtone() {
        ServiceReference reference = bundleContext.getServiceReference(SoundChannelFactory.class.getName());
        if (reference == null) {
            Logger.error("SoundChannelFactory service not found!");
            return;
        }
        SoundChannelFactory soundChannelFactory = (SoundChannelFactory) bundleContext.getService(reference);
        SoundChannel soundChannel = soundChannelFactory.getChannelInstance("system");
        soundChannel.playSoundFile(ringtoneFile, RINGTONE_PLAYTIME);
        bundleContext.ungetService(reference);
    }

    /**
     * Does nothing unless timerID is the current dialog timer, so events for other timers leave
     * the dialog alone.
     */
    private void hideDialog(String timerID) {
        if (dialogTimerUniqueId != null && dialogTimerUniqueId.equals(timerID)) {
            dialogTimerUniqueId = null;
            hideDialog();
        }
    }

    /**
     * Acts only for today's day. If any of that timer's skip dates falls on today's day of year,
     * every day's skip dates are cleared through updateConfigNotTomorrow(false).
     */
    private void removeSkipIfTomorrowIsToday(String dayFromArray)
    {
        if (!isTimerForToday(dayFromArray)) return;
        
        Calendar today = getToday();
        String id = getTimerUniqueID(dayFromArray);
        Date[] skipDatesForTimer = null;
        synchronized (this) {
            skipDatesForTimer = super.timer.getSkipDatesAbs(id);
        }
        if (skipDatesForTimer == null) {
            return;
        }
        
        for (int i = 0; i < skipDatesForTimer.length; i++) {
            Calendar temp = Calendar.getInstance();
            temp.setTime(skipDatesForTimer[i]);
            
            debug("Skip for timer is (in days of the year): " + temp.get(Calendar.DAY_OF_YEAR) + " current day is: " + today.get(Calendar.DAY_OF_YEAR));
            
            if (today.get(Calendar.DAY_OF_YEAR) == temp.get(Calendar.DAY_OF_YEAR)) {
                debug("Cleaning skip date!");
                updateConfigNotTomorrow(false);
            }
        }
    }

    /**
     * Returns true when the node or its $ENABLED property is missing; a present value must be a
     * Boolean.
     */
    private boolean isEnabled(ConfigNode offNode)
    {
        if (offNode != null) {
            Object property2 = offNode.getProperty("$ENABLED");
            if (property2 != null) {
                return ((Boolean) property2).booleanValue();
            }
        }
        
        return true; // defaults to true
    }

    /**
     * Missing children are skipped without error, so a day without that rule keeps no setting.
     */
    private void enableNode(ConfigNode parent, String name, boolean value)
    {
        ConfigNode child;
        child = parent.getChild(name);
        if (child != null) {
            child.setProperty("$ENABLED", value);
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 2 gives Monday 0
     * to Saturday 5 and Sunday -1, which is remapped to 6. setFirstDayOfWeek does not change
     * DAY_OF_WEEK.
     */
    private boolean isTimerForToday(String dayFromArray) {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        int i = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (i == -1)  // Sunday 
        {
            i = 6;
        }
        return MONDAY_FIRST_DAYS[i].equals(dayFromArray);
    }

    /**
     * Rewrites $SKIP_DAYS for every day: existing dates are dropped and weekday names kept, then
     * tomorrow's date is appended when checked, so repeated checks never pile up dates. An empty
     * result removes the property.
     */
    private void updateConfigNotTomorrow(boolean checked) {
        String date = null;
        if (checked) { // value is selected -> skip tomorrow
            // store the date parameters
            Calendar tomorrow = getTomorrow();
            date = DATE_FORMAT.format(tomorrow.getTime());
        }

        synchronized (this) {
            ConfigNode timersNode = getTimersNode();
            
            for (int i = 0; i < weekDays.length; i++)
            {
                ConfigNode child = timersNode.getChild(weekDays[i]);
                // the week days the timer skips (its weekday rule) stay, only the date changes
                String skipDays = withoutDates((String) child.getProperty("$SKIP_DAYS"));
                if (date != null) {
                    skipDays = (skipDays == null) ? date : skipDays + DATES_SEPARATOR + date;
                }
                if (skipDays == null) {
                    child.remove("$SKIP_DAYS");
                } else {
                    child.setProperty("$SKIP_DAYS", skipDays);
                }
            }
            
            saveConfigNode(TIMERS_PATH, timersNode);
        }
        
        updateAlarmClockTime();
    }

    /**
     * The week day names of a "$SKIP_DAYS" value without its dates ("dd/MM/yyyy"), or null.
     */
    private static String withoutDates(String skipDays) {
        if (skipDays == null) {
            return null;
        }
        StringBuffer days = new StringBuffer();
        StringTokenizer tokens = new StringTokenizer(skipDays, String.valueOf(DATES_SEPARATOR));
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            // Tokens containing '/' are dates. Sunday plus one dd/MM/yyyy date keeps only Sunday,
            // and a value of dates alone returns null.
            if (token.length() > 0 && token.indexOf('/') == -1) {
                days.append(days.length() > 0 ? String.valueOf(DATES_SEPARATOR) : "").append(token);
            }
        }
        return days.length() > 0 ? days.toString() : null;
    }

    /**
     * Hides the current dialog whichever timer it belongs to, then confirms timerID; a null id
     * only hides. Errors are logged, and listeners are refreshed only when nothing threw.
     */
    final void stop(String timerID) {
        try {
            hideDialog(dialogTimerUniqueId);
            synchronized (this)
            {
                if (timerID != null) {
                    super.timer.confirm(timerID);
                }
            }
            updateAlarmClockTime();
        } catch (Throwable t) {
            Logger.error("cannot stop alarm timer " + timerID, t);
        }
    }
    
    /**
     * Uses the same Monday-first mapping as isTimerForToday; the name comes from the fixed list,
     * not from the rotated weekDays.
     */
    private String getWeekday() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        int i = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (i == -1)  // Sunday 
        {
            i = 6;
        }
        return MONDAY_FIRST_DAYS[i];
    }

    /**
     * Keeps weekDays unchanged when the SystemSettings service is missing or the setting has not
     * changed.
     */
    private void initDays() {
        ServiceReference reference = bundleContext.getServiceReference(SystemSettings.class.getName());
        SystemSettings systemSettings = (SystemSettings) ((reference != null) ? bundleContext.getService(reference) : null);
        if (systemSettings == null) {
            Logger.error("SystemSettings service not available!");
            return;
        } 

        // shifting the week days to match the first day of week settings
        int firstDayOfWeek = systemSettings.getFirstDayOfWeek();
        bundleContext.ungetService(reference);
        
        if (currentFirstDayOfWeek != firstDayOfWeek) {
            weekDays = new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
            String[] newDays = new String[weekDays.length];
            for (int i = 0; i < newDays.length; i++)
            {
                // Takes index (i + first + 5) % 7 in the Monday-first list: a first day of 2
                // leaves Monday first, and 1 puts Sunday first.
                newDays[i] = weekDays[(i + firstDayOfWeek + weekDays.length - 2) % weekDays.length];
            }
            currentFirstDayOfWeek = firstDayOfWeek;

            weekDays = newDays;
        }
    }

    /**
     * Writes $ENABLED on each day's node and saves the whole timers node; it does not itself
     * refresh listeners.
     */
    public synchronized void setAllAlarmsEnabled(boolean newValue) {
        ConfigNode timersNode = getTimersNode();
        
        for (int i = 0; i < weekDays.length; i++)
        {
            updateConfigEnable(weekDays[i], newValue, timersNode);
        }
        
        saveConfigNode(TIMERS_PATH, timersNode);
    }

    /**
     * Finds the earliest future start among enabled timers not skipped on their start day. It
     * sends that start's time of day as minutes after midnight, or -1 when no timer qualifies, to
     * every listener after leaving the lock.
     */
    private void updateAlarmClockTime() {
        String[] running;
        
        int alarmTime = -1;

        synchronized (this) {
            running = timer.listTimers(CP_ALARM);

            long currentTime = System.currentTimeMillis();
            long currentMin = 0;

            if (running != null && running.length > 0) {
                // get the timer that is closest to the current time
                for (int i = 0; i < running.length; i++) {
                    if (!super.timer.isEnabled(running[i])) continue;
                    
                    long absTime = super.timer.getStartTimeAbs(running[i]);
                    
                    Date[] skipDatesForTimer = super.timer.getSkipDatesAbs(running[i]);
                    if (skipDatesForTimer != null) {
                        boolean continue_i = false;
                        for (int j = 0; j < skipDatesForTimer.length; j++) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(skipDatesForTimer[j]);
                            
                            Calendar calTimer = Calendar.getInstance();
                            Date td = new Date();
                            td.setTime(absTime);
                            calTimer.setTime(td);
                            // Only the day of year is compared, so a skip date hides the timer
                            // whenever it falls on the same day-of-year number.
                            if (cal.get(Calendar.DAY_OF_YEAR) == calTimer.get(Calendar.DAY_OF_YEAR)) {
                                continue_i = true; // Next i!
                                break;
                            }
                        }
                        if (continue_i) continue;
                    }
                    
                    if(Logger.isDebugOn()){
                        Logger.debug("running timer: " + running[i]);
                    }
                    // currentMin holds the earliest future start seen so far, and alarmTime is set
                    // whenever a timer matches it. For example, starts at 08:00 and then 07:30,
                    // both ahead, give 480 and then 450.
                    if (currentMin == 0 && absTime > currentTime) {
                        currentMin = absTime;
                    }
                    if (currentMin > 0 && currentMin > absTime && absTime > currentTime) {
                        currentMin = absTime;
                    }
                    if (currentMin == absTime) {
                        if(Logger.isDebugOn()){
                            Logger.debug("absTime:" + absTime);
                        }
                        Date date = new Date(absTime);
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        int hours = c.get(Calendar.HOUR_OF_DAY);
                        int mins = c.get(Calendar.MINUTE);
                        alarmTime = hours * 60 + mins;
                        if(Logger.isDebugOn()){
                            Logger.debug("hours: " + hours + ", minutes: " + mins);
                        }
                    }
                }
            } else {
                if(Logger.isDebugOn()){
                    Logger.debug("No running timers");
                }
                // With no timers listed, this only logs each day's configured start time, and
                // alarmTime stays -1.
                for (int i = 0; i < 7; i++) {
                    String timerId = this.getTimerUniqueID(weekDays[i]);
                    String startTime = "Not Available";
                    if (super.timer.isAvailable(timerId)) {
                        startTime = getAlarmStartTime(timerId);
                    }
                    if(Logger.isDebugOn()){
                        Logger.debug(" configuration: " + weekDays[i]
                                     + " -> " + startTime);
                    }
                }
            }
        }
        
        // warn for the recent alarm time to all the listeners
        notifier.alarmClockUpdated(alarmTime);
    }

    /**
     * text is the day name, and its child must exist in timersNode.
     */
    private void updateConfigEnable(String text, boolean newValue, ConfigNode timersNode)
    {
        ConfigNode child = timersNode.getChild(text);
        Boolean value = newValue ? Boolean.TRUE : Boolean.FALSE;
        child.setProperty("$ENABLED", value);
    }

    /**
     * Walks TIMERS_PATH_PROP from its second element, so root stands for the node named by the
     * first.
     */
    private ConfigNode getTimersNode()
    {
        ConfigNode timersNode = root;
        for (int i = 1; i < TIMERS_PATH_PROP.length; i++)
        {
            timersNode = timersNode.getChild(TIMERS_PATH_PROP[i]);
        }
        return timersNode;
    }

    /**
     * Walks the rules path the same way; getScenes and saveScenes treat a null result as no rules.
     */
    private ConfigNode getRulesNode()
    {
        ConfigNode rulesNode = root;
        for (int i = 1; i < RULES_PATH_PROP.length; i++)
        {
            rulesNode = rulesNode.getChild(RULES_PATH_PROP[i]);
        }
        return rulesNode;
    }

    /**
     * Both calendars are at midnight in the default zone: the parsed dd/MM/yyyy date has no time,
     * and getTomorrow clears it. Unparsable text returns false.
     */
    private boolean isTomorrow(String dateString) {
        Calendar tomorrow = getTomorrow();
        
        try {
            Date date = DATE_FORMAT.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            
            return tomorrow.equals(cal);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Gives midnight at the start of tomorrow; Calendar.add rolls over month and year ends.
     */
    private Calendar getTomorrow() {
        Calendar tomorrow = getToday();
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow;
    }

    /**
     * Returns a fresh calendar for midnight today, which callers may change.
     */
    private Calendar getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.MILLISECOND, 0); // no milliseconds
        today.set(Calendar.SECOND, 0); // no seconds
        today.set(Calendar.MINUTE, 0); // no minutes
        today.set(Calendar.HOUR_OF_DAY, 0); // no hours
        return today;
    }
    
    /**
     * Logs only when debug output is on.
     */
    private void debug(String msg) {
        if (Logger.isDebugOn()) {
            Logger.debug(msg);
        }
    }
}
