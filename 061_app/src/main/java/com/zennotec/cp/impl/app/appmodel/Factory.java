/*
 * Application factory that registers with the framework as soon as it is constructed. It creates
 * services by type, answers priority and instance-type queries, and tracks the ShellGUI service so
 * container services can reach it. close unregisters the factory, stops tracking, closes the shell
 * and drops the manager that CPShellService reads.
 */
package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Definitions of factory for creating application instances.
 */
public class Factory implements ApplicationFactory, ServiceTrackerCustomizer{
    /**
     * getApplicationTypes returns this array itself, not a copy.
     */
    private static final String[] TYPES = new String [] {CPSysContService.CP_SYS_CONT, CPContService.CP_CONT, CPShellService.CP_SHELL};
    private static final String FILTER = 
    	"(objectClass=" + ShellGUI.class.getName()+ ")"; 
    
    /**
     * Values returned by getConfigurationPriority; any type not listed gets 1000.
     */
    private static int SHELL_CONFIG_PRIORITY = 30;
	private static int SYS_CONT_CONFIG_PRIORITY = 20;
	private static int CONT_CONFIG_PRIORITY = 20;
    
    private BundleContext bc;
    private ServiceRegistration reg;
	private CPShellService shellService;
	private ApplicationManagerImpl appManager;
	private ServiceTracker tracker;
	private ShellGUI shellGUI;
    
    /**
     * Constructor.
     * @param bc - context of the bundle
     * @param appManager - reference to ApplicationManagerImpl service
     */
    public Factory (BundleContext bc, ApplicationManagerImpl appManager) {
    	this.bc = bc;
    	this.appManager = appManager;
    	register();
	}
    
    /**
     * Close the factory.
     */
    protected void close() {
    	unregister();
    	if (shellService != null) {
			shellService.close();
			shellService = null;
		}
    	appManager = null;
	}
    
    /**
     * Get application manager implementation service.
     * @return - ApplicationManagerImpl service
     */
    protected ApplicationManagerImpl getApplicationManagerImpl(){
    	return appManager;
    }

    /**
     * Get application service implementation.
     */
    public ApplicationService createApplicationService(String appType, int appId) {
    	// appType must not be null. Every other type, unknown ones included, gives a new
    	// CPContService with the given id; for the shell and system container appId is ignored.
    	if (appType.equals(CPShellService.CP_SHELL)) {
    		if (shellService == null) {
				// Created on first request and then reused, so every shell request returns the
				// same object until close.
				shellService = new CPShellService(this);
			}
    		return shellService;
		} else if(appType.equals(CPSysContService.CP_SYS_CONT)) {
			return new CPSysContService(this);
		} else {
    		return new CPContService(appId, this);
    	}
        
    }

    /**
     * Get array of types of application services.
     */
    public String[] getApplicationTypes() {
        return TYPES;
    }
    
    /**
     * Get configuration priority for type of application service. 
     */
	public int getConfigurationPriority(String paramString) {
		if (paramString.equals(CPShellService.CP_SHELL)) {
			return SHELL_CONFIG_PRIORITY;
		} else if (paramString.equals(CPSysContService.CP_SYS_CONT)) {
			return SYS_CONT_CONFIG_PRIORITY;
		} else if (paramString.equals(CPContService.CP_CONT)) {
			return CONT_CONFIG_PRIORITY;
		} else {
			return 1000;
		}
	}
	
	/**
	 * Get type of application instance for specific application service.
	 */
	public int getInstanceType(String paramString) {
		// Example: CP-SHELL and CP-SYS-CONT give 0, while CP-CONT or any unknown type gives 2.
		if (paramString.equals(CPShellService.CP_SHELL)){
			return 0;
		} else if (paramString.equals(CPSysContService.CP_SYS_CONT)){
			return 0;
		} else {
			return 2;
		}
	}
	
	
    /**
     * Register factory for creating applications.
     */
    private void register() {
		// The factory is registered before the tracker opens. Any exception from creating or
		// opening the tracker is caught and ignored, and getShellGUI then stays null.
		reg = bc.registerService(
            	ApplicationFactory.class.getName(), this, null);
    	try {
           	tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        } catch (Exception e) {}
	}
    
    /**
     * Unregister factory for creating applications.
     */
	private void unregister() {
		if (tracker != null) {
        	// Closing the tracker runs removedService for the tracked ShellGUI, which clears
        	// shellGUI.
        	tracker.close();
        	tracker = null;
        }
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}
	
	/**
	 * Get shell GUI.
	 * @return implementation of the ShellGUI service
	 */
	public ShellGUI getShellGUI() {
		// Null while no ShellGUI service is tracked; CPContService checks for null before using
		// it.
		return shellGUI;
	}

	
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
        if(service instanceof ShellGUI) {
        	// If several ShellGUI services are registered, the field holds the one added most
        	// recently.
        	shellGUI = (ShellGUI)service;
        } 
        return service;
	}
	
	public void modifiedService(ServiceReference reference, Object arg1) {
		
	}
	
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ShellGUI) {
			shellGUI = null;
		}
		
	}
}
