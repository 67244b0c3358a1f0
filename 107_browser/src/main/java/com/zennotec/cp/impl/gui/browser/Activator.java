package com.zennotec.cp.impl.gui.browser;

import com.zennotec.cp.app.browser.BrowserControlService;
import com.zennotec.cp.app.browser.BrowserDpListener;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator class for the BrowserUI bundle
 * 
 */
public class Activator implements
                       BundleActivator,
                       ApplicationGUIFactory,
                       ServiceTrackerCustomizer,
                       BrowserDpListener {
    
    /** Service registration for browser ApplicationGUIFactory */
    protected ServiceRegistration factoryRegistration;

    /** OSGi service tracker */
    protected ServiceTracker serviceTracker;

    /** Bundle context */
    protected BundleContext bc;

    /** Application context */
    private ApplicationContext ctx;

    /** Debugging logger */
    private Logger logger;

    /** System notifications service */
    protected static SystemNotifications systemNotifications;

    /** Firmware handler service */
    protected static FirmwareHandler firmwareHandler;

    /** KShell service */
    protected static KShell shell;

    /** BrowserControl service */
    protected static BrowserControlService browserControl;

    /** Current KScene */
    protected static KScene scene;

    /** Service tracker filter */
    private static final String FILTER =
        "(|(objectClass=" + KShell.class.getName() + ")"
        + "(" + "objectClass" + "=" + FirmwareHandler.class.getName() + ")"
        + "(" + "objectClass" + "=" + SystemNotifications.class.getName() + ")"
        + ")";

    /**
     * Called when the bundle is activated
     * 
     * @param bc bundle context
     */
    public void start(BundleContext bc) throws Exception {
        // The tracker callbacks use bc, so it has to be set before the tracker is opened.
        this.bc = bc;

        logger = new Logger(bc);

        // Register our browser ApplicationGUIFactory
        factoryRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);

        // The filter matches KShell, FirmwareHandler and SystemNotifications, so addingService and
        // removedService see only those three types.
        serviceTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        serviceTracker.open();
    }

    /**
     * Called when the bundle is deactivated
     * 
     * @param bc bundle context
     */
    public void stop(BundleContext bc) throws Exception {

        // Unregister our ApplicationGUIFactory
        if (factoryRegistration != null) {
            factoryRegistration.unregister();
        }

        // Make sure the BrowserControl-located web browser is really dead
        if (browserControl != null) {
            // browserControl is static and set only through applicationServiceCreated, so it may
            // be null here when no browser service was ever created.
            browserControl.deactivate();
        }

        if (logger != null) {
            logger.close();
            logger = null;
        }

        // The tracker is closed last, so the static service fields stay set while deactivate runs.
        // If start failed before the tracker was created, this line throws a NullPointerException.
        serviceTracker.close();
    }

    /**
     * Returns an array of strings representing individual application types ("CP-BROWSER", in this
     * case)
     * 
     * @return array with a single string: "CP-BROWSER"
     */
    public String[] getApplicationTypes() {
        return new String[] {"CP-BROWSER"};
    }

    /**
     * Create an ApplicationGUI with the default character type
     * 
     * @param ctx application context
     * @return ApplicationGUI
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
        return createApplicationGUI(ctx, -1);
    }

    /**
     * Create web browser view app
     * 
     * @param ctx application context
     * @param characterType
     * @return ApplicationGUI
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
        scene = KUtils.getScene();
        // A GUI is created only when a FirmwareHandler is tracked and reports a network. A missing
        // handler is treated like having no network.
        if (firmwareHandler != null && firmwareHandler.checkNetworkState()) {
            return new KWebViewGui(ctx);
        }

        // No network (and/or wireless)
        SystemNotifications notifications = systemNotifications;
        if (notifications != null) {
            notifications.postWarning("CP-SYS-PREFS", KWebViewGui.RESOURCE_NO_NETWORK);
        }
        // Returning null means no view is created, and callers must handle that.
        return null;
    }

    /**
     * Invoked when the browser service has become available
     * 
     * @param ctx
     */
    public void applicationServiceCreated(ApplicationContext ctx) {
        this.ctx = ctx;
        // The application service must be a BrowserControlService, or the cast throws
        // ClassCastException.
        browserControl = (BrowserControlService) ctx.getApplicationService();
        browserControl.setDpListener(this);
    }

    /**
     * Invoked when the browser service is going to be deleted
     * 
     * @param ctx ApplicationContext (not used)
     */
    public void applicationServiceDeleting(ApplicationContext ctx) {
        // This assumes applicationServiceCreated ran first, because otherwise browserControl is
        // null and this throws.
        browserControl.setDpListener(null);
        browserControl = null;
        this.ctx = null;
    }

    /**
     * A new service has been added
     * 
     * @param ref service reference
     */
    public Object addingService(ServiceReference ref) {
        // getService adds to the bundle's usage count for the service, and the returned object
        // becomes the tracked instance.
        Object service = bc.getService(ref);

        if (service instanceof KShell) {
            shell = (KShell) service;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = (FirmwareHandler) service;
        } else if (service instanceof SystemNotifications) {
            systemNotifications = (SystemNotifications) service;
        }

        return service;
    }

    /**
     * A service has been modified (nothing to do for us)
     */
    public void modifiedService(ServiceReference ref, Object inst) {
    }

    /**
     * A service has been removed; clear the matching reference
     */
    public void removedService(ServiceReference ref, Object inst) {
        // The type check looks up the service again instead of using inst, so the same instanceof
        // order decides which static field is cleared.
        Object service = bc.getService(ref);

        if (service instanceof KShell) {
            shell = null;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = null;
        } else if (service instanceof SystemNotifications) {
            systemNotifications = null;
        }
    }

    /**
     * Select browser based on a bookmark under the given index
     * 
     * @param bookmarkIndex bookmark index
     */
    public void openBookmark(int bookmarkIndex) {
        Dictionary props = new Hashtable();
        props.put("BOOKMARK_INDEX", new Integer(bookmarkIndex));
        // This relies on ctx having been set by applicationServiceCreated. The index goes under
        // "BOOKMARK_INDEX", which KWebViewGui reads from its activation properties.
        ctx.prepareApplicationGUISwitching("CP-BROWSER", -1, props).launch();
    }
}
