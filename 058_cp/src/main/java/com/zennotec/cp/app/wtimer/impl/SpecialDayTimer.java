/*
 * Drives a daily special-days trigger for a WTControl. The constructor registers this object as
 * EventHandler for periodical-timer conditions whose id starts with SPECIAL_DAYS; init fetches the
 * PeriodicalTimer and installs a config holding one timer at 00:00 on every date. Each matching
 * event while running calls broadcastSpecialDays on the control. stop removes that config and
 * dispose unregisters, stops and drops references, so the expected order is construct, init, then
 * dispose.
 */
package com.zennotec.cp.app.wtimer.impl;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SpecialDayTimer implements EventHandler {

    private static final String TIMERS_CONFIG_TYPE = "SPECIAL_DAYS";
    private static final String MAIN_TIMER = "SPECIAL_DAYS_TIMER";
    /**
     * The value passed on every broadcast; it never varies in this class.
     */
    private static final int EVERY_DAY = -1;

    private PeriodicalTimer periodicalTimer;
    private ServiceRegistration eventHandler;
    /**
     * Set by start and cleared by stop; init and stop are synchronized around it.
     */
    private boolean running;
    private BundleContext bc;
    private WTControl wrapper;
    private String startTime;

    public SpecialDayTimer(WTControl wrapper, BundleContext bc) {
        this.wrapper = wrapper;
        this.bc = bc;
        registerEventHandler();
    }

    public void dispose() {
        unregisterEventHandlers();
        stop();
        periodicalTimer = null;
        wrapper = null;
        bc = null;
    }

    private void registerEventHandler() {
        Hashtable configProps = new Hashtable();
        String[] configTopic =
        new String[] {"com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER"};

        String eventFilter = "(condition_id=SPECIAL_DAYS*)";

        configProps.put("event.topics", configTopic);
        configProps.put("event.filter", eventFilter);
        eventHandler =
                this.bc.registerService(EventHandler.class.getName(), this, configProps);
    }

    public void unregisterEventHandlers() {
        if (eventHandler != null) {
            eventHandler.unregister();
            eventHandler = null;
        }
    }

    /**
     * Casts the timer service to ConfigManipulator, so that object must implement both interfaces;
     * a null timer skips removal.
     */
    public synchronized void stop() {
        running = false;
        debug("stop");
        if (periodicalTimer != null) {
            ((ConfigManipulator) periodicalTimer).removeConfig(TIMERS_CONFIG_TYPE);
        }
    }

    /**
     * Resolves the current registration of the given interface through the bundle context and
     * returns the service object itself.
     */
    private Object getService(Class clazz) {
        return bc.getService(bc.getServiceReference(clazz.getName()));
    }

    /**
     * Re-fetches the timer on each call; if already running, the old config is removed first so
     * re-initialising replaces it.
     */
    public synchronized void init() {
        periodicalTimer = (PeriodicalTimer) getService(PeriodicalTimer.class);
        if (running) {
            stop();
        }
        start();
    }

    /**
     * Only reached from init, after periodicalTimer has been assigned.
     */
    private void start() {
        ((ConfigManipulator) periodicalTimer).setConfig(getPeriodicalConfig(),
                                                        TIMERS_CONFIG_TYPE);
        running = true;
    }

    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
            return;
        }

        // An event arriving while not running calls stop, removing the SPECIAL_DAYS config again.
        if (!running) {
            stop();
            return;
        }

        String eventID = (String) event.getProperty("condition_id");
        debug(" timer eventID: " + eventID);

        int sepIndex = eventID.indexOf("$");
        eventID.substring(sepIndex + 1);

        wrapper.broadcastSpecialDays(EVERY_DAY);
    }

    /**
     * Builds PERIODICAL_TIMERS > TIMERS > SPECIAL_DAYS_TIMER with start date "*" and start time
     * "00:00"; the timer name begins with SPECIAL_DAYS, so its events pass this handler's filter.
     */
    private ConfigNode getPeriodicalConfig() {
        ConfigNode root = new ConfigNode();
        root.setName("PERIODICAL_TIMERS");
        ConfigNode timersNode = new ConfigNode();
        timersNode.setName("TIMERS");
        ConfigNode mainTimerConfig = new ConfigNode();
        mainTimerConfig.setName(MAIN_TIMER);
        mainTimerConfig.setProperty("$DESCRIPTION", "Special Days trigger");
        mainTimerConfig.setProperty("$START_DATE", "*");
        mainTimerConfig.setProperty("$START_TIME", "00:00");
        mainTimerConfig.setProperty("$EVENT_ON_CONFIRM", Boolean.TRUE);

        timersNode.addChild(mainTimerConfig);
        root.addChild(timersNode);
        debug("timer config: " + timersNode.toString());
        return root;
    }

    private void debug(String message) {
        Logger.debug("Special Days timer: " + message);
    }

    static Class eventHandlerClass;
    static Class periodicalTimerClass;

    /**
     * Wraps the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
