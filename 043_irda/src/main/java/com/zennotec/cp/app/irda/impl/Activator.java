package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Infrared receiver application activator 
 *
 */
public class Activator extends AbstractApplicationFactory implements EventHandler {
      
    /**
     * Matches any service registered under one of the three interfaces, so a single tracker feeds
     * addingService, modifiedService and removedService for all of them.
     */
    private static final String FILTER    = "(|(objectClass=" + DPProtocolCommunicator.class.getName() + ')'
                                                + "(objectClass=" + ScenesAndSequencesProvider.class.getName() + ')'
                                                + "(objectClass=" + SystemNotifications.class.getName() + ')' + ')';
    
    /** Application types. */
    public static final String[] APP_TYPES = { "CP-CONTROL"};
    
    private Logger logger;
    
    /** The application service. */
    private IRRemoteControlServiceImpl service;

    private ServiceRegistration updateHandlerRegistration;
    
    static DPProtocolCommunicator communicator;
    
    static SystemNotifications systemNotifications;
    
    private Vector sceneProviders = new Vector();
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) throws Exception {
        logger = new Logger(bc);

        Hashtable props = new Hashtable(3);
        props.put(EventConstants.EVENT_TOPIC, new String[] {"com/zennotec/update"});
        // Subscribes this activator to the update topic; handleEvent is invoked only for events
        // posted on it.
        this.updateHandlerRegistration = bc.registerService(EventHandler.class.getName(), this, props);
        
        // Opens the tracker and registers the factory after the handler is registered.
        super.start(bc);
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) throws Exception {
        // The factory is unregistered and the tracker closed first.
        super.stop(bc);
        if ( this.updateHandlerRegistration != null ) {
            this.updateHandlerRegistration.unregister();
            this.updateHandlerRegistration = null;
        }
        if ( this.service != null ) {
            // The service registered itself in createApplicationService, so it is unregistered
            // here before the reference is dropped.
            this.service.unregister();
            this.service = null;
        }
        logger.close();
        logger = null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getApplicationTypes()
     */
    public String[] getApplicationTypes() {
        return APP_TYPES;
    }

    public int getInstanceType(String applicationType) {
        return INSTANCE_TYPE_SINGLETON;
    }

    public String getServicesFilter() {
        return FILTER;
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationFactory#createApplicationService(java.lang.String, int)
     */
    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        if("CP-CONTROL".equals(applicationType)){
            if(Logger.isDebugOn()) Logger.debug("CREATE NEW CP-CONTROL APP id:"+instanceId);
            // Each call replaces the held service; only the latest one is unregistered in stop.
            this.service=new IRRemoteControlServiceImpl(applicationType, instanceId, this, this);
            this.service.register(this.bc);
            return this.service;
        }else{
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    public Object addingService(ServiceReference sr) {
        Object service = this.bc.getService(sr);
        if ( service instanceof DPProtocolCommunicator) {
            communicator = (DPProtocolCommunicator)service;
        } else if ( service instanceof SystemNotifications) {
            systemNotifications = (SystemNotifications)service;
        } else if ( service instanceof ScenesAndSequencesProvider ) {
            // Providers are kept in arrival order; getSequenceDisplayName and
            // getSceneProviderSubgroups index into this order.
            this.sceneProviders.addElement(service);
        }
        return service;
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void removedService(ServiceReference sr, Object service) {
        if ( service instanceof DPProtocolCommunicator) {
            communicator = null;
        } else if ( service instanceof SystemNotifications ) {
            systemNotifications = null;
        } else if ( service instanceof ScenesAndSequencesProvider ) {
            this.sceneProviders.removeElement(service);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
     */
    public void modifiedService(ServiceReference sr, Object service) {
    }
    
    /**
     * Clearing this lets handleEvent treat the service as stopped and wipe the stored mappings on
     * the next update.
     */
    public void removeService() {
        this.service = null;
    }

    public BundleContext getBundleContext() {
        return this.bc;
    }
    
    /*
     * (non-Javadoc)
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (topic.equals("com/zennotec/update")) {
            // Assumes the event carries an Integer under "id"; a missing property throws a
            // NullPointerException.
            Integer eventType = (Integer)event.getProperty("id"); 
            if(eventType.equals(CPConfigManager.UPDATE_FINISHED)) {
                if ( this.service == null ) {
                    // service stopped, so the stored mappings can be deleted
                    CustomDB db = new CustomDB(this.bc);
                    // A null path deletes every entry in the custom DB.
                    db.delete(null);
                    db.dispose();
                }
            }
        }
    }
    
    public DPProtocolCommunicator getDPCommunicator() {
        return communicator;
    }
    
    protected String localizeSceneName(String sceneFullId) {
        return this.getSequenceDisplayName( getSeqAppType(sceneFullId), getSeqId(sceneFullId) );
    }

    /**
     * Extracts the application type from the scene full ID
     * @param fullId
     * @return application type
     */
    public static String getSeqAppType(String fullId){
        // Example: for "x.LIGHT$SEQUENCE5" the type is the text between the first '.' and the '$',
        // here "LIGHT". With no '$', or '$' at index 0, null is returned.
        int dolInd = fullId.indexOf('$');
        String seqType = null;
   
        if(dolInd > 0){
	        int dotInd = fullId.indexOf('.');
	        seqType = fullId.substring(dotInd+1,dolInd);
        }
 
        return seqType;
    }
    
    /**
     * Extracts the sequence ID from the sequence full ID
     * @param fullId sequence full ID
     * @return int sequence ID
     */
    public static int getSeqId(String fullId){
       int seqId = 0;
       // Takes everything after the last "SEQUENCE" (8 chars): "x.LIGHT$SEQUENCE5" gives 5. Text
       // that fails to parse yields -1; a string without "SEQUENCE" starts at index 7.
       String seqIdStr = fullId.substring(fullId.lastIndexOf("SEQUENCE")+8, fullId.length());

       try{
          seqId = Integer.parseInt(seqIdStr);
       }catch(Exception e){
          seqId = -1;
       }

       return seqId;
    }
        
    public String getSequenceDisplayName(String appType, int sequenceId) {
        //we go through all Scene and Sequence Providers (SSPs)
        Vector scenesProviders = this.getSceneProviders();
        // The array only serves as a loop bound sized to the provider count.
        String sceneNames[] = new String[scenesProviders.size()];
        for(int sInd=0; sInd < sceneNames.length; sInd++) {
            ScenesAndSequencesProvider ssp=(ScenesAndSequencesProvider)scenesProviders.elementAt(sInd);
            if(ssp.getApplicationType().equals(appType)) {
            	//we have scenes for our application in current provider
                String[] sspSubgroups = this.getSceneProviderSubgroups(sInd);
                if(sspSubgroups == null || sspSubgroups.length == 0) {
                    // A provider without groups is still scanned once, as group 0.
                    sspSubgroups = new String[1];
                }
                for (int subgrInd = 0; subgrInd < sspSubgroups.length; subgrInd++) {
                    SceneAndSequenceInfo[] sceneInfs = ssp.getScenesAndSequencesByGroup(subgrInd);
                    for (int scInd = 0; scInd < sceneInfs.length; scInd++) {
                        int testId = getSeqId(sceneInfs[scInd].getAutomationSequenceId());
                        if( testId == sequenceId){
                            return sceneInfs[scInd].getDisplayName();
                        }
                    }
                }
            }//---provider for our application
        }
        return "SEQ "+sequenceId;//no matching provider, so use the conventional name
    }

    /**
     * ind must be a valid position in the provider vector, else ArrayIndexOutOfBoundsException.
     */
    public String[] getSceneProviderSubgroups(int ind) {
        ScenesAndSequencesProvider sp = (ScenesAndSequencesProvider)this.getSceneProviders().elementAt(ind);
        return sp.getGroups();
    }
    
    public Vector getSceneProviders() {
        return this.sceneProviders;
    }
}
