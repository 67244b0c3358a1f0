/*
 * Creates an AV server at construction and publishes it as both a configurable service and an AV
 * server service, then tracks any communication service registered in the framework. When one is
 * added, the server is activated: a TCP endpoint is bound through that service, and a message
 * handler for the RMCAM topic is registered. When that service goes away, the binding is closed
 * and the handler is unregistered and released. The fields communicationService, binding and
 * messageHandler hold this shared state, and each step checks them, so repeated activation does
 * not bind or register twice. release ends tracking first and only then tears the server down.
 */
package com.zennotec.cp.impl.app.avserver;

import com.zennotec.cp.sys.avserver.AVServer;
import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class AVServerManager implements ServiceTrackerCustomizer {
	public static final int LOG_LEVEL = 2;
	public static final String FILTER = "(objectClass=" + CommunicationService.class.getName() + ")";
	private static final int BIND_PORT = Integer.getInteger("bje.cp.ncc.rm.port", 2340);
	private static final String BIND_URL = "tcp://:" + BIND_PORT;

	private BundleContext bc = null;
	private ServiceTracker tracker = null;
	
	private CommunicationService communicationService = null;
	private Binding binding = null;
	private AVServerImpl avServer = null;
	private ServiceRegistration avServerConfigReg = null;
	private ServiceRegistration avServerReg = null;
	private AVServerMessageHandler messageHandler = null;
	private ServiceRegistration messageHandlerReg = null;
	
	public AVServerManager(BundleContext bc) {
		this.bc = bc;
		// The server must exist before the tracker opens, because opening can call addingService
		// for an already registered service, and activation hands avServer to the new message
		// handler.
		createAVServer();
		try {
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch(InvalidSyntaxException e) {
		}
	}

	public void release() {
		if (tracker != null) {
			// Closing the tracker calls removedService for each tracked service, which closes the
			// binding and unregisters the handler before destroyAVServer releases the server.
			tracker.close();
			tracker = null;
		}
		destroyAVServer();
	}
	
	/**
	 * Returns the service, so the tracker tracks this reference and removedService is called for
	 * it.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		
		if (service instanceof CommunicationService) {
			// A second matching service replaces this field, but since binding is already set,
			// activation does not bind again.
			communicationService = (CommunicationService) service;
			activateAVServer();
		}
		
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		// nothing to do
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof CommunicationService) {
			deactivateAVServer();
			communicationService = null;
		}
	}
	
	protected void restartServer() {
		// Activation binds again only if a communication service is still held; otherwise only the
		// handler is registered again.
		deactivateAVServer();
		activateAVServer();
	}
	
	private void createAVServer() {
		if (avServer == null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Create AVServer. Register CPConfigurable service.");
			}
			
			avServer = new AVServerImpl(bc);
			Dictionary props = new Hashtable(2);
			props.put("appType", "CP-AV-SERVER");
			props.put("appId", new Integer(-1));
			
			// The configurable registration carries the appType and appId properties; the AV
			// server registration below has none.
			avServerConfigReg = bc.registerService(
				com.zennotec.cp.sys.config.CPConfigurable.class.getName(), avServer, props);
				
			avServerReg = bc.registerService(AVServer.class.getName(), avServer, null);
		}	
	}
	
	private void destroyAVServer() {
		if (avServer != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Destroy AVServer. Unregister CPConfigurable service.");
			}
			
			// Both registrations are withdrawn before release, so the framework stops offering the
			// object before it is released.
			avServerReg.unregister();
			avServerReg = null;

			avServerConfigReg.unregister();
			avServerConfigReg = null;
			
			avServer.release();
			avServer = null;
		}	
	}
	
	private void activateAVServer() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Activate AVServer.");
		}
		
		// A bind failure is logged, not thrown, and binding stays null, so a later restartServer
		// or a newly added service tries the bind again.
		if (communicationService != null && binding == null) {
			try {
				binding = communicationService.bind(BIND_URL);

				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "Successfully bind to " + BIND_URL);
				}
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "Failed to bind to " + BIND_URL, e);
			}
		}
		
		// The handler is registered whether or not the bind succeeded; its properties carry the
		// RMCAM topic and the endpoint URL.
		if (messageHandler == null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Register AVServer message handler.");
			}
			
			messageHandler = new AVServerMessageHandler(avServer);
			Hashtable props = new Hashtable();
			props.put("mprm.message.type", AVServerMessageHandler.MESSAGE_TOPIC);
			props.put("bindURL", BIND_URL);
			
			messageHandlerReg = bc.registerService(
				MessageHandler.class.getName(), messageHandler, props);
		}
	}

	private void deactivateAVServer() {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Dectivate AVServer.");
		}
		
		if (binding != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Close binding to " + BIND_URL);
			}
			
			// Nulling each field after closing lets a later activation bind and register again,
			// and a repeated call only logs.
			binding.close();
			binding = null;
		}
		
		if (messageHandlerReg != null) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Unregister AVServer message handler.");
			}
			
			messageHandlerReg.unregister();
			messageHandlerReg = null;

			messageHandler.release();			
			messageHandler = null;
		}
	}

}
