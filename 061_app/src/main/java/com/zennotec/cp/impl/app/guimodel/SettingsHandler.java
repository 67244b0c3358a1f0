/*
 * Listens for language-change events published under com/zennotec/settings and refreshes the GUI
 * to match. start registers this object as an OSGi EventHandler through the BundleContext, stop
 * unregisters it, and close stops it and then drops its references. A user-language event updates
 * the right-to-left state, the translation of each KStatusBarPlugin, the navigation bar and the
 * active screen, handing the GUI work to ApplicationGUIManager.invokeAndWait. A system-language
 * event pushes the system locale from SystemSettings into ApplicationLocalizer and refreshes the
 * logo properties. An Exception raised in either branch is caught in handleEvent and logged, not
 * rethrown.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.settings.SystemSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class SettingsHandler implements EventHandler {

    /**
     * Level passed to every Logger call and to the isDebugOn check in this class.
     */
    private static final int LOG_LEVEL = 5;
    /**
     * The trailing wildcard subscribes to every topic below com/zennotec/settings, so handleEvent has
     * to filter by exact topic itself.
     */
    private static final String[] TOPICS = new String[]{"com/zennotec/settings/*"};
    private BundleContext bc = null;
    private ApplicationGUIManager guiManager = null;
    private KShellImpl kshell = null;
    /**
     * Registration returned by registerService; non-null means the handler is currently
     * registered, which lets registerHandler and unregisterHandler ignore repeated calls.
     */
    private ServiceRegistration reg = null;

    /**
     * kshell must be non-null because the GUI manager is read from it here; nothing is registered
     * until start is called.
     */
    public SettingsHandler(BundleContext bc, KShellImpl kshell) {
        this.bc = bc;
        this.kshell = kshell;
        this.guiManager = kshell.getApplicationGUIManager();
    }

    /**
     * stop runs first so the registration is removed while bc is still set; once bc is cleared,
     * start can no longer register again.
     */
    protected void close() {
        stop();
        guiManager = null;
        kshell = null;
        bc = null;
    }

    protected void start() {
        if (isDebugOn()) {
            debug("Start");
        }
        registerHandler();
    }

    protected void stop() {
        if (isDebugOn()) {
            debug("Stop");
        }
        unregisterHandler();
    }

    /**
     * Topics matched by the wildcard other than these two fall through both branches and are
     * ignored.
     */
    public void handleEvent(Event event) {
        final String topic = event.getTopic();

        if ("com/zennotec/settings/USER_LANGUAGE".equals(topic)) {
            //
            // User language modified on settings, handle it
            //
            try {
                if (isDebugOn()) {
                    debug("Handle user language modified...");
                }
                handleUserLanguageModified();
            } catch (Exception t) {
                error("ERROR handle user language modified.", t);
            }
        } else if ("com/zennotec/settings/SYSTEM_LANGUAGE".equals(topic)) {
            //
            // System language modified on settings, handle it
            //
            try {
                if (isDebugOn()) {
                    debug("Handle system language modified...");
                }
                handleSystemLanguage();
            } catch (Exception t) {
                error("ERROR handle system language modified.", t);
            }
        }
    }

    private void registerHandler() {
        // A second start while already registered returns here instead of registering the handler
        // twice.
        if (reg != null) {
            return;
        }
        if (isDebugOn()) {
            debug("Register handler");
        }
        // The topic array goes into the service properties, which is how the event admin learns
        // which topics to deliver here.
        Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, TOPICS);
        // The service is registered under the EventHandler name with the topic filter in props.
        reg = bc.registerService(
                EventHandler.class.getName(), this, props);
    }

    private void unregisterHandler() {
        // Calling stop before start, or calling it twice, does nothing.
        if (reg == null) {
            return;
        }
        if (isDebugOn()) {
            debug("Unregister handler");
        }
        reg.unregister();
        // Clearing reg lets a later start register the handler again.
        reg = null;
    }

    private void handleUserLanguageModified() {
        //
        // Update current active view alignment
        //
        KUtils.updateUserRightToLeft();

        //
        // Tell all kstatus bar plugins to update their translation
        // immediately.
        //
        final ShellGUI shellSPI = kshell.getShellSPI();
        // The list is empty when no plugins are registered or the lookup failed, and the loop then
        // does nothing.
        final ArrayList plugins = getKStatusBarPlugins();
        if (isDebugOn()) {
            debug("Found " + plugins.size() + " KStatusBarPlugin services. Update them...");
        }
        for (int i = 0; i < plugins.size(); i++) {
            // A separate runnable is created per plugin, and the final local lets the anonymous
            // class capture the current plugin.
            final KStatusBarPlugin plugin = (KStatusBarPlugin) plugins.get(i);
            ApplicationGUIManager.invokeAndWait(new QTRunnable() {

                @Override
                public void safeRun() {
                    if (isDebugOn()) {
                        debug("Update status bar " + plugin.getStatusbarPosition() + "; " + plugin.getClass().getName());
                    }
                    plugin.onLanguageChanged();
                }
            });
        }

        //
        // Reload Application Navigation Bar
        //
        ApplicationGUIManager.invokeAndWait(new QTRunnable() {

            @Override
            public void safeRun() {
                if (isDebugOn()) {
                    debug("Update navigation bar");
                }
                // With no shell GUI available the navigation bar reload is skipped.
                if (shellSPI != null) {
                    shellSPI.reloadNavigationBar();
                }
            }
        });

        //
        // Tell active component's uistate, to update translation immediately.
        //
        final ApplicationGUI activeGUI = kshell.getActiveApplicationGUI();
        if (activeGUI != null) {
            // The active GUI is cast to CPState to obtain the type and instance id that key the
            // application context lookup; a failed cast ends up in the catch in handleEvent.
            String appType = ((CPState) activeGUI).getType();
            int instanceId = ((CPState) activeGUI).getInstanceId();
            if (isDebugOn()) {
                debug("Update active gui(" + appType + "," + instanceId + ")");
            }
            ApplicationContext appCtx = guiManager.getApplicationContext(appType, instanceId);
            ApplicationService appService = appCtx.getApplicationService();
            kshell.updateActiveScreen(appService, true);
        } else {
            if (isDebugOn()) {
                debug("Active gui is null. Skip update.");
            }
        }

        // The locale is read only for the closing info line; without SystemSettings it stays null
        // and the message shows null.
        Locale userLocale = null;
        SystemSettings systemSettings = getSystemSettings();
        if (systemSettings != null) {
            userLocale = systemSettings.getUserLanguage();
            if (isDebugOn()) {
                debug("Current user locale got from SystemSettings: " + userLocale + ".");
            }
        } else {
            if (isDebugOn()) {
                debug("Missing SystemSettings service Can not get user loacle");
            }
        }
        info("Handled user language modified(" + userLocale + ")");
    }

    /**
     * Handle the system language modifications, perform necessary updates.
     */
    public void handleSystemLanguage() {
        // The system right-to-left state is updated before the locale is looked up.
        KUtils.updateSystemRigthToLeft();
        //
        // Change the system locale.
        //
        Locale sysLocale = null;
        SystemSettings systemSettings = getSystemSettings();
        if (systemSettings != null) {
            sysLocale = systemSettings.getSystemLanguage();
            if (isDebugOn()) {
                debug("Current system locale got from SystemSettings: " + sysLocale + ". Update ApplicationLocalizer sysLocale.");
            }
            ApplicationLocalizer.setSystemLocale(sysLocale);
        } else {
            if (isDebugOn()) {
                debug("Missing SystemSettings service. Update ApplicationLocalizer sysLocale with null");
            }
            // Without SystemSettings the localizer's system locale is reset to null rather than
            // keeping its previous value.
            ApplicationLocalizer.setSystemLocale(null);
        }

        //
        // Update the logo widgets
        //
        ShellGUI shellSPI = kshell.getShellSPI();
        if (shellSPI != null) {
            if (isDebugOn()) {
                debug("Update logo properties");
            }
            // A logo update failure is caught here so the closing info line is still written.
            try {
                shellSPI.updateLogoProperties();
            } catch (Exception t) {
                error("Failed to update logo properties", t);
            }

        }
        info("Handled system language(" + sysLocale + ")");
    }

    /**
     * Returns null when no SystemSettings service is registered; otherwise the service object for
     * the current reference.
     */
    private SystemSettings getSystemSettings() {
        ServiceReference sref = bc.getServiceReference(
                SystemSettings.class.getName());
        if (sref == null) {
            return null;
        }
        return (SystemSettings) bc.getService(sref);
    }

    private ArrayList getKStatusBarPlugins() {
        ArrayList plugins = new ArrayList();
        try {
            // A null filter selects every service registered under the KStatusBarPlugin name; the
            // framework returns null rather than an empty array when there are none.
            ServiceReference[] srefs = bc.getAllServiceReferences(
                    KStatusBarPlugin.class.getName(), null);
            if (srefs != null) {
                for (int i = 0; i < srefs.length; i++) {
                    plugins.add((KStatusBarPlugin) bc.getService(srefs[i]));
                }
            }
        } catch (Exception t) {
            // On failure the plugins collected before the exception are still returned.
            error(t.getMessage(), t);
        }
        return plugins;
    }
    
    /**
     * Callers test this before building debug strings, so the concatenation is skipped when
     * debugging is off at LOG_LEVEL.
     */
    final boolean isDebugOn() {
        return Logger.isDebugOn(LOG_LEVEL);
    }
    
    /**
     * Each message is tagged with the class name so log lines can be traced back here.
     */
    private void info(String msg) {
        Logger.info(LOG_LEVEL, "[SettingsHandler] " + msg);
    }
    
    final void debug(String msg) {
        Logger.debug(LOG_LEVEL, "[SettingsHandler] " + msg);
    }
    
    private void error(String msg, Throwable t) {
        Logger.error(LOG_LEVEL, "[SettingsHandler] " + msg, t);
    }
}
