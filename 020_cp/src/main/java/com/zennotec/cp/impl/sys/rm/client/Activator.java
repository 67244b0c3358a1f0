/*
 * Ties the client's lifetime to the OSGi bundle: start builds the logger and then the connection
 * factory, which tracks the communication service, and stop tears them down in reverse order.
 */
package com.zennotec.cp.impl.sys.rm.client;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private CPConnectionFactory connectionFactory;
	
	private Logger logger = null; 
    
    public void start( BundleContext bc ) throws Exception {
    	logger = new Logger(bc);
    	connectionFactory = new CPConnectionFactory(bc);
    }
    
    public void stop( BundleContext bc ) throws Exception {
    	// Closing the factory first means its tracker's service-removal teardown, which closes
    	// connections and logs, runs while the logger is still open.
    	if(connectionFactory != null){
    		connectionFactory.close();
    		connectionFactory = null;
    	}
    	logger.close();
    	logger = null;
    }
}
