/*
 * Runs a weekly-timer application: it builds weekly programs and their alarm times from the
 * configuration tree under AUTOMATION/CONDITIONS/PERIODICAL_TIMERS, and keeps eight special-day
 * intervals as sorted day lists. configurationInitted rebuilds programs, intervalDays and the
 * special-day datapoint states, then starts or re-inits the SpecialDayTimer. The interface setters
 * change in-memory WAlarmTimeImpl fields and the matching config nodes, and some of them also
 * persist. Datapoint requests that enable or disable a program are queued by handleRequest and
 * drained by run on a worker thread, which then notifies the listener.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.app.wtimer.WTimerProgramListener;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class WTimerApplicationImpl
    extends ApplicationServiceAt
    implements EventHandler, WTimerApplication, ScenesAndSequencesProvider, Runnable
{
    /*[ Timer level static definitions ========================================]*/

    private static final String AUTOMATION = "CP-AUTOMATION";
    /**
     * Fixed node names that, after the application type, form the config path to the timer nodes
     * and the SPECIAL_DAYS node.
     */
    private static final String CONDITIONS = "CONDITIONS";
    private static final String PERIODICAL_TIMERS = "PERIODICAL_TIMERS";
    private static final String TIMERS = "TIMERS";

    /**
     * Number of special-day intervals. Datapoints 0..7 carry their special-day state, and
     * getReleaseDPIndex makes program datapoints start right after them.
     */
    private static final int INTERVAL_COUNT = 8;
    /**
     * Shared zero-length array used for empty intervals; it can be handed out directly because
     * nothing can be stored in it.
     */
    private static final int[] EMPTY_ARRAY = new int[0];

    /*[ Timer managment fields ================================================]*/

    private WTimerProgramListener listener;

    /**
     * Null before the first configurationInitted and again after stopApp; indexed by program
     * number, so program i is config node prefix "WP<i>".
     */
    private WProgram [] programs;
    /**
     * Per interval, a sorted, duplicate-free list of days on the 366-day scale used by
     * getDayOfYear and DAY_COUNT.
     */
    private int [][] intervalDays = new int[INTERVAL_COUNT][0];
    // cumulative day count at the start of each month, based on a 366-day year
    private static final int DAY_COUNT[] = { 0,31,60,91,121,152,182,213,244,274,305,335,366 };
    /**
     * Created once by configurationInitted and reused on later re-inits; stopApp disposes it and
     * clears the field.
     */
    private SpecialDayTimer sdtimer;
    /**
     * Last value sent for each special-day datapoint; null means nothing has been sent yet, so the
     * next broadcast sends that interval whatever its value.
     */
    private Boolean []sd = new Boolean[INTERVAL_COUNT];
    /**
     * True only while onConfigurationUpdatedEvent runs; configurationInitted then stops after the
     * superclass call and keeps the current programs.
     */
    private boolean localModification = false;

    /**
     * This object is used for internal synchronization only amnd should not be used by external classes.
     */
    private Object progActLock = new Object();

    /*[ Constructor(s) ]=======================================================]*/

    public WTimerApplicationImpl(
        String appType,
        int appId,
        WTimerApplicationFactory factory)
    {
        super(factory.getBundleContext(), appType, appId, factory);
    }

    /*[ Public methods ]=======================================================]*/

    public void setListener(
            WTimerProgramListener listener)
    {
        // May be null; fireProgramActiveEvent skips notification in that case.
        this.listener = listener;
    }

    /**
     * Only the periodical-timer topic passes the check, and for it the condition id is only
     * logged, so no state is changed here.
     */
    public void handleEvent(
        Event event)
    {
        String topic = event.getTopic();
        if(!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER"))
            return;

        if(Logger.isDebugOn())
           Logger.debug("---- handle event: "+event);

        String eventID = (String)event.getProperty("condition_id");

        if(Logger.isDebugOn())
           Logger.debug("  eventID: "+eventID);
    }

    /**
     * A null timersNode is resolved from root. The in-memory node is created if it is absent, and
     * the same value is then persisted under the full path that starts with the type.
     */
    public void updateConfigEnable(
        String name,
        boolean isEnable,
        ConfigNode timersNode)
    {
        if(timersNode == null)
            timersNode = getTimersNode();

        ConfigNode timerNode = fetchChild(timersNode, name);
        Boolean enable = isEnable ? Boolean.TRUE : Boolean.FALSE;
        timerNode.setProperty("$ENABLED", enable);

        String [] nodePath = new String[]{
            getType(),
            AUTOMATION,
            CONDITIONS,
            PERIODICAL_TIMERS,
            TIMERS,
            name
        };
        saveConfigProperty(nodePath, "$ENABLED", enable);
    }

    /**
     * Walks from root with the same path as the persisted one but skips element 0, the application
     * type, which is not looked up under root; missing nodes are created on the way.
     */
    private ConfigNode getTimersNode()
    {
        ConfigNode timersNode = root;
        String timersPathProp[] = new String[]{
            getType(),
            AUTOMATION,
            CONDITIONS,
            PERIODICAL_TIMERS,
            TIMERS,
        };
        for(int i = 1; i < timersPathProp.length; i++)
            timersNode = fetchChild(timersNode, timersPathProp[i]);
        return timersNode;
    }

    public void handleRequest(
        int dpId,
        Object value)
    {
        try {
            // Special-day datapoints below the release index and ids from 1000 up are not program
            // requests. Example: with release index 8, dpId 10 selects program 2.
            if(dpId < getReleaseDPIndex() || dpId >= 1000)
                return;

            int programIndex = dpId - getReleaseDPIndex();
            int count = programs.length;
            // A non-Boolean value, or programs still null before configuration, throws here; the
            // catch below logs it instead of letting it reach the caller.
            boolean isActive = ((Boolean)value).booleanValue();

            if(programIndex < count) {
                Logger.debug((isActive ? "Enable" : "Disable")+" Weekly Program["+programIndex+"]");
                // Program and value are queued as a pair under one lock, so run always removes two
                // matching entries.
                // Only one worker is started at a time; it keeps emptying the queue and clears the
                // flag when it is done.
                synchronized (queue) {
                    queue.add(programs[programIndex]);
                    queue.add(isActive ? Boolean.TRUE : Boolean.FALSE);
                    if (knxWorkerActive)
                        return;
                    knxWorkerActive = true;
                }
                ((WTimerApplicationFactory)factory).exec(this, "WTimerApplication Thread");
            } else {
                Logger.debug("Cannot enable/disable weekly program with index "+programIndex);
            }
        } catch(Throwable t) {
            String message = "WTimer cannot handle datapoint "+dpId+
                    ", with value '"+value+"' ("+(value != null ? value.getClass().getName() : "")+")";
            Logger.error(message, t);
        }
    }

    /**
     * Offset between datapoint ids and program indexes; here it equals INTERVAL_COUNT, so program
     * 0 is datapoint 8.
     */
    protected int getReleaseDPIndex() {
        return INTERVAL_COUNT;
    }

    /**
     * Holds alternating WProgramImpl and Boolean entries. It is guarded by its own monitor
     * together with knxWorkerActive.
     */
    private List queue = new ArrayList();
    /**
     * True while a worker thread is draining the queue; set only by handleRequest and cleared only
     * by run, both under the queue lock.
     */
    private boolean knxWorkerActive = false;

    public void run() {
        // The queue is checked and the flag cleared under the same lock that handleRequest uses,
        // so every queued entry is handled by this worker or a new one.
        while (true) {
            WProgramImpl program;
            Boolean active;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    knxWorkerActive = false;
                    return;
                }
                // Removing index 0 twice takes the oldest program and its value, so requests are
                // applied in arrival order.
                program = (WProgramImpl)queue.remove(0);
                active = (Boolean)queue.remove(0);
            }
            try {
                // Runs outside the queue lock so new requests can be queued while config nodes are
                // being written.
                setProgramActive(program, active.booleanValue());
                fireProgramActiveEvent(listener, program);
            } catch(Throwable t) {
                String message = "WTimer cannot handle datapoint in an async call for program: "+
                        program.getName()+" active: "+active;
                Logger.error(message, t);
            }
        }
    }

    /**
     * The listener is passed in, read from the field at the call; a listener exception is logged
     * and never reaches the worker loop.
     */
    private void fireProgramActiveEvent(WTimerProgramListener listener, WProgramImpl program) {
        if (listener != null) {
            try {
                listener.programActiveEvent(program);
            } catch(Throwable t) {
                String message = "Error notifying WTimer listener for program: "+
                        program.getName()+" active: "+program.isActive();
                Logger.error(message, t);
            }
        }
    }
    /**
     * Synchronized with configurationInitted so teardown cannot interleave with a rebuild.
     * Services are unregistered first, then the timer and each program are disposed; afterwards
     * programs is null and later program requests fail inside handleRequest's catch.
     */
    public synchronized void stopApp()
    {
        if(factory != null) {
            ((WTimerApplicationFactory)factory).unregisterServices();
        }
        if(sdtimer != null) {
            sdtimer.dispose();
            sdtimer = null;
        }
        if(programs != null) {
            for(int i = 0; i < programs.length; i++) {
                ((WProgramImpl)programs[i]).dispose();
            }
            programs = null;
        }

        listener = null;
        super.stopApp();
    }

    public synchronized void configurationInitted()
    {
        super.configurationInitted();

        // Set by onConfigurationUpdatedEvent, so a change made locally does not throw away the
        // in-memory programs.
        if(localModification)
            return;

        ConfigNode timersNode = null, vIntervals = null;
        ConfigNode periodicalTimersNode = null;

        // A missing node anywhere in the chain ends in a NullPointerException, which is swallowed;
        // periodicalTimersNode stays null, giving zero programs and empty intervals.
        try {
            periodicalTimersNode = getConfig()
                .getChild(AUTOMATION)
                .getChild(CONDITIONS)
                .getChild(PERIODICAL_TIMERS);
        } catch (NullPointerException npe) {
        }

        if (periodicalTimersNode != null) {
            timersNode = periodicalTimersNode.getChild(TIMERS);
            vIntervals = periodicalTimersNode.getChild("SPECIAL_DAYS");
        }

        // pn becomes the highest program number plus one, read from child names "wp<N>_...".
        // Example: children WP0_T1 and WP3_T0 give pn 4, so programs 1 and 2 exist with no alarm
        // times; non-numeric numbers are logged and skipped.
        int pn = 0;
        if(timersNode != null) {
            for(int cc = timersNode.getChildrenCount(), cn = 0; cn < cc; cn++) {
                ConfigNode t = timersNode.getChildAt(cn);
                if(t != null) {
                    String tname = t.getName().toLowerCase();
                    if(tname.startsWith("wp")) {
                        int underscoreIndex = tname.indexOf('_');
                        if(underscoreIndex > -1) {
                            try {
                                int pnumber = Integer.parseInt(tname.substring(2, underscoreIndex)) + 1;
                                if(pnumber > pn)
                                    pn = pnumber;
                            } catch(Exception ex) {
                                Logger.error("Exception while initalizing timers configuration.", ex);
                            }
                        }
                    }
                }
            }
        }

        programs = new WProgram[pn];
        List timers = new ArrayList(15);

        for(int i = 0; i < pn; i++) {
            WProgramImpl program = new WProgramImpl(this);
            programs[i] = program;
            program.index = i;
            // A program starts inactive and becomes active below as soon as one of its timers is
            // enabled.
            program.isActive = false;

            String programId =  "WP"+i;
            String programNameId =  "NAMES.PROGRAM" + i;
            String nameId = programNameId + ".$NAME";
            program.nameId = nameId;
            timers.clear();
            // Only timer slots T0 to T9 are looked up, so a node with a higher timer number is
            // never loaded.
            for(int j = 0; j < 10; j++) {
                if(timersNode != null) {
                    String id = programId+"_T"+j;
                    ConfigNode timerNode = timersNode.getChild(id);
                    if(timerNode != null) {
                        WAlarmTimeImpl current = createAlarmTime(program, id);
                        timers.add(current);
                        current.nameId = programNameId + ".$TIMER_NAME" + j;
                        current.index = j;

                        /*[ initialize days ] */
                        boolean []daysOfWeek = new boolean[7];
                        for(int k = 0; k < 7; k++)
                            daysOfWeek[k] = false;
                        current.daysOfWeek = daysOfWeek;

                        if(Logger.isDebugOn())
                            Logger.debug("programs["+i+"].alarmTimes["+j+"]"+current.nameId);

                        /*[ initialize special days stuff ]*/
                        byte []validityRelations = new byte[INTERVAL_COUNT];
                        for(int k = 0; k < validityRelations.length; k++)
                            validityRelations[k] = 0;
                        current.validityRelations = validityRelations;

                        // Missing properties default to enabled, not astro, not limited, "12:00"
                        // for each time and today as the reference day.
                        Boolean istact = (Boolean)timerNode.getProperty("$ENABLED");
                        Boolean isastro = (Boolean)timerNode.getProperty("$IS_ASTRO");
                        Boolean islimited = (Boolean)timerNode.getProperty("$IS_LIMITED");
                        String triggerTime = (String)timerNode.getProperty("$START_TIME");
                        String notBefore = (String)timerNode.getProperty("$NOT_BEFORE");
                        String notAfter = (String)timerNode.getProperty("$NOT_AFTER");
                        Integer referenceDay = (Integer)timerNode.getProperty("$REFERENCE_DAY");

                        /*[ get skip days ]*/
                        String skipDays = (String)timerNode.getProperty("$SKIP_DAYS");
                        // The flags are indexed by Calendar constant minus one, so 0 is Sunday.
                        // Example: "Monday, friday" clears slots 1 and 5 and leaves the rest true;
                        // with no property every day is active.
                        if(skipDays != null) {
                            skipDays = skipDays.toLowerCase();
                            daysOfWeek[Calendar.SUNDAY - 1] = skipDays.indexOf("sunday") == -1;
                            daysOfWeek[Calendar.MONDAY - 1] = skipDays.indexOf("monday") == -1;
                            daysOfWeek[Calendar.TUESDAY - 1] = skipDays.indexOf("tuesday") == -1;
                            daysOfWeek[Calendar.WEDNESDAY - 1] = skipDays.indexOf("wednesday") == -1;
                            daysOfWeek[Calendar.THURSDAY - 1] = skipDays.indexOf("thursday") == -1;
                            daysOfWeek[Calendar.FRIDAY - 1] = skipDays.indexOf("friday") == -1;
                            daysOfWeek[Calendar.SATURDAY - 1] = skipDays.indexOf("saturday") == -1;
                        } else {
                            for(int p = 0; p < 7; p++)
                                daysOfWeek[p] = true;
                        }

                        /*[ get special days relation ]*/
                        String sdays = (String)timerNode.getProperty("$SPECIAL_DAYS");
                        // One relation per interval in order. Values outside 0..2 leave the slot
                        // at 0 but still advance k, while an unparsable token does not advance it.
                        // Example: "1,abc,2" yields 1 then 2 in slots 0 and 1; tokens after the
                        // eighth are ignored.
                        if(sdays != null) {
                            StringTokenizer sdt = new StringTokenizer(sdays, ",");
                            int k = 0;
                            while(sdt.hasMoreTokens() && k < current.validityRelations.length) {
                                try {
                                    byte vrvalue = Byte.parseByte(sdt.nextToken().trim());
                                    if(vrvalue >= 0 && vrvalue <= 2)
                                        current.validityRelations[k] = vrvalue;
                                    k++;
                                } catch(Exception ex) {
                                    Logger.error("Exception while initalizing special days - programs relation.", ex);
                                }
                            }
                        }

                        current.isActive = istact == null ? true : istact.booleanValue();
                        if(current.isActive)
                            program.isActive = true;
                        current.isAstro = isastro != null && isastro.booleanValue();
                        current.isLimited = islimited != null && islimited.booleanValue();
                        current.triggerTime = triggerTime == null ? "12:00" : triggerTime;
                        current.notBefore = notBefore == null ? "12:00" : notBefore;
                        current.notAfter = notAfter == null ? "12:00" : notAfter;
                        current.referenceDay = referenceDay == null ? getDayOfYear(System.currentTimeMillis()) : referenceDay.intValue();
                    }
                }
            }

            // The array is sized to the list, so toArray fills and returns that same array.
            program.alarmTimes = new WAlarmTime[timers.size()];
            program.alarmTimes = (WAlarmTime[])timers.toArray(program.alarmTimes);
        }

        /*[ Add special days configuration ]*/
        for(int i = 0; i < INTERVAL_COUNT; i++) {
            // Clearing the last-sent state makes the broadcast below send every interval again
            // after a rebuild.
            sd[i] = null;
            int []dd = EMPTY_ARRAY;
            if(vIntervals != null) {
                String days = (String) vIntervals.getProperty("$SPECIAL_DAY" + i);

                if (days != null) {
                    StringTokenizer st = new StringTokenizer(days, ",");
                    dd = new int[st.countTokens()];

                    int count = 0;
                    while (st.hasMoreTokens()) {
                        try {
                            count = addToArray(dd, Integer.parseInt(st.nextToken().trim()), count);
                        } catch (Exception ex) {
                            Logger.error("Exception while initalizing special days configuration.", ex);
                        }
                    }
                    if(count < dd.length) {
                        if(count == 0)
                            dd = EMPTY_ARRAY;
                        else {
                            int []temp = new int[count];
                            System.arraycopy(dd, 0, temp, 0, count);
                            dd = temp;
                        }
                    }
                }
            }
            intervalDays[i] = dd;
            Arrays.sort(intervalDays[i]);
        }
        // -1 selects all used intervals.
        broadcastSpecialDays(-1);
        if(sdtimer == null) {
            sdtimer = new SpecialDayTimer(this);
        }
        sdtimer.init();
    }

    /**
     * Hook for creating alarm times, so a subclass can supply its own WAlarmTimeImpl.
     */
    protected WAlarmTimeImpl createAlarmTime(WProgramImpl program, String id) {
        return new WAlarmTimeImpl(this, program, id);
    }

    /*[ Implementation of WTimerApplication interface ]=========================]*/

    public WProgram[] getPrograms()
    {
        // Returns the internal array itself, which is null before configuration and after stopApp.
        return programs;
    }

    public void setProgramActive(
            WProgram program,
            boolean isActive)
    {
        WProgramImpl prg = ((WProgramImpl)program);

        // Serializes concurrent program toggles, such as the worker thread and a direct caller.
        // Each timer gets the same flag, and its $ENABLED is written and persisted one by one.
        synchronized(progActLock) {
            prg.isActive = isActive;
            for(int i = 0; i < prg.alarmTimes.length; i++) {
                WAlarmTimeImpl alarmTime = (WAlarmTimeImpl)prg.alarmTimes[i];
                alarmTime.isActive = isActive;
                updateConfigEnable(("WP")+prg.index+"_T"+alarmTime.index, isActive, null);
            }
        }
    }

    /**
     * The program stays active as long as any timer is active. Example: disabling the last active
     * timer sets the program inactive, while enabling any timer makes it active at once.
     */
    public void setAlarmTimeActive(
            WAlarmTime alarmTime,
            boolean isActive)
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        WProgramImpl prg = timer.program;
        timer.isActive = isActive;
        updateConfigEnable(("WP")+prg.index+"_T"+timer.index, isActive, null);

        boolean programActive = false;
        if(isActive == false) {
            WAlarmTime []timers = prg.alarmTimes;
            for(int i = 0; i < timers.length; i++) {
                if(timers[i].isActive()) {
                    programActive = true;
                    break;
                }
            }
        } else {
            programActive = true;
        }
        prg.isActive = programActive;
    }

    public void setTimerValidity(
            WAlarmTime alarmTime,
            byte []valid)
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        // Nothing is written when the contents match. Otherwise the caller's array is stored as
        // given and persisted as text such as "1, 0, 2", which configurationInitted reads back
        // through trim.
        if(!arraysEqual(timer.validityRelations, valid)) {
            String sval = getString(valid);
            timer.validityRelations = valid;
            getCurrentTimerNode(timer).setProperty("$SPECIAL_DAYS", sval);
            saveConfigProperty(getCurrentTimerNodePath(timer), "$SPECIAL_DAYS", sval);
        }
    }

    public void setTriggerTime(
            WAlarmTime alarmTime,
            java.lang.String newTime
    )
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        // Only the in-memory node changes here; saveAlarmTime writes the whole timer node.
        timer.triggerTime = newTime;
        ConfigNode currentTimerNode = getCurrentTimerNode(timer);
        currentTimerNode.setProperty("$START_TIME", newTime);

        // Resetting the reference day to today makes getAstroTriggerTime shift the time relative
        // to the day it was set.
        Integer dayOfYear = new Integer(getDayOfYear(System.currentTimeMillis()));
        timer.referenceDay = dayOfYear;
        currentTimerNode.setProperty("$REFERENCE_DAY", dayOfYear);
    }

    public void setAstro(
            WAlarmTime alarmTime,
            boolean isAstro)
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        timer.isAstro = isAstro;
        ConfigNode currentTimerNode = getCurrentTimerNode(timer);
        currentTimerNode.setProperty("$IS_ASTRO", isAstro ? Boolean.TRUE : Boolean.FALSE);

        // The astro shift is measured from the day this flag changes.
        Integer dayOfYear = new Integer(getDayOfYear(System.currentTimeMillis()));
        timer.referenceDay = dayOfYear;
        currentTimerNode.setProperty("$REFERENCE_DAY", dayOfYear);
    }

    public void setDaysOfWeekActive(
            WAlarmTime alarmTime,
            boolean active[])
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        // The array is kept as given and must hold at least seven flags, index 0 being Sunday.
        // Example: all true except index 0 stores "sunday" in $SKIP_DAYS.
        timer.daysOfWeek = active;

        ConfigNode currentTimerNode = getCurrentTimerNode(timer);
        currentTimerNode.setProperty("$START_DATE", "*");
        final String skipDays = getSkipDays(active);
        currentTimerNode.setProperty("$SKIP_DAYS", skipDays);
    }

    public void setLimited(
            WAlarmTime alarmTime,
            boolean isLimited)
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        timer.isLimited = isLimited;
        getCurrentTimerNode(timer).setProperty("$IS_LIMITED", isLimited ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setNotBefore(
            WAlarmTime alarmTime,
            java.lang.String newNotBeforeTime
    )
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        timer.notBefore = newNotBeforeTime;
        getCurrentTimerNode(timer).setProperty("$NOT_BEFORE", newNotBeforeTime);
    }

    public void setNotAfter(
            WAlarmTime alarmTime,
            java.lang.String newNotAfterTime
    )
    {
        WAlarmTimeImpl timer = ((WAlarmTimeImpl)alarmTime);
        timer.notAfter = newNotAfterTime;
        getCurrentTimerNode(timer).setProperty("$NOT_AFTER", newNotAfterTime);
    }


    /**
     * Looks up, and creates if it is missing, the node "WP<program>_T<timer>" under the timers
     * node.
     */
    private ConfigNode getCurrentTimerNode(
        WAlarmTimeImpl alarmTime)
    {
        return fetchChild(getTimersNode(),
                            "WP"+alarmTime.program.index+
                            "_T"+alarmTime.index);
    }

    private String[] getCurrentTimerNodePath(
        WAlarmTimeImpl alarmTime)
    {
        return new String[]{
            getType(),
            AUTOMATION,
            CONDITIONS,
            PERIODICAL_TIMERS,
            TIMERS,
            "WP"+alarmTime.program.index+
                "_T"+alarmTime.index
        };
    }

    /**
     * Persists the whole current timer node under the TIMERS path, including properties that other
     * setters only changed in memory.
     */
    public void saveAlarmTime(WAlarmTime alarmTime)
    {
        String [] tree = new String[]{
                                   getType(),
                                   AUTOMATION,
                                   CONDITIONS,
                                   PERIODICAL_TIMERS,
                                   TIMERS
                              };
        saveConfigNode(tree, getCurrentTimerNode((WAlarmTimeImpl)alarmTime));

    }

    public int getValidityIntervals() {
        return INTERVAL_COUNT;
    }

    public int[] getValidityDays(
        int indexInterval)
    {
        // Returns a copy so callers cannot change the stored list; an index outside 0..7 throws.
        return intervalDays[indexInterval].length > 0 ? intervalDays[indexInterval].clone() : EMPTY_ARRAY;
    }

    public void setValidityDays(
        int indexInterval,
        int[] newDays)
    {
        // Input is de-duplicated and sorted, and null or empty becomes null. Example: {9, 3, 9}
        // becomes {3, 9}, saved as "3, 9".
        newDays = sortArray(newDays);
        // Clearing an interval that is already empty, or setting the same days again, ends here
        // without writing or broadcasting.
        if(newDays == null || newDays.length == 0) {
            if(intervalDays[indexInterval] == null || intervalDays[indexInterval].length == 0)
                return;
            intervalDays[indexInterval] = EMPTY_ARRAY;
        } else {
            if(arraysEqual(newDays, intervalDays[indexInterval]))
                return;
            intervalDays[indexInterval] = newDays;
        }

        ConfigNode periodicalTimersNode = fetchChild(fetchChild(fetchChild(root,
                AUTOMATION), CONDITIONS), PERIODICAL_TIMERS);
        // Checked before fetchChild below, which would create the node and hide that it was new.
        boolean isNewNode = periodicalTimersNode.getChild("SPECIAL_DAYS") == null;
        ConfigNode pnode = fetchChild(periodicalTimersNode, "SPECIAL_DAYS");
        String snd = getString(intervalDays[indexInterval]);
        pnode.setProperty("$SPECIAL_DAY" + indexInterval, snd);

        String [] tree = new String[]{
                                        getType(),
                                        AUTOMATION,
                                        CONDITIONS,
                                        PERIODICAL_TIMERS,
                                        "SPECIAL_DAYS"
                                    };

        // A node made above is not in the DB yet, and the DB stores a property only in a stored
        // node, so the whole configuration is saved first.
        if(isNewNode)
            save();
        saveConfigProperty(tree, "$SPECIAL_DAY" + indexInterval, snd);
        // Sends only this interval's datapoint, and only if its special-day state changed.
        broadcastSpecialDays(indexInterval);
    }

    /*[ Implementation of ScenesAndSequencesProvider interface ]================]*/

    public String[] getGroups()
    {
        // One group per program, named after the program; programs must already be built.
        String [] groups = new String[programs.length];
        for(int i = 0; i < programs.length; i++)
            groups[i] = programs[i].getName();
        return groups;
    }

    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(
        int groupIndex)
    {
        // Without a rule store every group is empty.
        RuleStore rs = ((WTimerApplicationFactory)factory).ruleStore;
        if(rs == null) {
            if(Logger.isDebugOn())
                Logger.debug("RuleStore not available. Cannot retrieve sequences.");
            return new SceneAndSequenceInfo[0];
        }

        int totalGroups = programs.length;
        // An index past the last program gives no entries, while a negative index throws.
        if(groupIndex >= totalGroups)
            return new SceneAndSequenceInfo[0];

        WAlarmTime []times = ((WProgramImpl)programs[groupIndex]).alarmTimes;
        SceneAndSequenceInfo []infos = new SceneAndSequenceInfo[times.length];

        // Rule ids are the type, '$' and the timer id; the returned command id gets the same
        // prefix.
        final String prefix = getType()+'$';
        for(int i = 0; i < times.length; i++) {
            RuleInfo rule = rs.getRule(prefix+times[i].getId());
            infos[i] = new SceneAndSequenceInfo(
                times[i].getName(),
                rule == null ? null : prefix+rule.getCommandId());
        }
        return infos;
    }

    /**
     * The timer id is used as a rule id.
     *
     * @param alarmTime an alarm time.
     * @return the group id for the given alarm time; if no rule is assigned, return null.
     */
    String getSceneId(WAlarmTimeImpl alarmTime) {
        // Same lookup as in getScenesAndSequencesByGroup, but for one alarm time.
        RuleStore rs = ((WTimerApplicationFactory)factory).ruleStore;
        if(rs != null) {
            final String prefix = getType()+'$';
            RuleInfo rule = rs.getRule(prefix+alarmTime.getId());
            if (rule != null) {
                return prefix+rule.getCommandId();
            }
        }
        return null;
    }

    public ApplicationService getApplicationService()
    {
        return this;
    }

    public String getApplicationLocalizedName()
    {
        return getLocalizer().getLocalizedProperty("TITLE");
    }

    public String getApplicationType()
    {
        return getType();
    }

    public int getApplicationId()
    {
        return getInstanceId();
    }

    public StateNode getState() {
        // Snapshot holding the raw value of each special-day datapoint 0..7 as @DS_VALUE<i>.
        final StateNode wtNode = new StateNode();
        wtNode.setName(getType());

        // set values of data points:
        StateNode dp = new StateNode();
        wtNode.addChild(dp);
        dp.setName("DATA_POINTS");
        for (int i = 0; i < INTERVAL_COUNT; i++) {
            final byte[] dpValue = getDataPointRawValue(i);
            dp.setProperty("@DS_VALUE" + i, dpValue);
        }

        return wtNode;
    }

    String getAstroTriggerTime(String triggerTime, int referenceDay)
    {
        try {
            // Parses "H:MM" into decimal hours, for example "07:30" into 7.5.
            final int ind = triggerTime.indexOf(':');
            double time = Double.parseDouble(triggerTime.substring(0, ind)) +
                          Double.parseDouble(triggerTime.substring(ind+1))/60.0;

            WTimerApplicationFactory wtimerFactory = (WTimerApplicationFactory) factory;
            AstroHandler handler = wtimerFactory != null ? wtimerFactory.astroHandler : null;
            if(handler != null) {
                int today = getDayOfYear(System.currentTimeMillis());
                // Times before noon follow the sunrise change and later ones the sunset change
                // between the reference day and today. The difference is divided by 3600, treating
                // it as seconds.
                if(today != referenceDay) {
                    if(time < 12.0)
                            time += (double)(handler.getSunriseTime(today)-handler.getSunriseTime(referenceDay)) / 3600.0;
                    else
                            time += (double)(handler.getSunsetTime(today)-handler.getSunsetTime(referenceDay)) / 3600.0;
                }

                // Example: 7.5 shifted by -120 s gives 7.4667, so hours 7 and minutes round(28.0),
                // giving "7:28". A rounded 60 rolls into the next hour.
                int hours = (int)time;
                long min = Math.round((time-hours)*60.0);
                if(min == 60) {
                    hours++;
                    min = 0;
                }
                // A negative total such as -0.25 gives hours 0 and minutes -15, which becomes 45
                // and hour 23, giving "23:45". Hours are not zero-padded.
                if(min < 0) {
                    min = 60+min;
                    hours--;
                    if(hours < 0)
                        hours = 23;
                }
                return (""+hours+':'+(min < 10 ? "0" : "")+min);
            } else {
                Logger.error("Cannot retrieve astro handler service.", null);
            }
        } catch(Exception ex) {
            Logger.error("Exception while calculating astro trigger time.", ex);
        }
        // Reached when no astro handler exists or parsing fails; the stored time is used
        // unchanged.
        return triggerTime;
    }

    protected void onConfigurationUpdatedEvent(String changedPath, boolean isLocal) {
        // Holds the flag only for the superclass call, during which configurationInitted skips its
        // rebuild.
        localModification = true;
        super.onConfigurationUpdatedEvent(changedPath, isLocal);
        localModification = false;
    }

    /*[ Package methods ]======================================================]*/

    void broadcastSpecialDays(
        int intervalIndex)
    {
        if(Logger.isDebugOn())
            Logger.debug("Special day "+" broadcast for day ("+intervalIndex+")");

        final Calendar today = Calendar.getInstance();
        // Today on the same 366-day scale as getDayOfYear, from the month start in DAY_COUNT.
        // Example: March 1 gives 60 + 1 = 61 in any year.
        final int day = DAY_COUNT[today.get(Calendar.MONTH)-0]+today.get(Calendar.DAY_OF_MONTH);

        // -1 covers intervals 0 through getUsedValidityIntervals()-1; any other value covers just
        // that interval.
        final int first = intervalIndex == -1 ? 0 : intervalIndex, last = intervalIndex == -1 ? getUsedValidityIntervals()-1 : intervalIndex;
        for(int i = first; i <= last; i++) {

            int []sdays = intervalDays[i];
            boolean isSpecial = false;
            for(int j = 0; j < sdays.length; j++) {
                if(day==sdays[j]) {
                    isSpecial = true;
                    break;
                }
            }

            final Boolean toSend = isSpecial ? Boolean.TRUE : Boolean.FALSE;
            // Only a changed state is sent, to datapoint i, and sd[i] records it so repeated
            // broadcasts stay quiet.
            if(!toSend.equals(sd[i])) {
                sd[i] = toSend;
                sendRequest(i, toSend);
                if(Logger.isDebugOn())
                    Logger.debug("Special day DP"+i+" ---> "+toSend);
            } else {
                if(Logger.isDebugOn())
                    Logger.debug("Special day DP"+i+" ---> skipping; value not changed.");
            }
        }
    }

    /**
     * Overridable count of intervals broadcast by a full broadcast; here all eight.
     */
    protected int getUsedValidityIntervals()
    {
        return INTERVAL_COUNT;
    }

    /*[ Private methods ]======================================================]*/

    private static boolean arraysEqual(
        int []array1,
        int []array2)
    {
        // Same reference, including both null, counts as equal.
        if(array1 == array2)
            return true;

        if(array1 == null || array2 == null)
            return false;

        if(array1.length != array2.length)
            return false;

        for(int i = 0; i < array1.length; i++) {
            if(array1[i] != array2[i])
                return false;
        }
        return true;
    }

    private static boolean arraysEqual(
        byte []array1,
        byte []array2)
    {
        // Same reference, including both null, counts as equal.
        if(array1 == array2)
            return true;

        if(array1 == null || array2 == null)
            return false;

        if(array1.length != array2.length)
            return false;

        for(int i = 0; i < array1.length; i++) {
            if(array1[i] != array2[i])
                return false;
        }
        return true;
    }

    private static int[] sortArray(
        int array[])
    {
        // Returns a new de-duplicated, ascending array and leaves the input untouched; null or
        // empty input gives null. Example: {4, 1, 4} gives {1, 4}.
        if(array != null && array.length > 0) {
            final int [] result = new int[array.length];

            int count = 0;
            for(int i = 0; i < result.length; i++)
                count = addToArray(result, array[i], count);

            if(count < result.length) {
                array = new int[count];
                System.arraycopy(result, 0, array, 0, count);
            } else {
                array = result;
            }
            Arrays.sort(array);
            return array;
        }
        return null;
    }

    private static int addToArray(
        int array[],
        int value,
        int count)
    {
        // Appends value only if it is not among the first count entries, and returns the new
        // count; the caller must size the array for all values.
        for(int i = 0; i < count; i++)
            if(array[i] == value)
                return count;

        array[count] = value;
        return count +1;
    }

    private static String getString(int [] days)
    {
        // Joins with ", ", for example {3, 9} into "3, 9"; an empty array gives "".
        if(days.length == 0)
            return "";
        else if(days.length == 1)
            return String.valueOf(days[0]);
        else {
            StringBuffer result= new StringBuffer();
            result.append(days[0]);
            for(int i = 1; i < days.length; i++) {
                result.append(", ");
                result.append(days[i]);
            }
            return result.toString();
        }
    }

    private static String getString(byte[] days)
    {
        // Same format as the int overload, used for validity relations.
        if(days.length == 0)
            return "";
        else if(days.length == 1)
            return String.valueOf(days[0]);
        else {
            StringBuffer result= new StringBuffer();
            result.append(days[0]);
            for(int i = 1; i < days.length; i++) {
                result.append(", ");
                result.append(days[i]);
            }
            return result.toString();
        }
    }

    private static String getSkipDays(boolean[] activeDays) {
        // Lists the inactive days, index 0 being Sunday, joined with ", ". All active gives "",
        // which configurationInitted reads back as every day active since no name is found.
        final StringBuffer result = new StringBuffer();
        boolean flag = false;
        for (int i = 0; i < 7; i++) {
            if (!activeDays[i]) {
                if (flag) {
                    result.append(", ");
                }
                switch (i) {
                    case 0:
                        result.append("sunday");
                        break;

                    case 1:
                        result.append("monday");
                        break;

                    case 2:
                        result.append("tuesday");
                        break;

                    case 3:
                        result.append("wednesday");
                        break;

                    case 4:
                        result.append("thursday");
                        break;

                    case 5:
                        result.append("friday");
                        break;

                    case 6:
                        result.append("saturday");
                        break;
                }
                flag = true;
            }
        }
        return result.toString();
    }

    private static ConfigNode fetchChild(
        ConfigNode parent,
        String childName)
    {
        // Get-or-create: a missing child is made, named and attached, so later lookups find it.
        if(parent == null)
            throw new NullPointerException("Parent cannot be null.");

        ConfigNode pnode = parent.getChild(childName);
        if(pnode == null) {
            pnode = new ConfigNode();
            pnode.setName(childName);
            parent.addChild(pnode);
        }
        return pnode;
    }

    // Day of year on a 366-day scale: in non-leap years days after February are shifted by one.
    private static final int getDayOfYear(
        long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        final int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        // Example: in a non-leap year March 1 is day 60 and becomes 61, as in a leap year, while
        // February 28 stays 59; leap years are unchanged.
        return dayOfYear > 59 && c.getActualMaximum(Calendar.DAY_OF_YEAR) < 366 ? dayOfYear+1 : dayOfYear;
    }
}
