/*
 * Receives messages of type "TCP-BR" from the message framework, reads one UTF string from each
 * and passes it, with the sender's connection address, to the owning TCPChannel. Read or delivery
 * errors are logged rather than thrown back to the framework.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;

public class TCPMessageHandler implements MessageHandler {

	
	public static final int LOG_LEVEL    = Logger.BROADCAST_LEVEL;

	public static final String TOPIC = "TCP-BR";

	private TCPChannel tcpChannel = null;

	
	public TCPMessageHandler (TCPChannel tcpChannel)
	{
		this.tcpChannel = tcpChannel;
	}


	/**
	 * Releases resources
	 */
	public void release()
	{
		tcpChannel = null;
	}

	
	public void openChannel(Connection connection, Channel channel) {
	}

	
	public void processMessage(Connection connection, Message message, Packet response)
	{
		String sender = connection.getAddress();
		try {
			DataInputStream in = message.getInput();
			// Reads the single string written by writeUTF in TCPChannel.sendTCPMessage; both sides
			// must keep that one-string format.
			String tcpMessage = in.readUTF();
			tcpChannel.tcpMessageReceived(sender, tcpMessage);
		} catch (Exception e) {
			Logger.error(LOG_LEVEL,"[TCPMessageHandler] ERROR in proccess message. ", e);
		}
	}
	
	
}
