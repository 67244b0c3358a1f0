package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.scenes.ScenesApplication;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Creates scenes application.
 */
public class ScenesApplicationFactory extends AbstractApplicationFactory {
	
	/**
	 * Filters knx DPProtocolCommunicator services OR 
	 * ScenesAndSequencesProvider services OR
	 * SequenceCommandProvider services OR
	 * ThreadPoolManager services OR
	 * ApplicationManager services.
	 */
    private static final String FILTER = "(| (&(objectClass="
		    + DPProtocolCommunicator.class.getName() + ")" 
		    +"("+ "communicator.type" +"=knx))"+
        		"(" + Constants.OBJECTCLASS + "=" 
		    	+ ScenesAndSequencesProvider.class.getName() + ")" +
        		"(" + Constants.OBJECTCLASS + "="
		    	+ SequenceCommandProvider.class.getName() + ")" +
        		"(" + Constants.OBJECTCLASS + "="
		    	+ ThreadPoolManager.class.getName() + ")" +
		    	"(" + Constants.OBJECTCLASS + "="
		    	+ ApplicationManager.class.getName() + "))";
		    	

	/**
	 * Each service slot keeps only the first instance tracked; later ones of the same type are
	 * released in addingService.
	 */
	private DPProtocolCommunicator dpCommunicator;
	private ApplicationManager appManager;
	private ThreadPoolManager threadPool;
	private SequenceCommandProvider seqManipulator;
	private List sceneProviders;
	
	/**
	 * The event handler that receive automation's sequence events.
	 */
	private AutomationStateEventHandler eventHandler;
	
	/**
	 * The automation's event handler service registration
	 */
	private ServiceRegistration eventHandlerSreg;
	
	/**
	 * Used to print out debug info.
	 */
	private Logger logger;

	/**
	 * The bundle context must be set before registering the handler, which uses it; the handler
	 * must exist before tracking starts, since createApplicationService calls into it.
	 */
	public void start(BundleContext bc) throws Exception {
		super.bc = bc;
		logger = new Logger(bc);
		sceneProviders = new ArrayList(3);
		registerEventHandler();
		super.start(bc);
	}
	
	
	public void stop(BundleContext bc) throws Exception {
		// Tracking stops first so removedService runs while the handler and logger still exist.
		super.stop(bc);
		unregisterEventHandlers();
		// Closing clears the static log, so later static logging calls do nothing.
		logger.close();
	}
	
	
	/**
	 * Returns the application types informed by this factory 
	 * (supported application types). 
	 * For now it is only scenes types (ScenesApplication.TYPE). 
	 * 
	 * @return the application types informed by this factory.
	 */
	public String[] getApplicationTypes() {
		return new String[] {ScenesApplication.TYPE};
	}

	/**
	 * Returns instance type. For the scenes it is always the same type.
	 * 
	 * @param applicationType the application type
	 * @return application instance type.
	 */
	public int getInstanceType(String applicationType) {
		// Every application type served here maps to instance type 1.
		return 1;
	}

	/**
	 * Creates applicaton for the scenes application type.
	 * 
	 * @param applicationType the application type
	 * @param applicationInstId the application instance identifier.
	 * @return the scenes application service.
	 */
	public ApplicationService createApplicationService(
			String applicationType, int applicationInstId) {
		if (ScenesApplication.TYPE.equals(applicationType)) {
			Logger.debug("Create Scenes application invoked!");
			ScenesApplicationImpl scenesApplication = new ScenesApplicationImpl(
					applicationType, applicationInstId, this);
			// Only the latest created instance gets automation events; an earlier one stops
			// receiving them.
			eventHandler.setScenesApplication(scenesApplication);
			return scenesApplication;
		}
		return null;
	}
	
	/**
	 * Removes the scenes appl. instance from the event handler,
	 * so that the automation events are no more handled.
	 */
	void removeService() {
		eventHandler.setScenesApplication(null);
	}


	/**
	 * Handles the services for the uses by ScnApplication.
	 * 
	 * @param servRef the service reference to be added.
	 * @return the service object which is an instance of 
	 * 			{@link ScenesAndSequencesProvider} or
	 *  		{@link ThreadPoolManager} or
	 * 			{@link DPProtocolCommunicator} or
	 * 			{@link ApplicationManager} or
	 * 			{@link SequenceCommandProvider}, null otherwise.
	 */
	public Object addingService(ServiceReference servRef) {
		Object service = super.bc.getService(servRef);
		boolean needed = false;

		// Not else-if: one object implementing several interfaces can fill several slots at once.
		if (service instanceof ThreadPoolManager && threadPool == null) {
			Logger.debug("ThreadPoolManager service obtained!");
			threadPool = (ThreadPoolManager)service;
			needed = true;
		}
		if (service instanceof DPProtocolCommunicator && dpCommunicator == null) {
			Logger.debug("DPProtocolCommunicator service obtained!");
			dpCommunicator = (DPProtocolCommunicator)service;
			needed = true;
		}
		if (service instanceof ApplicationManager && appManager == null) {
			Logger.debug("ApplicationManager service obtained!");
			appManager = (ApplicationManager)service;
			needed = true;
		}
		if (service instanceof SequenceCommandProvider && seqManipulator == null) {
			Logger.debug("SequenceCommandProvider service obtained!");
			seqManipulator = (SequenceCommandProvider)service;
			needed = true;
		}
		if (service instanceof ScenesAndSequencesProvider) {
			// Standard scene providers go to the front, so index 0 is the standard provider when
			// one is present.
			if (service instanceof StandardScenesProvider) {
				sceneProviders.add(0, service);
			} else {
				sceneProviders.add(service);
			}
			Logger.debug("ScenesAndSequencesProvider service obtained! Count = " 
												+ sceneProviders.size());
			needed = true;
		}
		// Services that fill no slot are released at once and null is returned.
		if (!needed) {
			super.bc.ungetService(servRef);
			service = null;
		}
		return service;
	}

	public void modifiedService(ServiceReference servRef, Object service) {
	}

	/**
	 * Removes service from the manager and releases it.
	 */
	public void removedService(ServiceReference servRef, Object service) {
		if (service == threadPool) {
			this.threadPool = null;
		}
		if (service == dpCommunicator) {
			this.dpCommunicator = null;
		}
		if (service == appManager) {
			this.appManager = null;
		}
		if (service == seqManipulator) {
			this.seqManipulator = null;
		}
		if (service instanceof ScenesAndSequencesProvider) {
			sceneProviders.remove(service);
		}
		
		// Every tracked service is released here, whichever slot it filled.
		super.bc.ungetService(servRef);
	}

	public String getServicesFilter() {
		return FILTER;
	}
	

	/**
	 * execute command from the thread pool
	 * If threadPool is null, run the command from the current thread.
	 * 
	 * @param job job to be executed
	 * @param threadName name of the thread
	 */
	void exec(Runnable job, String threadName) {
		if (threadPool != null) {
			// Priority 3 in the thread pool; without a pool the job runs on the caller's thread
			// and blocks it.
			threadPool.execute(job, 3, threadName);
		} else {
			if (Logger.isDebugOn()) {
			    Logger.debug(" Can not execute '" + threadName 
			    				+ "'. ThreadPoolManager is null.");
			}
			job.run();
		}
	}
	
	/**
	 * Returns list containing {@link ScenesAndSequencesProvider} instances.
	 * 
	 * @return list with scene providers
	 */
	public List getSceneProviders() {
		// The live list is returned, so callers see providers added or removed later.
		return sceneProviders;
	}
	
	/**
	 * Getter.
	 * 
	 * @return the data point protocol service
	 */
	public DPProtocolCommunicator getDPCommunicator() {
		return dpCommunicator;
	}
	
	
	/**
	 * Getter.
	 * 
	 * @return the application manager service
	 */
	public ApplicationManager getApplicationManager() {
		return appManager;
	}
	
	/**
	 * Getter.
	 * 
	 * @return the sequences manipulator service
	 */
	public SequenceCommandProvider getSequenceCommandProvider() {
		return seqManipulator;
	}
	
	BundleContext getBundleContext() {
		return super.bc;
	}
	
	
	/**
	 * Crates and registers handler to the automation events.
	 * 
	 */
	private void registerEventHandler() {
		// Clears any earlier registration so a repeated start does not leave two handlers
		// registered.
		unregisterEventHandlers();
		
		Hashtable configProps = new Hashtable();
		String[] configTopic = new String[] { AutomationStateEventHandler.TOPIC };
        // Only the sequence-state topic is subscribed; no event filter is set.
        configProps.put(EventConstants.EVENT_TOPIC, configTopic);
        
        eventHandler = new AutomationStateEventHandler(this);
        eventHandlerSreg = super.bc.registerService(
        		EventHandler.class.getName(),
        		eventHandler, configProps);
	}
	
	
	/**
	 * Unregister the event handler services for automation events.
	 */
	public void unregisterEventHandlers() {
		if (eventHandlerSreg != null) {
			// Detaches the application first so no event is handled while unregistering.
			eventHandler.setScenesApplication(null);
			eventHandlerSreg.unregister();
			eventHandlerSreg = null;
		}
	}
}
