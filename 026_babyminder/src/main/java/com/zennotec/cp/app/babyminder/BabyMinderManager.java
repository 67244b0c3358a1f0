package com.zennotec.cp.app.babyminder;

import com.zennotec.cp.app.babyminder.impl.BabyMinderCommunicatorImpl;

import org.osgi.framework.BundleContext;

/**
 * A manager class that allows activating and deactivating a BabyMinder Communicator
 * as required.
 * Use this class as part of an obcect that executes on an Open CP OSGi Service.
 * 
 * Normal use is:
 * <pre><code>
 * public class [ExampleOSGiServiceClass] implements BundleActivator { ... 
 * 
 * private BabyMinderManager babyMinderManager = null;
 * public void start(BundleContext context) {
 *   // Create a BabyMinderManager and activate it.
 *   babyMinderManager = new BabyMinderManager();
 *   // NOTE: is you have already activated then just keep the communicator for use later
 *   BabyMinderCommunicator communicator = babyMinderManager.activate(context);
 *   // Do something with results
 * }
 * 
 * public void stop(BundleContext context) throws Exception {  
 *   if (babyMinderManager !=null) {
 *     // De-activate BabyMinder Manager
 *     babyMinderManager.deactivate();
 *     babyMinderManager = null;
 *   }
 * }
 * 
 * }
 * </code></pre>
 * 
 * @see BabyMinderCommunicator
 * @see BabyMinderClient
 * @see BabyMinderClientListener
 * @see BabyMinderServer
 * @see BabyMinderServerListener
 */

public class BabyMinderManager {

	/**
	 * Holds the single communicator this manager hands out. It is null before the first activate
	 * and again after deactivate. It is created lazily, so activate may be called many times and
	 * always returns the same instance until deactivate.
	 */
	private BabyMinderCommunicatorImpl communucator=null; 
	
	public BabyMinderManager() {
	}
	
	/**
	 * Activate the BabyMinder Communicator for broadcast communications on the network.
	 * This creates the Communicator if is was not already active.
	 * @param context	The OSGi execution context
	 * @return			Reference to the BabyMinder Communicator.
	 */
	public BabyMinderCommunicator activate(BundleContext context) {
		// Only the first call creates the communicator. A later call with a different context
		// still returns the instance built with the first context.
		if (communucator==null) {
			communucator = new BabyMinderCommunicatorImpl(context);
		}
		return communucator;
	}

	/**
	 * Deactivate the BabyMinder Communicator for broadcast communications on the network.
	 * This kills and disables access to the Communicator.
	 */
	public void deactivate() {
		// Guarding on null makes deactivate safe to call twice or before any activate. Clearing
		// the field after destroy lets a later activate build a new communicator instead of
		// returning the destroyed one.
		if (communucator!=null) {
			communucator.destroy();
			communucator=null;
		}
	}
}
