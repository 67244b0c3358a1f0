/*
 * Plugs the CP-ENERGY application into the OSGi framework: it registers as an application factory
 * through its superclass, tracks the application manager, firmware handler and notification
 * services, and publishes console commands when a system property asks for it. The tracker
 * callbacks store the three services in static fields, so the static helpers below can reach other
 * applications, the mount manager and notification dialogs from any class. Each helper does
 * nothing or returns null while its service is absent. start must run before the tracker callbacks
 * or getSystemSettings, since both use bc, which start sets.
 */
package com.zennotec.cp.app.energy.impl.activator;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.energy.impl.Commands;
import com.zennotec.cp.app.energy.impl.EnergyWrapper;
import com.zennotec.cp.app.energy.impl.Logger;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends AbstractApplicationFactory implements
                                                        BundleActivator,
                                                        ServiceTrackerCustomizer {

    /**
     * The single application type this factory serves; getApplicationTypes hands out this same
     * array object.
     */
    private static final String APP_TYPES[] = {"CP-ENERGY"};
    /**
     * LDAP OR filter that matches a service registered under one of the class names, e.g.
     * "(|(objectClass=...ApplicationManager)(objectClass=...FirmwareHandler)...)".
     */
    private static final String FILTER
            = "(" +
              '|' +
              '(' +
              Constants.OBJECTCLASS +
              '=' +
              ApplicationManager.class.getName() +
              ')' +
              '(' +
              Constants.OBJECTCLASS +
              '=' +
              FirmwareHandler.class.getName() +
              ')' +
              '(' +
              Constants.OBJECTCLASS +
              '=' +
              SystemNotifications.class.getName() +
              ')' +
              ')';
    /**
     * Opened in start and closed in stop; its callbacks fill and clear the static service fields
     * below.
     */
    private ServiceTracker tracker;

    public BundleContext bc;
    private EnergyWrapper wrapper;
    private Logger logger = null;
    private SystemSettings settings;
    private Commands commands;
    private ServiceRegistration commandsReg;
    /**
     * Static so the static accessors can reach it; set only by addingService and cleared only by
     * removedService, shared by every Activator instance.
     */
    private static ApplicationManager shell;
    private static SystemNotifications notifications;
    private static FirmwareHandler firmware;


    public Activator() {
        super();
    }

    public void start(BundleContext bc) {
        this.bc = bc;
        logger = new Logger(this.bc);
        Logger.info(
                "Switch Energy Demo mode with system property 'bje.cp.energy.demo=true' ");
        try {
            try {
                // This object is the customizer, so addingService and removedService receive each
                // service matching FILTER; open reports services that are already registered at
                // once.
                tracker = new ServiceTracker(this.bc, bc.createFilter(FILTER), this);
                tracker.open();
            } catch (InvalidSyntaxException e) {
                // A bad filter is only logged, so super.start still runs, though none of the three
                // services will be tracked.
                Logger.error("Major error adding service trackers!", e);
            }
            super.start(bc);
            // Boolean.getBoolean is true only when the system property exists and equals "true"
            // ignoring case; otherwise commandsReg stays null.
            if (Boolean.getBoolean("bje.cp.energy.commands")) {
                initCommands();
                System.out.println("registered 'energy' console commands");
            }

        } catch (Throwable ex) {
            // Any failure, errors included, is logged and swallowed, so start never throws to the
            // framework.
            Logger.error("Bundle start error!", ex);
        }
    }

    /**
     * Registers the commands under the PluggableCommands class name.
     */
    private void initCommands() {
        commands = new Commands(bc);
        Hashtable reg_props = new Hashtable(3);
        reg_props.put("group", commands.getGroupName());
        reg_props.put("description", commands.getGroupHelpMessage());
        // Kept so stop can unregister the commands service.
        commandsReg =
                this.bc.registerService(
                        PluggableCommands.class.getName(), commands, reg_props);
    }

    public void stop(BundleContext bc) throws Exception {
        // Null when the commands property was off or start failed before initCommands.
        if (commandsReg != null) {
            commandsReg.unregister();
            commandsReg = null;
        }
        super.stop(bc);
        // Closing the tracker calls removedService for each tracked service, which sets the static
        // fields back to null.
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        wrapper = null;
        settings = null;
        logger.close();
        logger = null;
        this.bc = null;
    }

    @Override
    public String[] getApplicationTypes() {
        return this.APP_TYPES;
    }

    /**
     * Every type gets a single shared instance, whatever applicationType is.
     */
    public int getInstanceType(String applicationType) {
        return INSTANCE_TYPE_SINGLETON;
    }

    /**
     * The activator tracks its services itself.
     */
    public String getServicesFilter() {
        return null;
    }

    public SystemSettings getSystemSettings() {
        // Looked up once on first call and cached until stop clears it.
        if (this.settings == null) {
            ServiceReference ref =
                this.bc.getServiceReference(
                        SystemSettings.class.getName());
            this.settings = (SystemSettings)this.bc.getService(ref);
        }
        return this.settings;
    }


    public ApplicationService createApplicationService(String applicationType,
                                                       int instanceId) {
        // Each call builds a new wrapper and overwrites the previous reference; wrapperDisposed
        // and stop clear it.
        this.wrapper = new EnergyWrapper(applicationType, instanceId, this);

        return this.wrapper;
    }

    public void wrapperDisposed() {
        this.wrapper = null;
    }


    public ApplicationService getFileBrowser() {
        if (shell == null) {
            return null;
        }
        // Asks the tracked application manager for the CP-FILE application with instance -1.
        return shell.getApplication("CP-FILE", -1);
    }

    public static ApplicationService getApplication(String appType, int instance) {
        if (shell != null) {
            return shell.getApplication(appType, instance);
        }
        return null;
    }

    public static FSMountManager getMountManager() {
        return (firmware == null) ? null : firmware.getFSMountManager();
    }

    @Override
    public Object addingService(ServiceReference ref) {
        // One service object may implement several of the three interfaces, so each check stands
        // alone rather than as else-if. Returning the object makes the tracker keep it and pass it
        // to removedService later.
        Object svc = bc.getService(ref);
        if (svc instanceof ApplicationManager) {
            shell = (ApplicationManager)svc;
        }
        if (svc instanceof SystemNotifications) {
            notifications = (SystemNotifications)svc;
        }
        if (svc instanceof FirmwareHandler) {
            firmware = (FirmwareHandler)svc;
        }
        return svc;
    }

    @Override
    public void modifiedService(ServiceReference reference, Object service) {
    }

    @Override
    public void removedService(ServiceReference reference, Object service) {
        // Clears by type only: a removed service of a given kind empties the matching field.
        if (service instanceof ApplicationManager) {
            shell = null;
        }
        if (service instanceof FirmwareHandler) {
            firmware = null;
        }
        if (service instanceof SystemNotifications) {
            notifications = null;
        }
    }

    public static void showErrorDialog(final String message,
                                        final Object params[]) {
        // Posts the message as an error under the CP-ENERGY source; nothing happens while no
        // notification service is tracked.
        if (notifications != null) {
            notifications.postError("CP-ENERGY", message);
        }
    }

    public static void showWarningDialog(final String message,
                                          final Object params[]) {
        // Same as showErrorDialog, but posted as a warning.
        if (notifications != null) {
            notifications.postWarning("CP-ENERGY", message);
        }
    }

    public static void showNoteDialog(final String message,
                                 final Object params[]) {
        // Same as showErrorDialog, but posted as info.
        if (notifications != null) {
            notifications.postInfo("CP-ENERGY", message);
        }
    }
}
