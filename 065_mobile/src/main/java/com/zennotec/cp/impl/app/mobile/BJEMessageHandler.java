/*
 * Sends cloud register, unregister, status and refresh requests for mobile devices as binary
 * messages over an mprm Connection service, and parses the key/value replies. open starts a
 * ServiceTracker on Connection services and registers this object as a MessageHandler for the
 * response topic; close undoes both. The tracked connection is the shared state: addingService
 * stores it and at once pushes a refresh listing all trusted devices, removedService clears it,
 * and each request method checks it first through checkMPRMConnection. Every request starts with
 * the gateway ID, the VERSION byte and an action byte, followed by fields written through
 * writeString. Replies are decoded by readResultMap and then checked by
 * checkForCloudErrorResponse.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.app.mobile.MobileException;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class BJEMessageHandler implements ServiceTrackerCustomizer, MessageHandler {
	
	/**
	 * Requests go out on the request topic; the response topic is the message type under which
	 * open registers this handler.
	 */
	public static String BJE_CLOUD_REQUEST_TOPIC = "bje.cloud.req";
	public static String BJE_CLOUD_RESPONSE_TOPIC = "bje.cloud.res";
	
	// protocol version
	public static final int VERSION = 3;
	
	// requested actions
	public static final int CLOUD_REGISTER_ACTION = 1;
	public static final int CLOUD_UNREGISTER_ACTION = 2;
	public static final int CLOUD_STATUS_ACTION = 3;
	public static final int CLOUD_REFRESH_ACTION = 4;

	/**
	 * writeString sends this marker in place of a null string, because DataOutputStream.writeUTF
	 * throws NullPointerException on null.
	 */
	public static final String NULL = "_NULL";
	/**
	 * Keys read from the reply map: code is the numeric result, where 200 means success, error
	 * holds the failure message, and status holds the numeric device status.
	 */
	public static final String CODE_KEY = "code";
	public static final String ERROR_KEY = "error";
	public static final String STATUS_KEY = "status";
	
	private static final int LOG_LEVEL = Logger.JSON_SERVICE_LEVEL;

	/**
	 * Matches every service registered under the Connection interface name.
	 */
	private static final String FILTER = "(objectClass=" + Connection.class.getName() + ")";
	
	private BundleContext bc = null;
	private ServiceTracker tracker;
	private ServiceRegistration messageHandlerReg = null;
	/**
	 * Set by addingService and cleared by removedService; while null, every request method throws
	 * MobileException with code 600.
	 */
	private Connection connection;
	
	private MobileApplicationImpl mobileApp;
	
	public BJEMessageHandler(BundleContext bc, MobileApplicationImpl mobileApp) {
		this.bc = bc;
		this.mobileApp = mobileApp;
	}
	
	protected void open() {
		try {
			// createFilter throws on a bad filter; the catch only logs it, so tracker stays null
			// and the handler below is still registered.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		} catch (Exception e) {
			error("Invalid LDAP filter", e);
		}

		// The mprm.message.type property ties this handler to replies on the response topic.
		Hashtable props = new Hashtable();
		props.put("mprm.message.type", BJE_CLOUD_RESPONSE_TOPIC);
		messageHandlerReg = bc.registerService(MessageHandler.class.getName(), this, props);
	}
	
	/**
	 * Closing the tracker calls removedService for each tracked connection, which also clears the
	 * connection field.
	 */
	protected void close() {
		if (messageHandlerReg != null){
			messageHandlerReg.unregister();
			messageHandlerReg = null;
		}
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}
	
	/************************************************************************* 
	 *                 MessageHandler
	 ************************************************************************/
	public void openChannel(Connection connection, Channel channel) { }

	public void processMessage(Connection connection, Message message, Packet response) {
	}

	/************************************************************************* 
	 *                 ServiceTrackerCustomizer
	 ************************************************************************/
	public Object addingService(ServiceReference ref) {
		// Returning the service makes the tracker follow it, and returning null makes it ignore
		// the reference. A refresh is sent straight away so the remote side learns the current
		// trusted devices.
		Object service = bc.getService(ref);
		if(service instanceof Connection) {
			info("Got connection to mprm.");
			this.connection = (Connection)service;
			refreshCloudStatusOnConnect();
			return service;
		}
		return null;
	}

	public void modifiedService(ServiceReference ref, Object service) { }

	/**
	 * Once the field is cleared, request methods throw "Not connected to mprm." with code 600
	 * until addingService runs again.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if(service instanceof Connection) {
			info("Lost connection to mprm.");
			this.connection = null;
		}
	}
	
	private String getGatewayID() {
		return mobileApp.getGatewayID();
	}
	
	/**
	 * Unlike the other requests, this one creates the message with false and ignores the result of
	 * send, so no reply is read. Failures are only logged, not thrown, so addingService still
	 * returns the service.
	 */
	private void refreshCloudStatusOnConnect() {
		Hashtable trustedDevices = mobileApp.getTrustedDevices();
		// A null table counts as zero devices, so only the header and the count are written.
		int size = trustedDevices != null ? trustedDevices.size() : 0;
		if(isDebugOn()){
			debug("Refresh Cloud status on connect. Trusted devices: " + size);
		}
		try {
			Message message = connection.createMessage(BJE_CLOUD_REQUEST_TOPIC, false);
			DataOutputStream out = message.getOutput();
			out.writeUTF(getGatewayID());
			out.writeByte(VERSION);
			out.writeByte(CLOUD_REFRESH_ACTION);
			// The count is a four-byte int followed by one device ID and registered user pair per
			// device. For example, two devices give the gateway ID, 3, 4, int 2 and then four
			// strings.
			out.writeInt(size);
			if(size > 0) {
				Enumeration e = trustedDevices.keys();
				while(e.hasMoreElements()) {
					String deviceId = (String) e.nextElement();
					MobileDeviceInfo info = mobileApp.getTrustedMobileDeviceInfo(deviceId);
					String registeredUser = info.getRegisteredUser();
					writeString(out, deviceId);
					writeString(out, registeredUser);
				}
			}
			out.flush();
			if(isDebugOn()){
				debug("Send message");
			}
			message.send();
		} catch (Exception e) {
			error("Failed to send cloud register action to mprm.", e);
		}
	}
	
	/**
	 * The password is written into the message but left out of the log line. A MobileException
	 * from the connection check, the reply parsing or the error check passes through unchanged;
	 * any other failure is logged and rethrown with code 600.
	 */
	protected void cloudDeviceRegister(String deviceId, String user, String password, String gwName,
			String gwVersion, String gwDescription) throws MobileException {
		info("Request Cloud register(" + deviceId + "," + user + "," + gwName + "," + gwVersion + ")");
		checkMPRMConnection();
		
		try {
			Message message = connection.createMessage(BJE_CLOUD_REQUEST_TOPIC, true);
			DataOutputStream out = message.getOutput();
			out.writeUTF(getGatewayID());
			out.writeByte(VERSION);
			out.writeByte(CLOUD_REGISTER_ACTION);
			writeString(out, deviceId);
			writeString(out, user);
			writeString(out, password);
			writeString(out, gwName);
			writeString(out, gwVersion);
			writeString(out, gwDescription);
			if(isDebugOn()){
				debug("Send message");
			}
			// A null reply makes readResultMap throw with code 600.
			Message responsePacket = message.send();
			Map resultMap = readResultMap(responsePacket);
			info("Cloud register(" + deviceId + ", " + user + ") Result: " + resultMap);
			checkForCloudErrorResponse(resultMap);
		} catch(MobileException me) {
			throw me;
		} catch (Exception e) {
			error("Failed to send cloud register action to mprm.", e);
			throw new MobileException("Failed to send cloud register action to mprm", 600);
		}
	}
	
	/**
	 * Same flow as register, with only the device ID, user and password after the header.
	 */
	protected void cloudDeviceUnregister(String deviceId, String user, String password) throws MobileException {
		info("Request Cloud unregister(" + deviceId + "," + user + ")");
		checkMPRMConnection();
		
		try {
			Message message = connection.createMessage(BJE_CLOUD_REQUEST_TOPIC, true);
			DataOutputStream out = message.getOutput();
			out.writeUTF(getGatewayID());
			out.writeByte(VERSION);
			out.writeByte(CLOUD_UNREGISTER_ACTION);
			writeString(out, deviceId);
			writeString(out, user);
			writeString(out, password);
			if(isDebugOn()){
				debug("Send message");
			}
			Message responsePacket = message.send();
			Map resultMap = readResultMap(responsePacket);
			info("Cloud unregister(" + deviceId + ", " + user + ") Result: " + resultMap);
			checkForCloudErrorResponse(resultMap);
		} catch(MobileException me) {
			throw me;
		} catch (Exception e) {
			error("Failed to send cloud unregister action to mprm.", e);
			throw new MobileException("Failed to send cloud unregister action to mprm", 600);
		}
	}
	
	/**
	 * Returns the status field parsed as an int, or 0 when the reply has none. A non-numeric
	 * status makes parseInt throw NumberFormatException, which the generic catch turns into code
	 * 600.
	 */
	protected int cloudDeviceStatus(String deviceId, String user) throws MobileException {
		if(isDebugOn()){
			debug("Request Cloud status(" + deviceId + ", " + user + ")");
		}
		checkMPRMConnection();
		
		try {
			Message message = connection.createMessage(BJE_CLOUD_REQUEST_TOPIC, true);
			DataOutputStream out = message.getOutput();
			out.writeUTF(getGatewayID());
			out.writeByte(VERSION);
			out.writeByte(CLOUD_STATUS_ACTION);
			writeString(out, deviceId);
			writeString(out, user);
			if(isDebugOn()){
				debug("Send message");
			}
			Message responsePacket = message.send();
			Map resultMap = readResultMap(responsePacket);
			if(isDebugOn()){
				debug("Received result: " + resultMap);
			}
			checkForCloudErrorResponse(resultMap);
			String statusStr = (String) resultMap.get(STATUS_KEY);
			return statusStr != null ? Integer.parseInt(statusStr) : 0;
		} catch(MobileException me) {
			throw me;
		} catch (Exception e) {
			error("Failed to send cloud status action to mprm.", e);
			throw new MobileException("Failed to send cloud status action to mprm", 600);
		}
	}
	
	private void checkMPRMConnection() throws MobileException {
		if(connection == null) {
			throw new MobileException("Not connected to mprm.", 600);
		}
	}
	
	/**
	 * The pair count is a single byte read with read(), so 0 to 255 pairs; at end of stream read()
	 * returns -1 and the loop never runs, giving an empty map. For example, the bytes 1, "code",
	 * "200" give {code=200}.
	 */
	private Map readResultMap(Message responsePacket) throws MobileException {
		if(responsePacket == null) {
			throw new MobileException("Missing response from mprm", 600);
		}
		try {
			DataInputStream in = responsePacket.getInput();
			Map result = new HashMap();
			int size = in.read();
			for(int i=0; i<size; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				result.put(key, value);
			}
			return result;
		} catch (Exception e) {
			error("Failed to read response from mprm", e);
			throw new MobileException("Failed to read response from mprm", 600);
		}
	}

	/**
	 * A missing map or missing code counts as success, and only 200 passes. Code 404 with error
	 * "x" throws MobileException("x", 404). A non-numeric code throws NumberFormatException, which
	 * the callers' generic catch turns into code 600.
	 */
	private void checkForCloudErrorResponse(Map resultMap) throws MobileException {
		if(resultMap == null) {
			return;
		}
		String resultCodeStr = (String) resultMap.get(CODE_KEY);
		if(resultCodeStr == null) {
			return;
		}
		int resultCode = Integer.parseInt(resultCodeStr);
		if(resultCode == 200) { // OK
			return;
		}
		String errorMessage = (String) resultMap.get(ERROR_KEY);
		error("Detected cloud error response code: " + resultCode + " with message: " + errorMessage, null);
		throw new MobileException(errorMessage, resultCode);
	}
	
	private void writeString(DataOutputStream out, String value) throws Exception {
		if(value == null) {
			value = NULL;
		}
		out.writeUTF(value);
	}
	
	/**
	 * The debug checks keep message strings from being built unless level 3, JSON_SERVICE_LEVEL,
	 * is enabled.
	 */
	private boolean isDebugOn() {
		return Logger.isDebugOn(LOG_LEVEL);		
	}
	
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, msg);
	}
	
	private void error(String msg, Exception e) {
		Logger.error(LOG_LEVEL, msg, e);
	}
	
	private void info(String msg) {
		Logger.info(LOG_LEVEL, msg);
	}
}
