/*
 * OSGi bundle activator and application factory for the single type "CP-CALIBRATE". start opens a
 * ServiceTracker that picks up the FirmwareHandler and the ApplicationManager. The handler is kept
 * for getCalibrationManager, and the manager is kept as a static KShell for the static showMessage
 * methods. createApplicationWrapper stores the wrapper that createApplication then hands to the
 * new KCalibrateAppl, so the wrapper call has to come first or the application gets null.
 */
package com.zennotec.cp.app.calibrate.impl.activator;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.calibrate.impl.CalibrateWrapper;
import com.zennotec.cp.app.calibrate.impl.KCalibrateAppl;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.firmware.CalibrationManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * LDAP filter matching services registered under either class name; each Class is loaded once
     * through loadClass and cached in the static fields declared below, which have no initializer
     * and so keep the value set here.
     */
    public static final String FILTER = "(|(objectClass="
        + (Activator.firmwareHandlerClass == null ? Activator.firmwareHandlerClass = loadClass("com.zennotec.cp.sys.firmware.FirmwareHandler") : Activator.firmwareHandlerClass).getName()
        + ")(objectClass="
        + (Activator.applicationManagerClass == null ? Activator.applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager") : Activator.applicationManagerClass).getName()
        + "))";
    
    private FirmwareHandler   handler;
    private static KShell   shell;
    private BundleContext     bc;
    private ServiceTracker    tracker;
    private CalibrateWrapper wrapper;
    
    public void start(BundleContext bc) {
        super.init(bc);
        this.bc = bc;
        try {
            // A filter syntax error is swallowed, leaving tracker unset and no services tracked.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        }
        catch (InvalidSyntaxException e) {
            ;
        }
    }

    public void stop(BundleContext bc) {
        super.destroy(bc);
        tracker.close();
        tracker = null;
        this.bc = null;
        this.handler = null;
        // shell is static, so clearing it silences showMessage for every caller.
        shell = null;
    }
    
    public String[] getApplicationTypes() {
        return new String[]{"CP-CALIBRATE"};
    }
    
    public KApplication createApplication(String applicationType, int instanceId) {
    	if ("CP-CALIBRATE".equals(applicationType)) {
			KCalibrateAppl calibrate = new KCalibrateAppl("CP-CALIBRATE", this, wrapper);
			return calibrate;
    	}
		return null;
	}
    
    public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId) {
    	// Each call replaces the stored wrapper, which later createApplication calls pass on.
    	wrapper = new CalibrateWrapper(applicationType, instanceId,  this);
    	return wrapper;
    }
    
    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        if(service instanceof FirmwareHandler) {
            handler = (FirmwareHandler)service;
        }else if(service instanceof ApplicationManager){
            // The ApplicationManager service is held as a KShell to reach showSystemMessage.
            shell = (KShell)service;
        }

        return service;
    }

    public void modifiedService(ServiceReference servicereference, Object obj) {
        ;
    }

    public void removedService(ServiceReference servicereference, Object obj) {
        // The service is fetched again only to tell which of the two kinds is leaving.
        Object service = bc.getService(servicereference);
        if(service instanceof FirmwareHandler) {
            handler = null;
        }else if(service instanceof ApplicationManager){
            shell = null;
        }
    }
    
    public CalibrationManager getCalibrationManager() {
        return (handler != null) ? handler.getCalibrationManager() : null;
    }
    
    public static void showMessage(String message) {
        // With no shell tracked, the message is dropped without notice.
        if (shell != null) {
            shell.showSystemMessage(0, message, null);
        }
    }
    
    public static void showMessage(String message, Object[] params) {
        if (shell != null) {
            shell.showSystemMessage(0, message, params);
        }
    }
    
    static Class firmwareHandlerClass;
    static Class applicationManagerClass;
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // A missing class surfaces as NoClassDefFoundError during static initialisation of
            // FILTER.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
