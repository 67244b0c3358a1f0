/*
 * Bundle activator and application factory for the single "CP-TPRG" application type. start looks
 * up the thread pool, periodical timer, timer and rule store services once, opens a tracker for
 * system settings, calls the superclass init, then listens for service events matching FILTER so
 * those four references follow later registrations and removals. createApplicationWrapper builds
 * the WTControl, stores it and registers it as event handler and scenes/sequences provider.
 * createApplication then wraps that stored control in a full-screen view, so it gets null as its
 * wrapper if no control was built yet. stop unregisters those services and clears every reference.
 */
package com.zennotec.cp.app.wtimer.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends ApplicationFactory implements
            BundleActivator, ServiceListener {

    /**
     * The only type this factory answers; createApplication compares the requested type against it
     * with equals.
     */
    private static final String[] APP_TYPES = {"CP-TPRG"};

    /**
     * Set in start and nulled in stop; registerEventHandler and serviceChanged dereference it, so
     * they only work between those two calls.
     */
    BundleContext bc;
    /**
     * Kept so unregisterEventHandlers can remove the registration; null means nothing is
     * registered.
     */
    private ServiceRegistration eventHandler;
    private ServiceRegistration ssProvider;

    private PeriodicalTimer periodicalTimer;
    private ThreadPoolManager threadPool;
    private Timer timer;
    /**
     * Latest control built by createApplicationWrapper; each call replaces it, and service changes
     * are pushed into it while it is non-null.
     */
    private WTControl wrapper;
    private WTFullScreenView fsView;
    private RuleStore ruleStore;
    private Logger logger = null;
    /**
     * Static so the static hasAstroLimit can reach it; null between stop and the next start.
     */
    private static ServiceTracker systemTracker;

    public Activator() {
    }

    public void start(BundleContext context) {
        this.bc = context;
        logger = new Logger(bc);
        systemTracker =
            new ServiceTracker(context, SystemSettings.class.getName(), null);
        systemTracker.open();
        ServiceReference ref =
            context.getServiceReference(ThreadPoolManager.class.getName());
        // A service missing at start leaves its field null until a REGISTERED event for it
        // arrives.
        threadPool = ref != null ? (ThreadPoolManager) context.getService(ref) : null;
        ServiceReference pref =
            context.getServiceReference(PeriodicalTimer.class.getName());
        periodicalTimer = pref != null ? (PeriodicalTimer) context.getService(pref) : null;
        ServiceReference tref = context.getServiceReference(Timer.class.getName());
        timer = tref != null ? (Timer) context.getService(tref) : null;
        ServiceReference rsref = context.getServiceReference(RuleStore.class.getName());
        ruleStore = rsref != null ? (RuleStore) context.getService(rsref) : null;
        // The service fields are already set here, so a control created during or after this call
        // gets whatever periodical timer and rule store were found.
        super.init(context);

        try {
            // FILTER limits callbacks to the four service interfaces, so serviceChanged never sees
            // other services; on a syntax error no listener exists and the trace is only printed.
            context.addServiceListener(this, FILTER);
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handlers are unregistered before the superclass teardown so the control stops receiving
     * events first; the logger is closed last among the services because earlier steps may still
     * log.
     */
    public void stop(BundleContext context) {
        unregisterEventHandlers();
        super.destroy(context);
        systemTracker.close();
        systemTracker = null;
        periodicalTimer = null;
        threadPool = null;
        timer = null;
        ruleStore = null;
        wrapper = null;
        fsView = null;
        logger.close();
        logger = null;
        bc = null;
    }

    public String[] getApplicationTypes() {
        return APP_TYPES;
    }

    /**
     * Example: "CP-TPRG" yields a new WTFullScreenView around the current wrapper, also kept in
     * fsView; any other type yields null. Each matching call replaces fsView.
     */
    public KApplication createApplication(String applicationType, int instanceId) {
        for (int i = 0; i < APP_TYPES.length; i++) {
            if (APP_TYPES[i].equals(applicationType)) {
                fsView = new WTFullScreenView(wrapper);
                return fsView;
            }
        }
        return null;
    }

    /**
     * Subscribes the control to periodical-timer condition events whose condition_id starts with
     * "CP-TPRG$", e.g. "CP-TPRG$3" matches while "SPECIAL_DAYS_TIMER" goes to SpecialDayTimer
     * instead.
     */
    private void registerEventHandler() {
        Hashtable configProps = new Hashtable();
        String[] configTopic =
         new String[]{"com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER"};
        configProps.put("event.topics", configTopic);
        String eventFilter = "(condition_id=CP-TPRG$*)";
        configProps.put("event.filter", eventFilter);
        eventHandler =
                this.bc.registerService(EventHandler.class.getName(),
                                        wrapper, configProps);
        // The provider is registered only while none is; it stays bound to the control from the
        // first call until unregisterEventHandlers clears it.
        if (ssProvider == null) {
            ssProvider =
                    this.bc.registerService(ScenesAndSequencesProvider.class.getName(),
                                            wrapper, null);
        }
    }

    /**
     * Null checks make repeated calls harmless, and clearing the fields lets a later
     * registerEventHandler register afresh.
     */
    public void unregisterEventHandlers() {
        if (eventHandler != null) {
            eventHandler.unregister();
            eventHandler = null;
        }
        if (ssProvider != null) {
            ssProvider.unregister();
            ssProvider = null;
        }
    }

    /**
     * Builds the control with the current periodical timer and rule store, either of which may be
     * null here and filled in later by serviceChanged.
     */
    public ApplicationWrapper createApplicationWrapper(String applicationType,
                                                       int instanceId) {
        wrapper =
                new WTControl(applicationType, instanceId, this, periodicalTimer,
                              ruleStore);
        registerEventHandler();
        return wrapper;
    }

    /**
     * UNREGISTERING compares the departing service with each held reference by equals and clears
     * matches, pushing null into the control for timer and rule store; REGISTERED assigns by
     * instanceof, so one object implementing several interfaces fills each matching field and the
     * newest registration wins. Other event types are ignored.
     */
    public void serviceChanged(ServiceEvent event) {
        int type = event.getType();
        switch (type) {
        case ServiceEvent.UNREGISTERING:
            Object eventService = bc.getService(event.getServiceReference());
            if (eventService.equals(periodicalTimer)) {
                periodicalTimer = null;
                if (wrapper != null) {
                    wrapper.setTimer(null);
                }
            }
            if (eventService.equals(timer)) {
                timer = null;
            }
            if (eventService.equals(threadPool)) {
                threadPool = null;
            }
            if (eventService.equals(ruleStore)) {
                ruleStore = null;
                if (wrapper != null) {
                    wrapper.setRuleStore(null);
                }
            }

            break;
        case ServiceEvent.REGISTERED:
            eventService = bc.getService(event.getServiceReference());
            if (eventService instanceof PeriodicalTimer) {
                periodicalTimer = (PeriodicalTimer) eventService;
                if (wrapper != null) {
                    wrapper.setTimer(periodicalTimer);
                }
            }
            if (eventService instanceof Timer) {
                timer = (Timer) eventService;
            }
            if (eventService instanceof ThreadPoolManager) {
                threadPool = (ThreadPoolManager) eventService;
            }
            if (eventService instanceof RuleStore) {
                ruleStore = (RuleStore) eventService;
                if (wrapper != null) {
                    wrapper.setRuleStore(ruleStore);
                }
            }

            break;
        }
    }

    /**
     * Runs the job on the pool when available; otherwise it logs and starts a plain thread so the
     * job still runs, in which case threadName appears only in the log message.
     */
    public void exec(Runnable job, String threadName) {
        if (threadPool != null) {
            threadPool.execute(job, threadName);
        } else {
            Logger.debug(" Can not execute '" + threadName +
                         "'. ThreadPoolManager is null.");
            new Thread(job).start();
        }
    }

    /**
     * LDAP OR of four objectClass clauses, one per service interface tracked in serviceChanged.
     */
    private static final String FILTER =
        "(|" + // NOI18N
        "(objectClass=" + PeriodicalTimer.class.getName() + ')' + // NOI18N
        "(objectClass=" + Timer.class.getName() + ')' + // NOI18N
        "(objectClass=" + ThreadPoolManager.class.getName() + ')' + // NOI18N
        "(objectClass=" + RuleStore.class.getName() + ')' + // NOI18N
        ")"; //NOI18N

    /**
     * True only while the tracker holds a SystemSettings service; requires start to have opened
     * the tracker, since it is null otherwise.
     */
    public static boolean hasAstroLimit() {
        return systemTracker.getService() != null;
    }

    static Class periodicalTimerClass;
    static Class timerClass;
    static Class threadPoolManagerClass;
    static Class ruleStoreClass;
    static Class systemSettingsClass;
    static Class eventHandlerClass;
    static Class scenesAndSequencesProviderClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * same message, so callers need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
