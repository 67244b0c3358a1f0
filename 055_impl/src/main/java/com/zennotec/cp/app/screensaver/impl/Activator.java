package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.ScreenSaverListener;
import com.zennotec.cp.app.shell.KShell;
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
public class Activator extends ApplicationFactory implements BundleActivator, ServiceListener {

	private static final String[] APP_TYPES = new String[]{"CP-SCR"};
	
	static BundleContext bc;
	private Timer timer=null;
	private SequenceCommandProvider scProvider;
	private AtmelHandler atmel=null;
	private SSWrapper wrapper;
	private FirmwareHandler firmware;
	private FSMountManager fsManager;
	private KShell shell;
	private Logger logger=null;

	private static ServiceRegistration screenSaverRegistration;


	/**
	 * Matches the five service types fetched in start; a type added there must be added here too,
	 * or its later changes go unnoticed.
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
	
	
	
	
	/**
	 * Takes each dependency once at start, before the listener is added; the listener then
	 * replaces or clears these fields as services come and go.
	 */
	public void start(BundleContext context) {
		bc = context;
		logger=new Logger(bc);
		ServiceReference ref=context.getServiceReference(AtmelHandler.class.getName());
		atmel=(AtmelHandler) context.getService(ref);
		ref=context.getServiceReference(Timer.class.getName());
		timer=(Timer) context.getService(ref);
		ref=context.getServiceReference(FirmwareHandler.class.getName());
		firmware=(FirmwareHandler) context.getService(ref);
		// Firmware must be present at start, since its mount manager is read right away.
		fsManager=firmware.getFSMountManager();
		ref=context.getServiceReference(ApplicationManager.class.getName());
		// The ApplicationManager service is cast to KShell, so whatever registers under that name
		// must also implement KShell.
		shell=(KShell) context.getService(ref);
		ref=context.getServiceReference(SequenceCommandProvider.class.getName());
		scProvider=(SequenceCommandProvider) context.getService(ref);
		// The factory is initialised only after all services are fetched, so a wrapper created
		// from here on can already read them.
		super.init(context);

		try {
			context.addServiceListener(this, FILTER);
		} catch (InvalidSyntaxException e) {
			Logger.error("", e);
		}
	}
	
	
	
	void wrapperDisposed() {
		wrapper=null;
	}
	
	/**
	 * The wrapper is disposed first, while the shell and other services it may use are still set.
	 */
	public void stop(BundleContext context) {
		if (wrapper!=null) {
			wrapper.dispose();
		}
		shell=null;
		fsManager=null;
		firmware=null;
		timer=null;
		super.destroy(context);
		atmel=null;
		wrapper=null;
		logger.close();
		logger=null;
		bc=null;
		// Runs after bc is cleared, so it only unregisters and never calls the context.
		unregisterScreenSaverListener();
	}
	




	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
	 */
	public String[] getApplicationTypes() {
		return APP_TYPES;
	}





	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplication(java.lang.String, int)
	 */
	public KApplication createApplication(String applicationType,
			int instanceId) {
		// Always null; this factory hands out wrappers only, through createApplicationWrapper.
		return null;
	}





	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplicationWrapper(java.lang.String, int)
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType,
			int instanceId) {
		// Only one wrapper is kept; a new request disposes the previous one before replacing it.
		if (wrapper!=null) {
			wrapper.dispose();
		}
		wrapper=new SSWrapper(applicationType, instanceId, this);
		// Logic is built now only if the skin is already loaded; otherwise it is built when the
		// shell reports a loaded skin.
		if ((shell!=null) && (shell.isSkinLoaded())) {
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
		switch (type) {
			case ServiceEvent.REGISTERED:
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
					shell=(KShell) eventService;				
					if (shell.isSkinLoaded()) {
						createLogic();
					}
				}
				if (eventService instanceof SequenceCommandProvider) {
					scProvider=(SequenceCommandProvider) eventService;				
				}
				break;
				
			// A shell change toggles the logic: a loaded skin builds it, an unloaded skin tears it
			// down.
			case ServiceEvent.MODIFIED:
				eventService=bc.getService(event.getServiceReference());
				if (eventService instanceof ApplicationManager) {
					if (((KShell)eventService).isSkinLoaded()) {
						createLogic();
					} else {
						disposeLogic();
					}
				}
				break;
				
			case ServiceEvent.UNREGISTERING:
				eventService=bc.getService(event.getServiceReference());
				// Compared by identity, so only the instance held here is cleared, not another one
				// of the same type.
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
					// Logic is disposed while the shell is still set, before the reference is
					// dropped.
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
		// A local copy keeps the null check and the call on the same object if the field is
		// cleared meanwhile.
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




	public KShell getShell() {
		return shell;
	}



	public SequenceCommandProvider getSCommandProvider() {
		return scProvider;
	}

	
	/**
	 * Posts asynchronously on a fixed topic with a Boolean under one key; nothing is sent if no
	 * EventAdmin is registered.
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
			bc.ungetService(refs);
		}


	}


	/**
	 * Uses the static context, so it may only be called between start and stop; an earlier
	 * registration is overwritten, not unregistered.
	 */
	public static void registerScreenSaverListener(ScreenSaverListener service) {
		screenSaverRegistration=bc.registerService(ScreenSaverListener.class.getName(), service, null);
	}
	
	
	
	public static void unregisterScreenSaverListener() {
		if (screenSaverRegistration!=null) {
			screenSaverRegistration.unregister();
			screenSaverRegistration=null;
		}
	}
	
}
