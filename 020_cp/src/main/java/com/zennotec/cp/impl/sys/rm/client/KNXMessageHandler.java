/*
 * Receives messages on the KNX_MSG topic and forwards each one to
 * CPConnectionFactory.knxMessageArrived as a KNXMessage together with the connection it arrived
 * on. The payload is a UTF group address, a one-byte length and that many data bytes. Parse errors
 * are logged and not propagated, and openChannel does nothing.
 */
package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.KNXMessage;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;

public class KNXMessageHandler implements MessageHandler {

	/**
	 * Message topic for knx messages
	 */
	public static final String MESSAGE_TOPIC = "KNX_MSG";
	
	/*
	 * @see com.zalnoren.mprm.net.message.MessageHandler#openChannel(com.zalnoren.mprm.net.message.Connection, com.zalnoren.mprm.net.message.Channel)
	 */
	public void openChannel(Connection connection, Channel channel) {
	}

	/*
	 * @see com.zalnoren.mprm.net.message.MessageHandler#processMessage(com.zalnoren.mprm.net.message.Connection, com.zalnoren.mprm.net.message.Message, com.zalnoren.mprm.net.message.Packet)
	 */
	public void processMessage(Connection connection, Message message, Packet response) {
		if(Logger.isDebugOn())
			Logger.debug("[KNXMessageHandler] processMessage...");
		
		final DataInputStream in = message.getInput();
		// A message without an input stream is dropped after logging.
		if(in == null) {
			Logger.error("[KNXMessageHandler] Failed to get DataInputStream from message!");
			return;
		}
		
		
		// CPExceptions are logged with their error code, and other exceptions with their message;
		// nothing reaches the caller.
		try {
			this.handleKNXMessage(in,connection);
		} catch(CPException cpe) {
			Logger.error("[KNXMessageHandler] Failed to process KNX message. Error code: " + cpe.getErrorCode(), cpe);
		} catch(Exception e) {
			Logger.error("[KNXMessageHandler] Failed to process KNX message. Reason: " + e.getMessage(), e);
		}	
	}
		
	private void handleKNXMessage(final DataInputStream in, Connection connection) throws CPException {
		//Parse parameters
		String groupAddress;
		byte message[];
		
		try {
			groupAddress = in.readUTF();
			// The length is a signed byte, so the data can be at most 127 bytes long. A negative
			// value fails the array allocation and is reported as code 12.
			byte size = in.readByte();
			message = new byte[size];
			in.read(message,0,size);
		} catch(Exception e) {
			throw new CPException("Failed to read arguments", 12);
		}
		
		if (Logger.isDebugOn())
			Logger.debug("[IPPControlHandler] handleKNXMessage(" + groupAddress + ")");
		
		// The connection is passed along with the message, so the factory receives the message
		// together with the connection it came in on.
		CPConnectionFactory.knxMessageArrived(new KNXMessage(groupAddress, message), connection);
	}
}
