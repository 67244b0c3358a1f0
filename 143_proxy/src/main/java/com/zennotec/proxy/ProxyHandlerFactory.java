/*
 * Installs a JVM-wide URL handler factory that serves "http" with ProxyHandler and returns null
 * for other protocols, which lets the JVM fall back to its built-in handlers.
 */
package com.zennotec.proxy;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ProxyHandlerFactory implements URLStreamHandlerFactory {
	
    private static ProxyHandlerFactory factory = null;
    
    public static void installHttpProxyHandler() {
        if (factory == null) {
        	factory = new ProxyHandlerFactory();
        }
        // The JVM accepts a factory only once; a second call throws an Error even when passing the
        // same instance.
        URL.setURLStreamHandlerFactory(factory);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol != null && protocol.equals("http")) {
          return new ProxyHandler(null);
        } else {
            System.out.println("NO URL Handler found, check the VM default handlers for "+protocol);
            return null;
        }
    }
}
