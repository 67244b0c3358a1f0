package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.framework.ServiceReference;

/**
 * Wrapper for calling different scenes methods using KNX 
 */
public class SimpleSceneImpl {
    
    /** Type of the application the scene belongs to*/
    protected String applicationType;
    
    /** ID of the application that owns the scene*/
    protected int applicationId;
    
    /** Name to display for the scene*/
    protected String displayName;

    /** Unique ID of the scene*/
    protected int automationSequenceId;
    
    /** Full SequenceID*/
    protected final String seqId;
    
    /** Is the scene standard*/
    protected boolean standard = false;
    
    /** Root CPConfigurable of the application that hold this scene*/
    protected CPConfigurable configRoot;
    
    /** Configuration tree node of the scene that this class wraps*/
    private ConfigNode seqIdNode;
    
    /** Activator*/
    protected Activator activator;
    
    /** Wrapper for the application*/
    protected ScenesWrapperAutomation wrapper;

    /**
     * Creates the wrapper of a scene. Standard scenes additionally report
     * their state changes to KNX and can be deactivated in the configuration.
     * @param activator
     * @param wrapper
     * @param appType
     * @param appId
     * @param info
     * @param standard
     */
    SimpleSceneImpl(Activator activator,
            ScenesWrapperAutomation wrapper,
            String appType, int appId,
            SceneAndSequenceInfo info,
            boolean standard){
        this.activator = activator;
        this.wrapper = wrapper;
        this.applicationType = appType;
        this.applicationId = appId;
        //actual display name
        this.displayName = info.getDisplayName();
        //sequence id
        this.automationSequenceId = Utils.getSeqId(info.getAutomationSequenceId());
        //full id
        this.seqId = new StringBuffer().append(applicationType).append('$').
                append("SEQUENCE").append(automationSequenceId).toString();

        this.standard = standard;
        
        // When neither the application manager nor the service registry yields a root, configRoot
        // stays null and the next call to getSequnceIdNode fails, so construction of the wrapper
        // throws.
        getCPConfigurable(applicationType, applicationId);

        // The node is looked up once here and cached, so getProperty reads this node even if the
        // configuration tree is rebuilt later; isActive looks the node up again each time.
        seqIdNode = getSequnceIdNode();
    }

    /**
     * Return the Display name of the scene
     * @return
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Look up the configuration root of an application
     * @param appType
     * @param instanceId
     */
    protected void getCPConfigurable(String appType, int instanceId) {
        ApplicationManager appManager = activator.getApplicationManager();
        if (appManager != null) {//get application
            CPConfigurable app = appManager.getApplication(appType, instanceId);
            if (app != null) {
                configRoot = app;
                return;
            }
        }
        try {
            String filter =
                new StringBuffer().append("(&(appType=").append(appType).append(")(appId=").append(instanceId).append(")").append(")").
                    toString();
            ServiceReference[] refs =
                activator.bc.getServiceReferences(CPConfigurable.class.getName(), filter);

            // getServiceReferences returns null rather than an empty array when nothing matches,
            // so both checks are needed.
            if (refs != null && refs.length > 0) {
                configRoot = (CPConfigurable) activator.bc.getService(refs[0]); //get root
                return;
            }
        } catch (Exception e) {
            //somthing went wrong here
            Logger.error("Error getting application to configure its scenes!", e);
        }
        //does not exist
        configRoot = null;
    }

    /**
     * Start SCENE
     */
    public void start() {
        start(false, false);
    }

    /**
     * Start SCENE from KNX signal
     */
    public void startKNX() {
        start(false, true);
    }

    /**
     * Start SCENE, optionally in quick mode
     * @param quickMode run the sequence with quickRun
     */
    public void start(boolean quickMode) {
        start(quickMode, false);
    }

    /**
     * Start the commands sequence; KNX is not notified when the start came from KNX
     * @param quickMode run the sequence with quickRun
     */
    private void start(boolean quickMode, boolean knxStart) {
        //remove from saved state
        wrapper.saved.remove(seqId);

        //start
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
        // The cast to CommandProvider and the later casts to KApplication throw ClassCastException
        // if the provider or wrapper does not implement them; the catch below logs it instead of
        // propagating. A null provider also ends up here as a NullPointerException.
        try {
            if (quickMode) {
                Logger.debug(new StringBuffer().append("QuickRun sequence ").append(seqId).toString());
                seqMan.quickRun(seqId);
            } else {
                Logger.debug(new StringBuffer().append("Start sequence ").append(seqId).toString());
                ((CommandProvider)seqMan).runCommand(seqId);
            }
            
            //notify KNX
            if (!knxStart && standard) {
                // For standard scenes two datapoints are sent: the per-scene state at index id + 1
                // (scene 0 uses datapoint 1), and the shared scene datapoint 0 carrying the scene
                // number and a phase byte. The phase is 0 for running, 64 for paused and -64 for
                // stopped.
                Logger.debug("Sending DP event for standard scene: " + automationSequenceId + " :State=RUNNING");
                //for state
                ((KApplication)wrapper).sendRequest(automationSequenceId + 1, new Boolean(true));
                //for phase
                ((KApplication)wrapper).sendRequest(0, new DPScene((byte)automationSequenceId, (byte)0));
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to execute sequnece with id: ").append(seqId).toString(), ex);
        }
        
    }
    
    /**
     * Stop SCENE
     */
    public void stopKNX() {
        stop(true);
    }
    
    /**
     * Stop SCENE
     */
    public void stop(){
        stop(false);
    }

    /**
     * Stop SCENE
     */
    private void stop(boolean fromKNX){
        wrapper.saved.remove(seqId);

        //get sequence command provider
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
        try {
            Logger.debug(new StringBuffer().append("Interrupting sequence ").append(seqId).toString());
            ((InterruptableCommandProvider)seqMan).interrupt(seqId);
            
            // Skipped when the stop came from KNX, so the bus does not receive back the state it
            // just set.
            if (!fromKNX && standard) {
                Logger.debug("Sending DP event for standard scene: " + automationSequenceId + " :State=STOPPED");
                //for state
                ((KApplication)wrapper).sendRequest(automationSequenceId + 1, new Boolean(false));

                //for phase
                ((KApplication)wrapper).sendRequest(0, new DPScene((byte)automationSequenceId, (byte)-64));
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to interrupt sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    /**
     * Pause SCENE
     */
    public void pauseKNX() {
        pause(true);
    }

    /**
     * Pause SCENE
     */
    public void pause(){
        pause(false);
    }

    /**
     * Pause SCENE
     */
    private void pause(boolean fromKNX){
        wrapper.saved.remove(seqId);

        //get sequence command provider
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();

        try {
            Logger.debug(new StringBuffer().append("Pausing sequence ").append(seqId).toString());
            ((InterruptableCommandProvider)seqMan).pause(seqId);

            // A paused scene reports state false on its own datapoint, the same as a stopped one;
            // only the phase byte 64 tells them apart.
            if (!fromKNX && standard) {
                Logger.debug("Sending DP event for standard scene: " + automationSequenceId + " :State=PAUSED");
                //for state
                ((KApplication)wrapper).sendRequest(automationSequenceId + 1, new Boolean(false));
                //for phase
                ((KApplication)wrapper).sendRequest(0, new DPScene((byte)automationSequenceId, (byte)64));
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to pause sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    /**
     * Resume SCENE
     */
    public void resumeKNX() {
        resume(true);
    }

    /**
     * Resume SCENE
     */
    public void resume(){
        resume(false);
    }

    /**
     * Resume SCENE
     */
    private void resume(boolean fromKNX){
        Logger.debug("Resume for scene: " + seqId);
        wrapper.saved.remove(seqId);

        //get sequence command provider
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();

        try {
            Logger.debug(new StringBuffer().append("Resuming sequence ").append(seqId).toString());
            ((InterruptableCommandProvider)seqMan).resume(seqId);

            if (!fromKNX && standard) {
                Logger.debug("Sending DP event for standard scene: " + automationSequenceId + " :State=RUNNING");
                //for state
                ((KApplication)wrapper).sendRequest(automationSequenceId + 1, new Boolean(true));
                //for phase
                ((KApplication)wrapper).sendRequest(0, new DPScene((byte)automationSequenceId, (byte)0));
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to resume sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    /**
     * Is the scene standard, i.e. can and should be controled from KNX
     * @return
     */
    public boolean isStandard(){
        return standard;
    }

    /**
     * Get scene status...@see com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider
     * @return -1 when no sequence command provider is available
     */
    public int getState(){
        // The saved map holds a Long per full sequence ID; a non-Long value here throws
        // ClassCastException.
        Long savedTimeLong = (Long)wrapper.saved.get(seqId);
        //saved as inactive
        boolean saved = savedTimeLong!=null;

        //get current state
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
        if (seqMan==null) return -1;
        // Provider states are mapped: 1 becomes 2 and 3 stays 3. Every other state becomes 4 when
        // the scene is marked saved and 1 otherwise.
        int state = seqMan.getState(seqId);
        switch(state) {
            case 1:
                return 2;
            case 3:
                return 3;
            default:
                //any other state: 4 if saved, else 1
                return saved?4:1;
        }
    }

    /**
     * Is this scenes part of a standard collection
     * AND is it also active
     * @return
     */
    public boolean isActive() {
        //if not standard it is always active
        if (!standard) return true;

        // The node is fetched again instead of using seqIdNode, so changes to the $ACTIVE flag
        // made after construction are seen. A missing node counts as inactive, while a missing
        // flag counts as active.
        final ConfigNode cfNode = getSequnceIdNode();//get leaf
        if (cfNode == null) return false;
        Boolean active = ((Boolean)cfNode.getProperty("$ACTIVE"));
        if (active != null) {
            return active.booleanValue();
        }
        return true;//default is active
    }

    /**
     * Return the type of application owning the scene
     * @return
     */
    public String getApplicationType() {
        return this.applicationType;
    }

    /**
     * Return the instance ID of application owning the scene
     * @return
     */
    public int getAppInstanceId() {
        return this.applicationId;
    }

    /**
     * Return the Sequence ID (unique within application) of the scene wrapped by this
     * @return
     */
    public int getSequenceId() {
        return this.automationSequenceId;
    }

    /**
     * return a node to the SEQUENCES location
     * @return
     */
    public ConfigNode getSequncesNode(){
        // Throws NullPointerException when configRoot is null or when any step of SCENES_PATH is
        // missing, because each getChild result is dereferenced without a check.
        ConfigNode cfNode = this.configRoot.getConfig();
        //descend to the sequence
        for (int i = 0 ; i < Scene.SCENES_PATH.length ; i++) {
            cfNode = cfNode.getChild(Scene.SCENES_PATH[i]);
        }
        return cfNode;
    }

    /**
     * Return a node of the parsed scene
     * @return
     */
    public ConfigNode getSequnceIdNode() {
        ConfigNode cfNode = getSequncesNode();
        //return the actual sequence
        return cfNode.getChild("SEQUENCE" + automationSequenceId);
    }

    /**
     * Return a property of the underlying node in the configuration
     * @param name
     * @return
     */
    public Object getProperty(String name){
        if (seqIdNode != null) {
            return seqIdNode.getProperty(name);
        }
        return null;
    }

    /**
     * Equality comparison
     * @param fullSeqId
     * @return
     */
    public boolean isSameFullId(String fullSeqId) {
        return seqId.equals(fullSeqId);
    }
}
