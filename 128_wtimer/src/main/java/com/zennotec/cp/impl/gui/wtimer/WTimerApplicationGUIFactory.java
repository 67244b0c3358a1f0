/*
 * Acts as an OSGi bundle activator that publishes itself as an ApplicationGUIFactory and builds
 * GUIs for the two application types it supports. On start it opens a service tracker whose filter
 * matches system settings, application manager and sequence command provider services. The tracker
 * callbacks keep the first instance of each in package-visible fields, which the created GUIs can
 * reach through the factory reference passed to them. For CP-SIMTPRG applications it also
 * registers a settings entry service when the application is created, and withdraws it on deletion
 * or bundle stop.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.wtimer.SWTimerApplication;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.impl.gui.wtimer.settings.SWTimerSettingsEntry;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WTimerApplicationGUIFactory implements ApplicationGUIFactory,
        BundleActivator, ServiceTrackerCustomizer {

    /**
     * LDAP-style OR filter: a service matches when its objectClass lists any one of the three
     * interfaces, so one tracker covers all three dependencies.
     */
    private static final String FILTER = "(|(objectClass="
            + SystemSettings.class.getName()
            + ")("
            + Constants.OBJECTCLASS
            + '='
            + ApplicationManager.class.getName()
            + ")("
            + Constants.OBJECTCLASS
            + '='
            + SequenceCommandProvider.class.getName()
            + "))";

    protected BundleContext bc;
    private Logger logger;
    private ServiceTracker tracker;
    private ServiceRegistration appGUIServiceReg;
    private ServiceRegistration systemSettingsServiceReg;
    private SingleEntry systemSettingsEntry;

    /**
     * Set and cleared only by the tracker callbacks; each is null until a matching service appears
     * and again after it goes away, so readers must handle null.
     */
    SystemSettings sysSettings;
    SequenceCommandProvider seqProvider;
    ApplicationManager applicationManager;

    public void start(BundleContext bc) {
        this.bc = bc;
        logger = new Logger(bc);

        // Retrieve system settings, sequence command provider, and application
        // manager service(s) from service registry
        String spi = getServicesFilter();
        if (spi != null) {
            try {
                // Passing this as customizer routes every matching service through addingService
                // and removedService. On a filter syntax error no tracker exists and the fields
                // stay null, but the factory is still registered.
                tracker = new ServiceTracker(bc, bc.createFilter(spi), this);
                tracker.open();
            } catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
        }

        // export service...
        appGUIServiceReg = bc.registerService(
                ApplicationGUIFactory.class.getName(), this,
                null);
    }

    /**
     * Withdraws the settings entry first, then the factory service, then the tracker, whose close
     * calls removedService for each tracked service and so releases them.
     */
    public void stop(BundleContext bc) {
        // Unregister system settings service (if it was registered)
        unregisterSystemSettingsEntry();

        // Unregister this service
        appGUIServiceReg.unregister();

        // Close service trackers
        if (tracker != null) {
            tracker.close();
        }

        // Close log service objects
        logger.close();
        logger = null;
    }

    public String getServicesFilter() {
        return FILTER;
    }

    /**
     * Keeps only the first service of each kind, and one service implementing several of the
     * interfaces can fill several fields. When nothing is kept the reference is released and null
     * is returned, so the tracker ignores that service.
     */
    public Object addingService(ServiceReference servRef) {
        Object service = bc.getService(servRef);
        boolean needed = false;

        if (service instanceof SystemSettings && sysSettings == null) {
            sysSettings = (SystemSettings) service;
            needed = true;
        }
        if (service instanceof SequenceCommandProvider && seqProvider == null) {
            seqProvider = (SequenceCommandProvider) service;
            needed = true;
        }
        if (service instanceof ApplicationManager && applicationManager == null) {
            applicationManager = (ApplicationManager) service;
            needed = true;
        }

        if (!needed) {
            bc.ungetService(servRef);
            service = null;
        }
        return service;
    }

    public void modifiedService(ServiceReference servRef, Object service) {
        // Nothing to do
    }

    public void removedService(ServiceReference servRef, Object service) {
        // Compared by identity so only the stored instance clears its field; the field then stays
        // null until a new matching service is added.
        if (service == sysSettings) {
            sysSettings = null;
        }
        if (service == seqProvider) {
            seqProvider = null;
        }
        if (service == applicationManager) {
            applicationManager = null;
        }
        bc.ungetService(servRef);
    }

    public String[] getApplicationTypes() {
        return new String[] { "CP-TPRG", "CP-SIMTPRG" };
    }

    /**
     * characterType is ignored; the result depends only on the application type.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext,
            int characterType) {
        return createApplicationGUI(appContext);
    }

    /**
     * create a gui for the application service.
     * 
     * @param appContext
     *            a place holder for the application service
     * @return application gui
     * @throws IllegalArgumentException
     *             if the application type is not supported
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext) {
        // The application service must be a DefaultCPConfigurable or the cast throws
        // ClassCastException; for example type CP-SIMTPRG yields an SWTimerApplicationGUI.
        String appType = ((DefaultCPConfigurable) appContext
                .getApplicationService()).getType();
        if ("CP-TPRG".equals(appType)) {
            return new WTimerApplicationGUI(appContext, this);
        }
        if ("CP-SIMTPRG".equals(appType)) {
            return new SWTimerApplicationGUI(appContext, this);
        }
        throw new IllegalArgumentException("Unknown application service: "
                + appType);
    }

    /**
     * Register system settings entry when a new CP-SIMTPRG app is created
     */
    public void applicationServiceCreated(ApplicationContext appCtx) {
        if ("CP-SIMTPRG".equals(((DefaultCPConfigurable) appCtx
                .getApplicationService()).getType())) {
            registerSystemSettingsEntry(appCtx.getApplicationService());
        }
    }

    /**
     * Unregister system settings entry when a CP-SIMTPRG app is deleted
     */
    public void applicationServiceDeleting(ApplicationContext appCtx) {
        if ("CP-SIMTPRG".equals(((DefaultCPConfigurable) appCtx
                .getApplicationService()).getType())) {
            unregisterSystemSettingsEntry();
        }
    }

    /**
     * Leaves the registry untouched when no entry is registered, so stop and deletion can call it
     * unconditionally.
     */
    private void unregisterSystemSettingsEntry() {
        if (systemSettingsServiceReg != null) {
            systemSettingsServiceReg.unregister();
            systemSettingsServiceReg = null;
        }
        systemSettingsEntry = null;
    }

    private void registerSystemSettingsEntry(ApplicationService applicationService) {
        // At most one entry is registered: the previous one is withdrawn and cleared, so a fresh
        // entry is built for this application, which must be an SWTimerApplication for the cast.
        unregisterSystemSettingsEntry();

        // register new entry
        if (systemSettingsEntry == null) {
            systemSettingsEntry = new SWTimerSettingsEntry(
                    (SWTimerApplication) applicationService,
                    applicationService.getLocalizer());
        }

        systemSettingsServiceReg = bc.registerService(
                SingleEntry.class.getName(), systemSettingsEntry,
                null);
    }

    /**
     * Returns null while no application manager is tracked, otherwise whatever the manager returns
     * for this type and id.
     */
    ApplicationService getApplicationService(String type, int id) {
        return applicationManager != null ? applicationManager
                .getApplication(type, id) : null;
    }
}
