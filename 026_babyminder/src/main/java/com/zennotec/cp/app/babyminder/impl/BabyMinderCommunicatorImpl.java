package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.babyminder.BabyMinderClient;
import com.zennotec.cp.app.babyminder.BabyMinderCommunicator;
import com.zennotec.cp.app.babyminder.BabyMinderServer;

import org.osgi.framework.BundleContext;

/**
 * Holds this panel's BabyMinder server and client, both on the panel broadcast.
 */
public class BabyMinderCommunicatorImpl implements BabyMinderCommunicator {

	private BabyMinderServerImpl server = null;
	private BabyMinderClientImpl client = null;

	/**
	 * Server and client are created together from the same bundle context and live until destroy.
	 */
	public BabyMinderCommunicatorImpl(BundleContext bc) {
		server = new BabyMinderServerImpl(bc);
		client = new BabyMinderClientImpl(bc);
	}

	public BabyMinderClient getClient() {
		return client;
	}

	public BabyMinderServer getServer() {
		return server;
	}

	/**
	 * Destroys the server and the client; the communicator is not used again.
	 */
	public void destroy() {
		// The null checks make a second destroy harmless. Afterwards getServer and getClient
		// return null.
		if (server != null) {
			server.destroy();
			server = null;
		}
		if (client != null) {
			client.destroy();
			client = null;
		}
	}
}
