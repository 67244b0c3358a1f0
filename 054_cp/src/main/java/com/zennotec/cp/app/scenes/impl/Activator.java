/*
 * Bundle activator and application factory for the "CP-SCN" application type. On start it
 * subscribes to service events through one combined filter, then looks up the services already
 * present. It caches a KNX protocol communicator, the application manager, the sequence command
 * provider, the thread pool manager and every scene and sequence provider. It then registers an
 * automation event handler and initializes the factory base. The single wrapper built in
 * createApplicationWrapper is shared with that handler and handed to each application from
 * createApplication, and serviceChanged keeps the cached references current for the getters and
 * exec.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceListener {
	
	/** Application type, as referred by application configuration */
	private static final String[] APP_TYPES = { "CP-SCN" };
	/** Services listening criteria */
	private final String LDAP_FILTER = "(| " +
							"(&(objectClass="+(dpCommunicatorClass==null?
									dpCommunicatorClass=loadClass("com.zennotec.cp.sys.dpe.DPProtocolCommunicator"):dpCommunicatorClass).getName()+")" +
							"("+"communicator.type"+"=knx))" +
							"(objectClass="+(scenesProviderClass==null?
									scenesProviderClass=loadClass("com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider"):scenesProviderClass).getName()+")" +
							"(objectClass="+(sequenceProviderClass==null?
									sequenceProviderClass=loadClass("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider"):sequenceProviderClass).getName()+")" +
							"(objectClass="+(threadPoolManagerClass==null?
									threadPoolManagerClass=loadClass("com.zalnoren.util.threadpool.ThreadPoolManager"):threadPoolManagerClass).getName()+")" +
							"(objectClass="+(applicationManagerClass==null?
									applicationManagerClass=loadClass("com.zennotec.cp.app.appmodel.ApplicationManager"):applicationManagerClass).getName()+"))";
	
	/** Bundle context */
	BundleContext bc;
	/** DP protocol communicator */
	private DPProtocolCommunicator dpCom;
	/** Applications manager service */
	private ApplicationManager appManager;
	/** Thread pool manager service */
	private ThreadPoolManager tpManager;
	/** Sequence manipulator service */
	private SequenceCommandProvider seqManipulator;
	/** A vector with scenes providers of the system */
	private Vector sceneProviders = new Vector();
	/** Reference to the global wrapper */
	private ScenesWrapperAutomation wrapper;
	/** Automation state event handler, that is registered as event handler */
	private AutomationStateEventHandler eventHandler;
	/** Service registration of the event handler */
	private ServiceRegistration eventHandlerSreg;
	/** Logger service */
	private com.zennotec.cp.app.scenes.impl.Logger log;

	public void start(BundleContext bc) throws Exception {
		log = new com.zennotec.cp.app.scenes.impl.Logger(bc);
		Logger.debug("Bundle start!");
		this.bc = bc;
		// add needed listeners
		bc.addServiceListener(this, LDAP_FILTER);
		// get needed services
		ServiceReference[] refs = bc.getServiceReferences(
				(dpCommunicatorClass==null?dpCommunicatorClass=loadClass("com.zennotec.cp.sys.dpe.DPProtocolCommunicator"):dpCommunicatorClass).getName(),
				"("+"communicator.type"+"=knx)");
		// Only the first matching KNX communicator is taken; with no match dpCom stays null until
		// serviceChanged supplies one.
		if (refs!=null && refs.length>0) {
			this.dpCom = (DPProtocolCommunicator)bc.getService(refs[0]);
			Logger.debug("DP Comunicator service obtained!");
		}
		ServiceReference ref = bc.getServiceReference((applicationManagerClass==null?applicationManagerClass=loadClass("com.zennotec.cp.app.appmodel.ApplicationManager"):applicationManagerClass).getName());
		if (ref!=null) {
			this.appManager = (ApplicationManager)bc.getService(ref);
			Logger.debug("Application Manager service obtained!");
		}
		ref = bc.getServiceReference((sequenceProviderClass==null?sequenceProviderClass=
			loadClass("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider"):sequenceProviderClass).getName());
		if (ref!=null) {
			this.seqManipulator = (SequenceCommandProvider)bc.getService(ref);
			Logger.debug("Sequence Command Provider service obtained!");
		}
		refs = bc.getServiceReferences((scenesProviderClass==null?scenesProviderClass=
			loadClass("com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider"):scenesProviderClass).getName(), null);
		ScenesAndSequencesProvider ssProvider;
		// A StandardScenesProvider is inserted at index 0 and others are appended, so for
		// references [A, Std, B] the vector becomes [Std, A, B].
		if (refs!=null) {
			for (int i=0; i< refs.length; i++) {
				ssProvider = (ScenesAndSequencesProvider)bc.getService(refs[i]);
				if (ssProvider instanceof StandardScenesProvider)
					sceneProviders.insertElementAt(ssProvider, 0);
				else
					sceneProviders.add(ssProvider);
			}
			Logger.debug("Available scene providers obtained: " + refs.length);
		}
		ref = bc.getServiceReference((threadPoolManagerClass==null?threadPoolManagerClass=loadClass("com.zalnoren.util.threadpool.ThreadPoolManager"):threadPoolManagerClass).getName());
		if (ref!=null) {
			this.tpManager = (ThreadPoolManager)bc.getService(ref);
			Logger.debug("Thread Pool Manager service obtained!");
		}
		// register event handler
		registerEventHandler();
		// The factory base is initialized last, once all initially available services are cached.
		super.init(bc);
	}

	public void stop(BundleContext bc) throws Exception {
		// Detaching the handler first stops automation events from reaching the wrapper while the
		// factory is torn down.
		unregisterEventHandlers();
		super.destroy(bc);
		sceneProviders.clear();
		sceneProviders = null;
		Logger.debug("Bundle stopped, providers cleared!");
		log.close();
		this.wrapper = null;
	}

	/**
	 * Invoked to get all the supported application types by this factory
	 */
	public String[] getApplicationTypes() {
		// The shared static array itself is returned.
		return APP_TYPES;
	}

	/**
	 * Creates new application instance of given type and instance ID.
	 */
	public KApplication createApplication(String applicationType, int instanceId) {
		Logger.debug("Create application invoked!");
		// The type and instance ID are not used; every application receives the wrapper most
		// recently built by createApplicationWrapper.
		return new ApplicationFullScreenView(wrapper);
	}

	/**
	 * Creates the global wrapper for the application.
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId) {
		Logger.debug("Create application wrapper invoked!");
		// Each call replaces the stored wrapper and points the event handler at the new one.
		wrapper = new ScenesWrapperAutomation(applicationType, instanceId, this);
		eventHandler.setWrapper(wrapper);
		return wrapper;
	}
	
	public Vector getSceneProviders() {
		// Callers get the live vector, so later service events change what they see.
		return sceneProviders;
	}
	
	public DPProtocolCommunicator getDPCom() {
		return dpCom;
	}
	
	public ApplicationManager getApplicationManager() {
		return appManager;
	}
	
	public SequenceCommandProvider getSequenceCommandProvider() {
		return seqManipulator;
	}
	
	public void exec(Runnable run, String threadName) {
		// The field is copied to a local so that an unregistration clearing it between the null
		// check and the call cannot cause a NullPointerException.
		ThreadPoolManager tpManager = this.tpManager;
		if (tpManager!=null)
			tpManager.execute(run, threadName);
		else new Thread(run, threadName).start();
	}

	public void serviceChanged(ServiceEvent event) {
		Object eventService;
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
		// The instanceof chain stops at the first match, so a service implementing several of
		// these interfaces fills only one slot, checked in the order sequence, application
		// manager, communicator, scene provider, thread pool.
		case ServiceEvent.REGISTERED:
			eventService = bc.getService(ref);
			if (eventService instanceof SequenceCommandProvider) {
				seqManipulator = (SequenceCommandProvider)eventService;
				Logger.debug("Sequence Command Provider service registered!");
			} else if (eventService instanceof ApplicationManager) {
				appManager = (ApplicationManager)eventService;
				Logger.debug("Application Manager service registered!");
			} else if (eventService instanceof DPProtocolCommunicator) {
				// The first communicator is kept and later registrations are ignored; the listener
				// filter admits only KNX communicators.
				if (dpCom == null)
					dpCom = (DPProtocolCommunicator)eventService;
				Logger.debug("DP Communicator service registered!");
			} else if (eventService instanceof ScenesAndSequencesProvider) {
				ScenesAndSequencesProvider ssProvider = (ScenesAndSequencesProvider)eventService;
				// Same ordering rule as in start: the standard provider is moved to the front.
				if (ssProvider instanceof StandardScenesProvider)
					sceneProviders.insertElementAt(ssProvider, 0);
				else
					sceneProviders.add(ssProvider);
				Logger.debug("Scene provider service registered: "+ssProvider.getApplicationType());
			} else if (eventService instanceof ThreadPoolManager) {
				tpManager = (ThreadPoolManager)eventService;
				Logger.debug("ThreadPool Manager service registered!");
			}
			break;
		// Services are recognized by equality with the cached references. Event types other than
		// REGISTERED and UNREGISTERING, such as MODIFIED, are ignored.
		case ServiceEvent.UNREGISTERING:
			eventService = bc.getService(ref);
			if(eventService.equals(seqManipulator)) {
				seqManipulator = null;
				Logger.debug("Sequence Manipulator service unregistered!");
			} else if(eventService.equals(appManager)) {
				appManager = null;
				Logger.debug("ApplicationManager service unregistered!");
			} else if(eventService.equals(dpCom)) {
				dpCom = null;
				Logger.debug("DP Communicator service unregistered!");
			} else if(eventService instanceof ScenesAndSequencesProvider) {
				ScenesAndSequencesProvider ssProvider = (ScenesAndSequencesProvider)eventService;
				// Vector.remove drops only the first equal element.
				sceneProviders.remove(ssProvider);
				Logger.debug("Scene provider service unregistered: "+ssProvider.getApplicationType());
			} else if(eventService instanceof ThreadPoolManager) {
				// Any departing thread pool clears the reference, after which exec falls back to
				// plain threads.
				tpManager = null;
				Logger.debug("Thread Pool manager unregistered!");
			}
		}
	}
	
	private void registerEventHandler() {
		// Unregistering first keeps at most one handler registration alive.
		unregisterEventHandlers();
		Hashtable configProps = new Hashtable();
		// Register scene & sequence event handler
		String[] configTopic = new String[]{AutomationStateEventHandler.TOPIC};
		// "event.topics" is the standard Event Admin property that limits delivery to the listed
		// topics, here only the handler's own topic.
		configProps.put("event.topics", configTopic);
		eventHandler = new AutomationStateEventHandler(this);
		// The handler is registered under the EventHandler interface name, resolved and cached the
		// same way as the other service classes.
		eventHandlerSreg = bc.registerService((eventHandlerClass==null?eventHandlerClass=loadClass("org.osgi.service.event.EventHandler"):eventHandlerClass).getName(), eventHandler, configProps);
	}
	
	public void unregisterEventHandlers() {
		if (eventHandlerSreg!= null) {
			// The handler's wrapper is cleared before unregistering, so a delivery still in
			// progress finds no wrapper. The handler object itself stays referenced.
			eventHandler.setWrapper(null);
			eventHandlerSreg.unregister();
			eventHandlerSreg = null;
		}
	}
	
	// cached classes whose names are used for service lookups
	static Class dpCommunicatorClass;
	static Class scenesProviderClass;
	static Class sequenceProviderClass;
	static Class threadPoolManagerClass;
	static Class applicationManagerClass;
	static Class eventHandlerClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * lookup can be used inside field initializers and expressions.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
