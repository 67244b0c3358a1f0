/*
 * URL stream handler that opens every URL as an HttpProxyConnection on port 80; the log serves
 * only to record a debug message when the handler is created.
 */
package com.zennotec.proxy;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ProxyHandler extends URLStreamHandler {

	public ProxyHandler(Log log) {
		String message = "Created Proxy HTTP Handler";
		if (log != null) {
			log.debug(message, null);
		}
	}
	
	public URLConnection openConnection(URL u) throws IOException {
		return new HttpProxyConnection(u, getDefaultPort());
	}

	public int getDefaultPort() {
		return 80;
	}
	
}
