package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ConfigurationManager;
import com.zennotec.cp.sys.rm.client.IPPHandler;
import com.zennotec.cp.sys.rm.client.KNXMessage;
import com.zennotec.cp.sys.rm.client.KNXMessageListener;
import com.zennotec.cp.sys.rm.client.ShellManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the following interface:
 * <li>{@link CPConnection}</li>
 */
public class CPConnectionImpl implements CPConnection {

	/** topic of error message */ 
    public final static String  ERROR_RESPONSE_TOPIC = "ERROR_RES";
	
    
	/** The connection */
	private Connection connection = null;
	
	/** The ConfigurationManager for this connection */
	private ConfigurationManager configurationManager = null;
	
	/** The ShellManager for this connection */
	private ShellManager shellManager = null;

	/** The list of IPPHandlers for this connection */
    private Vector ippHandlers = null;
    
    /** The list of KNXMessageListener for this connection */
    private Hashtable knxMessageListeners = null;
	
	/**********************************************************************************************/
	/*   Constructor                                                                              */
	/**********************************************************************************************/
	/**
	 * Constructor 
	 */
	public CPConnectionImpl(Connection connection){
		this.connection = connection;
		
		configurationManager = new ConfigurationManagerImpl(this);
		shellManager = new ShellManagerImpl(this);
		
		ippHandlers = new Vector(2);
		knxMessageListeners = new Hashtable(2);
	}
	
	/**********************************************************************************************/
	/*   Interface methods                                                                        */
	/**********************************************************************************************/
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#getConifgurationManager()
	 */
	public ConfigurationManager getConifgurationManager(){
		
		return configurationManager;
	}

	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#getShellManager()
	 */
	public ShellManager getShellManager(){
		
		return shellManager;
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#addIPPHandler(com.zennotec.cp.sys.rm.client.IPPHandler)
	 */
	public void addIPPHandler(IPPHandler handler){
		// TODO: Throw IllegalArgumentException if handler is null
		ippHandlers.addElement(handler);
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#removeIPPHandler(com.zennotec.cp.sys.rm.client.IPPHandler)
	 */
	public void removeIPPHandler(IPPHandler handler){
		// TODO: Throw IllegalArgumentException if handler is null
		ippHandlers.removeElement(handler);
	}
	

	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#addKNXMessageListener(com.zennotec.cp.sys.rm.client.KNXMessageListener, java.lang.String)
	 */
	public void addKNXMessageListener(KNXMessageListener listener, String filter) throws CPException{
		if(Logger.isDebugOn())Logger.debug("addKNXMessageListener()");
		
		checkConnection();
		// A null filter becomes an empty string, because writeUTF and Hashtable.put both reject
		// null.
		if(filter == null)filter = "";
		
		// Create message
		Message message = null;
		try{
			message = connection.createMessage("KNX", true);
			DataOutputStream out = message.getOutput();
			
			// Write action
			byte action = 1;
			out.writeByte(action);
			
			// Write address
			out.writeUTF(filter);
		}catch(Exception e){
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
		sendMessage(message, false);
		
		// The listener is stored only after the server accepts the subscribe, so a failed send
		// leaves no local entry.
		knxMessageListeners.put(listener, filter);
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#removeKNXMessageListener(com.zennotec.cp.sys.rm.client.KNXMessageListener)
	 */
	public void removeKNXMessageListener(KNXMessageListener listener) throws CPException{
		if(Logger.isDebugOn())Logger.debug("removeKNXMessageListener()");
		// The listener is removed locally first, so it stops getting messages even when the
		// connection is closed or the unsubscribe fails.
		knxMessageListeners.remove(listener);
		
		if(!connection.isClosed()){
			Message message = null;
			try{
				message = connection.createMessage("KNX", true);
				DataOutputStream out = message.getOutput();
				
				// Write action
				byte action = 0;
				// The unsubscribe message carries no filter, just action 0.
				out.writeByte(action);
			}catch(Exception e){
				throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
			}

			sendMessage(message, false);
		}
	}

	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#sendKNXMessage(com.zennotec.cp.sys.rm.client.KNXMessage)
	 */
	public void sendKNXMessage(KNXMessage knxMessage) throws CPException{
		if(Logger.isDebugOn())Logger.debug("sendKNXMessage()");
		
		checkConnection();
		String groupAddress = knxMessage.getGroupAddress();
		byte[] value = knxMessage.getValue();
		
		// Create message
		Message message = null;
		try{
			message = connection.createMessage("KNX", true);
			DataOutputStream out = message.getOutput();
			
			// Write action
			byte action = 2;
			out.writeByte(action);
			
			// Write group address
			out.writeUTF(groupAddress);
			// Write the value
			out.writeByte(value.length);
			out.write(value);
			
		}catch(Exception e){
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
		sendMessage(message, false);
	}
	

	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#retrieveErrorLogs(java.lang.String)
	 */
	public void retrieveErrorLogs(String path) throws CPException{
		if(Logger.isDebugOn())Logger.debug("retrieveErrorLogs()");
		
		checkConnection();
		
		/* Create file */
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(path);
		}catch(Exception e){
			throw new CPException("Failed to create file in the given location: " + path + "! Reason: " + e.getMessage(), 0);
		}
		
		/* Create LOG message */
		Message message = null;
		try{
			message = connection.createMessage("LOG", true);
		}catch(Exception e){
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
        Message responseMessage = sendMessage(message, true);	
        
        /* Write retrieved data to the file */
        try{
        	DataInputStream in = responseMessage.getInput();
        	int count;
        	byte data[] = new byte[1024];
        	BufferedOutputStream dest = new BufferedOutputStream(fout, 1024);
        	// The response body is copied in 1024-byte chunks until end of stream; an empty body
        	// gives an empty file.
        	while((count = in.read(data, 0, 1024)) != -1) {
        		dest.write(data, 0, count);
        	}
        	dest.flush();
        	dest.close();
        }catch(Exception e){
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}finally{
			if(fout != null){
				try{
					fout.close();
					fout = null;
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#retrieveDebugLogs(java.lang.String)
	 */
	public void retrieveDebugLogs(String dir) throws CPException{
		
		checkConnection();
		
		// The file name is fixed, so an existing debug-info.tgz in dir is overwritten.
		String debugFile = dir + File.separator + "debug-info.tgz";
		
		if(Logger.isDebugOn())Logger.debug("retrieveDebugLogs(" + debugFile + ")");
		
		/* Create file */
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(debugFile);
		}catch(Exception e){
			throw new CPException("Failed to create file in the given location: " + debugFile + "! Reason: " + e.getMessage(), 0);
		}
		
		/* Create NSC message */
		Message message = null;
		try{
			message = connection.createMessage("NSC", true);
			DataOutputStream out = message.getOutput();
			
			// Write action
			byte action = 3;
			out.writeByte(action);
			
		}catch(Exception e){
			// Here the file was opened before message creation, so it has to be closed on this
			// path too.
			if(fout != null){
				try{
					fout.close();
					fout = null;
				}catch(Exception e1){}
			}
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
        try{
			// The send sits inside the try so that a failure still closes the file in finally. It
			// is rethrown with code 10, not with the code from sendMessage.
			Message responseMessage = sendMessage(message, true);	
        
			/* Write retrieved data to the file */
			DataInputStream in = responseMessage.getInput();
			int count;
			byte data[] = new byte[1024];
			BufferedOutputStream dest = new BufferedOutputStream(fout, 1024);
			while((count = in.read(data, 0, 1024)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
        }catch(Exception e){
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}finally{
			if(fout != null){
				try{
					fout.close();
					fout = null;
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#retrieveMemInfo()
	 */
	public String retrieveMemInfo() throws CPException{
		if(Logger.isDebugOn())Logger.debug("retrieveMemInfo()");
		
		checkConnection();
		
		/* Create message */
		Message message = null;
		try{
			message = connection.createMessage("NSC", true);
			DataOutputStream out = message.getOutput();
	
			// Write action
			byte action = 4;
			out.writeByte(action);
		}catch(Exception e){
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
		try{
			/* Send message */
			Message responseMessage = sendMessage(message, true);	
        
			/* Read response message */
			DataInputStream in = responseMessage.getInput();
			return in.readUTF();
		}catch(Exception e){
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#retrieveUsedMemory(int)
	 */
	public long retrieveUsedMemory(int gcCount) throws CPException{
		if(Logger.isDebugOn())Logger.debug("retrieveUsedMemory()");
		
		checkConnection();
		
		/* Create message */
		Message message = null;
		try{
			message = connection.createMessage("NSC", true);
			DataOutputStream out = message.getOutput();
	
			// Write action
			byte action = 5;
			out.writeByte(action);
			// gcCount is sent as a 4-byte int after the action byte; the reply is one 8-byte long.
			out.writeInt(gcCount);
		}catch(Exception e){
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
		try{
			/* Send message */
			Message responseMessage = sendMessage(message, true);
        
			/* Read response message */
			DataInputStream in = responseMessage.getInput();
			return in.readLong();
		}catch(Exception e){
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#close()
	 */
	public void close(){
		if(Logger.isDebugOn())Logger.debug("Close connection... " + toString());

		// A logout is only sent on an open link; the logout uses the login topic with action 2 and
		// expects no reply.
		if(connection != null && !connection.isClosed()){
			
			// Send logout message
			try{
				if(Logger.isDebugOn())Logger.debug("Send logout");
				Message logoutMessage = connection.createMessage(CPConnectionFactory.LOGIN_TOPIC, false);
				logoutMessage.getOutput().writeByte(2);
				logoutMessage.send();
			}catch(Exception e){
				Logger.error("Failed to send logout message!", e);
			}
			
			// This check guards against close() running twice, when connection is already null
			// after the first call.
			if(connection != null){
				connection.close();
				connection = null;
			}
		}
		
		/* Remove active connection */
		CPConnectionFactory.removeActiveConnection(this);
		
		configurationManager = null;
		shellManager = null;
		
		// After close the handler collections are null, so the broadcast methods must check them
		// for null.
		if(ippHandlers != null)ippHandlers.clear();
		ippHandlers = null;
		
		if(knxMessageListeners != null)knxMessageListeners.clear();
		knxMessageListeners = null;
	}
	
	
	/**
	 * @see com.zennotec.cp.sys.rm.client.CPConnection#isActive()
	 */
	public boolean isActive(){
		return (connection != null && !connection.isClosed());
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		if(connection != null){
			sb.append(" ");
			sb.append(connection.getURL());
			if(connection.isClosed()){
				sb.append(" closed");
			}else{
				sb.append(" opened");
			}
		}else{
			sb.append(" null connection");
		}

		return sb.toString();
	}
	
	/**********************************************************************************************/
	/*   Not exposed methods                                                                      */
	/**********************************************************************************************/
	/**
     * Sends message to the server and read the response message if needed.
     * Also checks the received message and throws a CPException if needed.
     * 
     * <li>If response message is error message a CPException with corresponding error code will be throw</li>
     * <li>If no response and response is excepted a CPException with error code 4 will be throw</li>
     * <li>If response message exists and response is not excepted a CPException with error code 0 will be throw</li> 
     * 
     * @param message - the message to be sent
     * @param mustReceiveResponse - if true, the response message will be read from server and the 
     * method will return it or throw corresponding exception
     * 
     * @return the received message or null if mustReceiveResponse is false 
     * 
     * @throws CPException
	 */
	public static Message sendMessage(Message message, boolean mustReceiveResponse) throws CPException{
		if(message == null) throw new CPException("Can not send null message", 0);
		
		Message responseMessage = null;

		// Send message
		try{
			if(Logger.isDebugOn())Logger.debug("Send message with topic [" + message.getType() + "]");
			responseMessage = message.send();		
		}catch(Exception e){
			throw new CPException("Failed to send message with topic [" + message.getType() + "]! Reason: " + e.getMessage(), 0);
		}
		
		// An error reply always throws, whether or not a response was expected. If its code cannot
		// be read, code 9 is used.
		if(responseMessage != null && ERROR_RESPONSE_TOPIC.equals(responseMessage.getType())){
			int errorCode = 9;
			try{
				errorCode = responseMessage.getInput().readInt();
			}catch(Exception e){}
			if(Logger.isDebugOn())Logger.debug("Received error response message for message with topic [" + message.getType() + "]. ErrorCode(" + errorCode + ")");
			throw new CPException("Received error response message for message with topic [" + message.getType() + "]. ErrorCode(" + errorCode + ")", errorCode);
		}else if(mustReceiveResponse){
			if(responseMessage == null){
				throw new CPException("No server response message for message with topic [" + message.getType() + "]", 4);
			}else{
				return responseMessage;
			}
		}else{
			// A one-way message that gets any non-error reply is treated as a protocol error with
			// code 0.
			if(responseMessage != null){
				throw new CPException("Server response is not excepted for message with topic [" + message.getType() + "]. Response topic [" + responseMessage.getType() + "]", 0);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Returns the underlying Connection instance
	 * 
	 * @return the Connection instance 
	 * 
	 * @throws CPException
	 */
	Connection getConnection() throws CPException{
		checkConnection();
		return connection;
	}

	/**
	 * Compares underlying Connection instance with given in parameter Connection
	 * 
	 * @param connection - the Connection for comparison 
	 * 
	 * @return true - if both links shows to the same Connection instance
	 * false - otherwise
	 */
	boolean compareConnection(Connection connection){
		// This checks reference identity, not equals, so only the same Connection object matches.
		return (this.connection == connection);
	}
	
	
	/**
	 * Checks the connection and throws a CPException if connection == null or is closed
	 * 
	 * @throws CPException
	 */
	void checkConnection() throws CPException{
		if(connection == null){
			throw new CPException("No Connection!", 3);
		}else if(connection.isClosed()){
			throw new CPException("Connection closed!", 3);
		}
	}
	
	/**
	 * Notifies KNXMessageListeners for the given Message
	 * @param message
	 */
	void notifyKNXMessageListeners(KNXMessage message){
		if(knxMessageListeners != null){
			KNXMessageListener listener = null;
			String filter = null;
			
			// The filter is read but not applied here; every listener gets every message routed to
			// this connection.
			for(Enumeration e = knxMessageListeners.keys(); e.hasMoreElements();){
				listener = (KNXMessageListener)e.nextElement();
				filter = (String)knxMessageListeners.get(listener);
				if(Logger.isDebugOn())Logger.debug("Notify KNXMessage listener for message " + message.getGroupAddress());
				listener.messageArrived(message);
			}
		}
	}

	/**
	 * Notifies registered IPPHandlers to show the Navigation Editor
	 */
	void showNavigationEditor(){
		if(ippHandlers != null){
			IPPHandler ippHandler = null;
			for(int i = 0; i < ippHandlers.size(); i++){
				ippHandler = (IPPHandler)ippHandlers.elementAt(i);
				if(Logger.isDebugOn())Logger.debug("call IPPHandler.showNavigationEditor()");
				ippHandler.showNavigationEditor();
			}
		}
	}

	/**
	 * Notifies registered IPPHandlers to show the Screen with given ID
	 * 
	 * @param screenId - the ID of the screen that must be shown  
	 */
	void showScreenEditor(String screenId){
		if(ippHandlers != null){
			IPPHandler ippHandler = null;
			for(int i = 0; i < ippHandlers.size(); i++){
				ippHandler = (IPPHandler)ippHandlers.elementAt(i);
				if(Logger.isDebugOn())Logger.debug("call IPPHandler.showScreenEditor(" + screenId + ")");
				ippHandler.showScreenEditor(screenId);
			}
		}
	}
}
