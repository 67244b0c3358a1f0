package com.zennotec.cp.impl.gui.calendar;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The Activator class implements BundleActivator interface and
 * ApplicationGUIFactory. It is used for starting and stopping
 * the application. Also, it can instantiate the GUI component
 * of the application.
 *
 */
public class Activator implements BundleActivator, ApplicationGUIFactory{
	/**
	 * The ServiceRegistration object used for unregistering
	 * the ApplicationGUIFactory service.
	 */
	private ServiceRegistration factoryRegistration;

    /**
     * Implementation of the BundleActivator method.
     * 
     * Starts the application by registering the ApplicationGUIFactory service.	  	 
     * 
     * @param bc the BundleContext used for registering the service
     */
	public void start(BundleContext bc) throws Exception {
		// The service is registered without properties, so consumers find this factory only by its
		// interface name; the returned registration is kept because stop needs it to withdraw the
		// service.
		factoryRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
	}

	/**
	 * Implementation of the BundleActivator method.
	 * 
	 * Stops the application by unregistering the service.
	 * 
	 * @param bc the BundleContext used for unregistering the service
	 */
	public void stop(BundleContext bc) throws Exception {		
		// Relies on start having run, since factoryRegistration is null before start and again
		// after stop.
		factoryRegistration.unregister();
		factoryRegistration = null;
	}

	/**
	 * Returns all the supported application types by this factory.
	 */
	public String[] getApplicationTypes() {
		// This type string must match the one returned by CalendarApplicationGUI.getType.
		return new String[]{"CP-CAL"};
	}

	/**
	 * Creates instance of the application GUI of the requested type.
	 */
	public ApplicationGUI createApplicationGUI(ApplicationContext context) {
		// Each call builds a new GUI with its own CalendarView; instances are not shared or
		// cached.
		return new CalendarApplicationGUI(context);
	}

	/**
	 * Creates instance of the application GUI of the requested type.
	 * The implementation is the same as the other type of the  method.
	 */
	public ApplicationGUI createApplicationGUI(ApplicationContext context, int instanceID) {
		// The instance ID is ignored, so both overloads give the same result for the same context.
		return createApplicationGUI(context);
	}
	
	/**
	 * Currently not used.
	 */
	public void applicationServiceCreated(ApplicationContext context) {
	}

	/**
	 * Currently not used.
	 */
	public void applicationServiceDeleting(ApplicationContext context) {}
}
