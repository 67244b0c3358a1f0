/*
 * Runs as the OSGi bundle activator and registers itself as the application factory for one
 * application type. On start it looks up the atmel, timer, firmware, application manager and
 * sequence command provider services that are already registered. It then listens for those same
 * interfaces to register or unregister and updates its fields to match. The SSWrapper made by
 * createApplicationService reads the services through the getters. The wrapper's logic is created
 * once both a wrapper and an ApplicationManager exist, and disposed when that manager unregisters.
 */
package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Screen saver bundle activator and application factory. It tracks the
 * services the screen saver depends on and hands them to the wrapper.
 * 
 */
public class Activator implements ApplicationFactory, BundleActivator, ServiceListener {

	/**
	 * Returned as is by getApplicationTypes; with one entry, this factory serves exactly one type.
	 */
	private static final String[] APP_TYPES = new String[]{"CP-SCR"};
	
	/**
	 * Static, set in start and cleared in stop; serviceChanged and sendSSEvent dereference it, so
	 * they work only between those two calls.
	 */
	static BundleContext bc;
	private Timer timer=null;
	private SequenceCommandProvider scProvider;
	private AtmelHandler atmel=null;
	/**
	 * The single live wrapper. createApplicationService replaces it, and wrapperDisposed and stop
	 * clear it.
	 */
	private SSWrapper wrapper;
	private FirmwareHandler firmware;
	private FSMountManager fsManager;
	private ApplicationManager shell;
	private Logger logger=null;

	private ServiceRegistration factoryRegistration;


	/**
	 * An OR filter over the five interfaces. FSMountManager is not in it because it is always read
	 * from the FirmwareHandler.
	 */
	private static final String FILTER = 
			"(|(objectClass="+AtmelHandler.class.getName()+")"
		+"(objectClass="+Timer.class.getName()+")"
		+"(objectClass="+FirmwareHandler.class.getName()+")"
		+"(objectClass="+ApplicationManager.class.getName()+")"
		+"(objectClass="+SequenceCommandProvider.class.getName()+")"
		+")";
	
	
	
	public Activator() {
		super();
	}
	
	
	
	
	public void start(BundleContext context) {
		bc = context;
		// The logger is built before any lookup so that the Logger.error call below has a log to
		// write to.
		logger=new Logger(bc);
		ServiceReference ref=context.getServiceReference(AtmelHandler.class.getName());
		atmel=ref==null?null:(AtmelHandler) context.getService(ref);
		ref=context.getServiceReference(Timer.class.getName());
		timer=ref==null?null:(Timer) context.getService(ref);
		ref=context.getServiceReference(FirmwareHandler.class.getName());
		firmware=ref==null?null:(FirmwareHandler) context.getService(ref);
		// If firmware is present at start, its mount manager is read right away.
		fsManager=firmware==null?null:firmware.getFSMountManager();
		ref=context.getServiceReference(ApplicationManager.class.getName());
		shell=ref==null?null:(ApplicationManager) context.getService(ref);
		ref=context.getServiceReference(SequenceCommandProvider.class.getName());
		scProvider=ref==null?null:(SequenceCommandProvider) context.getService(ref);
		// The factory is registered only after all services are fetched, so a wrapper created
		// from here on can already read them.
		factoryRegistration=context.registerService(ApplicationFactory.class.getName(), this, null);

		try {
			context.addServiceListener(this, FILTER);
		} catch (InvalidSyntaxException e) {
			// On failure the bundle keeps running but only has the services found during start.
			Logger.error("", e);
		}
	}
	
	
	
	/**
	 * Package-private callback that drops the reference. The next createApplicationService then
	 * makes a new wrapper without calling stopApp on the old one.
	 */
	void wrapperDisposed() {
		wrapper=null;
	}
	
	public void stop(BundleContext context) {
		if (wrapper!=null) {
			// The wrapper is stopped while the service fields are still set.
			wrapper.stopApp();
		}
		shell=null;
		fsManager=null;
		firmware=null;
		timer=null;
		// Relies on start having registered the factory; after this no new wrapper can be
		// requested.
		factoryRegistration.unregister();
		atmel=null;
		wrapper=null;
		logger.close();
		logger=null;
		bc=null;
	}
	




	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		return APP_TYPES;
	}





	/**
	 * The screen saver is always present.
	 */
	public int getInstanceType(String applicationType) {
		return INSTANCE_TYPE_ALWAYS_PRESENT;
	}



	public int getConfigurationPriority(String applicationType) {
		return 1000;
	}



	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplicationService(java.lang.String, int)
	 */
	public ApplicationService createApplicationService(String applicationType,
			int instanceId) {
		// Keeps one instance: an existing wrapper is stopped before it is replaced.
		if (wrapper!=null) {
			wrapper.stopApp();
		}
		wrapper=new SSWrapper(applicationType, instanceId, this);
		// Logic is built now if the shell is already there; otherwise it is built when the
		// shell comes.
		if (shell!=null) {
			createLogic();
		}
		return wrapper;
	}

	
	
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
		int type=event.getType();
		Object eventService;
		// Event types other than REGISTERED and UNREGISTERING, such as MODIFIED, fall through and
		// are ignored.
		switch (type) {
			case ServiceEvent.REGISTERED:
				// The instanceof checks are separate ifs, so one object that implements several of
				// the interfaces fills each matching field.
				eventService=bc.getService(event.getServiceReference());
				if (eventService instanceof AtmelHandler) {
					atmel=(AtmelHandler) eventService;				
				}
				if (eventService instanceof Timer) {
					timer=(Timer) eventService;				
				}
				if (eventService instanceof FirmwareHandler) {
					firmware=(FirmwareHandler) eventService;	
					fsManager=firmware.getFSMountManager();
				}
				if (eventService instanceof ApplicationManager) {
					shell=(ApplicationManager) eventService;				
					// Also runs when a second ApplicationManager registers, so the wrapper's
					// createLogic can be called more than once.
					createLogic();
				}
				if (eventService instanceof SequenceCommandProvider) {
					scProvider=(SequenceCommandProvider) eventService;				
				}
				break;
				
			case ServiceEvent.UNREGISTERING:
				eventService=bc.getService(event.getServiceReference());
				// Atmel, timer and shell are matched by identity, so an unrelated instance
				// unregistering leaves the field as it is. FirmwareHandler and
				// SequenceCommandProvider are matched by type, so any such service unregistering
				// clears the field.
				if (eventService==atmel) {
					atmel=null;				
				}
				if (eventService==timer) {
					timer=null;				
				}
				if (eventService instanceof FirmwareHandler) {
					firmware=null;				
					fsManager=null;
				}
				if (eventService==shell) {
					// disposeLogic runs before shell is cleared.
					disposeLogic(); 
					shell=null;
				}
				if (eventService instanceof SequenceCommandProvider) {
					scProvider=null;				
				}
				break;
		}
	}



	
	private void createLogic() {
		// Reads the field once into a local, so the null check and the call use the same object
		// even if wrapper changes in between.
		SSWrapper wrapper=this.wrapper;
		if (wrapper!=null) {
			wrapper.createLogic();
		}
	}




	private void disposeLogic() {
		SSWrapper wrapper=this.wrapper;
		if (wrapper!=null) {
			wrapper.disposeLogic();
		}
	}

	
	
	/**
	 * These getters return the current field, which is null while the matching service is absent.
	 */
	public AtmelHandler getAtmelHandler() {
		return atmel;
	}




	public Timer getTimer() {
		return timer;
	}




	public FSMountManager getFSManager() {
		return fsManager;
	}
	
	
	
	public FirmwareHandler getFirmware() {
		return firmware;
	}




	public ApplicationManager getShell() {
		return shell;
	}



	public SequenceCommandProvider getSCommandProvider() {
		return scProvider;
	}

	
	/**
	 * Posts the started state asynchronously under a fixed topic, as a Boolean property. If no
	 * EventAdmin is registered, nothing is sent.
	 */
	public void sendSSEvent(boolean state) {
		ServiceReference refs=bc.getServiceReference(EventAdmin.class.getName());
		if (refs!=null) {
			EventAdmin ea = (EventAdmin)bc.getService(refs);
			Hashtable props=new Hashtable();
			String topic = "bje/cp/screensaver/started";
			String property = "bje.cp.screensaver.started";
			props.put(property, state?Boolean.TRUE:Boolean.FALSE);
			Event e = new Event(topic, props);
			ea.postEvent(e);
			// Releases the use taken by getService above.
			bc.ungetService(refs);
		}


	}


}
