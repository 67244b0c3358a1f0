package com.zennotec.cp.app.phone.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Application activator for the Phone application.
 */
public class Activator extends ApplicationFactory
									implements BundleActivator, ServiceListener {
	/* filter for tracking the PhoneApplicationContainer */
	private static final String FILTER =
			"(objectClass=" +
			( Activator.phoneApplicationContainerClass == null ?
					(Activator.phoneApplicationContainerClass=classForName("com.zennotec.cp.sys.pac.PhoneApplicationContainer")) :
						Activator.phoneApplicationContainerClass )
			.getName() + ")";

	Logger log;
	static BundleContext bc;
	private AppWrapper wrapper;
	private KShell shell;
	/*
	 * reference to the container framework for the Phone application
	 */
	private ServiceReference pacRef;

	/*
	 * this method creates a new application instance; the requested type and
	 * instance id are not used.
	 */
	public KApplication createApplication(String applicationType,
			int instanceId) {
		Logger.debug("[phone] create application");
		// Every instance shares the single wrapper last made by createApplicationWrapper, so that
		// method has to run first or the GUI receives null.
		return new AppGUI("CP-PHONE", wrapper);
	}

	/*
	 * this method creates the wrapper for the phone application, backed by the
	 * currently referenced container
	 */
	public ApplicationWrapper createApplicationWrapper(String applicationType,
			int instanceId) {
		Logger.debug("[phone] create wrapper");
		// bc.getService(pacRef) depends on pacRef being set by start or a REGISTERED event; with
		// no container registered yet the reference is null.
		wrapper = new AppWrapper(
				(PhoneApplicationContainer)(pacRef == null ? null : bc.getService(pacRef)),
				"CP-PHONE",
				instanceId,
				this);
		return wrapper;
	}

	/*
	 * this method should return the list of application types supported by this
	 * factory. This specific implementation will boil down to a single value.
	 */
	public String[] getApplicationTypes() {
		return new String[] { "CP-PHONE" };
	}

	/*
	 * this method should initialize the phone application factory
	 */
	public void start(BundleContext bc) throws Exception {
		log = new Logger(bc);
		this.bc = bc;
		this.pacRef = bc.getServiceReference(
						(phoneApplicationContainerClass == null ?
							(phoneApplicationContainerClass=classForName("com.zennotec.cp.sys.pac.PhoneApplicationContainer")) :
								phoneApplicationContainerClass)
						.getName());
		// The listener is added after pacRef is read, so a container registered between the two
		// calls is still delivered as a REGISTERED event; pacRef may be null here if none is
		// registered yet.
		bc.addServiceListener(this,FILTER);
		Logger.debug("[phone] bundle start");
		ServiceReference sr = bc.getServiceReference(
				(applicationManagerClass == null ?
						(applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")) :
							applicationManagerClass)
				.getName());
		if(sr != null) {
			shell = (KShell) bc.getService(sr);
		}

		// The shell lookup and pacRef are set before the factory is initialized, so callbacks
		// during init already see them.
		super.init(bc);
	}

	/*
	 * this method should do cleanup for the phone application factory
	 */
	public void stop(BundleContext bc) throws Exception {
		Logger.debug("[phone] bundle stop");

		if(log != null) {
			log.close();
			log = null;
		}

		bc.removeServiceListener(this);

		super.destroy(bc);

		wrapper = null;
		shell = null;
	}

	/*
	 * dynamically link in a new PAC
	 */
	public void serviceChanged(ServiceEvent event) {
		switch(event.getType()) {
		case ServiceEvent.REGISTERED:
			// Only the latest registered reference is kept; an UNREGISTERING event clears the
			// wrapper's container but leaves pacRef pointing at the departing service.
			pacRef = event.getServiceReference();
			if(wrapper != null) {
				this.wrapper.setContainer((PhoneApplicationContainer)this.bc.getService(this.pacRef));
			}
			break;
		case ServiceEvent.UNREGISTERING:
			if(wrapper != null) {
				this.wrapper.setContainer(null);
			}
			break;
		}
	}
	
	/**
	 * Show an error dialog.
	 */
	public void showErrorDialog(String error, Object[] messageParams) {
		if(shell != null) {
			shell.showSystemMessage(1, error, messageParams);
		}
	}
	
	/**
	 * Show a notification dialog.
	 */
	public void showNoteDialog(String message, Object[] messageParams) {
		if(shell != null) {
			// Unlike showErrorDialog, messageParams are dropped and a null parameter array is
			// passed with level 0.
			shell.showSystemMessage(0, message, null);
		}
	}
	
	/**
	 * Post an event to indicate an incoming phone call
	 */
	public static void sendIncomingPhoneCallEvent() {
		// Uses the static context from the last start, so calling this before any start, or after
		// a start that never ran, fails on a null bc.
		ServiceReference refs = bc.getServiceReference(
				(eventAdminClass == null ?
						(eventAdminClass = classForName("org.osgi.service.event.EventAdmin")) :
							eventAdminClass)
						.getName());

		if (refs != null) {
			EventAdmin ea = (EventAdmin) bc.getService(refs);
			Hashtable props = new Hashtable();
			props.put("application.type", "CP-PHONE");
			Event e = new Event("bje/cp/phone/incomingcall", props);
			ea.postEvent(e);
			// The service is released right after posting so this call holds no lasting reference
			// to EventAdmin.
			bc.ungetService(refs);
		}
	}
	
	/**
	 * Class lookups are cached here on first use and reused afterwards.
	 */
	static Class phoneApplicationContainerClass;
	static Class applicationManagerClass;
	static Class eventAdminClass;
	/**
	 * A missing class surfaces as NoClassDefFoundError, an unchecked error, so callers such as the
	 * FILTER initializer need no checked handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
