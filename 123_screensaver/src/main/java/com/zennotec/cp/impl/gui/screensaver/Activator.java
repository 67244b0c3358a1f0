/*
 * Registers itself as the GUI factory when the bundle starts, and opens trackers for system
 * settings and notifications. When the application service is created, it builds one screen-saver
 * GUI and reads the long-press time from the system preferences service. On the Qt thread it then
 * creates a single-shot long-press timer and installs itself as the scene's first mouse listener.
 * A release before that timer fires closes the screen saver and resets the counters, while the
 * timer firing closes it and starts the scene. The bundle context, application context and
 * trackers are kept in static fields for the static helpers, which therefore work only between
 * start and stop.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.screensaver.ScreenSaverService;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The {@link BundleActivator} for this bundle.
 */
public class Activator implements ApplicationGUIFactory, BundleActivator, KMouseListener {

    /**
     * getApplicationTypes returns this very array, so a caller that writes into it changes the
     * types reported on every later call.
     */
    static final String[]           APPLICATION_TYPES = new String[] { "CP-SCR" };

    /** the composite panel for the application GUI. */
    private ScreenSaverWidgetGui gui;
    /** Logger to hold application logs. */
    private Logger                  logger;
    /**
     * Set in start and cleared in stop.
     */
    private ServiceRegistration     factoryRegistration;
    /**
     * Created on the first applicationServiceCreated and unregistered in
     * applicationServiceDeleting or stop, so at most one settings entry is registered at a time.
     */
    private ServiceRegistration     settingsRegistration;

    /**
     * Taken from the context on the first GUI creation and cast to ScreenSaverControl by the mouse
     * handlers; it is null again after applicationServiceDeleting.
     */
    protected static ScreenSaverService ssService;
    static protected ApplicationLocalizer localizer;

    /**
     * Captured on the Qt thread when the GUI is created; it stays null if KUtils reports no scene.
     */
    KScene scene;

    /**
     * Used as the QTimer interval, so it is in milliseconds.
     */
    int longPushTime;

    /**
     * Created once, together with the first GUI, and reused for every press.
     */
    QTimer longPressTimer;

    /** The ApplicationContext for this application. */
    private static ApplicationContext ctx;
    private static BundleContext      bc;
    /**
     * Looked up on the first getFileBrowserConfigProperty call and cached after that; stop does
     * not clear it.
     */
    private static ApplicationService fileBrowser;
    private static ServiceTracker     sysSettingsTracker;
    private static ServiceTracker      sysNotificationsTracker;
    public static KMouseListener      mouseListener;

    /**
     * The static context and listener are set before anything is published, and the factory is
     * registered last, once both trackers are open.
     */
    public void start(BundleContext bc) throws Exception {
        Activator.bc = bc;
        mouseListener = this;
        this.logger = new Logger(bc);

        sysSettingsTracker = new ServiceTracker(bc, SystemSettings.class.getName(), null);
        sysSettingsTracker.open();

        sysNotificationsTracker = new ServiceTracker(bc, SystemNotifications.class.getName(), null);
        sysNotificationsTracker.open();
        
        factoryRegistration = bc.registerService(
            ApplicationGUIFactory.class.getName(), this, null);
    }

    /**
     * The screen saver is closed while gui is still set, because closeScreenSaver does nothing
     * once gui is null; the logger is closed near the end so the earlier steps run with a live
     * log.
     */
    public void stop(BundleContext bc) throws Exception {
        this.closeScreenSaver();
        if (this.factoryRegistration != null) {
            this.factoryRegistration.unregister();
            this.factoryRegistration = null;
        }
        if (this.settingsRegistration != null) {
            this.settingsRegistration.unregister();
            this.settingsRegistration = null;
        }
        if (sysSettingsTracker != null) {
            sysSettingsTracker.close();
            sysSettingsTracker = null;
        }
        if (sysNotificationsTracker != null) {
            sysNotificationsTracker.close();
            sysNotificationsTracker = null;
        }
        // The listener is removed only from a scene that still exists and is not disposed.
        if (scene != null && !scene.isDisposed()) {
            scene.removeMouseListener(this);
        }
        if (this.gui != null) {
            this.gui.deactivate();
            this.gui = null;
        }
        this.logger.close();
        this.logger = null;
        mouseListener = null;
        Activator.bc = null;
    }

    /**
     * Return the application types supported by this factory.
     *
     * @return The application types to be set in the Service Registry. This
     *         method never returns <code>null</code>.
     */
    public String[] getApplicationTypes() {
        return APPLICATION_TYPES;
    }

    /**
     * Creates an ApplicationGUI.
     *
     * @param ctx The application context for the provided application.
     *
     * @return the ApplicationGUI the provided factory created.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {


        // The guard means only the first call builds anything; later calls return the same gui,
        // whatever context they pass.
        if (this.gui == null) {
            ssService = (ScreenSaverService) ctx.getApplicationService();
            localizer = ctx.getApplicationService().getLocalizer();
            this.gui = new ScreenSaverWidgetGui(ctx);
            // If the preferences service is missing, or has no LONG_PUSH_TIME entry, the default
            // long-press timeout of KPushButton is used.
            ApplicationService sysPrefs = ctx.getApplicationService("CP-SYS-PREFS", -1);
            if (sysPrefs != null) {
                this.longPushTime = ((DefaultCPConfigurable) sysPrefs).getInt("LONG_PUSH_TIME", KPushButton.LONG_PRESS_TIMEOUT);
            } else {
                this.longPushTime = KPushButton.LONG_PRESS_TIMEOUT;
            }
            // invokeAndWait blocks until the Qt thread has run this, so longPressTimer and scene
            // are assigned before gui is returned.
            QCoreApplication.invokeAndWait(new QTRunnable() {
                public void safeRun() {
                    longPressTimer = new QTimer();
                    longPressTimer.timeout.connect(Activator.this, "longPress()");
                    longPressTimer.setInterval(longPushTime);
                    // Single-shot means one long press produces one longPress call per held press.
                    longPressTimer.setSingleShot(true);
                    scene = KUtils.getScene();
                    if (scene != null) {
                        scene.setFirstMouseListener(Activator.this);
                    }
                }
            });
        }
        return this.gui;
    }

    /**
     * characterType is ignored; the same single GUI is returned.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        return this.createApplicationGUI(ctx);
    }

    /**
     * Method that will be called by Service Registry when an
     * ApplicationGUIFactory is registered for the supported application types.
     *
     * @param ctx The context that will be passed on to
     *        {@link #createApplicationGUI(ApplicationContext)}
     */
    public void applicationServiceCreated(ApplicationContext ctx) {
        // Stored statically so getFileBrowserConfigProperty can look up services later.
        Activator.ctx = ctx;
        this.createApplicationGUI(ctx);
        // The null check keeps repeated creation events from registering a second settings entry.
        if (this.settingsRegistration == null) {
            this.settingsRegistration = bc.registerService(
                SingleEntry.class.getName(),
                                                           new ScreenSaverSettings(ctx),
                                                           null);
        }
    }

    /**
     * Method that will be called by Service Registry before an
     * ApplicationGUIFactory service is UnRegistered.
     *
     * @param appCtx The context that associates the factory about the
     *        application instance
     */
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        // Dropping gui lets the next createApplicationGUI build a fresh one, and clearing
        // ssService makes mouseReleased skip resetCounters.
        if (this.gui != null) {
            this.gui.deactivate();
            this.gui = null;
        }
        if (this.settingsRegistration != null) {
            this.settingsRegistration.unregister();
            this.settingsRegistration = null;
        }
        ctx = null;
        ssService = null;
        localizer = null;
    }

    private void closeScreenSaver() {
        if (this.gui != null) {
            this.gui.turnOff();
        }
    }

    /**
     * Every press restarts the long-press countdown.
     */
    public void mousePressed(KMouseEvent event) {
        this.longPressTimer.start();
    }

    /**
     * Stopping the timer first keeps longPress from firing after release. Example with a 1000 ms
     * interval: releasing after 300 ms only closes and resets, while holding past 1000 ms runs
     * longPress and then this release closes and resets again.
     */
    public void mouseReleased(KMouseEvent event) {
        this.longPressTimer.stop();
        closeScreenSaver();
        if (ssService != null) {
            ((ScreenSaverControl) ssService).resetCounters();
        }
    }

    /**
     * Runs from the timer slot, so every exception is caught and logged here. If ssService is
     * null, the call on it throws, and that exception is caught and logged the same way.
     */
    protected void longPress() {
        try {
            closeScreenSaver();
            ((ScreenSaverControl) ssService).startScene();
            ((ScreenSaverControl) ssService).resetCounters();
        } catch (Exception e) {
            Logger.error("Exception in timer timeout!", e);
            // The stack trace is printed only when debugging is on in KUtils.
            if (KUtils.isDebugOn()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no FirmwareHandler service is registered; bc must be set, i.e. between
     * start and stop.
     */
    public static FSMountManager getMountManager() {
        ServiceReference sref = bc.getServiceReference(FirmwareHandler.class.getName());
        if (sref != null) {
            return ((FirmwareHandler) bc.getService(sref)).getFSMountManager();
        }
        return null;
    }

    /**
     * Returns null when the file browser has no config, or no child named shareName; a stored
     * property must be a String or the cast fails.
     */
    public static String getFileBrowserConfigProperty(String shareName, String property) {
        if (fileBrowser == null) {
            fileBrowser = ctx.getApplicationService("CP-FILE", -1);
        }
        ConfigNode config = ((DefaultCPConfigurable) fileBrowser).getConfig();
        String ret = null;
        if (config != null) {
            config = config.getChild(shareName);
            if (config != null) {
                ret = (String) config.getProperty(property);
            }
        }
        return ret;
    }

    /**
     * Null after stop closes the tracker, or while no SystemSettings service is present.
     */
    public static SystemSettings getSystemSettings() {
        return (SystemSettings) (sysSettingsTracker != null ? sysSettingsTracker.getService() : null);
    }

    static void postScalingError(String location) {
    }

}
