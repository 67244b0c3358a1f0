/*
 * Acts as the OSGi bundle activator and application factory for the "CP-IMPORT" and "CP-EXPORT"
 * applications. On start it opens a service tracker whose callbacks keep the Atmel, firmware,
 * configuration and shell services in fields. CControl reads those fields through the getters
 * while it works. createApplicationWrapper must run before createApplication, because the new view
 * is handed the control stored by the wrapper call. The view is then registered as the event
 * handler for the configuration topic. The dialog helpers pass messages to the tracked shell and
 * do nothing while it is absent.
 */
package com.zennotec.cp.app.commissioning.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator,
        ServiceTrackerCustomizer {
    /**
     * LDAP filter of the form (|(objectClass=A)(objectClass=B)...) that matches a service
     * published under any of the four interfaces. Each class is loaded once into its static field.
     * Those fields are declared later but have no initializers, so the values set here survive
     * static initialization; giving them "= null" would clear them again.
     */
    private static final String FILTER = "(|(objectClass="
            + (Activator.atmelHandlerClass == null ? (atmelHandlerClass = loadClass("com.zennotec.cp.sys.atmel.AtmelHandler")) : Activator.atmelHandlerClass).getName() + ')'
            + '(' + Constants.OBJECTCLASS + '='
            + (Activator.configManagerClass == null ? (configManagerClass = loadClass("com.zennotec.cp.sys.config.CPConfigManager")) : Activator.configManagerClass).getName()
            + ')'
            + '(' + Constants.OBJECTCLASS + '='
            + (Activator.applicationManagerClass == null ? (applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")) : Activator.applicationManagerClass).getName()
            + ')'
            + '(' + Constants.OBJECTCLASS + '='
            + (Activator.firmwareHandlerClass == null ? (firmwareHandlerClass = loadClass("com.zennotec.cp.sys.firmware.FirmwareHandler")) : Activator.firmwareHandlerClass).getName()
            + ')'
            + ')';

    private BundleContext bc;
    private Logger logger;
    private ServiceTracker tracker;

    /**
     * Set by createApplicationWrapper and read by createApplication and stop; it holds only the
     * most recently created wrapper.
     */
    private CControl control;
    private CPConfigManager configManager;
    private AtmelHandler atmelHandler;
    private FirmwareHandler firmwareHandler;
    private KShell shell;
    /**
     * Registration of the current view as event handler, kept so that a newer view, deactivate or
     * stop can unregister it.
     */
    private ServiceRegistration configEventHandlerReg;

    /**
     * Caches for loadClass results, filled while FILTER is built or on the first
     * createApplication.
     */
    static Class atmelHandlerClass;
    static Class configManagerClass;
    static Class applicationManagerClass;
    static Class firmwareHandlerClass;
    static Class eventHandlerClass;

    public void start(final BundleContext bc) {
        try {
            // bc is stored before the tracker opens, because opening may call addingService at
            // once and that method needs bc to fetch the service.
            this.bc = bc;
            logger = new Logger(bc);

            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();

            // Any exception in these steps, including a bad filter, is logged and swallowed, so
            // start returns normally.
            super.init(bc);
        } catch (Exception e) {
            Logger.error("Cannot start First commissioning", e);
        }
    }


    public void stop(final BundleContext bc) {
        // super.destroy runs first, then the wrapper, tracker and event handler registration are
        // released. The tracker and registration fields are set to null after release so a later
        // release skips them.
        super.destroy(bc);

        if (control != null) {
            control.destroy();
        }
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        if (configEventHandlerReg != null) {
            configEventHandlerReg.unregister();
            configEventHandlerReg = null;
        }
        logger.close();
        logger = null;
        this.bc = null;
    }

    public String[] getApplicationTypes() {
        return new String[] {"CP-IMPORT", "CP-EXPORT"};
    }

    /**
     * Returns null for any other type. It needs control to be set by an earlier
     * createApplicationWrapper call, because the view and control are linked to each other here
     * through setView.
     */
    public KApplication createApplication(final String applicationType, final int instanceId) {
        if (!"CP-IMPORT".equals(applicationType) &&
                !"CP-EXPORT".equals(applicationType)) {
            return null;
        }
        Logger.debug("CREATE NEW Commissioning APP id:" + instanceId);
        CScreenView view = new CScreenView(this, applicationType, instanceId, control);
        control.setView(view);

        //register OSGi service.
        String[] configTopic = new String[]{"com/zennotec/config/CP-FILE"};
        // EVENT_TOPIC holds an array with the single topic string, so the registered view receives
        // only events on that topic.
        Hashtable configProps = new Hashtable(2);
        configProps.put(EventConstants.EVENT_TOPIC, configTopic);
        // Only one view is registered at a time: the earlier view's registration is dropped before
        // the new one is added.
        if (configEventHandlerReg != null) {
            configEventHandlerReg.unregister();
        }
        // The view itself becomes the EventHandler for the "com/zennotec/config/CP-FILE" topic.
        configEventHandlerReg = bc.registerService((eventHandlerClass == null ?
                (eventHandlerClass = loadClass("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(),
                view, configProps);

        return view;
    }

    /**
     * Each call creates a new CControl and overwrites control, so the next createApplication pairs
     * its view with this wrapper.
     */
    public ApplicationWrapper createApplicationWrapper(final String applicationType, final int instanceId) {
        if (!"CP-IMPORT".equals(applicationType) &&
                !"CP-EXPORT".equals(applicationType)) {
            return null;
        }

        control = new CControl(applicationType, instanceId, this);
        return control;
    }

    /**
     * The service is fetched through bc and sorted by interface. The checks run in order, so a
     * service that implements several of these interfaces fills only the first matching field. The
     * returned object is what the tracker later passes to removedService.
     */
    public Object addingService(final ServiceReference reference) {
        Object service = bc.getService(reference);
        if (service instanceof AtmelHandler) {
            atmelHandler = (AtmelHandler)service;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = (FirmwareHandler)service;
        } else if (service instanceof CPConfigManager) {
            configManager = (CPConfigManager)service;
        } else if (service instanceof ApplicationManager) {
            // The application manager service is stored as a KShell; getFileBrowserApp casts it
            // back to ApplicationManager.
            shell = (KShell)service;
        }
        return service;
    }

    public void modifiedService(final ServiceReference reference, final Object service) {
    }

    /**
     * Uses the same order of checks as addingService, so it clears the same field that was set.
     */
    public void removedService(final ServiceReference reference, final Object service) {
        if (service instanceof AtmelHandler) {
            atmelHandler = null;
        } else if (service instanceof FirmwareHandler) {
            firmwareHandler = null;
        } else if (service instanceof CPConfigManager) {
            configManager = null;
        } else if (service instanceof ApplicationManager) {
            shell = null;
        }
    }

    /**
     * These getters return null while the matching service is not tracked; the CControl callers
     * check for that before use.
     */
    public AtmelHandler getAtmelHandler() {
        return atmelHandler;
    }

    public FirmwareHandler getFirmwareHandler() {
        return firmwareHandler;
    }

    public CPConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * to get the KApplication for the file browser app "CP-FILE"
     *
     */
    public KApplication getFileBrowserApp() {
        // Needs the shell service: with shell null the cast yields null and the call throws
        // NullPointerException. It passes -1 as the instance id.
        return ((ApplicationManager)shell).getApplication("CP-FILE", -1);
    }

    /**
     * to show the warning dialog, displaying the error string, based on the shell service KShell.
     *
     */

    public void showWarningDialog(String error, int code) {
        // A code of -1 means no parameter; any other code is boxed as the single message
        // parameter, so code 7 gives params {7}. The dialog helpers below differ only in the
        // message kind number they pass.
        if (shell != null) {
            Object[] params = null;
            if (code != -1) {
                params = new Object[] { new Integer(code) };
            }
            shell.showSystemMessage(2, error, params);
        }
    }

    /**
     * to show the error dialog, displaying the error string, based on the shell service KShell.
     *
     */
    public void showErrorDialog(String error, int code) {
        if (shell != null) {
            Object[] params = null;
            if (code != -1) {
                params = new Object[] { new Integer(code) };
            }
            shell.showSystemMessage(3, error, params);
        }
    }

    /**
     * to show the note dialog without buttons, displaying the message string, based on the shell service KShell.
     *
     */
    public DialogInfo showNoteNoButtonDialog(String string) {
        // The returned DialogInfo lets the caller hide the note later; it is null when no shell is
        // tracked.
        if (shell != null) {
            return shell.showSystemMessage(4, string, null);
        }
        return null;
    }

    /**
     * to show the error dialog, displaying the error string and auto closure, based on the shell service KShell.
     *
     */
    public DialogInfo showErrorNoButtonDialog(String error, int code) {
        if (shell != null) {
            Object[] params = null;
            if (code != -1) {
                params = new Object[] { new Integer(code) };
            } 
            return shell.showSystemMessage(6, error, params);
        }
        return null;
    }

    /**
     * to show the warning dialog, displaying the error string and auto closure, based on the shell service KShell.
     *
     */
    public DialogInfo showWarningNoButtonDialog(String error, int code) {
        if (shell != null) {
            Object[] params = null;
            if (code != -1) {
                params = new Object[] { new Integer(code) };
            }
            return ((KShell)shell).showSystemMessage(5, error, params);
        }
        return null;
    }

    /**
     * to show the note dialog, displaying the message string, based on the shell service KShell.
     *
     */
    public void showNoteDialog(String string) {
        if (shell != null) {
            shell.showSystemMessage(0, string, null);
        }
    }

    /**
     * unregister the EventHandler service which is responsible for receiving the cp import initiated event.
     * This is called by CControl::deactivate.
     *
     */
    public void unregisterConfigEventHandler() {
        // The field is cleared so that stop or a later createApplication does not unregister the
        // same registration again.
        if (configEventHandlerReg != null) {
            configEventHandlerReg.unregister();
            configEventHandlerReg = null;
        }
    }

    /**
     * ClassNotFoundException is rethrown as NoClassDefFoundError, an Error. A class missing while
     * FILTER is built therefore fails loading of Activator itself, and the catch of Exception in
     * start does not handle it.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
