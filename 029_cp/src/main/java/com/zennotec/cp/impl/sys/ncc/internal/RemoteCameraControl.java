/*
 * Exposes a network camera's operations by sending single-byte commands to a remote server over a
 * lazily opened message connection. Every public operation calls checkConnection, which opens the
 * shared connection through the OSGi CommunicationService when it is absent or closed. It then
 * builds a message on the RMCAM topic that carries one command byte, and passes it to sendMessage.
 * sendMessage turns error replies into NetworkCameraException and checks that a reply came back
 * exactly when one is expected. Operations that return data then decode the reply: a UTF string
 * for the URLs, and a length-prefixed byte array for a snapshot.
 */
package com.zennotec.cp.impl.sys.ncc.internal;

import com.zennotec.cp.sys.ncc.ExtendedCamaraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class RemoteCameraControl implements ExtendedCamaraControl 
{

	/**
	 * Each debug call is guarded by Logger.isDebugOn with this level, so log strings are only
	 * built when debugging is enabled.
	 */
	public static final int LOG_LEVEL = 4;
	
	/**
	 * A reply of this type means the server refused the command; sendMessage reads its first byte
	 * as the error code for the thrown exception.
	 */
	public static final String ERROR_RESPONSE_TOPIC = "ERROR_RES";	
	/**
	 * Every request uses this one topic, so the server can tell operations apart only by the first
	 * payload byte, which runs from 1 to 11 across the methods below.
	 */
	public static final String MESSAGE_TOPIC = "RMCAM";
	
	/**
	 * Shared by all operations; it is null until the first call and after disconnect, and
	 * checkConnection replaces it whenever it is null or closed.
	 */
	private Connection connection = null;
	
	private BundleContext bc = null;

	private String host;
	private int port;
	private String username;
	private String password;
	
	/**
	 * Only stores the settings; no connection is opened until the first operation is called.
	 */
	public RemoteCameraControl(BundleContext bc, String host,int port, String username, String password)
	{
		this.bc = bc;
		
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Releasing does not make the object unusable, because the next operation reopens the
	 * connection through checkConnection.
	 */
	public void release()
	{
		disconnect();
	}
	
	public void disconnect()
	{
		if (connection != null)
		{
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(4, "Close connection");
			
			connection.close();
			// Clearing the field is what makes the next checkConnection open a fresh connection,
			// instead of calling isClosed on the old one.
			connection = null;
		}
	}
	
	public void ping() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "ping()");

		// check connection before send message
    	checkConnection();
    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			// Command byte 1; void commands pass false to sendMessage, so any reply the server
			// sends for them is treated as a failure.
			output.writeByte(1);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void ping()
		sendMessage(message, false);
	}
	
	public String getVideoURL() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "getVideoURL()");
		
		// check connection before send message
    	checkConnection();
    	
		Message request = null;
		try
		{
			request = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = request.getOutput();
			output.writeByte(2);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - String getVideoURL()
        Message response = sendMessage(request, true);
		
        try
        {
        	DataInputStream responceInput = response.getInput();
            // The reply payload is a single readUTF string, which has a two-byte length followed
            // by modified UTF-8 bytes.
            return responceInput.readUTF();
        }
        catch (Exception e)
        {
            // The cause is dropped here, so a truncated or malformed reply shows up only as this
            // generic message.
            throw new NetworkCameraException("Failed to read response!", (byte) 0);
        }
	}
	
	public void stepUp() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "stepUp()");

		// check connection before send message
    	checkConnection();
    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(3);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void stepUp()
		sendMessage(message, false);
	}
	
	public void stepDown() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "stepDown()");

		// check connection before send message
    	checkConnection();
    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(4);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void stepDown()
		sendMessage(message, false);
	}	
	
	public void stepLeft() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "stepLeft()");
		
		// check connection before send message
		checkConnection();
		    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(5);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void stepLeft()
		sendMessage(message, false);		
	}
	
	public void stepRight() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "stepRight()");
		
		// check connection before send message
		checkConnection();
		    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(6);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void stepRight()
		sendMessage(message, false);		
	}
	
	public void zoomIn() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "zoomIn()");

		// check connection before send message
    	checkConnection();
    	
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(7);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void zoomIn()
		sendMessage(message, false);		
	}
	
	public void zoomOut() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "zoomOut()");

		// check connection before send message
    	checkConnection();
		
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			output.writeByte(8);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void zoomOut()
		sendMessage(message, false);		
	}
	
	public byte[] captureSnapshot() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "captureSnapshot()");

		// check connection before send message
    	checkConnection();
		
		Message request = null;
		try
		{
			request = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = request.getOutput();
			output.writeByte(9);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - byte[] captureSnapshot()
        Message response = sendMessage(request, true);
		
        try
        {
        	DataInputStream responceInput = response.getInput();
        	// The snapshot reply is a four-byte big-endian length followed by exactly that many
        	// raw bytes.
        	int length = responceInput.readInt();
        	
        	// A negative length or an early end of stream from readBytes ends up as the generic
        	// read failure below.
        	byte[] bytes = readBytes(responceInput, length);
        	
            return bytes;
        }
        catch (Exception e)
        {
            throw new NetworkCameraException("Failed to read response!", (byte) 0);
        }
	}
	
	public String getAudioURL() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "getAudioURL()");
		
		// check connection before send message
    	checkConnection();
		
		Message request = null;
		try
		{
			request = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = request.getOutput();
			// Command byte 10; its reply is decoded in the same way as getVideoURL, as one UTF
			// string.
			output.writeByte(10);		
		}		
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - String getAudioURL()
        Message responce = sendMessage(request, true);
		
        try
        {
        	DataInputStream urlInput = responce.getInput();
            return urlInput.readUTF();
        }
        catch (Exception e)
        {
            throw new NetworkCameraException("Failed to read response!", (byte) 0);
        }
	}
	
	public void stopTransmitting() throws NetworkCameraException
	{
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(4, "stopTransmitting()");

		// check connection before send message
    	checkConnection();
		
		Message message = null;
		try
		{
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream output = message.getOutput();
			// Command byte 11, the highest command number used by this class.
			output.writeByte(11);
		}
		catch (Exception e)
		{
			throw new NetworkCameraException("Failed to create message! Reason: " + e.getMessage(), (byte) 0);
		}
		
		// invoke remote method - void stopTransmitting()
		sendMessage(message, false);		
	}

	
	/**
	 * Read the given number of bytes, growing the buffer only as data arrives.
	 */
	private static byte[] readBytes(DataInputStream input, int length) throws IOException
	{
		// A negative length can only come from a corrupt reply, and it would otherwise reach new
		// byte[] and fail with a different exception.
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		
		// The buffer is capped at 8192 bytes, so a large claimed length does not allocate
		// everything up front. For example, a length of 20000 reads chunks of at most 8192, 8192
		// and 3616 bytes. A length of 0 gives an empty buffer, skips the loop and returns an empty
		// array.
		byte[] buffer = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0)
		{
			// read may return fewer bytes than requested, so the loop keeps going until remaining
			// reaches zero.
			int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Ensure working connection. 
	 * @throws NetworkCameraException 
	 */
	private void checkConnection() throws NetworkCameraException
	{
		// A connection the peer has closed is replaced rather than reused, so callers never have
		// to reconnect by hand.
		if ((connection == null) || connection.isClosed())
		{
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Connection is not opened. Opening...");
			
			openConnection();
		}
	}
	
	private void openConnection() throws NetworkCameraException
	{
    	// The service is looked up again on every open, so a CommunicationService that was
    	// registered later is still picked up.
    	CommunicationService commService = getCommunicationService();
    	
    	if (commService == null)
    		throw new NetworkCameraException("No comunication service!", (byte) 5);
    		
    	String url = "tcp://" +host+":"+port;
    	if (Logger.isDebugOn(LOG_LEVEL))
    		Logger.debug(4, "Open connection to: " + url);
    	
    	Connection localConnection = null;
    	try
    	{
    		localConnection = commService.openConnection(url);
    	}
    	catch (Exception e)
    	{
        	if (Logger.isDebugOn(LOG_LEVEL))
        		Logger.debug(4, "Failed to connection to: " + url);
    		
    		// Error code 5 marks connection-level failures, as with the missing-service case
    		// above; send and read failures use 0.
    		throw new NetworkCameraException("Failed to open connection to " + host+":"+port, (byte) 5);
    	}
    	
    	if (Logger.isDebugOn(LOG_LEVEL))
    		Logger.debug(4, "Connection opened to: " + url);
    			
    	// The field is assigned only after a successful open, so a failed attempt leaves it null
    	// or closed and the next call tries again.
    	this.connection = localConnection;
	}
	
	private CommunicationService getCommunicationService() 
	{
		ServiceReference serviceRef = bc.getServiceReference(CommunicationService.class.getName());
    	
    	if (serviceRef != null)
    	{
    		// In OSGi, getService can still return null if the service went away after the
    		// reference was obtained; openConnection treats that like a missing service.
    		return (CommunicationService)bc.getService(serviceRef);
    	}
    	return null;
	}
	
	/**
	 * Send message to the server. 
	 * 
	 * @return responce 
	 */
    private Message sendMessage(Message message,boolean mustReceiveResponse) throws NetworkCameraException 
    {
    	// A failed send is wrapped with code 0 and the cause's message, but not the cause itself.
    	if (message == null)
    		throw new NetworkCameraException("Can not send null message", (byte) 0);

    	Message responce = null;
    	try
    	{
        	if (Logger.isDebugOn(LOG_LEVEL))
        		Logger.debug(4, "Send message with topic [" + message.getType() + "]");
        	
    		// send blocks until a reply arrives or none is returned; a null result means the
    		// server sent no reply.
    		responce = message.send();
    	}
    	catch (Exception e)
    	{
    		throw new NetworkCameraException("Failed to send message with topic [" + message.getType() + "]! Reason: " + e.getMessage(), (byte) 0);
    	}
    		
    	if (responce != null)
		{	
    		if (ERROR_RESPONSE_TOPIC.equals(responce.getType()))
    		{
    			// If the error reply has no readable first byte, the exception is still thrown,
    			// with code 0.
    			byte errorCode = 0;
    			
    			try
    			{
    				DataInputStream dataInput = responce.getInput();
    				errorCode = dataInput.readByte();
    			}
    			catch (Exception e)
    			{    				
    			}
    			
            	if (Logger.isDebugOn(LOG_LEVEL))
            		Logger.debug(4, "Received error response message for message with topic [" + message.getType() + "]." + " ErrorCode(" + errorCode + ")");

    			throw new NetworkCameraException("Received error response message for message with topic [" + message.getType() + "]." + " ErrorCode(" + errorCode + ")", errorCode);
    		}
		}
    	
    	// Expected and unexpected replies are treated symmetrically. A request that needs a reply
    	// fails on null, and a void command fails on any non-error reply.
    	if (mustReceiveResponse)
    	{
	    	if (responce == null)
	    		throw new NetworkCameraException("No server response message for message with topic [" + message.getType() + "]", (byte) 0);
    		
    		return responce;
    	}
    	else
    	{
    		if (responce != null)
    			throw new NetworkCameraException("Server response is not excepted for message with topic [" + message.getType() + "]. " + "Response topic [" + responce.getType() + "]", (byte) 0);
    		else
    			return null;
    	}
    }
}
