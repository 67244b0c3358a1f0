package com.zennotec.cp.sys.impl.pac;

import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * <code>Activator</code> class for the BJE Phone Application Container bundle.
 */
public class Activator
	implements BundleActivator, ServiceListener, FrameworkListener, EventHandler {
	// The filter string for the VoipService service listener
	private static final String SERVICE_FILTER =
		new StringBuffer()
			.append("(objectClass=")
			.append(VoipService.class.getName())
			.append(")")
			.toString();

	// The event topics we are interested in
	private static final String[] topics = { "com/zennotec/update" };

	// The bundle context
	private static BundleContext context;

	// The bje logger 
	private Logger logger;

	// The VoipService service reference
	private ServiceReference voipRef;

	// The service registrations for the PhoneApplicationContainer and EventHandler services
	private ServiceRegistration pacReg, eventReg;

	// The actual PhoneApplicationContainer implementation
	private PhoneApplicationContainerImpl phoneAppContainer;

	// Flag to indicate if the server has finished starting up or not 
	private boolean serverStarted;

	/**
	 * Starts the bundle: registers the update event handler and the container.
	 */
	public void start(BundleContext bc) throws Exception {
		// Bundle 0 is the system bundle, so ACTIVE here means the framework has already finished
		// starting and no STARTED event will arrive.
		serverStarted = Bundle.ACTIVE == bc.getBundle(0).getState();
		logger = new Logger(bc);

		Hashtable props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, topics);
		eventReg = bc.registerService(EventHandler.class.getName(), this, props);

		// Create the PhoneApplicationContainer service here --------------
		if (serverStarted) {
			registerContainer(bc);
		} else {
			bc.addFrameworkListener(this);
		}
		// The listener only receives VoipService events, so registration follows that service
		// appearing and disappearing.
		bc.addServiceListener(this, SERVICE_FILTER);

		// The static context is set last, so any listener callback or getTimer call made before
		// this line would see a null context.
		context = bc;
	}

	static Timer getTimer() {
		ServiceReference refs = context.getServiceReference(Timer.class.getName());
		if (refs != null) {
			Timer t = (Timer) context.getService(refs);
			// The service is released right away, so the returned Timer is held without a usage
			// count and returns null when no Timer is registered.
			context.ungetService(refs);
			return t;
		}
		return null;
	}

	/**
	 * Stops the bundle: removes listeners and unregisters the services.
	 */
	public void stop(BundleContext bc) throws Exception {
		// The framework listener is still attached only if STARTED never arrived, since
		// frameworkEvent removes it once handled.
		if (!serverStarted) {
			bc.removeFrameworkListener(this);
		}
		bc.removeServiceListener(this);

		// The container is removed before the event handler, so an update event arriving in
		// between finds phoneAppContainer null and is ignored.
		unregisterContainer(bc);
		if (null != eventReg) {
			eventReg.unregister();
		}
		logger.close();
	}

	/**
	 * Tracks the VoipService and (un)registers the container accordingly.
	 */
	public void serviceChanged(ServiceEvent event) {
		switch (event.getType()) {
			case ServiceEvent.REGISTERED :
				// Events before framework startup are ignored; frameworkEvent performs the first
				// registration instead.
				if (serverStarted)
					this.registerContainer(context);
				break;
			case ServiceEvent.UNREGISTERING :
				if (serverStarted)
					this.unregisterContainer(context);
				break;
		}
	}

	/**
	 * Handle incoming events used to deactivate and reactivate the container
	 * when the device is being updated.
	 * 
	 * @param e The incoming event
	 */
	public void handleEvent(Event e) {
		// Update events are ignored while no container exists, e.g. before startup or without a
		// VoipService.
		if (null == phoneAppContainer) {
			return;
		} // end if

		// A missing or non-Integer "id" matches neither constant when null, or throws
		// ClassCastException otherwise.
		Integer type = (Integer) e.getProperty("id");

		if (CPConfigManager.UPDATE_STARTED.equals(type)) {
			if (Logger.isDebugOn())
				Logger.debug("Project update started ...");
			phoneAppContainer.deactivate();
		} else if (CPConfigManager.UPDATE_FINISHED.equals(type)) {
			if (Logger.isDebugOn())
				Logger.debug("Project update finished ...");
			phoneAppContainer.activate();
		}
	}

	/**
	 * Registers the container once the framework has started.
	 */
	public void frameworkEvent(FrameworkEvent e) {
		switch (e.getType()) {
			case FrameworkEvent.STARTED :
				if (Logger.isDebugOn())
					Logger.debug("Server started ...");
				this.serverStarted = true;
				this.registerContainer(context);
				// STARTED is delivered once, so the listener is removed after the first
				// registration.
				context.removeFrameworkListener(this);
				break;
		}
	}

	/**
	 * Creates and registers the container if a VoipService is available.
	 */
	private void registerContainer(BundleContext bc) {
		// Only the first matching VoipService reference is used; if none exists nothing is
		// registered and pacReg stays null.
		voipRef = bc.getServiceReference(VoipService.class.getName());
		if (voipRef != null) {
			phoneAppContainer = new PhoneApplicationContainerImpl((VoipService) bc.getService(voipRef));
			pacReg = bc.registerService(PhoneApplicationContainer.class.getName(), phoneAppContainer, null);

			if (Logger.isDebugOn())
				Logger.debug("CONTAINER registered ...");

			// Activation comes after registration, so the service is already visible to other
			// bundles before it is active.
			phoneAppContainer.activate();
		}
	}

	/**
	 * Destroys and unregisters the container and releases the VoipService.
	 */
	private void unregisterContainer(BundleContext bc) {
		if (pacReg != null) {
			// The container is destroyed before its registration is withdrawn.
			phoneAppContainer.destroy();
			pacReg.unregister();

			if (Logger.isDebugOn())
				Logger.debug("CONTAINER unregistered ...");

			phoneAppContainer = null;
			pacReg = null;
		}
		// voipRef is not cleared, so a later call ungets the same reference again.
		if (voipRef != null) {
			bc.ungetService(voipRef);
		}
	}
}
