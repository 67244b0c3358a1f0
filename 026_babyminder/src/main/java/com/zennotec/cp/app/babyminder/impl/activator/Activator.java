package com.zennotec.cp.app.babyminder.impl.activator;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.babyminder.BabyMinderClientListener;
import com.zennotec.cp.app.babyminder.BabyMinderManager;
import com.zennotec.cp.app.babyminder.BabyMinderServer;
import com.zennotec.cp.app.babyminder.impl.Logger;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends AbstractApplicationFactory implements BundleActivator, ServiceTrackerCustomizer,
		BabyMinderClientListener {
	
	private static BundleContext bc;
	private BabyMinderManager babyMinderManager;
	private static ThreadPoolManager threadPool;
	private Logger logger;
	
	public void start(BundleContext context) throws Exception
    {
        bc = context;
        logger = new Logger(bc);
        
        babyMinderManager = new BabyMinderManager();
        // The customizer is this activator, so addingService and removedService keep the static
        // threadPool field in step with the registry.
        super.start(context);
        
        // The tracker is opened before the baby minder is activated, so a pool already registered
        // is picked up before anything can call exec.
        // the receiving panel: an alarm of a baby minder server it is subscribed to comes in as a call
        babyMinderManager.activate(context).getClient().addListener(this);
    }

    public void stop(BundleContext context) throws Exception
    {
        // The baby minder is deactivated before the tracker is closed, so it can still reach the
        // pool while it stops.
        babyMinderManager.deactivate();
        
        // ServiceTracker
        super.stop(context);
        
        babyMinderManager = null;
        
        logger.close();
        logger = null;
        
    }

	public String[] getApplicationTypes() {
		return new String[]{"CP-BABY"};
	}

	public int getInstanceType(String type) {
		return INSTANCE_TYPE_SINGLETON;
	}

	public String getServicesFilter() {
		return "(objectClass=" + ThreadPoolManager.class.getName() + ")";
	}

	public ApplicationService createApplicationService(String type, int instanceNumber) {
		// the running engine takes the microphone threshold of the configuration, starts monitoring
		// and subscribes the receivers of the configuration, as the wrapper's server did
		return new ApplicationService(type, instanceNumber, this) {
			protected void configurationInitted() {
				int micLevel = getInt("MIC_LEVEL", 50);
				BabyMinderServer server = stopServer();
				server.setLocalThreshold((micLevel > 0) ? micLevel : 1);
				server.startMonitoring();
				byte receivers = getByte("$RECEIVER_COUNT", 0, 127, (byte) 0);
				for (int i = 0; i < receivers; i++) {
					try {
						server.subscribe(getString("$RECEIVER" + i + "_NAME", ""));
					} catch (Exception e) {
						// subscribed once the broadcast manager is there
						Logger.error(e.getMessage(), e);
					}
				}
			}

			public void stopApp() {
				stopServer();
			}

			public StateNode getState() {
				return null;
			}

			public void handleRequest(int datapointID, Object value) {
			}
		};
	}

	/**
	 * Unsubscribes the receivers and stops monitoring, as the wrapper's server did when stopped.
	 */
	private BabyMinderServer stopServer() {
		BabyMinderServer server = babyMinderManager.activate(bc).getServer();
		try {
			server.unsubscribeAll();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		server.stopMonitoring();
		return server;
	}

	public void panelTriggered(RemoteCP server) {
		sendIncomingPhoneCallEvent();
	}

	public void remoteMicLevelChanged(RemoteCP client, int level, boolean mute) {
	}

	public void unsubscribed(RemoteCP server) {
	}

	public Object addingService(ServiceReference ref) {
		// The pool is kept in a static field so the static exec method can reach it; only the most
		// recently added ThreadPoolManager is kept.
		threadPool = (ThreadPoolManager) bc.getService(ref);
        return threadPool;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		
	}

	public void removedService(ServiceReference ref, Object service) {
		// Clears the pool unconditionally, so exec falls back to plain threads until a pool is
		// added again.
		threadPool = null;
	}

	public static void exec(Runnable job, String jobName) 
	{ 
	    // If the pool is present, pass to ThreadPoolManager 
	    ThreadPoolManager tpm = Activator.threadPool; 
	    // Reads the static field once into a local so a concurrent removedService cannot null it
	    // between the check and the execute call.
	    if (tpm != null) 
	      tpm.execute(job, jobName); 
	    // Otherwise start a plain thread 
	    else 
	      new Thread(job, jobName).start(); 
	}

	public static void sendIncomingPhoneCallEvent() {
		// Looks up EventAdmin on each call and releases it afterwards, so no reference is held
		// between calls; when EventAdmin is absent the event is silently dropped.
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			EventAdmin ea = (EventAdmin) bc.getService(ref);
			Hashtable props = new Hashtable();
			props.put("application.type", "CP-BABY");
			Event e = new Event("bje/cp/phone/incomingcall",props);
			// postEvent delivers asynchronously, so this returns without waiting for handlers.
			ea.postEvent(e);
			bc.ungetService(ref);
		}
	}

}
