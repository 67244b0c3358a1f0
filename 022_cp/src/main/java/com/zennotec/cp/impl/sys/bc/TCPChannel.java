/*
 * Carries broadcast messages as point-to-point TCP messages through a CommunicationService tracked
 * in the OSGi registry. When that service appears, the channel binds a listening address on its
 * port and registers a TCPMessageHandler for the "TCP-BR" message type; when it goes away, both
 * are undone. Incoming strings flow from the handler through tcpMessageReceived to
 * BroadcastManagerImpl, and sendTCPMessage opens one connection per message to the same port on
 * the target host. The activated flag gates both directions, so nothing is sent or delivered
 * unless binding and registration succeeded.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.io.DataOutputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Responsible for:
 *   - Connection of CommunicationService
 *   - Listening to CommunicationService messages 
 */
public class TCPChannel implements ServiceTrackerCustomizer {

	
	public static final int LOG_LEVEL    = Logger.BROADCAST_LEVEL;
	
	
	public static final String FILTER = "(objectClass=" + CommunicationService.class.getName() + ")";

	
	private BundleContext bc = null;
	private ServiceTracker tracker = null;
	private Binding binding = null;
	private CommunicationService communicationService = null;
	
	private BroadcastManagerImpl broadcastManager = null;
	
	private TCPMessageHandler tcpMessageHandler = null;
	private ServiceRegistration tcpMessageHandlerReg = null;
	
	private boolean activated;
	
	/**
	 * Default port, replaced in the constructor by the bje.cp.bc.port system property when set;
	 * the local binding and outgoing connections both use it, so all peers must agree on it.
	 */
	private int tcpChannelPort = 45601;

	
	
	public TCPChannel(BundleContext bc, BroadcastManagerImpl broadcastManager) {
		this.bc = bc;
		this.broadcastManager = broadcastManager;
		activated = false;
		tcpChannelPort = Integer.getInteger("bje.cp.bc.port", 45601).intValue();
		try	{
			// Opening the tracker calls addingService for a service already registered, so the
			// channel can activate during construction.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();	
		} catch (InvalidSyntaxException ise) {
		}
	}
	
	
	public void close() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}	

	
	/**
	 * Fails fast when not activated. The string goes through writeUTF, so its modified UTF-8 form
	 * must fit in 65535 bytes; the connection is closed whether or not the send succeeds.
	 */
	protected void sendTCPMessage(String host, String tcpMessage) throws Exception 
	{	
		if (!activated)
			throw new Exception("TCPBroadcast not activated");

		Connection connection = openConnection(host);
		try
		{
			Message message = connection.createMessage(TCPMessageHandler.TOPIC, false);
			DataOutputStream out = message.getOutput();
			out.writeUTF(tcpMessage);
			message.send();
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			connection.close();
			connection = null;
		}
	}

	
	protected void tcpMessageReceived(String senderAddress, String tcpMessage)
	{
		if (activated) {
			broadcastManager.messageReceived(senderAddress, tcpMessage);	
		}
	}
	

	/**
	 * Returning null tells the tracker not to track a service that is not a CommunicationService.
	 */
	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		if (service instanceof CommunicationService) {
			communicationService = (CommunicationService) service;
			activate();
			return service;
		}
		return null;
	}


	public void modifiedService(ServiceReference ref, Object service) {
	}


	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof CommunicationService) {
			deactivate();
			communicationService = null;
		}
	}
	
	
	private void registerMessageHandler()
	{
		tcpMessageHandler = new TCPMessageHandler(this);
		Hashtable props = new Hashtable();
		props.put("mprm.message.type", TCPMessageHandler.TOPIC);
		tcpMessageHandlerReg = bc.registerService(MessageHandler.class.getName(), tcpMessageHandler, props);
	}


	private void unregisterMessageHandler()
	{
		if (tcpMessageHandlerReg != null) {
			tcpMessageHandlerReg.unregister();
			tcpMessageHandlerReg = null;
			tcpMessageHandler.release();
			tcpMessageHandler = null;
		}
	}

	
	/**
	 * Does nothing while already active. If the bind or handler registration throws, activated
	 * stays false and the channel neither sends nor delivers until the service is added again.
	 */
	private void activate()
	{
		if (activated)
			return;

		String bind_url = "tcp://:" + tcpChannelPort;
		try
		{
			binding = communicationService.bind(bind_url);			
			registerMessageHandler();
			activated = true;
			Logger.info(LOG_LEVEL,"TCPBroadcast activated [" + tcpChannelPort + "]");
		} catch (Exception e)
		{
			Logger.error(LOG_LEVEL,"FAILED to activate TCPBroadcast [" + tcpChannelPort + "]", e);
			activated = false;
		}
	}	


	private void deactivate()
	{
		if (!activated)
			return;

		unregisterMessageHandler();
		if (binding != null) {
			binding.close();
			binding = null;
		}
		Logger.info(LOG_LEVEL,"TCPBroadcast deactivated [" + tcpChannelPort + "]");
		activated = false;
	}

	
	private Connection openConnection(String host) throws Exception 
	{
		String url = "tcp://" + host + ":" + tcpChannelPort;

		if (communicationService == null) {
			throw new Exception("FAILED to open connection to [ " + host + "]. No CommunicationService");
		}
		
		Connection connection = null;
		try
		{
			connection = communicationService.openConnection(url);
			return connection;
		}
		catch (Exception e)
		{
			throw new Exception("FAILED to open connection to [ " + host + "]. Reason: " + e.getMessage());
		}
	}
		
}
