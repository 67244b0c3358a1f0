/*
 * KShellImpl decides which application screen fills the shell's application area and runs the
 * services around that screen. A show request is handed to the GUI thread. The actual switch then
 * runs in show and show0, off the GUI thread and while holding showingSync. The switch checks the
 * access level (opening the PIN dialog if needed), reuses a cached screen or creates one, places
 * it on the ShellGUI, deactivates the previous screen and notifies window listeners. The
 * constructor builds helper objects for access control, inactivity, job wait dialogs, settings,
 * system messages and switching requests; close and handleUpdateStarted take them and the screens
 * down again. Timers, touch events and the PIN dialog share the identification, clean lock and PIN
 * dialog fields, and a status table records the current operation for the state tree that
 * getStateNode returns.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KCachedPixmap;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.app.guimodel.CacheableGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.spi.ShellCallback;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.startlevel.StartLevel;

/**
 * Serves four callers: the kernel through KShell, the window-side ShellGUI through ShellCallback
 * (touch, logout, obscured area), the timer service through TimerListener with the three timer ids
 * below, and the OSGi framework through FrameworkListener for its STARTED event.
 */
public class KShellImpl implements KShell, ShellCallback, TimerListener, FrameworkListener {

    /**
     * Seconds the clean lock counts down when the system property bje.cp.clean.time is not set;
     * enterCleanLock loads this into cleanLockCounter, and the one-second CLEANLOCK_TIMER then
     * decrements it.
     */
    private static final int CLEAN_LOCK_DEFAULT_TIME = 30;

    /**
     * Logger level used by isDebugOn, debug and error throughout the class.
     */
    private static final int LOG_LEVEL = 5;

    /**
     * Application type that showWelcomeScreen asks for, always with instance id -1.
     */
    public static final String CP_WELCOME = "CP-WELCOME";

    /**
     * Type for which getStateNode merges the kshell diagnostic tree and the shell GUI's state into
     * the service state.
     */
    public static final String CP_SHELL = "CP-SHELL";

    /**
     * Type looked up with instance id -1 in getAppEventTimeout to read the configured
     * APP_EVENT_TIMEOUT.
     */
    private static final String CP_SYS_PREFS = "CP-SYS-PREFS";

    /**
     * Ids passed to registerTimer and compared in timer(int); passing the same id to
     * unregisterTimer cancels that kind of timer.
     */
    private static final int INDENTIFY_TIMER = 0;
    private static final int CLEANLOCK_TIMER = 1;
    private static final int PIN_DIALOG_TIMER = 2;

    /**
     * Supplies application contexts, services, GUI creation, the screen saver control and event
     * posting; close sets it to null.
     */
    ApplicationGUIManager guiManager = null;

    /**
     * Window-side GUI. While it is null, most entry points return early and showApplicationGUI0
     * drops show requests.
     */
    ShellGUI shellSPI = null;

    /**
     * Screen shown in the application area; show0 points it at the new screen once the old one has
     * been deactivated, and deactivateActiveScreen, close and handleUpdateStarted clear it.
     */
    ApplicationGUI activeGUI = null;

    /**
     * Identification flag; touchEvent and the INDENTIFY_TIMER branch of timer clear it and stop
     * the identification display.
     */
    boolean indification = false;

    /**
     * Remaining clean lock seconds; exitCleanLock sets -1 so that a tick that still arrives
     * returns at once.
     */
    int cleanLockCounter;

    /**
     * True while inputPin's dialog loop runs; touchEvent then extends the PIN dialog timeout, and
     * createCPPinStateNode reports the entered key.
     */
    private boolean pinDialogOpened;

    private int pinRequestedLevel;

    /**
     * True while show runs; showApplicationGUI0 drops requests that arrive then, and
     * setActivityState only records the reporting GUI instead of acting on it.
     */
    private boolean showing = false;

    /**
     * The shell's own GUI, kept apart from the application screen; setShellGUI deactivates the
     * previous one before replacing it, and accessLevelChanged notifies it too.
     */
    private ApplicationGUI shellGUI = null;

    /**
     * Whether the application area is visible; applicationAreaObscured sets it, and getKShellState
     * reports it under WINDOW_ACTIVE.
     */
    private boolean applicationWindowActive;

    /**
     * GUI whose activity report arrived during a show; after the switch, if it is the new
     * activeGUI, handleActivityState(true) is applied.
     */
    private ApplicationGUI activityStateAppGUI = null;

    /**
     * Holds the current access level and checks PIN entries; package-visible and set to null by
     * close.
     */
    InternalAccessControl internalAccessControl = null;

    private PinAccessControl pinAccess = null;

    private InactivityHandler inactivityHandler = null;

    private BackgroundPlayerHandler backgroundPlayerHandler = null;

    private JobWaitDialogHandler jobWaitDialogHandler = null;

    /**
     * Screen rebuild deferred by updateActiveScreen when it is called from the running job's own
     * thread; jobFinished runs it once and clears it. A later deferral replaces an earlier one.
     */
    private Runnable updateAfterJob = null;

    private CoreSystemMessages sysMessages = null;

    private BundleContext bc;

    /**
     * True once the system bundle is ACTIVE or the STARTED event has arrived; gates starting and
     * stopping sysMessages during updates.
     */
    private boolean isFWStarted = false;

    private SettingsHandler settingsHandler = null;

    private ApplicationSwitchingHandler appSwitchHandler = null;

    /**
     * Monitor held for the whole of show; handleUpdateStarted and isActiveApplicationSync lock it
     * to wait until a running switch has finished.
     */
    private Object showingSync = new Object();

    /**
     * Screen cache of ApplicationGUIMemoryWrapper entries, ordered from least to most recently
     * shown; show0 appends new entries and moves a reused entry to the end.
     */
    private LinkedList appScreenGUIs = new LinkedList();

    /**
     * Created lazily by setCurrentCPStateStatus; holds the current and last non-idle status with
     * their thread names for the KSHELL state node.
     */
    private Hashtable cpStateInfoTable = null;

    private final static String CPSTATE_CURRENT_STATUS_KEY = "CURRENT_STATUS";

    private final static String CPSTATE_CURRENT_THREAD_KEY = "CURRENT_THREAD";

    private final static String CPSTATE_LAST_STATUS_KEY = "LAST_STATUS";

    private final static String CPSTATE_LAST_THREAD_KEY = "LAST_THREAD";

    private final static String CPSTATE_IDLE_STATUS = "IDLE";

    private final static String CPSTATE_WINDOW_ACTIVE_KEY = "WINDOW_ACTIVE";

    private final static String CPSTATE_PINDIALOG_OPENED_KEY = "PINDIALOG_OPENED";

    /**
     * Status tracking is on unless the property is set to a value other than "true".
     */
    boolean cpStateInfoEnabled = System.getProperty("bje.cp.shell.state.enabled", "true").equals("true");

    /**
     * Boolean.getBoolean is false unless the property is exactly "true", so lifecycle timing
     * output is off by default.
     */
    final static boolean MEASURE_APP_LIFECYCLE = Boolean.getBoolean("bje.cp.app.lifecycle.measure");

    final static boolean CACHE_DEBUG = Boolean.getBoolean("bje.cp.app.cache.debug");

    /**
     * Defaults to true; when false, deactivateGUI always deactivates and show0 adds nothing to
     * appScreenGUIs.
     */
    final static boolean USE_SCREEN_CACHE = System.getProperty("bje.cp.app.screencache", "true").equals("true");

    /**
     * Outgoing screen during a switch in show0, null otherwise.
     */
    private ApplicationGUI deactivatingGUI = null;

    /**
     * Helpers are created before any of them is started. PinAccessControl receives
     * internalAccessControl, so it must come after it. If the framework is already running, the
     * startup work from frameworkEvent (except increaseStartLevel) is done here instead.
     */
    public KShellImpl(BundleContext _bc, ApplicationGUIManager _guiManager) {
        bc = _bc;
        guiManager = _guiManager;

        internalAccessControl = new InternalAccessControl(bc, this);
        pinAccess = new PinAccessControl(this, internalAccessControl);
        inactivityHandler = new InactivityHandler(bc, this, guiManager);
        backgroundPlayerHandler = new BackgroundPlayerHandler(bc);
        jobWaitDialogHandler = new JobWaitDialogHandler(this);
        sysMessages = new CoreSystemMessages(bc, this);
        settingsHandler = new SettingsHandler(bc, this);
        appSwitchHandler = new ApplicationSwitchingHandler(bc, guiManager, this);

        // Bundle 0 is the OSGi system bundle, so ACTIVE here means the framework has finished
        // starting.
        isFWStarted = bc.getBundle(0).getState() == Bundle.ACTIVE;
        applicationWindowActive = true;
        // Registered before the isFWStarted branch runs, so frameworkEvent can handle the STARTED
        // event if the framework is still starting.
        bc.addFrameworkListener(this);

        if (isFWStarted) {
            sysMessages.start();
            settingsHandler.start();
            backupSnapshots();
        }
    }

    /**
     * Shuts down in a fixed order: the framework listener first, then the access, inactivity and
     * player helpers, then the screens, and last the job and message handlers.
     * jobWaitDialogHandler stays open until after the screens are deactivated, because
     * deactivateGUI interrupts the current job through it.
     */
    protected void close() {

        if (bc != null) {
            bc.removeFrameworkListener(this);
        }

        if (appSwitchHandler != null) {
            appSwitchHandler.close();
            appSwitchHandler = null;
        }

        if (settingsHandler != null) {
            settingsHandler.close();
            settingsHandler = null;
        }

        if (backgroundPlayerHandler != null) {
            backgroundPlayerHandler.close();
            backgroundPlayerHandler = null;
        }

        if (inactivityHandler != null) {
            inactivityHandler.close();
            inactivityHandler = null;
        }

        if (pinAccess != null) {
            pinAccess.close();
            pinAccess = null;
        }

        if (internalAccessControl != null) {
            internalAccessControl.close();
            internalAccessControl = null;
        }

        // Sends windowClosing to the active screen and its direct children before they are
        // deactivated; with a null GUI nothing is notified.
        notifyWindowClosing(activeGUI);

        if (activeGUI != null) {
            try {
                // For a CacheableGUI this leaves the screen alive; clearScreenCache below
                // deactivates every cached screen for real.
                deactivateGUI(activeGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")", t);
            }
        }

        if (shellGUI != null) {
            try {
                deactivateGUI(shellGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + shellGUI.getType() + ", " + shellGUI.getInstanceId() + ")", t);
            }
        }

        clearScreenCache();

        if (jobWaitDialogHandler != null) {
            jobWaitDialogHandler.close();
            jobWaitDialogHandler = null;
        }

        if (sysMessages != null) {
            sysMessages.close();
            sysMessages = null;
        }

        // internalAccessControl was already set to null above; clearing the GUI references here
        // leaves nothing pointing at deactivated screens.
        activeGUI = null;
        shellGUI = null;
        internalAccessControl = null;
        guiManager = null;
    }

    protected boolean isApplicationWindowActive() {
        return applicationWindowActive;
    }

    protected ApplicationGUIManager getApplicationGUIManager() {
        return guiManager;
    }

    /**
     * Restarts the application inactivity timers.
     */
    protected void resetInactivityTimer() {
        // Throws NullPointerException after close, since inactivityHandler is null then.
        inactivityHandler.restartTimers();
    }

    protected void switchFullScreenMode(boolean showStatusBar, boolean showNavBar) {
        if (shellSPI != null) {
            shellSPI.switchFullScreenMode(showStatusBar, showNavBar);
        }
    }

    protected ShellGUI getShellSPI() {
        return shellSPI;
    }

    protected void hideAccessLevelDialog() {
        if (shellSPI != null) {
            shellSPI.hideAccessLevelDialog();
        }
    }

    /**
     * Stops the input and message paths first, waits for any running switch, then tears down the
     * screens the way close does. The helpers stay alive, so handleUpdateFinished can restart
     * them.
     */
    protected void handleUpdateStarted() {
        if (isDebugOn()) {
            debug("handleUpdateStarted");
        }

        hideAccessLevelDialog();
        inactivityHandler.handleUpdateStarted();
        settingsHandler.stop();
        appSwitchHandler.ignoreAllSwitchingRequests();

        if (isFWStarted) {
            sysMessages.stop();
        }

        // Entering this block already waits for a running show, because show holds the same
        // monitor for its whole duration.
        synchronized (showingSync) {
            if (showing) {
                if (isDebugOn()) {
                    debug("In show process. Wait to finish.");
                }
                dump("WAITING SHOW TO FINISH...");
                try {
                    // wait releases showingSync, and the notifyAll in show's finally wakes this
                    // thread; an interrupt only ends the wait.
                    showingSync.wait();
                } catch (Exception e) {
                }
                dump("FINISHED WAITING");
                if (isDebugOn()) {
                    debug("Show process finished.");
                }
            }
        }

        // Listeners hear windowClosing before KShellImplProjectImportStarted runs and before
        // deactivation.
        notifyWindowClosing(activeGUI);

        if (shellSPI != null) {
            // Runs on the GUI thread, and this thread waits for it to finish; skipped when no
            // window is set.
            ApplicationGUIManager.invokeAndWait(new KShellImplProjectImportStarted(this));
        }

        if (internalAccessControl != null) {
            internalAccessControl.handleUpdateStarted();
        }

        if (activeGUI != null) {
            try {
                deactivateGUI(activeGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")", t);
            }
        }

        if (shellGUI != null) {
            try {
                deactivateGUI(shellGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + shellGUI.getType() + ", " + shellGUI.getInstanceId() + ")", t);
            }
        }

        // Cached screens are dropped as well, so no screen from before the update is reused
        // afterwards.
        clearScreenCache();

        activeGUI = null;
        shellGUI = null;
    }

    /**
     * Restarts the helpers stopped by handleUpdateStarted and applies the system language. No
     * screen is shown here: activeGUI stays null until the next show request.
     */
    protected void handleUpdateFinished() {
        if (isDebugOn()) {
            debug("handleUpdateFinished");
        }

        settingsHandler.start();
        settingsHandler.handleSystemLanguage();
        this.applicationWindowActive = true;

        if (shellSPI != null) {
            // Runs KShellImplProjectImportFinished on the GUI thread and waits for it; skipped
            // without a window.
            ApplicationGUIManager.invokeAndWait(new KShellImplProjectImportFinished(this));
        }

        if (isFWStarted) {
            sysMessages.start();
        }

        inactivityHandler.handleUpdateFinished();

        if (internalAccessControl != null) {
            internalAccessControl.handleUpdateFinished();
        }
    }

    protected CoreSystemMessages getCoreSystemMessages() {
        return sysMessages;
    }

    // ----------------- Shell interface ------------------------

    protected void setShellSPI(ShellGUI _shellSPI) {

        if (isDebugOn()) {
            debug("setShellSPI(" + (_shellSPI == null ? "null" : "") + ")");
        }

        // Registering this object as the callback routes touch, logout and obscured-area events to
        // the ShellCallback methods below.
        shellSPI = _shellSPI;

        if (shellSPI != null) {
            shellSPI.setShellCallback(this);
        } else {
            // When the window goes away, the application screen is hidden and deactivated.
            deactivateActiveScreen();
        }
    }

    /**
     * The outgoing shell GUI is deactivated before it is replaced; a failure there is logged and
     * the new one is still set.
     */
    protected void setShellGUI(ApplicationGUI _shellGUI) {

        if (isDebugOn()) {
            debug("setShellGUI(" + (_shellGUI == null ? "null" : "") + ")");
        }

        if (shellGUI != null) {
            try {
                deactivateGUI(shellGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + shellGUI.getType() + ", " + shellGUI.getInstanceId() + ")", t);
            }
        }

        shellGUI = _shellGUI;
    }

    /**
     * Deactivates each cached GUI through deactivateGUI0, bypassing the cache check in
     * deactivateGUI, disposes its wrapper, and then empties the list.
     */
    protected void clearScreenCache() {
        Iterator it = appScreenGUIs.iterator();
        while (it.hasNext()) {
            ApplicationGUIMemoryWrapper memWrapper = (ApplicationGUIMemoryWrapper) it.next();
            deactivateGUI0(memWrapper.gui);
            memWrapper.dispose();
        }
        appScreenGUIs.clear();
    }

    /**
     * Deactivates the given ApplicationGUI unless it is kept in the screen cache.
     */
    protected void deactivateGUI(ApplicationGUI appGUI) {
        if (appGUI == null) {
            return;
        }

        // The status is recorded before any work, so a deactivation that hangs stays visible in
        // the state tree.
        String cpStateInfo = "deactivate(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")";
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus(cpStateInfo);
        }

        if (isDebugOn()) {
            debug("Deactivate ApplicationGUI(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")");
        }

        if (jobWaitDialogHandler != null) {
            // The running job is interrupted even when the screen stays alive in the cache.
            jobWaitDialogHandler.interruptCurrentJob();
        }

        // pool screens
        if (USE_SCREEN_CACHE && (appGUI instanceof CacheableGUI)) {
            // A cacheable screen stays alive here; it leaves memory only when checkCacheLimits
            // selects it in show0 or clearScreenCache runs.
            if (CACHE_DEBUG) {
                System.out.println("[  CACHE] - app NOT deactivated!");
            }
            // do not deactivate
        } else {
            if (CACHE_DEBUG) {
                System.out.println("[  CACHE] - app DEACTIVATED!");
            }
            // deactivate always
            deactivateGUI0(appGUI);
        }

        if (cpStateInfoEnabled) {
            setCurrentCPStateStatusIdle();
        }
    }

    /**
     * Blocks until KShellImplDeactivateGUI has run on the GUI thread; the status text is passed
     * along with the GUI.
     */
    private void deactivateGUI0(final ApplicationGUI appGUI) {
        final String cpStateInfo = "deactivate(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")";
        ApplicationGUIManager.invokeAndWait(new KShellImplDeactivateGUI(this, appGUI, cpStateInfo));
    }

    protected void startJobWaitDialog(ApplicationContext appCtx, InterruptableJob job, int msDialogDelay, String jobName,
                                      String systemMessageKey, KComponent center) {
        // After close the handler is null and the request is ignored.
        if (jobWaitDialogHandler != null) {

            if (isDebugOn()) {
                debug("startJobWaitDialog(" + jobName + ")");
            }
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus("startJob(" + jobName + ")");
            }

            jobWaitDialogHandler.startJobWaitDialog(appCtx, job, msDialogDelay, jobName, systemMessageKey, center);
        }
    }

    protected void accessLevelChanged() {
        // The shell GUI is notified first, then the active screen; each notification blocks until
        // the GUI thread has handled it, and a null GUI is skipped.
        int level = internalAccessControl.getCurrentLevel();
        if (isDebugOn()) {
            debug("accessLevelChanged: " + level);
        }

        notifyAccessLevelChanged(shellGUI, level);
        notifyAccessLevelChanged(activeGUI, level);
    }

    protected void pinControlOperation(final int level, final AccessControlRunnable job) {

        // inputPin blocks until the user answers the dialog, so on the GUI thread the work is
        // moved to executeRunnable, which the code elsewhere uses for non-GUI execution.
        boolean isCurrentGUIThread = ApplicationGUIManager.isGUIThread();

        if (isCurrentGUIThread) {
            ApplicationGUIManager.executeRunnable("pinControlOperation", new Runnable() {

                public void run() {
                    doPinControlOperation(level, job);
                }
            });
        } else {
            doPinControlOperation(level, job);
        }
    }

    /**
     * After a valid PIN the job runs later on the GUI thread; on cancel, three wrong entries or
     * any other false result, noAccess runs on the calling thread.
     */
    protected void doPinControlOperation(final int level, final AccessControlRunnable job) {
        if (isDebugOn()) {
            debug(Thread.currentThread().getName() + ": do PIN control opertation for level " + level);
        }

        if (inputPin(level)) {
            ApplicationGUIManager.invokeLater(job);
        } else {
            job.noAccess();
        }
    }

    /**
     * Checks if current internal access level has bigger or equals level according to
     * applicationService.getAccessLevel(). If not, the user should input valid PIN code.
     *
     * @param appCtx
     *            context of the application to check for access
     * @return true if access exists or user input valid PIN code.
     */
    protected boolean requestAccess(ApplicationContextImpl appCtx) {
        // When the current level already suffices, no dialog is opened.
        if (hasAccess(appCtx)) {
            return true;
        }
        // A refusal in requestPin also closes the requester if it is the application on screen.
        return requestPin(appCtx);
    }

    /**
     * Returns seconds. The default of 30 applies when no CP-SYS-PREFS service with instance -1 is
     * registered; for example, a configured APP_EVENT_TIMEOUT of 45 makes inputPin register a
     * 45000 ms timer.
     */
    protected int getAppEventTimeout() {
        int defaultValue = 30; //seconds

        ApplicationService sysPrefsApp = guiManager.getApplicationService(CP_SYS_PREFS, -1);
        if (sysPrefsApp == null) {
            return defaultValue;
        }
        // The cast requires the CP-SYS-PREFS service to be a DefaultCPConfigurable.
        return ((DefaultCPConfigurable) sysPrefsApp).getInt(((DefaultCPConfigurable) sysPrefsApp).getConfig(),
                                                            "APP_EVENT_TIMEOUT", defaultValue);
    }

    /**
     * Called to notify the kshell that the user interacted with application.
     */
    protected void setActivityState(boolean state, ApplicationGUI appGUI) {

        if (isDebugOn()) {
            debug("setActivityState: " + state + "(" + appGUI.getType() + "," + appGUI.getInstanceId()
                    + ") in show process: " + showing);
        }

        // During a switch a report only updates activityStateAppGUI (true stores the GUI, false
        // clears it), and show0 applies it after the switch if that GUI became active.
        if (showing) {
            // Reports from the screen being replaced are dropped, so its shutdown cannot mark the
            // new screen as active.
            if (appGUI != deactivatingGUI) {
                if (state) {
                    activityStateAppGUI = appGUI;
                } else {
                    activityStateAppGUI = null;
                }
            } else {
                dump("SKIP activityState from currently deactivating applicaion");
            }
        } else {
            // Outside a switch, only the active GUI or one of its direct children may change the
            // activity state.
            if (appGUI != activeGUI && !isActiveChild(appGUI)) {
                dump("SKIP activityState from non-active applicaion");
            } else {
                handleActivityState(state);
            }
        }
    }

    /**
     * Called by application to pause system ScreenSaverControl.
     */
    protected void pauseScreenSaver(ApplicationContext ctx) {
        if (isDebugOn()) {
            debug("pauseScreenSaver: (" + ((DefaultCPConfigurable) ctx.getApplicationService()).getType() + ","
                    + ((DefaultCPConfigurable) ctx.getApplicationService()).getInstanceId() + ")");
        }
        // Without a screen saver control nothing is paused.
        ScreenSaverControl screenSaverControl = guiManager.getScreenSaverControl();

        if (screenSaverControl != null) {
            // Use the return start timer timeout as pause time.
            int pauseTime = inactivityHandler.getReturnStartTimerTimeout();
            // A return timer timeout of 0 is replaced with 60 seconds.
            if (pauseTime == 0) {
                pauseTime = 60; // default 1 min paused
            }
            screenSaverControl.pause(pauseTime);
        }
    }

    /**
     * Compares by identity against the direct children of activeGUI only; a null child array
     * counts as no match.
     */
    private boolean isActiveChild(ApplicationGUI appGUI) {
        if (activeGUI == null) {
            return false;
        }
        ApplicationGUI[] childs = activeGUI.getChildren();
        if (childs == null) {
            return false;
        }
        for (int i = 0; i < childs.length; i++) {
            if (childs[i] == appGUI) {
                return true;
            }
        }
        return false;
    }

    /**
     * The access control timer mirrors the inactivity state: activity true disables it and false
     * enables it again. A screen saver failure is logged and does not stop the call.
     */
    private void handleActivityState(boolean state) {
        inactivityHandler.setActivityState(state);
        if (state) {
            internalAccessControl.disableTimer();
        } else {
            internalAccessControl.enableTimer();
        }

        ScreenSaverControl screenSaverControl = guiManager.getScreenSaverControl();

        if (screenSaverControl != null) {
            if (isDebugOn()) {
                debug(screenSaverControl.getClass().getName() + ".setActivityState(" + state + ")");
            }
            try {
                screenSaverControl.setActivityState(state);
            } catch (Exception e) {
                error("Failed ScreenSaverControl.setActivityState()", e);
            }
        }
    }

    /**
     * Called when a application request activation. Method do not request PIN input.
     *
     * @param appCtx
     *            context of the requesting application.
     * @return true if application has access.
     */
    protected boolean hasAccess(ApplicationContextImpl appCtx) {

        // Without a window the answer is no access; show0 returns before reaching here in that
        // case.
        if (shellSPI == null) {
            return false;
        }

        ApplicationService appService = appCtx.getApplicationService();
        if (appService == null) {
            return false;
        }

        if (isDebugOn()) {
            debug("Request access for application(" + appCtx.getAppType() + "," + appCtx.getAppId() + ")");
        }

        // The required level comes from the application service's configuration;
        // internalAccessControl compares it with the current level.
        int appAccessLevel = ((DefaultCPConfigurable) appService).getAccessLevel();

        boolean hasAccess = internalAccessControl.hasAccess(appAccessLevel);

        if (isDebugOn()) {
            debug("Access for level " + appAccessLevel + ": " + hasAccess);
        }

        return hasAccess;
    }

    /**
     * Called by requestAccess if has access fails. Method requests the PIN from the user.
     *
     * @param appCtx
     *            context of the requesting application.
     * @return true if access allowed after PIN request.
     */
    protected boolean requestPin(ApplicationContextImpl appCtx) {

        // The cast requires the application service to be a DefaultCPConfigurable, as it does in
        // hasAccess.
        ApplicationService appService = appCtx.getApplicationService();
        int appAccessLevel = ((DefaultCPConfigurable) appService).getAccessLevel();

        boolean result = inputPin(appAccessLevel);

        // A refused request closes the requester only if it is the application currently on
        // screen, for example during a reload.
        if (!result) {
            // if denied and the requesting application is currently active, close it
            if (isActiveApplication(appCtx.getAppType(), appCtx.getAppId())) {
                deactivateActiveScreen();
            }
        }
        return result;
    }

    /**
     * Asks for the PIN up to three times. PIN_DIALOG_TIMER hides the dialog after the app event
     * timeout, and touchEvent re-registers it while the dialog is open. The inactivity and access
     * timers are paused for the duration, and the finally block restores them on every exit. For
     * example, two wrong entries followed by the right one show the invalid-PIN step twice and
     * then return true.
     */
    private boolean inputPin(int level) {
        final int timeout = getAppEventTimeout();
        ApplicationGUIManager.registerTimer(this, timeout * 1000, PIN_DIALOG_TIMER);

        if (isDebugOn()) {
            debug(Thread.currentThread().getName() + ": input PIN for level " + level + ". Timeout after: " + timeout
                    + " sec");
        }

        // These two fields are read by touchEvent and createCPPinStateNode while the dialog is
        // open.
        pinDialogOpened = true;
        pinRequestedLevel = level;
        inactivityHandler.disableTimers();
        internalAccessControl.disableTimer();

        int pinTries = 0;
        try {
            for (; pinTries < 3; pinTries++) {

                if (isDebugOn()) {
                    debug("request pin. try " + pinTries);
                }

                // Blocks until the user answers; -1 means the dialog was cancelled.
                int enteredPin = shellSPI.showAccessLevelDialog(level);
                if (enteredPin == -1) {
                    if (isDebugOn()) {
                        debug("cancel");
                    }
                    return false;
                }

                // On success, listeners learn the new level before this method returns, so screens
                // are updated before the caller proceeds.
                if (internalAccessControl.requestAccess(level, enteredPin)) {
                    if (isDebugOn()) {
                        debug("valid pin");
                    }
                    accessLevelChanged();
                    return true;
                }

                if (isDebugOn()) {
                    debug("invalid pin");
                }

                // After a wrong entry, KShellImplInvalidPIN runs on the GUI thread and is waited for
                // before the next try starts.
                ApplicationGUIManager.invokeAndWait(new KShellImplInvalidPIN(this, level));
            }

            // more than 3 wrong PIN's
            if (isDebugOn()) {
                debug("wrong pin after 3 times.");
            }
            // Reached after the third wrong entry; the caller treats this like a cancel.
            return false;

        } finally {
            // Hides the dialog, clears the PIN fields and restores both timers on every exit path,
            // including exceptions.
            hideAccessLevelDialog();
            pinDialogOpened = false;
            ApplicationGUIManager.unregisterTimer(this, PIN_DIALOG_TIMER);
            pinRequestedLevel = 0;
            inactivityHandler.enableTimers();
            internalAccessControl.enableTimer();
        }
    }

    /**
     * Notifies listeners, hides the screen on the GUI thread, and then deactivates it. activeGUI
     * is cleared even when deactivation throws, because that error is caught and logged.
     */
    protected void deactivateActiveScreen() {
        if (isDebugOn()) {
            debug("deactivateActiveScreen.");
        }

        // windowClosing reaches the screen and its children before they disappear from the area.
        notifyWindowClosing(activeGUI);
        ApplicationGUIManager.invokeAndWait(new KShellImplHideApplicationScreen(this));
        if (activeGUI != null) {
            try {
                deactivateGUI(activeGUI);
            } catch (Throwable t) {
                error("Error deactivateGUI(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")", t);
            }
        }
        activeGUI = null;
    }

    protected void updateActiveScreen(ApplicationService appServ) {
        updateActiveScreen(appServ, false);
    }

    /**
     * Rebuilds the active screen only if appServ is the application on screen. Type and id are
     * saved before deactivateActiveScreen clears activeGUI. The rebuild runs with reload=true off
     * the calling thread. With clearCache, cached screens are dropped first, so the rebuilt GUI is
     * created fresh. A job saving its own application has its screen rebuilt after the job, as
     * deactivating the screen waits for the job to finish. A save on the GUI thread comes from a
     * tap's listener, which goes on with its screen, so the screen is rebuilt after it. A screen
     * that saves while a switch deactivates it is not rebuilt.
     */
    protected void updateActiveScreen(final ApplicationService appServ, final boolean clearCache) {
        if (activeGUI == null) {
            return;
        }

        if (appServ == null) {
            return;
        }

        final String appType = ((DefaultCPConfigurable) appServ).getType();
        final int instanceId = ((DefaultCPConfigurable) appServ).getInstanceId();
        // The rebuild is skipped for any application other than the one on screen, and for a
        // screen that show0 is currently replacing.
        if (!isActiveApplication(appType, instanceId) || activeGUI == deactivatingGUI) {
            return;
        }

        // After close jobWaitDialogHandler is null and the deferral check is skipped.
        JobWaitDialogHandler.JobWaitInfo jobInfo = jobWaitDialogHandler != null ? jobWaitDialogHandler
            .getCurrentJobInfo() : null;
        // Called from the job's own thread: deactivating now would wait on that same job, so the
        // rebuild is stored and jobFinished runs it.
        if (jobInfo != null && jobInfo.thread == Thread.currentThread()) {
            updateAfterJob = new Runnable() {

                public void run() {
                    updateActiveScreen(appServ, clearCache);
                }
            };
            return;
        }

        if (ApplicationGUIManager.isGUIThread()) {
            ApplicationGUIManager.invokeLater(new Runnable() {

                public void run() {
                    // Checked again because another switch may have replaced the screen before
                    // this runnable runs.
                    if (isActiveApplication(appType, instanceId) && activeGUI != deactivatingGUI) {
                        rebuildActiveScreen(appServ, clearCache);
                    }
                }
            });
            return;
        }
        rebuildActiveScreen(appServ, clearCache);
    }

    /**
     * The activation properties and the type and id are captured first, because
     * deactivateActiveScreen clears activeGUI. The new show runs through executeRunnable with
     * reload=true; showApplicationGUI0 drops it if another switch is running at that moment.
     */
    private void rebuildActiveScreen(final ApplicationService appServ, final boolean clearCache) {
        ApplicationContext appCtx = guiManager.getApplicationContext(((DefaultCPConfigurable) appServ).getType(),
                                                                     ((DefaultCPConfigurable) appServ).getInstanceId());

        final Dictionary props = appCtx.getActivationProperties();

        if (isDebugOn()) {
            debug("updateActiveScreen(" + props + ")");
        }

        final String oldAppType = activeGUI.getType();
        final int oldInstanceId = activeGUI.getInstanceId();

        // With activeGUI cleared, show0 takes the full-switch branch.
        deactivateActiveScreen();

        // Clearing the cache removes any cached copy, so getMemoryWrapperFor finds nothing and a
        // new GUI is created.
        if (clearCache) {
            clearScreenCache();
        }

        ApplicationGUIManager.executeRunnable("update active " + oldAppType + "," + oldInstanceId, new Runnable() {

            public void run() {
                showApplicationGUI0(oldAppType, oldInstanceId, props, true);
            }
        });
    }

    protected ApplicationSwitchingOperation prepareApplicationGUISwitching(String appType, int instanceId,
                                                                           Dictionary props) {

        if (isDebugOn()) {
            debug(Thread.currentThread().getName() + ": prepareApplicationGUISwitching(" + appType + ","
                    + instanceId + "," + props + ")");
        }

        // appSwitchHandler builds and tracks the operation, and getKShellState lists pending ones
        // under SWITCH_APP_REQUESTS.
        return appSwitchHandler.createApplicationSwitchingOperation(appType, instanceId, props);
    }

    protected void handleApplicationSwitchingStarted(String appType, int instanceId, Dictionary props) {
        // Pauses the screen saver for getAppEventTimeout seconds; the appType, instanceId and
        // props arguments are not used here.
        ScreenSaverControl screenSaverControl = guiManager.getScreenSaverControl();

        if (screenSaverControl != null) {

            int timeout = getAppEventTimeout();

            if (isDebugOn()) {
                debug("Call screensaver.pause(" + timeout + ")");
            }

            try {
                // A failing screen saver is logged so that the switch still proceeds.
                screenSaverControl.pause(timeout);
            } catch (Exception e) {
                error("Failed ScreenSaverControl.pause()", e);
            }
        }
    }

    protected boolean isAppIdleTimeout() {
        return inactivityHandler.isAppIdleTimeout();
    }

    // ----------------- Kernel interface -----------------------

    public File createSnapshot(PrintStream dumpOut) {
        // Uses the full-argument SnapshotHandler, which receives the bundle context, this shell
        // and the dump stream.
        SnapshotHandler snapshotHandler = new SnapshotHandler(bc, this, dumpOut);
        return snapshotHandler.createSnapshot();
    }

    public boolean createScreenshot(File screenshotFile) throws Exception {
        // Screenshots and thread files use the no-argument SnapshotHandler.
        SnapshotHandler snapshotHandler = new SnapshotHandler();
        return snapshotHandler.createScreenshot(screenshotFile);
    }

    public boolean createThreadsFile() {
        SnapshotHandler snapshotHandler = new SnapshotHandler();
        return snapshotHandler.createThreadsFile();
    }

    public void showWelcomeScreen() {
        showApplicationGUI(CP_WELCOME, -1);
    }

    public void showApplicationGUI(String appType, int instanceId) {
        showApplicationGUI(appType, instanceId, null);
    }

    public void showApplicationGUI(final String appType, final int instanceId, final Dictionary props) {

        // Asynchronous: the method returns before the screen changes, and the request may later be
        // dropped if a switch is running.
        ApplicationGUIManager.invokeLater(new KShellImplShowApplicationGUI(this, appType, instanceId, props));
    }

    public ApplicationGUI getActiveApplicationGUI() {
        return activeGUI;
    }

    public ApplicationGUI getShellApplicationGUI() {
        return shellGUI;
    }

    /**
     * The counter is loaded before KShellImplCleanLockEnter runs, and the first one-second tick is
     * registered afterwards. timer() re-registers each tick while the counter stays above 0; for
     * example, 30 gives 30 ticks.
     */
    public void enterCleanLock() {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("enterCleanLock");
        }

        cleanLockCounter = Integer.getInteger("bje.cp.clean.time", CLEAN_LOCK_DEFAULT_TIME).intValue();

        ApplicationGUIManager.invokeAndWait(new KShellImplCleanLockEnter(this));

        ApplicationGUIManager.registerTimer(this, 1000, CLEANLOCK_TIMER);
    }

    public void exitCleanLock() {
        // Unregistering the timer and setting -1 first makes any tick that still fires return at
        // once; this happens even without a window.
        ApplicationGUIManager.unregisterTimer(this, CLEANLOCK_TIMER);

        cleanLockCounter = -1;

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("exitCleanLock");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplCleanLockExit(this));
    }

    public void showComfortPanelWindow() {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("showComfortPanelWindow");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplShowComfortPanel(this));
    }

    public void hideComfortPanelWindow() {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("hideComfortPanelWindow");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplHideComfortPanel(this));
    }

    public boolean isPreviewMode() {
        return Boolean.getBoolean("cp.preview");
    }

    /**
     * The screen saver is stopped rather than paused, since this identification has no end time;
     * touchEvent ends it.
     */
    public void identifyPanel() {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("identifyPanel");
        }

        ScreenSaverControl screenSaverControl = guiManager.getScreenSaverControl();

        if (screenSaverControl != null) {
            if (isDebugOn()) {
                debug(screenSaverControl.getClass().getName() + ".stop()");
            }
            try {
                screenSaverControl.stop();
            } catch (Exception e) {
                error("Failed ScreenSaverControl.stop()", e);
            }
        }

        // Runs KShellImplStartIdentification on the GUI thread and waits for it to finish.
        ApplicationGUIManager.invokeAndWait(new KShellImplStartIdentification(this));
    }

    /**
     * The screen saver is paused for the same number of seconds that the identification lasts; for
     * example, 10 pauses for 10 seconds and registers a 10000 ms INDENTIFY_TIMER, unless a touch
     * ends it earlier.
     */
    public void identifyPanel(int seconds) {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("identifyPanel(" + seconds + ")");
        }

        ScreenSaverControl screenSaverControl = guiManager.getScreenSaverControl();
        if (screenSaverControl != null) {
            if (isDebugOn()) {
                debug(screenSaverControl.getClass().getName() + ".pause(" + seconds + ")");
            }
            try {
                // The logged text names stop() although pause() was called.
                screenSaverControl.pause(seconds);
            } catch (Exception e) {
                error("Failed ScreenSaverControl.stop()", e);
            }
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplStartTimedIdentification(this));

        ApplicationGUIManager.registerTimer(this, seconds * 1000, INDENTIFY_TIMER);
    }

    /**
     * Forwards a pointer movement to the GUI thread and waits for it; dropped when no window is
     * set. The other mouse methods below follow the same pattern.
     */
    public void mouseMove(final int xpos1, final int ypos1, final int xpos2, final int ypos2, final int speed) {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("mouseMove");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplMouseMove(this, xpos1, ypos1, xpos2, ypos2, speed));
    }

    public void mouseDrag(final int xpos, final int ypos) {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("mouseDrag");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplMouseDrag(this, xpos, ypos));
    }

    public void mousePress(final int xpos, final int ypos) {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("mousePress");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplMousePress(this, xpos, ypos));
    }

    public void mouseRelease(final int xpos, final int ypos) {

        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("mouseRelease");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplMouseRelease(this, xpos, ypos));
    }

    /**
     * pressTime is passed through unchanged to KShellImplMouseTouch.
     */
    public void mouseTouch(final int xpos, final int ypos, final int pressTime) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("mouseTouch");
        }

        ApplicationGUIManager.invokeAndWait(new KShellImplMouseTouch(this, xpos, ypos, pressTime));
    }

    /**
     * Throws IllegalArgumentException for an unknown configurable or one that is not a CPState.
     * CP-PIN gets a tree built from the PIN fields; any other type has its service state merged
     * with GUI state, so GUI values win for equal keys.
     */
    public StateNode getStateNode(String appType, int instanceId) {

        if (isDebugOn()) {
            debug("getStateNode(" + appType + "," + instanceId + ")");
        }

        CPConfigurable cpConfigurable = guiManager.getCPConfigurable(appType, instanceId);
        if (cpConfigurable == null) {
            throw new IllegalArgumentException("Unknown CPConfigurable(" + appType + "," + instanceId + ")");
        }
        if (!(cpConfigurable instanceof CPState)) {
            throw new IllegalArgumentException("CPConfigurable(" + appType + "," + instanceId + ") is not CPState");
        }

        // This check comes after the CPState check, so CP-PIN must still be registered as a
        // CPState configurable.
        if ("CP-PIN".equals(appType)) {
            return createCPPinStateNode();
        }

        StateNode serviceStateNode = null;

        // For the shell, the kshell diagnostics are merged into the service state first, and the
        // shell GUI's state is merged on top below.
        if (CP_SHELL.equals(appType)) {
            serviceStateNode = ((CPState) cpConfigurable).getState();
            StateNode kshellStateNode = getKShellState();
            serviceStateNode = mergeSatateNode(serviceStateNode, kshellStateNode);
        } else {
            serviceStateNode = ((CPState) cpConfigurable).getState();
        }

        StateNode guiStateNode = null;

        if (CP_SHELL.equals(appType)) {
            if (shellGUI != null) {
                guiStateNode = ((CPState) shellGUI).getState();
            }
        } else if (activeGUI != null) {
            if (isActiveApplication(appType, instanceId)) {
                if (isDebugOn()) {
                    debug("active gui(" + appType + "," + instanceId + ")");
                }
                guiStateNode = ((CPState) activeGUI).getState();
            } else {
                // If the type and id are not the active screen itself, its direct children are
                // searched, and the first child matching both type and id is used.
                ApplicationGUI[] guis = activeGUI.getChildren();
                if (guis != null) {
                    for (int i = 0; i < guis.length; i++) {
                        if (appType.equals(guis[i].getType()) && (instanceId == guis[i].getInstanceId())) {
                            if (isDebugOn()) {
                                debug("active child gui(" + appType + "," + instanceId + ")");
                            }
                            guiStateNode = ((CPState) guis[i]).getState();
                            break;
                        }
                    }
                }
            }
        }

        // Returns null only when neither the service nor a GUI produced a state.
        return mergeSatateNode(serviceStateNode, guiStateNode);
    }

    /**
     * Merges the GUI node into the service node in place and returns the service node. GUI
     * properties overwrite service ones, and children are matched by name, created when absent,
     * and merged recursively. For example, service {A=1, X{b=2}} and GUI {A=5, Y{c=3}} give {A=5,
     * X{b=2}, Y{c=3}}.
     */
    private StateNode mergeSatateNode(StateNode serviceStateNode, StateNode guiStateNode) {
        if (serviceStateNode == null && guiStateNode == null) {
            return null;
        }
        if (serviceStateNode == null) {
            return guiStateNode;
        }
        if (guiStateNode == null) {
            return serviceStateNode;
        }
        if (guiStateNode.propertiesSize() > 0) {
            Enumeration e = guiStateNode.propertyKeys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                serviceStateNode.setProperty(key, guiStateNode.getProperty(key));
            }
        }

        for (int i = 0; i < guiStateNode.getChildrenCount(); i++) {
            StateNode guiChild = (StateNode) guiStateNode.getChildAt(i);
            StateNode serviceChild = (StateNode) serviceStateNode.getChild(guiChild.getName());

            // An empty child is created so that the GUI child's properties and subtree have
            // somewhere to go; the recursive call fills that child in place.
            if (serviceChild == null) {
                serviceChild = new StateNode();
                serviceChild.setName(guiChild.getName());
                serviceStateNode.addChild(serviceChild);
            }
            serviceChild = mergeSatateNode(serviceChild, guiChild);
        }
        return serviceStateNode;
    }

    public void setPinnedOnTop(boolean state) {
        if (isDebugOn()) {
            debug("setPinnedOnTop(" + state + ")");
        }
        inactivityHandler.setPinnedOnTop(state);
    }

    // ----------------- ShellSPI interface ---------------------

    public void touchEvent() {

        // Every touch restarts the inactivity and access timers, whatever else it does.
        inactivityHandler.restartTimers();
        internalAccessControl.restartTimer();

        // The first touch during identification cancels the identify timer and stops
        // identification; without a window the flag stays set.
        if (indification) {
            ApplicationGUIManager.unregisterTimer(this, INDENTIFY_TIMER);

            if (shellSPI == null) {
                return;
            }

            shellSPI.stopIdentification();

            indification = false;
        } else if (pinDialogOpened) {
            // While the PIN dialog is open, each touch registers PIN_DIALOG_TIMER again with the
            // full timeout, pushing back the time at which the dialog is hidden.
            int timeout = getAppEventTimeout();
            ApplicationGUIManager.registerTimer(this, timeout * 1000, PIN_DIALOG_TIMER);
        }
    }

    public void userLoggedOut() {
        if (isDebugOn()) {
            debug("userLoggedOut");
        }
        // The level drops first, then listeners hear about it, and only then is the active screen
        // checked against the new level.
        internalAccessControl.logout();

        accessLevelChanged();

        if (activeGUI != null) {
            ApplicationContextImpl appCtx = guiManager.getApplicationContext(activeGUI.getType(), activeGUI
                .getInstanceId());
            // A screen that the logged-out level no longer permits is closed, and its navigation
            // link cleared.
            if (!hasAccess(appCtx)) {
                shellSPI.clearNavigationLink();
                deactivateActiveScreen();
            }
        }
    }

    /**
     * Only the active GUI itself is told, not its children, unlike windowOpened and windowClosing.
     * The flag is stored after the listener call, including when the GUI is not a listener.
     */
    public void applicationAreaObscured(final boolean isObscured) {
        if (isDebugOn()) {
            debug("applicationAreaObscured(" + isObscured + ")");
        }

        ApplicationWindowListener appWL = getApplicationWindowListener(activeGUI);
        if (appWL != null) {
            if (isObscured) {
                if (isDebugOn()) {
                    debug("notify windowDeactivated(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")");
                }
                try {
                    appWL.windowDeactivated();
                } catch (Throwable e) {
                    error("ERROR call windowDeactivated(" + activeGUI.getType() + ", " + activeGUI.getInstanceId()
                            + ")", e);
                }
            } else {
                if (isDebugOn()) {
                    debug("notify windowActivated(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")");
                }
                try {
                    appWL.windowActivated();
                } catch (Throwable e) {
                    error("ERROR call windowActivated(" + activeGUI.getType() + ", " + activeGUI.getInstanceId()
                            + ")", e);
                }
            }
        }

        setApplicationWindowActive(!isObscured);
    }

    private void setApplicationWindowActive(boolean applicationWindowActive) {
        if (isDebugOn()) {
            debug("setApplicationWindowActive(" + applicationWindowActive + ") active gui: "
                    + (activeGUI != null ? activeGUI.getType() + "," + activeGUI.getInstanceId() : " none"));
        }
        this.applicationWindowActive = applicationWindowActive;
    }

    // ----------------- TimerListener interface ----------------

    public void timer(int type) {

        // An identify timer that fires after a touch has already stopped identification finds the
        // flag false and does nothing.
        if (type == INDENTIFY_TIMER) {
            if (indification) {
                if (isDebugOn()) {
                    debug("Identify timer");
                }
                indification = false;

                if (shellSPI == null) {
                    return;
                }

                if (isDebugOn()) {
                    debug("identify timer");
                }

                ApplicationGUIManager.invokeAndWait(new KShellImplStopIdentification(this));
            }
        } else if (type == CLEANLOCK_TIMER) {
            // -1 means exitCleanLock has run, so a late tick is ignored.
            if (cleanLockCounter == -1) {
                return;
            }

            if (isDebugOn()) {
                debug("Cleanlock timer");
            }

            if (shellSPI == null) {
                return;
            }

            // Decrements the counter, runs the tick on the GUI thread, and re-registers only while
            // the counter is above 0. For example, from 2 the first tick leaves 1 and
            // re-registers; the second leaves 0 and stops.
            cleanLockCounter--;
            ApplicationGUIManager.invokeAndWait(new KShellImplCleanLockTick(this));
            if (cleanLockCounter > 0) {
                ApplicationGUIManager.registerTimer(this, 1000, CLEANLOCK_TIMER);
            }
        } else if (type == PIN_DIALOG_TIMER) {
            if (isDebugOn()) {
                debug("Pin dialog timer.");
            }

            if (shellSPI == null) {
                return;
            }

            // Hides the open PIN dialog once the timeout passes without a touch; unregisterTimer
            // in inputPin cancels this timer when the dialog ends normally.
            shellSPI.hideAccessLevelDialog();
        }
    }

    // ----------------- private method -------------------------

    private ApplicationWindowListener getApplicationWindowListener(ApplicationGUI appGUI) {
        if (appGUI == null) {
            return null;
        }
        if (appGUI instanceof ApplicationWindowListener) {
            return (ApplicationWindowListener) appGUI;
        }
        return null;
    }

    /**
     * Return array of the ApplicationWindowListener of the given GUI and its children.
     */
    private ApplicationWindowListener[] getAllApplicationWindowListener(ApplicationGUI appGUI) {
        // Returns an array, never null, possibly empty: the GUI first if it is a listener, then
        // its non-null direct children that are listeners, in child order.
        Vector listeners = new Vector();
        if (appGUI != null) {
            if (appGUI instanceof ApplicationWindowListener) {
                listeners.add(appGUI);
            }
        }

        if (appGUI != null) {
            ApplicationGUI[] children = appGUI.getChildren();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    ApplicationGUI child = children[i];
                    if (child != null) {
                        if (child instanceof ApplicationWindowListener) {
                            listeners.add(child);
                        }
                    }
                }
            }
        }
        ApplicationWindowListener[] listenersArr = new ApplicationWindowListener[listeners.size()];
        listeners.copyInto(listenersArr);
        return listenersArr;
    }

    private void notifyWindowClosing(ApplicationGUI appGUI) {
        ApplicationWindowListener[] appWL = getAllApplicationWindowListener(appGUI);
        // The status is recorded only when there is at least one listener. Each listener runs in
        // its own try, so one that throws does not stop the rest.
        if (appWL != null && appWL.length > 0) {
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus("windowClosing(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")");
            }

            for (int i = 0; i < appWL.length; i++) {
                try {
                    if (isDebugOn()) {
                        debug("notify windowClosing(" + ((ApplicationGUI) appWL[i]).getType() + ", "
                                + ((ApplicationGUI) appWL[i]).getInstanceId() + ") hash: " + appGUI.hashCode());
                    }
                    appWL[i].windowClosing();
                } catch (Throwable e) {
                    error("ERROR call windowClosing(" + ((ApplicationGUI) appWL[i]).getType() + ", "
                            + ((ApplicationGUI) appWL[i]).getInstanceId() + ")", e);
                }
            }
        }
    }

    /**
     * Mirrors notifyWindowClosing for windowOpened, with the same ordering and the same
     * per-listener error isolation.
     */
    private void notifyWindowOpened(ApplicationGUI appGUI) {
        ApplicationWindowListener[] appWL = getAllApplicationWindowListener(appGUI);
        if (appWL != null && appWL.length > 0) {
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus("windowOpened(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")");
            }
            for (int i = 0; i < appWL.length; i++) {
                try {
                    if (isDebugOn()) {
                        debug("notify windowOpened(" + ((ApplicationGUI) appWL[i]).getType() + ", "
                                + ((ApplicationGUI) appWL[i]).getInstanceId() + ") hash: " + appGUI.hashCode());
                    }
                    appWL[i].windowOpened();
                } catch (Throwable e) {
                    error("ERROR call windowOpened(" + ((ApplicationGUI) appWL[i]).getType() + ", "
                            + ((ApplicationGUI) appWL[i]).getInstanceId() + ")", e);
                }
            }
        }
    }

    private void notifyAccessLevelChanged(final ApplicationGUI appGUI, final int level) {
        if (appGUI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("notifyAccessLevelChanged ApplicationGUI(" + appGUI.getType() + ", " + appGUI.getInstanceId() + ")");
        }

        // Runs KShellImplAccessLevelChanged on the GUI thread and waits until it has handled the
        // new level.
        ApplicationGUIManager.invokeAndWait(new KShellImplAccessLevelChanged(this, appGUI, level));
    }

    /**
     * Holding showingSync makes the caller wait until any running switch ends, so the answer
     * reflects the screen after the switch.
     */
    protected boolean isActiveApplicationSync(String appType, int instanceId) {
        synchronized (showingSync) {
            return isActiveApplication(appType, instanceId);
        }
    }

    protected boolean isActiveApplication(String appType, int instanceId) {

        if (activeGUI == null) {
            return false;
        }

        // Type is compared with equals on activeGUI's side, so a null appType gives false.
        return activeGUI.getType().equals(appType) && activeGUI.getInstanceId() == instanceId;
    }

    /**
     * reload forces a full switch even if the application is already active. Requests are dropped
     * without a window or while another show runs; they are not queued. Errors from show are
     * logged, not thrown.
     */
    final void showApplicationGUI0(final String appType, final int instanceId, final Dictionary props,
                                   final boolean reload) {

        if (isDebugOn()) {
            debug(Thread.currentThread().getName() + ": showApplicationGUI(" + appType + "," + instanceId + ", "
                    + props + ") RELOAD: " + reload);
        }

        if (shellSPI == null) {
            return;
        }

        if (showing) {
            dump("SKIP WHILE SHOWING");
            return;
        }

        // On the GUI thread, show is moved to a worker because it may block on the PIN dialog and
        // on invokeAndWait calls.
        if (ApplicationGUIManager.isGUIThread()) {
            if (isDebugOn()) {
                debug("execute show in non-gui thread");
            }
            ApplicationGUIManager.executeRunnable("showing " + appType + "," + instanceId, new Runnable() {
                public void run() {
                    try {
                        show(appType, instanceId, props, reload);
                    } catch (Throwable e) {
                        error("ERROR show(" + appType + "," + instanceId + ")", e);
                    }
                }
            });
        } else {
            try {
                show(appType, instanceId, props, reload);
            } catch (Throwable e) {
                error("ERROR show(" + appType + "," + instanceId + ")", e);
            }
        }
    }

    // reload: re-create the GUI even if the application is already active.
    protected boolean show(String appType, int instanceId, Dictionary props, boolean reload) {
        // The whole switch holds showingSync; the finally block clears showing and wakes any
        // waiter in handleUpdateStarted, even when show0 throws.
        synchronized (showingSync) {
            showing = true;
            try {
                boolean result = show0(appType, instanceId, props, reload);
                // The EventAdmin topic com/zennotec/app/switched is posted only for a successful
                // show, with configType and instanceId as properties.
                if (result) {
                    Dictionary eProps = new Hashtable();
                    eProps.put("configType", appType);
                    eProps.put("instanceId", new Integer(instanceId));
                    guiManager.postEventAdminEvent("com/zennotec/app/switched", eProps);
                }
                return result;
            } finally {
                showing = false;
                showingSync.notifyAll();
            }
        }
    }

    /**
     * Two paths. For a different application or a reload: get the context, check access, clean the
     * cache, reuse or create the GUI, swap screens and cache the result. For the application
     * already on screen: select its navigation link and pass the props to it on the GUI thread.
     * Returns false when nothing was shown.
     */
    private boolean show0(String appType, int instanceId, final Dictionary props, boolean reload) {

        long show0start = System.currentTimeMillis();

        final String cpStateInfo = "show(" + appType + "," + instanceId + "," + reload + ")";
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus(cpStateInfo);
        }

        // Without an initialised skin, nothing can be drawn, so the request returns false before
        // any state changes.
        if (!KSkinManager.isInitialized()) {
            if (isDebugOn()) {
                debug("SKIP show(" + appType + "," + instanceId + "." + " Skin is not initialized!!!");
            }
            System.out.println("[KShell] SKIP show(" + appType + "," + instanceId + "). Skin is not initialized!!!");
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatusIdle();
            }
            return false;
        }

        ApplicationContextImpl appCtx = null;

        // Taken when the requested application is not on screen or reload is set; otherwise the
        // else branch below only refreshes the current screen.
        if (!isActiveApplication(appType, instanceId) || reload) {
            // switch active application area
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus(cpStateInfo + ".getContext");
            }

            // A missing context ends the request with false before any job is interrupted.
            appCtx = guiManager.getApplicationContext(appType, instanceId);
            if (appCtx == null) {
                if (isDebugOn()) {
                    debug("Missing ApplicationContext.");
                }
                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatusIdle();
                }
                return false;
            }

            // The running job is interrupted before the PIN dialog can open, so the two do not
            // overlap.
            if (jobWaitDialogHandler != null) {
                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatus(cpStateInfo + ".interrupt job: "
                            + jobWaitDialogHandler.getCurrentJobInfo());
                }
                jobWaitDialogHandler.interruptCurrentJob();
            }

            // ignore while requesting pin
            appSwitchHandler.ignoreSwitchRequest(appType, instanceId);

            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus(cpStateInfo + ".request access");
            }

            // On refusal the navigation bar goes back to the screen still shown, or is cleared
            // when none is shown, and the method returns false.
            if (!requestAccess(appCtx)) {
                if (isDebugOn()) {
                    debug("No access.");
                }

                if (activeGUI != null) {
                    if (isDebugOn()) {
                        debug("Update navigation bar (" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")");
                    }
                    if (cpStateInfoEnabled) {
                        setCurrentCPStateStatus(cpStateInfo + ".request access cancel. update navigation bar("
                                + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")");
                    }
                    try {
                        shellSPI.selectNavigationLink(activeGUI.getType(), activeGUI.getInstanceId());
                    } catch (Throwable t) {
                        error("Error selectNavigationLink(" + activeGUI.getType() + ", " + activeGUI.getInstanceId()
                                + ")", t);
                    }
                } else {
                    if (isDebugOn()) {
                        debug("Current active GUI is null. Clear navigation link");
                    }
                    shellSPI.clearNavigationLink();
                }
                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatusIdle();
                }
                return false;
            }

            try {

                // Mouse input stays off during the switch; the finally block turns it back on only
                // if no job is running by then.
                if (shellSPI != null) {
                    shellSPI.disableMouseEvents();
                }

                // Clearing this first means only activity reported during this switch can be
                // applied at its end.
                activityStateAppGUI = null;
                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatus(cpStateInfo + ".handle activity(false)");
                }
                handleActivityState(false); // Reset sate for old GUI.

                if (isDebugOn()) {
                    debug("Set activation props: " + props);
                }
                appCtx.setActivationProperties(props, false);

                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatus(cpStateInfo + ".createApplicationGUI");
                }

                long measureStart = -1;

                if (USE_SCREEN_CACHE) {
                    if (MEASURE_APP_LIFECYCLE) {
                        measureStart = System.currentTimeMillis();
                    }
                    // free cached screens exceeding the cache limits
                    ApplicationGUIMemoryWrapper[] toClear = ApplicationGUIMemoryWrapper.checkCacheLimits(appScreenGUIs);
                    // Wrappers selected by checkCacheLimits are deactivated and removed before the
                    // new GUI is reused or created.
                    if (toClear != null && toClear.length > 0) {
                        if (CACHE_DEBUG) {
                            System.out.println("[  CACHE] - cache will clear " + toClear.length + " app guis.");
                        }
                        for (int i = 0; i < toClear.length; i++) {
                            removeGUIFromCache(toClear[i]);
                        }
                        if (CACHE_DEBUG) {
                            System.out.println("[  CACHE] - cache after clean " + appScreenGUIs);
                        }
                    }
                    if (CACHE_DEBUG) {
                        System.out.println("[  CACHE] - cache checked and cleaned for "
                                + (System.currentTimeMillis() - measureStart) + " millis.");
                    }
                    if (CACHE_DEBUG) {
                        System.out.println("[  CACHE] - cache size after clear "
                                + ApplicationGUIMemoryWrapper.allCacheRam + " bytes.");
                    }
                }

                // reset the image memory counter to measure the new application GUI
                if (MEASURE_APP_LIFECYCLE) {
                    measureStart = System.currentTimeMillis();
                }
                // Resetting the counter lets getUserImageMemCounter measure only the images loaded
                // by the new screen; that figure becomes its cache cost below.
                KSkinManager.resetUsageImageMemCounter();

                ApplicationGUI newAppGUI = null;
                // A cached GUI is reused as-is. Its new activation properties are delivered later
                // on the GUI thread through KShellImplShowCachedGUI, not here.
                ApplicationGUIMemoryWrapper cachedGUI = getMemoryWrapperFor(appCtx);
                if (cachedGUI != null) {
                    newAppGUI = cachedGUI.gui;

                    final ApplicationGUI tmpGUI = newAppGUI;
                    ApplicationGUIManager.invokeLater(new KShellImplShowCachedGUI(this, tmpGUI, props));

                    if (CACHE_DEBUG) {
                        System.out.println("[  CACHE] - app FOUND in cache.");
                    }
                } else {
                    if (CACHE_DEBUG) {
                        System.out.println("[  CACHE] - app NOT found in cache.");
                    }
                    // No cached wrapper exists for this context object, so a new GUI is created.
                    newAppGUI = guiManager.createApplicationGUI(appCtx);
                }

                if (MEASURE_APP_LIFECYCLE) {
                    System.out.println("[MEASURE] - createApplicationGUI - app: " + appType + " " + instanceId + " for "
                            + (System.currentTimeMillis() - measureStart) + " millis.");
                }

                // A null GUI returns false; the finally block still re-enables mouse input.
                if (newAppGUI == null) {
                    if (isDebugOn()) {
                        debug("ApplicationGUI is null after create.");
                    }
                    if (cpStateInfoEnabled) {
                        setCurrentCPStateStatusIdle();
                    }
                    return false;
                }

                // A GUI whose type or id differs from the request is rejected with
                // IllegalArgumentException, before any screen changes; show logs it via
                // showApplicationGUI0.
                if (!newAppGUI.getType().equals(appType) || newAppGUI.getInstanceId() != instanceId) {
                    throw new IllegalArgumentException("ApplicationGUI type/id not matched. Requested ("
                            + appType + "/" + instanceId + "). " + "Created (" + newAppGUI.getType() + "/"
                            + newAppGUI.getInstanceId() + ")");
                }

                if (MEASURE_APP_LIFECYCLE) {
                    measureStart = System.currentTimeMillis();
                }

                // deactivatingGUI marks the outgoing screen so that setActivityState ignores
                // activity reports it sends during its own shutdown, and updateActiveScreen does
                // not rebuild it for what it saves then. It is cleared again once activeGUI points
                // at the new screen.
                deactivatingGUI = activeGUI;
                // The outgoing screen and its children hear windowClosing before the new screen is
                // placed.
                notifyWindowClosing(activeGUI);

                if (MEASURE_APP_LIFECYCLE && activeGUI != null) {
                    System.out.println("[MEASURE] - notifyWindowClosing - app: " + activeGUI.getType() + " "
                            + activeGUI.getInstanceId() + " for " + (System.currentTimeMillis() - measureStart)
                            + " millis.");
                }

                if (isDebugOn()) {
                    debug("showApplicationScreen(" + newAppGUI.getType() + ", " + newAppGUI.getInstanceId()
                            + ") hash: " + newAppGUI.hashCode());
                }
                if (cpStateInfoEnabled) {
                    setCurrentCPStateStatus(cpStateInfo + ".showApplicationScreen()");
                }

                try {
                    // The new screen is placed before the old one is deactivated; a failure here
                    // is logged and the switch still completes.
                    shellSPI.showApplicationScreen(newAppGUI);
                } catch (Throwable t) {
                    error("Error showApplicationScreen(" + newAppGUI.getType() + ", " + newAppGUI.getInstanceId() + ")",
                          t);
                }

                if (activeGUI != null) {
                    if (cpStateInfoEnabled) {
                        setCurrentCPStateStatus(cpStateInfo + ".deactivateGUI(" + activeGUI.getType() + ","
                                + activeGUI.getInstanceId() + ")");
                    }
                    try {

                        if (MEASURE_APP_LIFECYCLE) {
                            measureStart = System.currentTimeMillis();
                        }

                        String oldType = activeGUI.getType();
                        int oldId = activeGUI.getInstanceId();
                        // For a cacheable outgoing screen, this keeps the GUI alive in
                        // appScreenGUIs.
                        deactivateGUI(activeGUI);

                        if (MEASURE_APP_LIFECYCLE) {
                            System.out.println("[MEASURE] - deactivate - app: " + oldType + " " + oldId + " for "
                                    + (System.currentTimeMillis() - measureStart) + " millis.");
                        }

                    } catch (Throwable t) {
                        error("Error deactivateGUI(" + activeGUI.getType() + ", " + activeGUI.getInstanceId() + ")", t);
                    }
                }

                // The marker is cleared and activeGUI updated only after the old screen is fully
                // deactivated.
                deactivatingGUI = null;
                activeGUI = newAppGUI;

                if (MEASURE_APP_LIFECYCLE) {
                    measureStart = System.currentTimeMillis();
                }
                // windowOpened goes to the new screen and its direct children only after activeGUI
                // points at it.
                notifyWindowOpened(activeGUI);
                if (MEASURE_APP_LIFECYCLE) {
                    System.out.println("[MEASURE] - notifyWindowOpened - app: " + appType + " " + instanceId
                            + " for " + (System.currentTimeMillis() - measureStart) + " millis.");
                }

                // Each newly shown screen starts with pinned-on-top switched off.
                updatePinOnTop(false);

                guiManager.activeApplicationChanged(activeGUI);

                // Applies activity that the new screen reported during the switch, which
                // setActivityState only recorded.
                if (activeGUI == activityStateAppGUI) {
                    if (cpStateInfoEnabled) {
                        setCurrentCPStateStatus(cpStateInfo + ".handleActivityState(true)");
                    }
                    handleActivityState(true);
                }
            } finally {
                // jobWaitDialogHandler is dereferenced here without a null check, so this path
                // needs a handler that has not been closed.
                if (shellSPI != null && jobWaitDialogHandler.getCurrentJobInfo() == null) {
                    shellSPI.enableMouseEvents();
                }
            }
        } else {
            // Cleared early, while the lock is still held, so activity reports from the current
            // screen during KShellImplShowActiveGUI are handled directly rather than recorded.
            showing = false;
            try {
                shellSPI.selectNavigationLink(appType, instanceId);
            } catch (Throwable t) {
                error("Error selectNavigationLink(" + appType + ", " + instanceId + ")", t);
            }

            if (isDebugOn()) {
                debug("activeGUI.showApplicationGUI(" + appType + ", " + instanceId + ", " + props + ")");
            }
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus(cpStateInfo + ".active");
            }
            // Passes the new props to the screen already shown, on the GUI thread, and waits for
            // it.
            ApplicationGUIManager.invokeAndWait(new KShellImplShowActiveGUI(this, props));

            if (cpStateInfoEnabled) {
                setCurrentCPStateStatusIdle();
            }

            return true;
        }

        if (cpStateInfoEnabled) {
            setCurrentCPStateStatusIdle();
        }

        // Reached only after a full switch, so appCtx is set here. A cacheable screen is either
        // moved to the end of the cache or added with a cost of measured image memory plus 1 MB;
        // for example, 300000 bytes of images give 300000 + 1048576 = 1348576 bytes.
        if (USE_SCREEN_CACHE && (activeGUI instanceof CacheableGUI)) {
            // the app is newly displayed
            ApplicationGUIMemoryWrapper guiWrapper = getMemoryWrapperFor(appCtx);
            if (guiWrapper != null) {
                // the app is in cache. Make it last
                appScreenGUIs.remove(guiWrapper);
                // Removing the entry and appending it again keeps the list ordered from least to
                // most recently shown.
                appScreenGUIs.add(guiWrapper);
            } else {
                // add the app in cache

                // 1MB cost for application load
                guiWrapper = new ApplicationGUIMemoryWrapper(activeGUI, KSkinManager.getUserImageMemCounter()
                        + 1024 * 1024, appCtx);
                appScreenGUIs.add(guiWrapper);

                if (CACHE_DEBUG) {
                    System.out.println("[  CACHE] - App ADDED in cache!");
                }
            }
        }

        if (MEASURE_APP_LIFECYCLE) {
            System.out.println();
            System.out.println(" ################# App Mem Size is: " + (KSkinManager.getUserImageMemCounter() + 1024
                    * 1024) + " bytes.");
            System.out.println(" ################# TOTAL TIME: " + (System.currentTimeMillis() - show0start) + " millis");
            System.out.println();
        }

        return true;
    }

    protected ApplicationGUIMemoryWrapper getMemoryWrapperFor(ApplicationContext ctx) {
        Iterator it = appScreenGUIs.iterator();
        while (it.hasNext()) {
            ApplicationGUIMemoryWrapper next = (ApplicationGUIMemoryWrapper) it.next();
            // Contexts are compared by identity, and the first match is returned.
            if (next.ctx == ctx) {
                return next;
            }
        }
        return null;
    }

    /**
     * The GUI is deactivated for real (bypassing the cache check), then its wrapper is disposed
     * and removed from the list.
     */
    protected void removeGUIFromCache(ApplicationGUIMemoryWrapper wr) {
        deactivateGUI0(wr.gui);
        wr.dispose();
        appScreenGUIs.remove(wr);
    }

    /**
     * Updates the inactivity handler even without a window; the GUI-side change blocks until the
     * GUI thread has applied it.
     */
    private void updatePinOnTop(boolean state) {

        if (isDebugOn()) {
            debug("updatePinOnTop(" + state + ")");
        }

        inactivityHandler.setPinnedOnTop(state);

        if (shellSPI != null) {
            ApplicationGUIManager.invokeAndWait(new KShellImplSetPinnedOnTop(this, state));
        }
    }

    /**
     * The current level is always reported. The entered key (or -1 without a window) and the
     * requested level are reported only while the PIN dialog is open.
     */
    private StateNode createCPPinStateNode() {
        StateNode node = new StateNode();
        node.setName("CP-PIN");
        node.setProperty("@DS_CURRENT_LEVEL", new Integer(internalAccessControl.getCurrentLevel()));
        if (pinDialogOpened) {
            int enteredKey = -1;
            if (shellSPI != null) {
                enteredKey = shellSPI.getEnteredPINCode();
            }

            node.setProperty("@DS_CURRENT_KEY", new Integer(enteredKey));
            node.setProperty("@DS_GROUP_LIST", new Integer(pinRequestedLevel));
        }
        return node;
    }

    /**
     * Replaces the wait cursor with the wait dialog; with null job info only the cursor is hidden.
     */
    protected void hideWaitCursorShowWaitDialog(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("hideWaitCursor(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("hideWaitCursor(" + currentJobInfo + ")");
        }
        shellSPI.hideWaitCursor();

        if (currentJobInfo != null) {
            if (isDebugOn()) {
                debug("showWaitDialog(" + currentJobInfo + ")");
            }
            if (cpStateInfoEnabled) {
                setCurrentCPStateStatus("showWaitDialog(" + currentJobInfo + ")");
            }
            shellSPI.showWaitDialog(currentJobInfo.appCtx, currentJobInfo.text, currentJobInfo.center);
        }
    }

    /**
     * currentJobInfo must not be null, since its appCtx and center are read.
     */
    protected void showWaitCursor(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("showWaitCursor(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("showWaitCursor(" + currentJobInfo + ")");
        }
        shellSPI.showWaitCursor(currentJobInfo.appCtx, currentJobInfo.center);
    }

    protected void hideWaitCursor(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("hideWaitCursor(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("hideWaitCursor(" + currentJobInfo + ")");
        }
        shellSPI.hideWaitCursor();
    }

    /**
     * currentJobInfo must not be null here, unlike in hideWaitDialog, which returns on null.
     */
    protected void showWaitDialog(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("showWaitDialog(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("showWaitDialog(" + currentJobInfo + ")");
        }
        shellSPI.showWaitDialog(currentJobInfo.appCtx, currentJobInfo.text, currentJobInfo.center);
    }

    /**
     * Does nothing without a window or without job info.
     */
    protected void hideWaitDialog(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (shellSPI == null) {
            return;
        }

        if (currentJobInfo == null) {
            return;
        }

        if (isDebugOn()) {
            debug("hideWaitDialog(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("hideWaitDialog(" + currentJobInfo + ")");
        }
        shellSPI.hideWaitDialog();
    }

    /**
     * Runs KShellImplSetStatusBarPluginRaised on the GUI thread and waits for it; without a window
     * the call is dropped.
     */
    public void setStatusBarPluginRaised(final int position, final boolean raised) {
        if (shellSPI == null) {
            return;
        }

        if (isDebugOn()) {
            debug("setStatusBarPluginRaised( " + position + ", " + raised + ")");
        }
        ApplicationGUIManager.invokeAndWait(new KShellImplSetStatusBarPluginRaised(this, position, raised));
    }

    protected void jobStarting(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (isDebugOn()) {
            debug("jobStarting(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("jobStarting(" + currentJobInfo + ")");
        }
        // Tells the inactivity handler that a job is running; jobFinished reverses this.
        inactivityHandler.handleJob(true);
    }

    protected void jobFinished(JobWaitDialogHandler.JobWaitInfo currentJobInfo) {
        if (isDebugOn()) {
            debug("jobFinished(" + currentJobInfo + ")");
        }
        if (cpStateInfoEnabled) {
            setCurrentCPStateStatus("jobFinished(" + currentJobInfo + ")");
        }
        inactivityHandler.handleJob(false);
        // The deferred rebuild runs on a worker thread, and the field is cleared so that it runs
        // only once per job.
        if (updateAfterJob != null) {
            ApplicationGUIManager.executeRunnable("update active after job", updateAfterJob);
            updateAfterJob = null;
        }
    }

    /**
     * Builds the CP_SHELL diagnostic tree from the screen cache, pixmap cache, access control,
     * pending switch requests, jobs, active screen, kshell status and GUI manager tables; sections
     * whose helper is null after close are left out.
     */
    private StateNode getKShellState() {
        StateNode node = new StateNode();
        node.setName(CP_SHELL);

        Hashtable infoTable = null;

        StateNode screenCacheNode = new StateNode();
        screenCacheNode.setName("SCREEN_CACHE");
        screenCacheNode.setProperty("MEMORY_USED", String.valueOf(ApplicationGUIMemoryWrapper.allCacheRam));
        screenCacheNode.setProperty("MEMORY_LIMIT", String.valueOf(ApplicationGUIMemoryWrapper.MAX_CACHE_SIZE));
        Iterator it = appScreenGUIs.iterator();
        int n = 0;
        while (it.hasNext()) {
            ApplicationGUIMemoryWrapper next = (ApplicationGUIMemoryWrapper) it.next();
            // Keys follow cache order, so SCREEN_0 is the least recently shown screen.
            screenCacheNode.setProperty("SCREEN_" + n, next.toString());
            n++;
        }
        node.addChild(screenCacheNode);

        StateNode pixmapCacheNode = new StateNode();
        pixmapCacheNode.setName("PIXMAP_CACHE");
        Properties pixState = KCachedPixmap.getState();
        Enumeration en = pixState.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            pixmapCacheNode.setProperty(key, pixState.get(key));
        }
        node.addChild(pixmapCacheNode);

        if (internalAccessControl != null) {
            Hashtable table = internalAccessControl.getCPStateTable();
            StateNode internalAccessControlNode = new StateNode();
            internalAccessControlNode.setName("PIN_ACCESS");
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                Object value = table.get(key);
                internalAccessControlNode.setProperty(key, value.toString());
            }
            node.addChild(internalAccessControlNode);
        }

        if (appSwitchHandler != null) {
            StateNode switchOperationsNode = new StateNode();
            switchOperationsNode.setName("SWITCH_APP_REQUESTS");
            Hashtable operationList = appSwitchHandler.getOperationList();
            if (operationList != null) {
                // Keys are numbered from 1 in Hashtable enumeration order, which does not reflect
                // the order in which requests arrived.
                int index = 1;
                for (Enumeration e = operationList.keys(); e.hasMoreElements();) {
                    switchOperationsNode.setProperty("" + (index), e.nextElement());
                    index++;
                }
            }
            node.addChild(switchOperationsNode);
        }

        if (jobWaitDialogHandler != null) {
            StateNode jobsNode = new StateNode();
            jobsNode.setName("JOBS");
            JobWaitDialogHandler.JobWaitInfo current = jobWaitDialogHandler.getCurrentJobInfo();
            if (current != null) {
                jobsNode.setProperty("CURRENT", current.toString());
            }
            ArrayList queue = jobWaitDialogHandler.getQueue();
            JobWaitDialogHandler.JobWaitInfo queueJob = null;
            // JOB0 onward follow the order returned by getQueue.
            for (int i = 0; i < queue.size(); i++) {
                queueJob = (JobWaitDialogHandler.JobWaitInfo) queue.get(i);
                jobsNode.setProperty("JOB" + i, queueJob.toString());
            }
            node.addChild(jobsNode);
        }

        StateNode activeNode = new StateNode();
        activeNode.setName("ACTIVE_GUI");
        String activeGUIInfo = activeGUI == null ? "none" : ("" + activeGUI.getType() + "," + activeGUI
            .getInstanceId());
        activeNode.setProperty("GUI", activeGUIInfo);
        activeNode.setProperty(CPSTATE_WINDOW_ACTIVE_KEY, "" + isApplicationWindowActive());
        // The context lookup for the active screen is assumed to succeed, since ctx is
        // dereferenced without a check.
        if (activeGUI != null) {
            ApplicationContextImpl ctx = guiManager
                .getApplicationContext(activeGUI.getType(), activeGUI.getInstanceId());
            Dictionary activationProps = ctx.getActivationProperties();
            if (activationProps != null) {
                StateNode activationPropsNode = new StateNode();
                activationPropsNode.setName("ACTIVATION_PROPS");
                Enumeration e = activationProps.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Object value = activationProps.get(key);
                    activationPropsNode.setProperty(key, value.toString());
                }
                activeNode.addChild(activationPropsNode);
            }

            Dictionary attrs = ctx.getAttributes();
            if (attrs != null) {
                StateNode attrsNode = new StateNode();
                attrsNode.setName("ATTRIBUTES");
                Enumeration e = attrs.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Object value = attrs.get(key);
                    attrsNode.setProperty(key, value.toString());
                }
                activeNode.addChild(attrsNode);
            }
        }

        node.addChild(activeNode);

        StateNode kshellNode = new StateNode();
        kshellNode.setName("KSHELL");

        kshellNode.setProperty(CPSTATE_PINDIALOG_OPENED_KEY, "" + pinDialogOpened);

        // Holds the inactivity entries plus this shell's current and last status and thread.
        infoTable = getCPStateInfoTable();
        if (infoTable != null) {
            Enumeration e = infoTable.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                kshellNode.setProperty(key, infoTable.get(key));
            }
        }
        
        node.addChild(kshellNode);
        
        StateNode guiManagerNode = new StateNode();
        guiManagerNode.setName("GUIMANAGER");

        // ctxSize reports how many application contexts the GUI manager holds.
        guiManagerNode.setProperty("ctxSize", new Integer(guiManager.getContextTableSize()));

        infoTable = guiManager.getCPStateInfoTable();
        if (infoTable != null) {
            Enumeration e = infoTable.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                guiManagerNode.setProperty(key, infoTable.get(key));
            }
        }
        
        node.addChild(guiManagerNode);

        return node;
    }

    /**
     * Puts this shell's status entries into the table returned by
     * inactivityHandler.getCPStateInfoTable() and returns that table; on equal keys the shell's
     * entries win.
     */
    protected Hashtable getCPStateInfoTable() {
        Hashtable cpStateTable = inactivityHandler.getCPStateInfoTable();
        if (cpStateInfoTable != null) {
            Enumeration e = cpStateInfoTable.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                cpStateTable.put(key, cpStateInfoTable.get(key));
            }
        }
        return cpStateTable;
    }

    /**
     * The current status moves to LAST only if it is not idle, so LAST keeps the last real
     * operation. For example, show(A,1,false), then IDLE, then deactivate(B,2) leaves LAST as
     * show(A,1,false) and CURRENT as deactivate(B,2).
     */
    final void setCurrentCPStateStatus(String status) {
        if (cpStateInfoTable == null) {
            cpStateInfoTable = new Hashtable();
        }
        Object lastStatus = cpStateInfoTable.get(CPSTATE_CURRENT_STATUS_KEY);
        String lastThread = (String) cpStateInfoTable.get(CPSTATE_CURRENT_THREAD_KEY);
        // Idle is detected by identity with the constant that setCurrentCPStateStatusIdle passes.
        if (lastStatus != null && lastStatus != CPSTATE_IDLE_STATUS) {
            cpStateInfoTable.put(CPSTATE_LAST_STATUS_KEY, lastStatus);
            cpStateInfoTable.put(CPSTATE_LAST_THREAD_KEY, lastThread);
        }
        cpStateInfoTable.put(CPSTATE_CURRENT_STATUS_KEY, status);
        cpStateInfoTable.put(CPSTATE_CURRENT_THREAD_KEY, Thread.currentThread().getName());
    }

    private void setCurrentCPStateStatusIdle() {
        setCurrentCPStateStatus(CPSTATE_IDLE_STATUS);
    }

    private void dump(String msg) {
    }

    /**
     * Callers check this before building debug strings, so no message text is assembled when debug
     * output is off.
     */
    final boolean isDebugOn() {
        return Logger.isDebugOn(LOG_LEVEL);
    }

    final void debug(String msg) {
        Logger.debug(LOG_LEVEL, msg);
    }

    private void error(String msg, Throwable t) {
        Logger.error(LOG_LEVEL, msg, t);
    }

    /**
     * Only STARTED is handled. It sets isFWStarted, starts the message and settings handlers,
     * backs up snapshots, and raises the start level; the constructor skips the start level step
     * when the framework is already running.
     */
    public void frameworkEvent(FrameworkEvent ev) {
        if (ev.getType() == FrameworkEvent.STARTED) {
            // start handling of events and messages
            isFWStarted = true;
            sysMessages.start();
            settingsHandler.start();
            backupSnapshots();
            increaseStartLevel();
        }
    }

    private void backupSnapshots() {
        (new SnapshotHandler()).backup();
    }

    /**
     * Raises the framework start level to 20 through the StartLevel service when it is registered;
     * the service reference is released right after the call.
     */
    private void increaseStartLevel() {
        ServiceReference sRef = bc.getServiceReference(StartLevel.class.getName());
        if (sRef != null) {
            StartLevel startLevelService = (StartLevel) bc.getService(sRef);
            startLevelService.setStartLevel(20);
            bc.ungetService(sRef);
        }
    }

    /**
     * Both width checks delegate directly to GUIConstants.
     */
    public boolean checkControlFrameTextWidth(String text, boolean isRocker, int columns) {
        return GUIConstants.checkControlFrameTextWidth(text, isRocker, columns);
    }

    public boolean checkBubbleTextWidth(String text, boolean isRocker) {
        return GUIConstants.checkBubbleTextWidth(text, isRocker);
    }
}
