/*
 * OSGi bundle activator that also acts as the application factory for one application type. start
 * keeps the bundle context, opens a Logger and registers this object as an ApplicationFactory
 * service; stop unregisters it and closes the logger. start must run before stop or
 * createApplicationService, because both use fields that only start sets.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, ApplicationFactory {
	private static final String CP_ALARM = "CP-ALARM";
	private static final String[] APP_TYPES = new String[] { CP_ALARM };
	private BundleContext bc;
	
	private Logger logger;
	private ServiceRegistration applicationFactoryRegistration;
	
	@Override
	public void start(BundleContext context) throws Exception {
		this.bc = context;
		logger = new Logger(bc);
		
		// With null properties the service is registered without extra service properties.
		applicationFactoryRegistration = context.registerService(ApplicationFactory.class.getName(), this, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		applicationFactoryRegistration.unregister();
		applicationFactoryRegistration = null;
		logger.close();
		logger = null;

	}

	@Override
	public String[] getApplicationTypes() {	
		return APP_TYPES;
	}

	@Override
	public int getInstanceType(String applicationType) {
		// The same value is returned for any applicationType.
		return 1;
	}

	@Override
	public int getConfigurationPriority(String applicationType) {	
		return 1000;
	}

	@Override
	public ApplicationService createApplicationService(String applicationType,
			int appID) {		
		// Each call builds a new AlarmClockControl bound to the stored context, the requested type
		// and id, and this factory.
		return new AlarmClockControl(bc, applicationType, appID, this);
	}

}
