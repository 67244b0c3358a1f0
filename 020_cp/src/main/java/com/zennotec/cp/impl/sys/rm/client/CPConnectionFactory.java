package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.KNXMessage;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class implements the following interface: 
 * <li>{@link ServiceTrackerCustomizer}</li>
 * Registers the following services:
 * <li>{@link MessageHandler}</li>
 */
public class CPConnectionFactory implements ServiceTrackerCustomizer {
	
	/** Service Filter */ 											
	public static final String  FILTER      	= "(objectClass=" + CommunicationService.class.getName() + ")";
	
	/** Communication service */
	private static CommunicationService commService = null;
	
	private BundleContext bc = null;
	private ServiceTracker tracker = null;

	/**
	 * Registration of the handler for IPPCTRL messages
	 */
	private ServiceRegistration ippControlHandlerReg = null;
	private IPPControlHandler ippControlHandler = null;
	
	/**
	 * Registration of the handler for KNX_MSG messages
	 */
	private ServiceRegistration knxMessageHandlerReg = null;
	private KNXMessageHandler knxMessageHandler = null;
	
	/**********************************************************************************************/
	/*   Constructor                                                                              */
	/**********************************************************************************************/
	/**
	 * Constructor 
	 */
	public CPConnectionFactory(BundleContext bc){
		this.bc = bc;
		try{
			// The tracker callback can run during open(), so bc must be set before this point;
			// addingService needs it.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		}catch(InvalidSyntaxException ise){}
	}
	
	/**********************************************************************************************/
	/*   Interface methods                                                                        */
	/**********************************************************************************************/
	/**
	 * Close this factory
	 */
	public void close(){
		if(tracker != null){
			tracker.close();
			tracker = null;
		}
		// Dropping the list leaves open connections in place; they stay open until each one is
		// closed by its own owner.
		activeConnections = null;
		commService = null;
	}
	
	/**********************************************************************************************/
	/*   Exposed methods                                                                          */
	/**********************************************************************************************/
	/**
	 * Creates CPConnection. Before creating the connection it checks the provided credentials
	 * 
	 * @param host - the CP host
	 * @param port - the CP port
	 * @param userName - the user name
	 * @param userPass - the password for corresponding user
	 * 
	 * @return CPConnection - the Client Protocol connection
	 * 
	 * @throws CPException - if the connection can't be created
	 */
	public static CPConnection createConnection(String host, int port, String userName, String userPass) throws CPException
	{
		// Error code 2 is used both when no service is tracked and when the socket cannot be
		// opened.
		if(commService == null) throw new CPException("No CommunicationService service", 2);
		
		String url = new StringBuffer()
					.append("tcp://")
					.append(host)
					.append(":")
					.append(port)
					.toString();
		
		
		/* Open network connection */
		Connection connection = null;

		try{
			if(Logger.isDebugOn())Logger.debug("Open connection to " + url);
			connection = commService.openConnection(url);
		}catch(Exception e){
			Logger.error("Failed to open connection to " + url, e);
			throw new CPException("Failed to open connection to " + url, 2);
		}
		
		/* Send login message */
		try{
			// If login fails the raw connection is closed before the error is rethrown; the error
			// code from authorization is kept.
			authorizeConnection(connection, userName, userPass);
		}catch(CPException cpe){
			connection.close();
			throw new CPException("Failed to create connection to " + url + ". " 
					+ "Reason: " + cpe.getMessage(), cpe.getErrorCode());
		}
		
		// A connection is only added to the active list after login succeeds, so broadcasts never
		// reach unauthorized links.
		CPConnectionImpl cpConnection = new CPConnectionImpl(connection);
		// The list is created on first use, and again after close() has set it to null.
		if(activeConnections == null){
			activeConnections = new Vector(3);
		}
		if(Logger.isDebugOn())Logger.debug("Connection opened. " + cpConnection);
		activeConnections.addElement(cpConnection);
		
		return cpConnection;
	}
	
	
	/**********************************************************************************************/
	/*   Not exposed methods                                                                      */
	/**********************************************************************************************/
	/**
	 * Just opens a connection without authorization
	 * 
	 * @param host - the CP host
	 * @param port - the CP port
	 * 
	 * @return Connection - the network connection
	 * 
	 * @throws CPException - if the connection can't be opened
	 */
	public static Connection createNonSecuredConnection(String host, int port) throws CPException
	{
		if(commService == null) throw new CPException("No CommunicationService service", 2);
		
		String url = new StringBuffer()
						.append("tcp://")
						.append(host)
						.append(":")
						.append(port)
						.toString();
		
		
		/* Open network connection */
		Connection connection = null;

		try{
			if(Logger.isDebugOn())Logger.debug("Open connection to " + url);
			connection = commService.openConnection(url);
		}catch(Exception e){
			Logger.error("Failed to open connection to " + url, e);
			throw new CPException("Failed to open connection to " + url, 2);
		}
		
		// This connection is never added to activeConnections, so the caller alone must close it.
		return connection;
	}
	
	
	/**********************************************************************************************/
	/*   implementation of ServiceTrackerCustomizer interface                                     */
	/**********************************************************************************************/
	/**
	 * implementation of ServiceTrackerCustomizer interface
	 * 
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference ref) {
		// The filter only matches CommunicationService, so the instanceof check guards the cast;
		// returning null tells the tracker not to track this reference.
		Object service = bc.getService(ref);
		if( service instanceof CommunicationService ){
			// The reference is static, so the latest tracked service replaces any earlier one, and
			// static createConnection calls use it.
			commService = (CommunicationService) service;
			
			registerMessageHandlers();
			
			return service;
		}
		return null;
	}

	/**
	 * implementation of ServiceTrackerCustomizer interface
	 * 
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference ref, Object service) {}
	
	/**
	 * implementation of ServiceTrackerCustomizer interface
	 * 
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference ref, Object service) {
		// Connections are closed while commService is still set; the field is cleared last so no
		// new connection can pick up a service that is going away.
		if(service instanceof CommunicationService){
			closeAllConnections();
			unregisterMessageHandlers();
			commService = null;
		}
	}
	
	
	/**********************************************************************************************/
	/*   Not exposed methods                                                                      */
	/**********************************************************************************************/
	/** List of Active Connections */
	private static Vector activeConnections = null;
	
	/**
	 * Removes terminated connection from activeConnections list
	 * 
	 * @param connection - the connection that must be removed
	 */
	static void removeActiveConnection(CPConnection connection){
		if(activeConnections != null){
			activeConnections.removeElement(connection);
		}
	}
	
	/**
	 * Called for each received KNX message
	 * 
	 * @param message - the received KNX message 
	 * @param connection - the connection that has sent this message
	 */
	static void knxMessageArrived(KNXMessage message, Connection connection){
		// A KNX message goes only to wrappers whose raw connection is this same instance; the
		// match is done by identity.
		if(activeConnections != null){
			CPConnectionImpl cpConnection = null;
			for(int i = 0; i < activeConnections.size(); i++){
				cpConnection = (CPConnectionImpl)activeConnections.elementAt(i);
				if( (cpConnection != null) && cpConnection.compareConnection(connection) ){
					cpConnection.notifyKNXMessageListeners(message);
				}
			}
		}
	}
	

	/**
	 * Notify IPPHandlers from ALL connections to show Navigation Editor
	 */
	static void showNavigationEditor(){
		if(activeConnections != null){
			CPConnectionImpl cpConnection = null;
			
			for(int i = 0; i < activeConnections.size(); i++){
				cpConnection = (CPConnectionImpl)activeConnections.elementAt(i);
				if(cpConnection != null){
					cpConnection.showNavigationEditor();
				}
			}
		}
	}
	
	/**
	 * Notify IPPHandlers from ALL connections to show screen with given id
	 * 
	 * @param screenId - the ID of the Screen that must be shown
	 */
	static void showScreenEditor(String screenId){
		if(activeConnections != null){
			CPConnectionImpl cpConnection = null;
			
			for(int i = 0; i < activeConnections.size(); i++){
				cpConnection = (CPConnectionImpl)activeConnections.elementAt(i);
				if(cpConnection != null){
					cpConnection.showScreenEditor(screenId);
				}
			}
		}
	}
	
	/**
	 * Close all opened connections
	 */
	private static void closeAllConnections(){
		if(Logger.isDebugOn())Logger.debug("Close all opened connections");
		
		if(activeConnections != null){
			CPConnection cpConnection = null;
			
			// Iterate backwards: closing a connection removes it from the list
			for(int i = activeConnections.size() - 1; i >= 0; i--){
				cpConnection = (CPConnection)activeConnections.elementAt(i);
				cpConnection.close();
				cpConnection = null;
			}
			
			// The clear also drops any entries left when a close() did not remove itself from the
			// list.
			activeConnections.clear();
		}
	}
	
	
	/**********************************************************************************************/
	/*   Not exposed methods                                                                      */
	/**********************************************************************************************/
	/** The topic of the login message */
	public static final String LOGIN_TOPIC      = "LOGINX";	

	/**
	 * Sends login message to server and checks the response message
	 * 
	 * @param connection - the opened connection that must be authorized
	 * @param userName - the user name
	 * @param userPass - the password for the given user
	 * 
	 * @throws CPException - if any problems with authorization occur
	 */
	private static void authorizeConnection(Connection connection, String userName, String userPass) throws CPException
	{
		if(Logger.isDebugOn())Logger.debug("Authorize connection... " + connection.getURL());
		
		/* Create LOGINX message */
		Message message = null;
		try{
			message = connection.createMessage(LOGIN_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The login payload is one action byte, the user name, the password and a fixed tag,
			// all in writeUTF form.
			out.writeByte(1);
			out.writeUTF(userName);
			out.writeUTF(userPass);
			out.writeUTF("R2");
		}catch(Exception e){
			throw new CPException("Failed to create login message! Reason: " + e.getMessage(), 0);
		}
		
		/* Send message and wait for the response */
		Message responseMessage = CPConnectionImpl.sendMessage(message, true);
		
		/* Read response message */
		try{
			DataInputStream in = responseMessage.getInput();
			byte loginCode = in.readByte();
			// Any response byte other than zero counts as a failed login and gets error code 1.
			if(loginCode != 0){
				throw new CPException("Login failed! LOGIN CODE: " + loginCode + "!", 1); 
			}
		}catch(CPException cpe){
			throw cpe;
		}catch(Exception e){
			throw new CPException("Failed to read login response message! Reason: " + e.getMessage(), 10);
		}
	}
	

	/** Registers the message handlers for IPPCTRL and KNX_MSG messages */
	private void registerMessageHandlers(){
		Hashtable props = new Hashtable();
		
		/* register IPPControlHandler */ 
		ippControlHandler = new IPPControlHandler();
		// One props table is reused: each registerService call gets the current message type, so
		// the put must come before its own registration.
		props.put("mprm.message.type", "IPPCTRL"); 
		ippControlHandlerReg = bc.registerService(MessageHandler.class.getName(), ippControlHandler, props);

		/* register KNXMessageHandler */ 
		knxMessageHandler = new KNXMessageHandler();
		props.put("mprm.message.type", "KNX_MSG"); 
		knxMessageHandlerReg = bc.registerService(MessageHandler.class.getName(), knxMessageHandler, props);
	}
	
	/**
	 * Unregisters all registered message handlers
	 */
	private void unregisterMessageHandlers(){
		if(ippControlHandlerReg != null){
			ippControlHandlerReg.unregister();
			ippControlHandlerReg = null;
			ippControlHandler = null;
		}
		if(knxMessageHandlerReg != null){
			knxMessageHandlerReg.unregister();
			knxMessageHandlerReg = null;
			knxMessageHandler = null;
		}
	}
}
