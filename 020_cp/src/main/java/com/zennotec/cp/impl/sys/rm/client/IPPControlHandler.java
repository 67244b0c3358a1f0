/*
 * Handles incoming IPPCTRL messages by reading a leading action byte and dispatching to one of two
 * private methods, which call static methods of CPConnectionFactory. Errors are logged and never
 * propagated, and the response packet is not used. openChannel does nothing.
 */
package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.rm.client.CPException;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;

/**
 * Handle ipp control messages
 */
public class IPPControlHandler implements MessageHandler {

	/**
	 * Message topic for ipp ctrl messages
	 */
	public static final String MESSAGE_TOPIC = "IPPCTRL";

	//Allowed ipp ctrl actions
	public final static int SHOW_NAVIGATION_EDITOR_ACTION = 1;
	/**
	 * The receiver in processMessage uses these values to select the branch for the action byte.
	 */
	public final static int SHOW_SCREEN_EDITOR_ACTION = 2;
	
	
	/*
	 * @see com.zalnoren.mprm.net.message.MessageHandler#openChannel(com.zalnoren.mprm.net.message.Connection, com.zalnoren.mprm.net.message.Channel)
	 */
	public void openChannel(Connection connection, Channel channel) {
	}

	/*
	 * @see com.zalnoren.mprm.net.message.MessageHandler#processMessage(com.zalnoren.mprm.net.message.Connection, com.zalnoren.mprm.net.message.Message, com.zalnoren.mprm.net.message.Packet)
	 */
	public void processMessage(Connection connection, Message message, Packet response) {
		final DataInputStream in = message.getInput();
		// Without an input stream there is nothing to parse, so the message is dropped after
		// logging.
		if(in == null) {
			Logger.error("[IPPControlHandler] Failed to get DataInputStream from message!");
			return;
		}
		
		//Parse action byte and call required method
		byte action = 0;
		// If the action byte cannot be read, action stays 0. It then falls to the default branch,
		// which logs it as unsupported action 0 with code 11.
		try {
			action = in.readByte();
		} catch(Exception e) {
			Logger.error("[IPPControlHandler] Failed to read action byte!", e);
		}
		
		if (Logger.isDebugOn())
			Logger.debug("[IPPControlHandler] processMessage(" + action + ")...");
		
		try {
			switch(action) {
				case SHOW_NAVIGATION_EDITOR_ACTION:
					this.showNavigationEditor(in);
					break;
				case SHOW_SCREEN_EDITOR_ACTION:
					this.showScreenEditor(in);
					break;
				default:
					// Code 11 marks an unknown action. The exception is caught just below and only
					// logged.
					throw new CPException("[IPPControlHandler] Not supported action: " + action, 11);
			}
		} catch(CPException cpe) {
			Logger.error("[IPPControlHandler] Failed to process message for action " + action + ". Error code: " + cpe.getErrorCode(), cpe);
		} catch(Exception e) {
			Logger.error("[IPPControlHandler] Failed to process message for action " + action + ". Reason: " + e.getMessage(), e);
		}
	}
	
	/**
	 * This action carries no arguments, so the stream is not read.
	 */
	private void showNavigationEditor(final DataInputStream in) throws CPException {
		if (Logger.isDebugOn())
			Logger.debug("[IPPControlHandler] showNavigationEditor()");
		
		CPConnectionFactory.showNavigationEditor();
	}
	
	private void showScreenEditor(final DataInputStream in) throws CPException {
		//Read arguments
		String screenId;
		try {
			// The payload after the action byte is a single UTF screen id. A read failure becomes
			// code 12 and skips the factory call.
			screenId = in.readUTF();
		} catch(Exception e) {
			throw new CPException("Failed to read arguments", 12);
		}
		
		if (Logger.isDebugOn())
			Logger.debug("[IPPControlHandler] showScreenEditor(" + screenId + ")");
		
		CPConnectionFactory.showScreenEditor(screenId);
	}
}
