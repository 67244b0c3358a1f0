/*
 * Starts and stops the application manager bundle. start builds the logger and
 * ApplicationManagerImpl, and opens one service tracker whose callbacks put EventAdmin, DBManager,
 * ResourceProvider and SystemSettings into the manager or clear them. It then initializes and
 * registers the manager and builds the GUI manager and factory around it. stop tears these down in
 * roughly the reverse order. The context is kept in a static field so getFaultManager can be
 * called statically after start.
 */
package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.impl.app.guimodel.ApplicationGUIManager;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of the AppManager.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer{
    /**
     * LDAP OR filter that matches a service registered under any of the four interface names, so
     * one tracker covers all these dependencies.
     */
    private static final String FILTER =
        "(|" +
        "(objectClass=" + EventAdmin.class.getName()+ ")"  +
        "(objectClass=" + DBManager.class.getName()+ ")"  +
        "(objectClass=" + ResourceProvider.class.getName()+ ")" +
        "(objectClass=" + SystemSettings.class.getName()+ ")" +
        ")";
    
	//Traker for other services
    private ServiceTracker mainTracker;
    //Bundle context
    private static BundleContext bc;
    //Reference to  the ApplicationManagerImpl
    private ApplicationManagerImpl appManager;
    //Reference to the ApplicationGUIManager
    private ApplicationGUIManager guiManager;
    //Logger of the AppManager
    private Logger logger = null;
    //Reference to the ApplicationManager registration
    private ServiceRegistration managerReg = null;
    //Reference to the Application Factory
    private Factory shellFactory = null;
    
    /**
     * Initialize and run AppManager system.
     */
    public void start(BundleContext bc) throws Exception {
        // Assigned to the static field; getFaultManager reads it, so that method may only be
        // called after start.
        this.bc = bc;
        // Sets Logger's static log; until then Logger's static methods do not reach a log.
        logger = new Logger(bc);
        appManager = new ApplicationManagerImpl(bc);
        mainTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        // open hands services that are already registered to addingService at once, so the manager
        // can receive its dependencies before init runs.
        mainTracker.open();
        appManager.init();
        managerReg = bc.registerService(
        		ApplicationManager.class.getName(),
                appManager, null);
        guiManager =  new ApplicationGUIManager(bc, appManager);
        // The factory registers itself as an ApplicationFactory in its own constructor.
        shellFactory = new Factory(bc, appManager);
    }

    /**
     * Stop working.
     */
    public void stop(BundleContext bc) throws Exception {
    	if (guiManager != null) {
    		guiManager.close();
			guiManager = null;
		}
    	
    	if (shellFactory != null) {
    		shellFactory.close();
			shellFactory = null;
		}
    	
        if (managerReg != null) {
			managerReg.unregister();
			managerReg = null;
		}
        
        // Closing the tracker calls removedService for each tracked service, and removedService
        // uses appManager, so the manager must still be set at this point.
        if (mainTracker != null) {
			mainTracker.close ();
			mainTracker = null;
		}
        
        if (appManager != null) {
            appManager.close();
            appManager = null;
        }
        
        logger.close();
        logger = null;
    }

    /**
     * Pass a newly tracked service to the application manager.
     */
    public Object addingService(ServiceReference reference) {
        // Returning the object makes the tracker keep it and pass it back to removedService.
        Object service = bc.getService(reference);
        if(service instanceof EventAdmin) {
        	 appManager.setEventAdmin((EventAdmin)service);
        } else if(service instanceof DBManager) {
             appManager.setDB((DBManager)service);
        } else if(service instanceof ResourceProvider) {
        	appManager.setResourceProvider((ResourceProvider)service);
        } else if(service instanceof SystemSettings) {
        	appManager.setSystemSettings((SystemSettings)service);
        }
        return service;
    }

    /**
     * Remove a tracked service from the application manager.
     */
	public void removedService(ServiceReference reference, Object service) {
		 // The database is removed with unsetDB, which gets the instance; the other dependencies
		 // are just set to null.
		 if(service instanceof EventAdmin) {
	        	appManager.setEventAdmin(null);
	     } else if(service instanceof DBManager) {
	            appManager.unsetDB((DBManager)service);
	     } else if(service instanceof ResourceProvider) {
	        	appManager.setResourceProvider(null);
	     } else if(service instanceof SystemSettings) {
	        	appManager.setSystemSettings(null);
	     }
	}
	

	public void modifiedService(ServiceReference reference, Object service) {
	}

    /**
     * Get fault manager to make records for unexpected situations.
     */
	public static FaultManager getFaultManager() {
		// Looked up on every call rather than tracked; returns null while no FaultManager is
		// registered.
		ServiceReference ref = bc.getServiceReference(FaultManager.class.getName());
        if (ref == null) {
			return null;
		}
        return (FaultManager) bc.getService(ref);
	}
	
}
