/*
 * Starts the linphone bundle by reading the linphonec binary path from a system property, falling
 * back to /usr/bin/linphonec, and then binding a thread pool manager and a DB manager. Each of the
 * two managers is looked up once right away and is then tracked by a service listener that picks
 * it up or drops it as it comes and goes. Once a DB manager is bound, either at start or on a
 * later REGISTERED event, the code opens the "linphone.db" custom database and builds a Linphone
 * backend and a PCommands wrapper around it. It then registers the backend's service object under
 * SIPService and VoipService, and the commands under PluggableCommands. When the DB manager
 * unregisters, both registrations are withdrawn, the backend is fully stopped and the database is
 * handed back. Both listeners and execute synchronize on the static tpSync lock.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.sys.linphone.SIPService;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Activator implements BundleActivator {
	/**
	 * Static so that the static execute method and the anonymous listeners can reach it; it is
	 * assigned before the logger is initialised with it.
	 */
	static BundleContext bc;
	private Linphone svc;
	
	private ServiceRegistration linphoneReg;
	private PCommands cmds;
	private ServiceRegistration cmdsReg;
	
	/**
	 * Null while no thread pool service is bound, and in that case execute falls back to a plain
	 * Thread.
	 */
	private static ThreadPoolManager tp=null;
	private ServiceReference tpRef;
	
	private ServiceReference dbManRef;
	private DBManager dbMan = null;
	private DB lpDB=null;
	private static final Object tpSync=new Object();

    public void start(BundleContext bundleContext) throws Exception {
        bc=bundleContext;
        Logger.initLog(bc);
        Object binaryPath=System.getProperty("bje.linphone.binaryPath");
        if(binaryPath==null)
        	binaryPath="/usr/bin/linphonec";
        // Final so that the DB listener can capture it and build the backend later, after start
        // has returned.
        final String binpath=binaryPath.toString();
        
        //get reference to threadpool manager
        tpRef=bc.getServiceReference(ThreadPoolManager.class.getName());
        
        // The listener only reports events that happen after it is added, so a pool registered
        // before this bundle started is picked up only by this lookup.
        if(tpRef!=null)
        	tp=(ThreadPoolManager)bc.getService(tpRef);

        //register that threadPoolManager hook
        bc.addServiceListener(new ServiceListener() {
            /**
             * track the thread pool manager service appearing and vanishing
             */
            public void serviceChanged(ServiceEvent event) {
                synchronized(tpSync) {
                    switch(event.getType()) {
                        case ServiceEvent.REGISTERED:
                            // Only the first REGISTERED event binds a pool; further pool
                            // registrations are ignored while one is held.
                            if(tp==null){
                                tpRef=event.getServiceReference();
                                if(tpRef!=null){
                                    tp=(ThreadPoolManager)bc.getService(tpRef);
                                }
                            }
                            break;
                        // After this, execute starts plain threads until another pool registers.
                        case ServiceEvent.UNREGISTERING:
                        	tp=null;
                            bc.ungetService(tpRef);
                            tpRef=null;
                            break;
                    }
                }
            }
        }, "(ObjectClass="+ThreadPoolManager.class.getName()+")");
        
        	// Same pattern as for the thread pool: look the service up now, then listen for later
        	// changes.
        	dbManRef=bc.getServiceReference(DBManager.class.getName());
            
            if(dbManRef!=null)
            	dbMan=(DBManager)bc.getService(dbManRef);
            
            bc.addServiceListener(new ServiceListener() {
                /**
                 * track the DB manager service: register the linphone services
                 * when it appears and release them when it vanishes
                 */
                public void serviceChanged(ServiceEvent event) {
                    synchronized(tpSync) {
                        switch(event.getType()) {
                            case ServiceEvent.REGISTERED:
                                // The services are created only when no DB manager is held, so a
                                // second DB manager does not produce a second registered backend.
                                if(dbMan==null){
                                	dbManRef=event.getServiceReference();
                                    if(dbManRef!=null){
                                    	dbMan=(DBManager)bc.getService(dbManRef);
                                        if(dbMan!=null){
                                        	try{
                                            lpDB = dbMan.getCustomDB("linphone.db");
                                            svc=new Linphone(binpath, lpDB);
                                	        cmds=new PCommands(svc);
                                	        // This path registers under both SIPService and
                                	        // VoipService, as does the path in start().
                                	        linphoneReg=bc.registerService(
                            	        		new String[]{
                                	        		SIPService.class.getName(),          	        		
                        		        			VoipService.class.getName()
                    					        },
                    							svc.getService(),
                    							null
                    						);
                                	        
                            	        	cmdsReg=bc.registerService(PluggableCommands.class.getName(),
                							cmds, null);
                                        	}catch(Exception e){
                                        		if(Logger.DEBUG){ 
                                        			if(Logger.dbgProps[___dbgindex])Logger.debug("Activator.java:104 --> [Activator][start] - Exeption while getting custom db", e);
                                        		}
                                        		// Releasing the DB manager and clearing both fields
                                        		// lets a later REGISTERED event try the whole setup
                                        		// again.
                                        		bc.ungetService(dbManRef);
                                        		dbMan=null;
                                        		dbManRef=null;
                                        	}
                                        }
                                    }
                                }
                                break;
                            case ServiceEvent.UNREGISTERING:
                            	try{
                            	// The registrations are withdrawn before fullStop, so clients lose
                            	// the services before the backend process is stopped.
                            	linphoneReg.unregister();
                            	cmdsReg.unregister();
                            	if(svc!=null)
                            		svc.fullStop();
                            	if(lpDB!=null)
                                    dbMan.ungetCustomDB(lpDB);
                            	svc=null;
                            	lpDB=null;
                            	dbMan=null;
                            	bc.ungetService(dbManRef);
                            	dbManRef=null;
                            	}catch(Exception e){
                            		// Any failure in this cleanup is only logged, and only when
                            		// debugging is on.
                            		if(Logger.DEBUG){ 
                            			if(Logger.dbgProps[___dbgindex])Logger.debug("Activator.java:126 --> [Activator][start] - Exeption while ungetting custom db", e);
                            		}
                            	}
                                break;
                        }
                    }
                }
            }, "(ObjectClass="+DBManager.class.getName()+")");
            
        // Handles a DB manager that was already bound during start; unlike the listener path, an
        // exception here propagates out of start.
        if(dbMan!=null){
    		lpDB = dbMan.getCustomDB("linphone.db");                                            
            svc=new Linphone(binpath, lpDB);
        	cmds=new PCommands(svc);
    
        	linphoneReg=bc.registerService(new String[]{
        			SIPService.class.getName(),
        			VoipService.class.getName()},
        										svc.getService(),
        										null
        								);
        	
        	cmdsReg=bc.registerService(PluggableCommands.class.getName(),
		cmds, null);
        }
        	
    }

    /**
     * Holding tpSync means tp cannot be cleared by the listener between the null check and the
     * call; pooled tasks run under the name "[Linphone] event dispatcher".
     */
    static void execute(Runnable r){
    	synchronized(tpSync){
	    	if(tp!=null){
	    		tp.execute(r, "[Linphone] event dispatcher");
	    	}else{
	    		new Thread(r).start();
	    	}
    	}
    }
    /**
     * Only the backend is stopped here; OSGi itself withdraws a bundle's service registrations and
     * listeners when the bundle stops.
     */
    public void stop(BundleContext bundleContext) throws Exception {
        if(svc!=null)
        	svc.fullStop();
    }
    
    class ManagedSvc implements ManagedService
    {
        
        public void updated(Dictionary propertiesDict)
            throws ConfigurationException
        {
            
        }
    }
    
    class SvcListener implements ServiceListener
    {
        
        public void serviceChanged(ServiceEvent serviceEvent)
        {
        
        }
    }
    
	/**
	 * The returned index selects this class's flag in Logger.dbgProps, and that flag is checked
	 * before each debug call.
	 */
	private static int ___dbgindex=Logger.addDebugProperty("bje.linphone.debug.Activator");
}
