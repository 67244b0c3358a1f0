/*
 * Decodes requests arriving on the RMCAM topic and answers them in the response packet. Each
 * message starts with an action byte and a UTF application name. processMessage dispatches on the
 * action to a method that calls the AV server with the client's address and that name, then writes
 * the reply as an RMCAM_RES message. Any failure becomes an ERROR_RES message holding a single
 * error-code byte. As a close listener it passes ended client connections to the server, and
 * release drops the server reference.
 */
package com.zennotec.cp.impl.app.avserver;

import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AVServerMessageHandler implements MessageHandler, CloseListener {
	public static final int LOG_LEVEL = 2;
	public static final String MESSAGE_TOPIC = "RMCAM";
	public static final String MESSAGE_RESP_TOPIC = "RMCAM_RES";
	public static final String ERROR_RESPONSE_TOPIC = "ERROR_RES";

	private AVServerImpl avServer;
	
	public AVServerMessageHandler(AVServerImpl avServer) {
		this.avServer = avServer;
	}
	
	public void release() {
		avServer = null;
	}
	
	public void openChannel(Connection connection, Channel channel) {
		// this handler doesn't support channel messages
	}

	public void processMessage(Connection connection, Message message, Packet response) {
		String messageType = message.getType();
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "[" + connection.getURL() + "] Proccess NEW message with topic [" + messageType + "]...");
		}
		
		// The server identifies each request by this client address together with the application
		// name read below.
		String address = connection.getAddress();
		DataInputStream in = message.getInput();

		try {
			// 1. read action and application
			byte action = in.readByte();
			// readUTF expects a two-byte length followed by the bytes; an empty or truncated
			// message makes this read or the one above throw EOFException, which is answered below
			// with error code 0.
			String app = in.readUTF();

			// 2. invoke session
			
			switch(action) {
				// Example: the bytes 01 00 03 63 61 6D give action 1 and the app "cam", so
				// handleGetStatus runs; ping and stop write no response message.
				case 0: // ping
					handlePing(address, app, in, response);
						break;
					case 1: // get status
						handleGetStatus(address, app, in, response);
						break;
					case 2: // capture snapshot
						handleCaptureSnapshot(address, app, in, response);
						break;
					case 3: // get video URL
						handleGetVideoURL(address, app, in, response, connection);
						break;
					case 4: // stop transmitting
						handleStopTransmitting(address, app, in, response, connection);
						break;
					default:
						// An unknown action, such as 9, is answered with error code 6 through the
						// first catch.
						throw new NetworkCameraException("Not supported action: " + action, (byte) 6);
			}
		} catch (NetworkCameraException nce) {
			// A camera exception sends back its own code; any other exception, including read
			// errors, sends code 0.
			Logger.error(LOG_LEVEL, "[" + connection.getURL() + "] Failed to handle message! Reason: " + nce.getMessage() + ". Error code " + nce.getErrorCode(), nce);
			sendErrorResponse(response, nce);
		} catch (Exception e) {
			Logger.error(LOG_LEVEL, "[" + connection.getURL() + "] Failed to handle message! Reason: " + e.getMessage(), e);
			sendErrorResponse(response);
		}
	}

	private void handleGetStatus(String clientAddress, String app, DataInputStream in, Packet response) throws Exception {
		// 1. invoke session
		int status = avServer.getStatus(clientAddress, app);

		// 2. build and send response
		Message responseMessage = null;
		try {
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
			DataOutputStream out = responseMessage.getOutput();

			// The status goes out as a four-byte big-endian int, the whole body of the RMCAM_RES
			// message.
			out.writeInt(status);
		} catch (Exception e) {
			throw e;
		}
	}

	private void handleCaptureSnapshot(String clientAddress, String app, DataInputStream in, Packet response) throws Exception {
		// 1. invoke session
		byte[] snapshot = avServer.captureSnapshot(clientAddress, app);

		// 2. build and send response
		Message responseMessage = null;
		try {
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
			DataOutputStream out = responseMessage.getOutput();

			// The body is length-prefixed: a 1024-byte snapshot becomes a four-byte length of 1024
			// followed by the 1024 bytes; a null array throws here and is answered with code 0.
			out.writeInt(snapshot.length);
			out.write(snapshot);
		} catch (Exception e) {
			throw e;
		}
	}

	private void handleGetVideoURL(String clientAddress, String app, DataInputStream in, Packet response, Connection connection) throws Exception {
		// 1. invoke session
		String url = avServer.getVideoURL(clientAddress, app, connection);

		// 2. build and send response
		Message responseMessage = null;
		try {
			responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
			DataOutputStream out = responseMessage.getOutput();

			// writeUTF adds a two-byte length, so a null URL, or one whose encoding exceeds 65535
			// bytes, throws and leads to an error response with code 0.
			out.writeUTF(url);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Stopping adds nothing to the response unless the server call throws, in which case an error
	 * response is written.
	 */
	private void handleStopTransmitting(String clientAddress, String app, DataInputStream in, Packet response, Connection connection) throws Exception {
		// 1. invoke session
		avServer.stopTransmitting(clientAddress, app, connection);
	}

	/**
	 * Ping reaches no server method and writes nothing to the response; it only logs.
	 */
	private void handlePing(String clientAddress, String app, DataInputStream in, Packet response) throws Exception {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "[" + app + "] ping(" + clientAddress + ")");
		}
	}

	private void sendErrorResponse(Packet response, NetworkCameraException nce) {
		byte errorCode = 0;
		// A null exception falls back to code 0, the same code the generic overload sends.
		if (nce != null) {
			errorCode = nce.getErrorCode();
		}
		
		sendErrorResponse(response, errorCode);
	}
	
	private void sendErrorResponse(Packet response) {
		byte errorCode = 0;
		sendErrorResponse(response, errorCode);
	}
	
	private void sendErrorResponse(Packet response, byte errorCode) {
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Send error response " + errorCode);
			}
			Message responseMessage = response.beginMessage(ERROR_RESPONSE_TOPIC);
			DataOutputStream out = responseMessage.getOutput();

			out.writeByte(errorCode);
		} catch (Exception e) {
			// Write failures are logged and swallowed, so the error path never throws out of
			// processMessage.
			Logger.error(LOG_LEVEL, "Failed to send error response message", e);
		}
	}

	public void connectionClosed(Connection connection, int reason) {
		// The close reason is not used; the server receives the closed connection and its address.
		avServer.clientDisconnected(connection.getAddress(), connection);
	}

}
