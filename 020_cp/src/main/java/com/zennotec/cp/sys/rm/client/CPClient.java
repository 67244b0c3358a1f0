/*
 * Static entry points for reaching a panel. One returns a connection built by the factory. The
 * other two open a non-secured connection, write one short request message and send it, then close
 * the connection even when building or sending fails.
 */
package com.zennotec.cp.sys.rm.client;

import com.zennotec.cp.impl.sys.rm.client.CPConnectionFactory;
import com.zennotec.cp.impl.sys.rm.client.CPConnectionImpl;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.DataOutputStream;

public class CPClient {
	public static final CPConnection openConnection(String host, int port,
			String userName, String userPass) throws CPException {
		return CPConnectionFactory.createConnection(host, port, userName,
				userPass);
	}

	public static void identifyPanel(String host, int port) throws CPException {
		Connection conn = CPConnectionFactory.createNonSecuredConnection(host,
				port);
		try {
			Message m = null;
			try {
				// The body starts with one action byte. Any failure while creating or writing the
				// message is rethrown as a CPException with GENERAL_ERROR_CODE, and the cause's
				// text is kept in the message.
				m = conn.createMessage("NSC", true);
				DataOutputStream out = m.getOutput();
				// action 1: identify panel
				byte action = 1;
				out.writeByte(action);
			} catch (Exception e) {
				throw new CPException("Failed to create message! Reason: "
						+ e.getMessage(), CPException.GENERAL_ERROR_CODE);
			}

			CPConnectionImpl.sendMessage(m, false);
		} finally {
			// Runs even when message creation or sending throws, so the connection is not left
			// open.
			conn.close();
			conn = null;
		}
	}

	public static void identifyPanel(String host, int port, int duration)
			throws CPException {
		Connection conn = CPConnectionFactory.createNonSecuredConnection(host,
				port);
		Message m = null;
		try {
			try {
				m = conn.createMessage("NSC", true);
				DataOutputStream out = m.getOutput();
				// action 2: identify panel for the given duration
				byte action = 2;
				out.writeByte(action);
				// DataOutputStream writes the int as four big-endian bytes after the action byte,
				// so the body is five bytes; a duration of 10 gives 02 00 00 00 0A.
				out.writeInt(duration);
			} catch (Exception e) {
				throw new CPException("Failed to create message! Reason: "
						+ e.getMessage(), CPException.GENERAL_ERROR_CODE);
			}

			CPConnectionImpl.sendMessage(m, false);
		} finally {
			conn.close();
			conn = null;
		}
	}
}
