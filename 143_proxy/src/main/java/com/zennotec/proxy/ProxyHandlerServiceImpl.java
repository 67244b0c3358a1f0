package com.zennotec.proxy;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * The http URL handler registered as a URLStreamHandlerService: the framework hands every http URL
 * to it, and it opens a connection that applies the system proxy settings and the non-proxy host
 * list.
 */
public class ProxyHandlerServiceImpl extends AbstractURLStreamHandlerService {

	public ProxyHandlerServiceImpl(Log log) {
		String message = "Created Proxy HTTP Handler Service";
		if (log != null) {
			log.debug(message, null);
		}
	}
	
	public URLConnection openConnection(URL u) throws IOException {
		// Each http URL gets its own HttpProxyConnection, which is handed the default port.
		return new HttpProxyConnection(u, getDefaultPort());
	}

	/**
	 * 80 is the standard http port.
	 */
	public int getDefaultPort() {
		return 80;
	}
	
}
