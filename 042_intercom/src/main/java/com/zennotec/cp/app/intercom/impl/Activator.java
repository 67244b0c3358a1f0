package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.intercom.IntercomManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator
	extends AbstractApplicationFactory		
	implements BundleActivator, ServiceTrackerCustomizer
{
	private static BundleContext bc;
	/**
	 * Filter that matches either the thread pool or the application manager service, so one
	 * tracker follows both; addingService tells them apart by type.
	 */
	private static final String FILTER = "(|(objectClass=" + ThreadPoolManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + "="
	+ ApplicationManager.class.getName() + "))";

	/**
	 * Runs the intercom engine with the configuration of the CP-INTCOM application.
	 */
	static IntercomManager intercomManager = new IntercomManager();
	
	/**
	 * Static so exec and getApplication can be called without an Activator instance. The tracker
	 * callbacks set and clear these fields, so they can be null whenever the services are absent.
	 */
	private static ThreadPoolManager threadPool;	
	private static ApplicationManager shell;
	
	private Logger logger;
	
	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplicationService(java.lang.String, int)
	 */
	public ApplicationService createApplicationService(String type, int instanceNumber) {
		//there is only one intercom app type; its engine starts with the first configuration
		//and takes each change, as the wrapper did
		return new ApplicationService(type, instanceNumber, this) {
			protected void configurationInitted() {
				if (intercomManager.intercom == null) {
					intercomManager.activate(bc, root);
				} else {
					intercomManager.intercom.configurationUpdated(root);
				}
				intercomManager.intercom.setAvailable(getBoolean("STANDBY", false));
			}

			public void stopApp() {
				intercomManager.deactivate();
				super.stopApp();
			}

			public StateNode getState() {
				return null;
			}

			public void handleRequest(int datapointID, Object value) {
			}
		};
	}

	public int getInstanceType(String type) {
		return INSTANCE_TYPE_SINGLETON;
	}

	public String getServicesFilter() {
		return FILTER;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		return new String[] {"CP-INTCOM"};
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
		// Stored before the tracker opens, because opening may call addingService at once and that
		// method uses bc.
		Activator.bc = bc;
		logger = new Logger(bc);
		
		super.start(bc);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
		// Application-factory teardown closes the tracker after unregistering the factory.
		super.stop(bc);
		intercomManager.deactivate();
		
		if (logger != null) {
			logger.close();
			logger = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference serviceReference) {
		Object service = bc.getService(serviceReference);
		if (service instanceof ThreadPoolManager) {
			threadPool = (ThreadPoolManager) service;
		} 
		else if (service instanceof ApplicationManager) {
			shell = (ApplicationManager) service;
		}
		
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference serviceReference, Object obj) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference serviceReference, Object obj) {
		if (obj instanceof ThreadPoolManager) {
			threadPool = null;
		}
		else if (obj instanceof ApplicationManager) {
			shell = null;
		}
	}

	/**
	 * Executes a job using either thread pool if the service exists
	 * or just creates a new thread and runs it
	 * 
	 * @param job the job to be performed
	 * @param name the name to be given to this thread or thread in the pool
	 * 
	 */
	public static void exec(Runnable job, String name) {
		// Copied into a local so a concurrent removedService cannot null the field between the
		// check and the execute call.
		ThreadPoolManager localThreadPool = threadPool;
		if (localThreadPool != null) {
			localThreadPool.execute(job, name);
		}
		else {
			// Fallback when no pool is tracked: each job gets its own new thread with the given
			// name.
			new Thread(job, name).start();
		}
	}

	/**
	 * Loads application instance with given application type and instance id
	 * 
	 * @param type
	 * @param id
	 * @return
	 * 
	 */
	public static ApplicationService getApplication(String type, int id) {
		// Returns null while the application manager is not tracked.
		return (shell != null) ? shell.getApplication(type, id) : null;
	}
	
	
	/**
	 * INcoming phone call event sending
	 * 
	 */
	public static void sendIncomingPhoneCallEvent() {
		// Looked up on every call; if no EventAdmin is registered, no event is sent and nothing is
		// reported.
		ServiceReference servRef = bc.getServiceReference(EventAdmin.class.getName());
		if (servRef != null) {
			EventAdmin ea = (EventAdmin) bc.getService(servRef);
			
			Hashtable props = new Hashtable();
            props.put("application.type", "CP-INTCOM");
            
            Event event = new Event("bje/cp/phone/incomingcall", props);
			// postEvent delivers asynchronously, so the service can be released right after.
			ea.postEvent(event);
			bc.ungetService(servRef);
		}
	}
}
