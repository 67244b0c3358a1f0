package com.zennotec.cp.impl.app.avserver;

import com.zalnoren.mprm.net.message.Connection;

/**
 * One panel receiving the stream: the application that asked for it and the connection it asked
 * over.
 */
public class AVClient {
	private String appName = null;
	private Connection connection = null;

	public AVClient(String appName, Connection connection) {
		this.appName = appName;
		this.connection = connection;
	}

	/**
	 * The address comes from the connection held since construction, so a client built with a null
	 * connection cannot answer this.
	 */
	public String getClientIP() {
		return connection.getAddress();
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Closes the client's connection.
	 */
	public void disconnect() {
		// The closed check lets disconnect be called again once the connection is already closed.
		if (!connection.isClosed()) {
			connection.close();
		}
	}
}
