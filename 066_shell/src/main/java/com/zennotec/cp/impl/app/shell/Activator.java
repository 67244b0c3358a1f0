/*
 * Bootstraps the shell inside an OSGi framework and tears it down again. start creates one shared
 * KShellImpl, publishes it as the ApplicationManager and as an EventHandler for several topic
 * sets, and publishes this object as the ApplicationFactory for menu containers and the shell
 * itself. Three ServiceTrackers, all using this object as customizer, route tracked services
 * either into the shell or into fields that later methods read. When the framework reports
 * STARTED, a timer job raises the start level and backs up snapshots, and firmware calibration is
 * loaded. main builds a standalone demo shell without a framework.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KSkinManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.CalibrationManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.rm.IPPControl;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator,
        ServiceTrackerCustomizer, FrameworkListener {
    /**
     * LDAP filter for the main tracker: it matches any service registered under one of nine listed
     * interfaces, or a CPConfigurable whose appType property equals "CP-SIM". ResourceProvider and
     * ApplicationFactory are not in it, because each has its own tracker.
     */
    private static final String FILTER = "(|(objectClass="
            + EventAdmin.class.getName()
            + ")"
            + "(objectClass="
            + DBManager.class.getName()
            + ")"
            + "(objectClass="
            + SystemSettings.class.getName()
            + ")"
            + "(objectClass="
            + KStatusBarPlugin.class.getName()
            + ")"
            + "(objectClass="
            + IPPControl.class.getName()
            + ")"
            + "(objectClass="
            + FaultManager.class.getName()
            + ")"
            + "(objectClass="
            + PeriodicalTimer.class.getName()
            + ")"
            + "(objectClass="
            + AtmelHandler.class.getName()
            + ")"
            + "(objectClass="
            + FirmwareHandler.class.getName()
            + ")"
            // Simulated interfaces
            + "(&("
            + "objectClass"
            + "="
            + CPConfigurable.class.getName()
            + ")("
            + "appType"
            + "=" + "CP-SIM" + "))" + ")";

    private static final String FACTORIES_FILTER = "(objectClass="
            + ApplicationFactory.class.getName() + ")";

    /**
     * Context passed to start. addingService, increaseStartLevel and backupSnapshots read it after
     * start returns; stop sets it to null at the end.
     */
    private BundleContext bc;

    /**
     * Static, so main, getShell and every Activator instance share one shell; it is null before
     * start and after stop.
     */
    private static KShellImpl shell;
    private ServiceTracker mainTracker;
    private ServiceTracker factoriesTracker;
    private ServiceTracker resourceProviderTracker;
    private ServiceRegistration shellServiceReg;
    private ServiceRegistration menuContainerServiceReg;
    private ServiceRegistration configEventHandlerReg;
    private ServiceRegistration updateEventHandlerReg;
    private ServiceRegistration sysPrefsEventHandlerReg;
    private ServiceRegistration vncReg;
    /**
     * Opened in start and closed in stop's finally block. Every log call goes through Logger's
     * static methods.
     */
    private Logger logger = null;
    /**
     * Holds the "skin-loaded" property of the ApplicationManager registration as a String ("true"
     * or "false"), because it is built by concatenating a boolean onto "".
     */
    private Hashtable shellProps;

    private FaultManager faultManager;
    private PeriodicalTimer periodicalTimer;
    private AtmelHandler atmel;
    private FirmwareHandler firmware;

    /**
     * Static flag read by stop: snapshot info is dumped only while it is true. start records the
     * previous value before setting it back to true.
     */
    protected static boolean snapshotEnabled = true;

    public Activator() {
        super();
    }

    public void start(final BundleContext bc) throws Exception {
        final boolean snapshotEnabledBefore = snapshotEnabled;
        snapshotEnabled = true;
        logger = new Logger(bc);
        try {
            if (Logger.isDebugOn()) {
                Logger.debug("SHELL Bundle is starting ...");
            }

            this.bc = bc;

            // The shell must exist before any tracker opens, because opening a tracker calls
            // addingService synchronously for services that already exist, and addingService
            // writes into the shell.
            shell = new KShellImpl(bc, this);

            resourceProviderTracker = new ServiceTracker(bc,
                    ResourceProvider.class.getName(), this);
            resourceProviderTracker.open();

            shellProps = new Hashtable(3);
            shellProps.put("skin-loaded", "" + shell.isSkinLoaded());
            // Consumers can filter on "skin-loaded"; modifyShellService republishes the property
            // when the skin state changes.
            shellServiceReg = bc.registerService(
                    ApplicationManager.class.getName(), shell, shellProps);

            registerEventHandlers();

            // Once published, this factory is itself matched by FACTORIES_FILTER, so opening
            // factoriesTracker below passes this object to addFactory along with every other
            // ApplicationFactory.
            menuContainerServiceReg = bc.registerService(
                    ApplicationFactory.class.getName(), this, null);

            mainTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            mainTracker.open();

            factoriesTracker = new ServiceTracker(bc,
                    bc.createFilter(FACTORIES_FILTER), this);
            // The shell gets the tracker before it opens. stop detaches it in the same order
            // before closing it.
            shell.setAppFactoriesTracker(factoriesTracker);
            factoriesTracker.open();

            shell.shellBundleStarted();

            // A system bundle that is already ACTIVE means the framework launched earlier and only
            // this bundle is restarting. The STARTED event, which normally triggers a backup, will
            // not reach the listener added below, so the backup happens here instead.
            if (snapshotEnabledBefore && isFrameworkStarted()) {
                backupSnapshots("on shell.restart");
            }

            bc.addFrameworkListener(this);
            if (Logger.isDebugOn()) {
                Logger.debug("SHELL Bundle is started!");
            }
        } catch (final Exception e) {
            // The exception is logged, printed and rethrown, so the framework sees the start as
            // failed.
            Logger.error("Cannot start Shell Bundle", e);
            e.printStackTrace();
            throw e;
        }
    }

    private boolean isFrameworkStarted() {
        // Bundle id 0 is the OSGi system bundle, whose state shows whether the framework itself
        // has finished starting.
        return (bc.getBundle(0).getState() == Bundle.ACTIVE);
    }

    /**
     * Republishes the shell registration with the current skin state. It does nothing before start
     * registers the shell or after stop unregisters it.
     */
    protected void modifyShellService() {
        if (shellServiceReg != null) {
            shellProps.put("skin-loaded", "" + shell.isSkinLoaded());
            shellServiceReg.setProperties(shellProps);
        }
    }

    public void stop(final BundleContext context) throws Exception {
        try {
            if (Logger.isDebugOn()) {
                Logger.debug("SHELL Bundle is stopping ...");
            }

            // Snapshot info is dumped first, while bc and shell are still valid.
            if (snapshotEnabled) {
                final CPSnapshotInfo snapshotInfo = new CPSnapshotInfo(bc,
                        shell);
                snapshotInfo.dumpSnapshotInfo();
            }

            // The framework listener is removed early, so a late STARTED event cannot call into a
            // shell that is being torn down.
            bc.removeFrameworkListener(this);

            if (factoriesTracker != null) {
                shell.setAppFactoriesTracker(null);
                // Closing a tracker calls removedService for each tracked service, and
                // removedService uses the shell. For that reason the shell is destroyed only after
                // every tracker has closed.
                factoriesTracker.close();
                factoriesTracker = null;
            }

            if (mainTracker != null) {
                mainTracker.close();
                mainTracker = null;
            }

            // Set explicitly even though closing mainTracker already clears it through
            // removedService.
            faultManager = null;

            if (resourceProviderTracker != null) {
                resourceProviderTracker.close();
                resourceProviderTracker = null;
            }

            if (menuContainerServiceReg != null) {
                menuContainerServiceReg.unregister();
                menuContainerServiceReg = null;
            }

            unregisterEventHandlers();

            if (shellServiceReg != null) {
                shellServiceReg.unregister();
                shellServiceReg = null;
            }

            ((ApplicationManagerImpl) shell).deleteAllApplicationsImpl(false,
                    false);
            shell.destroy();

            shell = null;

            periodicalTimer = null;
            atmel = null;

            bc = null;

            if (Logger.isDebugOn()) {
                Logger.debug("SHELL Bundle is stopped!");
            }
        } catch (final Exception e) {
            Logger.error("Cannot stop Shell Bundle", e);
            throw e;
        } finally {
            // The finally block closes the logger even when stop fails and rethrows.
            logger.close();
            logger = null;
        }
    }

    /**
     * Shared customizer for all three trackers, so the instanceof chain dispatches on the
     * service's type. A service implementing several interfaces is handled only by the first
     * matching branch. The service is always returned, so the tracker keeps tracking even types
     * that no branch handles.
     */
    public Object addingService(final ServiceReference reference) {
        final Object service = bc.getService(reference);

        try {
            if (service instanceof ApplicationFactory) {
                ((ApplicationManagerImpl) shell)
                        .addFactory((ApplicationFactory) service);
            } else if (service instanceof EventAdmin) {
                ((ApplicationManagerImpl) shell)
                        .setEventAdmin((EventAdmin) service);
            } else if (service instanceof DBManager) {
                try {
                    final DBManager dbManager = (DBManager) service;
                    // Opens the shell's own database through the manager. If that fails, the
                    // exception is printed, a debug message is logged, and the shell is left
                    // without a database.
                    final DB db = dbManager.getCustomDB(ConfigDBUtils.SHELL_DB,
                            true);
                    shell.setDB(db);
                } catch (final Exception e) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Failed to get db! " + e.getMessage());
                    }
                    e.printStackTrace();
                }
            } else {
                Object configType;
                // Only a CPConfigurable registered with appType "CP-SIM" counts as the simulation;
                // this mirrors the last clause of FILTER.
                if (service instanceof CPConfigurable
                        && (configType = reference.getProperty("appType")) != null
                        && configType.equals("CP-SIM")) {
                    shell.setSimPresence((CPConfigurable) service);
                } else if (service instanceof ResourceProvider) {
                    final ResourceProvider resourceProvider = (ResourceProvider) service;
                    shell.setResourceProvider(resourceProvider);
                } else if (service instanceof KStatusBarPlugin) {
                    shell.addStatusBarPlugin((KStatusBarPlugin) service);
                } else if (service instanceof IPPControl) {
                    shell.setIPPControl((IPPControl) service);
                } else if (service instanceof FaultManager) {
                    faultManager = (FaultManager) service;
                } else if (service instanceof SystemSettings) {
                    shell.setSettings((SystemSettings) service);
                } else if (service instanceof PeriodicalTimer) {
                    periodicalTimer = (PeriodicalTimer) service;
                } else if (service instanceof AtmelHandler) {
                    atmel = (AtmelHandler) service;
                } else if (service instanceof FirmwareHandler) {
                    firmware = (FirmwareHandler) service;
                }
            }
        } catch (final Throwable t) {
            // Any Throwable thrown while wiring a service is printed and swallowed, so the tracker
            // still receives the service.
            t.printStackTrace();
        }

        return service;
    }

    /**
     * Reverses addingService for each type: shell setters get null, and the fields that
     * addingService filled are cleared.
     */
    public void removedService(final ServiceReference reference,
            final Object service) {

        if (service instanceof ApplicationFactory) {
            try {
                ((ApplicationManagerImpl) shell)
                        .removeFactory((ApplicationFactory) service);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        } else if (service instanceof EventAdmin) {
            ((ApplicationManagerImpl) shell).setEventAdmin(null);
        } else if (service instanceof DBManager) {
            try {
                final DBManager dbManager = (DBManager) service;
                // Releases the database the shell is holding before clearing it. Any exception
                // here is ignored, and the debug message below is still logged.
                dbManager.ungetCustomDB(((ApplicationManagerImpl) shell).db);
                shell.setDB(null);
            } catch (final Exception e) {
            }
            if (Logger.isDebugOn()) {
                Logger.debug("Remove DB!");
            }
        } else if (service instanceof ResourceProvider) {
            shell.setResourceProvider(null);
        } else if (service instanceof KStatusBarPlugin) {
            shell.removeStatusBarPlugin((KStatusBarPlugin) service);
        } else if (service instanceof IPPControl) {
            shell.setIPPControl(null);
        } else if (service instanceof FaultManager) {
            faultManager = null;
        } else if (service instanceof SystemSettings) {
            shell.setSettings(null);
        } else if (service instanceof PeriodicalTimer) {
            periodicalTimer = null;
        } else if (service instanceof AtmelHandler) {
            atmel = null;
        } else if (service instanceof FirmwareHandler) {
            firmware = null;
        }
    }

    /**
     * Property changes on tracked services are ignored.
     */
    public void modifiedService(final ServiceReference reference,
            final Object service) {
    }

    /**
     * The two types this factory serves, as listed here; createApplication and
     * createApplicationWrapper dispatch on these strings.
     */
    public String[] getApplicationTypes() {
        return new String[] { "CP-CONT", "CP-SHELL" };
    }

    /**
     * "CP-CONT" builds a new KMenuContainer on every call. "CP-SHELL" returns the single shared
     * shell whatever the instanceId. Any other type yields null. A null type passes the first
     * check but throws NullPointerException at the "CP-SHELL" comparison.
     */
    public KApplication createApplication(final String applicationType,
            final int instanceId) {
        KApplication appToReturn;
        if ("CP-CONT".equals(applicationType)) {
            final KMenuContainer menuContainer = new KMenuContainer(instanceId,
                    shell);
            appToReturn = menuContainer;
        } else if (applicationType.equals("CP-SHELL")) {
            appToReturn = shell;
        } else {
            appToReturn = null;
        }
        return appToReturn;
    }

    public ApplicationWrapper createApplicationWrapper(
            final String applicationType, final int instanceId) {
        // Every type other than "CP-CONT", unknown ones included, gets a ShellApplicationWrapper.
        // A null type throws NullPointerException.
        if (applicationType.equals("CP-CONT")) {
            return new MenuApplicationWrapper(applicationType, instanceId, this);
        } else {
            return new ShellApplicationWrapper(applicationType, instanceId,
                    this, shell);
        }
    }

    /**
     * Prints the Gray code i ^ (i >> 1) for i from 0 to count - 1. For i = 3: 3 ^ 1 = 2, binary
     * "10".
     */
    static void grayCode(final int count) {
        // Output appears only when debug logging is on; otherwise the loop computes values without
        // emitting anything.
        if (Logger.isDebugOn()) {
            Logger.debug("GrayCode: " + count);
        }
        for (int i = 0; i < count; i++) {
            // Adjacent results differ in exactly one bit. For i = 5: 5 ^ 2 = 7 ("111"); for i = 6:
            // 6 ^ 3 = 5 ("101"); 7 and 5 differ only in bit 1.
            final int value = i ^ (i >> 1);
            if (Logger.isDebugOn()) {
                Logger.debug(i + "->" + value + ", binary="
                        + Integer.toBinaryString(value));
            }
        }
    }

    /**
     * Registers the same shell object four times as an EventHandler, once per topic set, and
     * stores each registration so that unregisterEventHandlers can withdraw it.
     */
    private void registerEventHandlers() {
        // config handlers
        final String[] configTopic = { "com/zennotec/config/*" };

        final Hashtable configProps = new Hashtable(2);
        // EventConstants.EVENT_TOPIC takes a String array. The trailing "*" makes EventAdmin
        // deliver every topic below com/zennotec/config.
        configProps.put(EventConstants.EVENT_TOPIC, configTopic);
        if (Logger.isDebugOn()) {
            Logger.debug("Register Event handler with topic(" + configTopic[0]
                    + ")");
        }
        configEventHandlerReg = bc.registerService(EventHandler.class.getName(), shell,
                configProps);

        // update handler
        final String[] updateTopic = { "com/zennotec/update" };
        final Hashtable updateProps = new Hashtable(2);
        updateProps.put(EventConstants.EVENT_TOPIC, updateTopic);
        if (Logger.isDebugOn()) {
            Logger.debug("Register Event handler with topic(" + updateTopic[0]
                    + ")");
        }
        updateEventHandlerReg = bc.registerService(EventHandler.class.getName(), shell,
                updateProps);

        // system settings handler
        final String[] sysPrefsTopic = { "com/zennotec/settings/*" };
        final Hashtable sysPrefProps = new Hashtable(2);
        sysPrefProps.put(EventConstants.EVENT_TOPIC, sysPrefsTopic);
        sysPrefsEventHandlerReg = bc.registerService(EventHandler.class.getName(),
                shell, sysPrefProps);

        final String[] vncTopics = { "com/zennotec/vnc/login",
                "com/zennotec/vnc/logout", "com/zennotec/vnc/cancel" };

        final Hashtable vncProps = new Hashtable(2);
        vncProps.put(EventConstants.EVENT_TOPIC, vncTopics);
        // The VNC registration lists three exact topics in a single array, so one registration
        // receives all three.
        vncReg = bc.registerService(EventHandler.class.getName(), shell, vncProps);
    }

    /**
     * Each registration is checked for null first, so calling this when start failed partway, or
     * calling it twice, does not throw.
     */
    private void unregisterEventHandlers() {
        if (configEventHandlerReg != null) {
            configEventHandlerReg.unregister();
            configEventHandlerReg = null;
        }
        if (updateEventHandlerReg != null) {
            updateEventHandlerReg.unregister();
            updateEventHandlerReg = null;
        }
        if (sysPrefsEventHandlerReg != null) {
            sysPrefsEventHandlerReg.unregister();
            sysPrefsEventHandlerReg = null;
        }
        if (vncReg != null) {
            vncReg.unregister();
            vncReg = null;
        }
    }

    /**
     * Runs the shell without OSGi: the shell has no bundle context or activator, and factories are
     * added by hand instead of through the tracker.
     */
    public static void main(final String[] args) {
        grayCode(3);
        grayCode(8);

        // These system properties are set before the skin manager and the shell are constructed.
        System.setProperty("mgui.use.native.time", "false");
        System.setProperty("mgui.domain.base", "bin/cp/vms");
        System.setProperty("mgui.skin.path", "src/cp/app/core/gui");

        System.setProperty("mgui.skin.ini", "com/zennotec/cp/app/gui/skin_black.ini");
        System.setProperty("mbs.native.time", "false");
        System.setProperty("mgui.debug", "true");
        System.setProperty("mgui.video", "800x600");
        System.setProperty("mgui.exit", "system");

        final KSkinManager skinManager = new KSkinManager();
        LookAndFeel.setLookAndFeel(skinManager);

        System.setProperty("mgui.exit", "system");

        shell = new KShellImpl(null, null);

        ((ApplicationManagerImpl) shell).addFactory(new Activator());

        // Both factories sit in one try block. If the first class cannot be loaded or constructed,
        // the second is never attempted, and the demo continues with whatever factories were
        // added.
        try {
            ((ApplicationManagerImpl) shell)
                    .addFactory((ApplicationFactory) Class
                            .forName(
                                    new String(
                                            "com.zennotec.cp.app.player.impl.activator.Activator"))
                            .getConstructor(null).newInstance(null));

            final ApplicationFactory controlScreensFactory = (ApplicationFactory) Class
                    .forName(new String("com.zennotec.cp.app.cs.impl.Activator"))
                    .getConstructor(null).newInstance(null);
            ((ApplicationManagerImpl) shell)
                    .addFactory(controlScreensFactory);

        } catch (final Throwable t) {
            t.printStackTrace();
        }

        // Screen layout tree: a root node, one "STANDARD" layout, and two "CP-DIM" cells with ids
        // 1 and 2, at cells (1,1) and (2,3).
        final ConfigNode screenRootNode = new ConfigNode();
        final ConfigNode layoutNode = new ConfigNode();
        layoutNode.setName("STANDARD");
        screenRootNode.addChild(layoutNode);

        final ConfigNode cf1Node = new ConfigNode();
        cf1Node.setName("CF1");
        cf1Node.setProperty("$CF_TYPE", "CP-DIM");
        cf1Node.setProperty("$CF_ID", new Integer(1));
        cf1Node.setProperty("$CELL_X", new Integer(1));
        cf1Node.setProperty("$CELL_Y", new Integer(1));
        layoutNode.addChild(cf1Node);

        final ConfigNode cf2Node = new ConfigNode();
        cf2Node.setName("CF2");
        cf2Node.setProperty("$CF_TYPE", "CP-DIM");
        cf2Node.setProperty("$CF_ID", new Integer(2));
        cf2Node.setProperty("$CELL_X", new Integer(2));
        cf2Node.setProperty("$CELL_Y", new Integer(3));
        layoutNode.addChild(cf2Node);

        ((ApplicationManagerImpl) shell).createApplication("CP-CS", 1);
        final KApplication screen = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CS", 1);
        screen.setConfig(screenRootNode);

        // create Menu Container
        ((ApplicationManagerImpl) shell)
                .createApplication("CP-CONT", 3);
        final KApplication menu = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CONT", 3);

        // The menu tree built here is assigned unchanged to containers 3 through 7, so all five
        // share the same ConfigNode object.
        final ConfigNode rootNode = new ConfigNode();
        rootNode.setName("CP-CONT");
        rootNode.setProperty("ICON",
                "navbar/CP_NB_light_def_BK.png");
        rootNode.setProperty("ICON_ACTIVE",
                "navbar/CP_NB_light_act_BK.png");

        // Entry 1
        final ConfigNode entryNode = new ConfigNode();
        entryNode.setName("ENTRY1");
        entryNode.setProperty("TITLE", "Mplayer Long Text Long");
        entryNode.setProperty("$LINK_TYPE", "CP-MP3");
        // This entry links to "CP-MP3" with id -1, while the two control-screen entries use ids 1
        // and 2.
        entryNode.setProperty("$LINK_ID", new Integer(-1));
        rootNode.addChild(entryNode);

        final ConfigNode entryNode2 = new ConfigNode();
        entryNode2.setName("ENTRY2");
        entryNode2.setProperty("TITLE", "Control Screen 1");
        entryNode2.setProperty("$LINK_TYPE", "CP-CS");
        entryNode2.setProperty("$LINK_ID", new Integer(1));
        rootNode.addChild(entryNode2);

        final ConfigNode entryNode3 = new ConfigNode();
        entryNode3.setName("ENTRY3");
        entryNode3.setProperty("TITLE", "Control Screen 2");
        entryNode3.setProperty("$LINK_TYPE", "CP-CS");
        entryNode3.setProperty("$LINK_ID", new Integer(2));
        rootNode.addChild(entryNode3);

        menu.setConfig(rootNode);

        shell.addMenuContainer(menu);

        // create Menu Container
        ((ApplicationManagerImpl) shell)
                .createApplication("CP-CONT", 4);
        final KApplication menu2 = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CONT", 4);
        menu2.setConfig(rootNode);

        shell.addMenuContainer(menu2);

        // create Menu Container
        ((ApplicationManagerImpl) shell)
                .createApplication("CP-CONT", 5);
        final KApplication menu5 = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CONT", 5);
        menu5.setConfig(rootNode);

        shell.addMenuContainer(menu5);

        // create Menu Container
        ((ApplicationManagerImpl) shell)
                .createApplication("CP-CONT", 6);
        final KApplication menu6 = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CONT", 6);
        menu6.setConfig(rootNode);

        shell.addMenuContainer(menu6);

        // create Menu Container
        ((ApplicationManagerImpl) shell)
                .createApplication("CP-CONT", 7);
        final KApplication menu7 = ((ApplicationManagerImpl) shell)
                .getApplication("CP-CONT", 7);
        menu7.setConfig(rootNode);

        shell.addMenuContainer(menu7);
    }

    // //////////////////////////////////////////////////////////////////////////
    // FrameworkListener Methods
    // //////////////////////////////////////////////////////////////////////////

    public void frameworkEvent(final FrameworkEvent e) {
        // Only STARTED is handled. The shell is notified first, then the start-level timer is
        // scheduled, then calibration is loaded.
        if (e.getType() == FrameworkEvent.STARTED) {
            Logger.info("FW started at " + new Date());
            if (ApplicationManager.TIME_SHORT_DEBUG) {
                System.out.println("Shell: FW started at " + new Date());
            }
            shell.fwStarted(true);
            increaseStartLevel();
            checkCalibration();
        }
    }

    /**
     * If no FirmwareHandler has been tracked, firmware is null. The resulting exception, like any
     * failure from loading, is caught and printed.
     */
    private void checkCalibration() {
        try {

            final CalibrationManager calibrator = firmware
                    .getCalibrationManager();
            calibrator.loadCalibration();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts timer to increase framework start level and start other virtual
     * bundles
     */
    private void increaseStartLevel() {
        // Diagnostic output that appears only when ApplicationManager.TIME_SHORT_DEBUG is set.
        if (ApplicationManager.TIME_SHORT_DEBUG) {
            System.out.println("SHELL: Framework started "
                    + "with start level:"
                    + System.getProperty("mbs.startlevel")
                    + ", increase level in thread "
                    + Thread.currentThread());
        }
        // If either the Timer or the ParserService is missing, a RuntimeException is thrown on
        // purpose. The catch below reports it, and the start level is not raised.
        try {
            final ServiceReference sr = bc
                    .getServiceReference(Timer.class.getName());
            if (sr == null) {
                throw new RuntimeException("Timer service not found");
            }
            final Timer timerService = (Timer) bc.getService(sr);

            ServiceReference srpr = null;
            ParserService parser = null;
            srpr = bc.getServiceReference(ParserService.class
                    .getName());
            if (srpr == null) {
                throw new RuntimeException("Parser service not found");
            }
            parser = (ParserService) bc.getService(srpr);
            // Copied into a final local so the anonymous TimerListener can capture it.
            final ParserService fParser = parser;
            final TimerListener timerListener = new TimerListener() {
                // When the timer fires, the listener raises the framework start level to 20
                // through a parser command, then starts a snapshot backup tagged "on server
                // start".
                public void timer(final int notifyCount) {
                    fParser.parseCommand("fw.startlevel -fwsl 20");
                    backupSnapshots("on server start");
                }
            };
            timerService.addNotifyListener(timerListener,
                    10, 0, 3000L, 1);
        } catch (final Throwable t) {
            final String msg = "cannot increase framework start level to start next bundles";
            System.out.println(msg);
            t.printStackTrace();
            Logger.error(msg, t);
        }
    }

    /**
     * create snapshot info from the existed snapshots and save it.
     */
    private void backupSnapshots(final String reasonToBackup) {
        final Runnable r = new Runnable() {
            public void run() {
                final CPSnapshotInfo snapshotInfo = new CPSnapshotInfo(bc, shell);
                snapshotInfo.backupOldSnapshots(reasonToBackup);
            }
        };
        final Thread t = new Thread(r, "Shell.backupSnapshots "
                + reasonToBackup);
        t.start();
    }

    /**
     * Always logs the missing skin. It reports fault code 4 to the FaultManager when one is
     * tracked; otherwise it logs a second error saying nobody could be notified.
     */
    public void noSkinFault() {
        String message = "Cannot start CP, missing skin!";
        Logger.error(message, new RuntimeException(message));
        if (faultManager != null) {
            faultManager.fault(4, message);
        } else {
            message = "No fault manager to notify of missing skin!";
            Logger.error(message, new RuntimeException(message));
        }
    }

    /**
     * Writes the timer's current time factor back to it, so the timer applies that value again. It
     * assumes the tracked PeriodicalTimer also implements ConfigManipulator; otherwise the cast
     * throws ClassCastException. It does nothing if no timer is tracked.
     */
    public void updateAutomationSystemTimer() {
        if (periodicalTimer != null) {
            ((ConfigManipulator) periodicalTimer)
                    .setTimeFactor(((ConfigManipulator) periodicalTimer)
                            .getTimeFactor());
        }
    }
    
    /**
     * Switches the backlight on when an AtmelHandler is tracked, and does nothing otherwise.
     */
    public void switchBackLight() {
        if (atmel != null) {
            atmel.switchBacklight(true);
        }
    }

    /**
     * Returns null until addingService receives a FirmwareHandler and again after removedService.
     */
    FirmwareHandler getFirmwareHandler() {
        return firmware;
    }

    /**
     * Returns the static shared shell, which is null outside the start–stop window unless main has
     * created one.
     */
    static KShellImpl getShell(){
        return shell;
    }
}
