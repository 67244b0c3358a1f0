package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A service registered as ScenesAndSequencesProvider
 * that returns the standard scenes of an application
 * 
 */
public class StandardScenesProvider implements ScenesAndSequencesProvider {

    /** BundleContext*/
    private BundleContext bc;
    /** Wrapper of the KApplication*/
    private ScenesWrapperAutomation wrapper;
    /** Registration*/
    private ServiceRegistration reg;

    /**
     * Constructor
     * @param bc
     * @param wrapper
     */
    public StandardScenesProvider(BundleContext bc, 
            ScenesWrapperAutomation wrapper) {
        this.bc = bc;
        this.wrapper = wrapper;
    }

    /**
     * Initialise the service provider. Register as ScenesAndSequencesProvider
     */
    public void init() {
        // Calling init again after a successful registration does nothing; after dispose, reg is
        // null so init registers again.
        if (reg != null) return;//already done
        
        try {
            Hashtable properties = new Hashtable();

            // The APP_ID and APP_TYPE properties let consumers pick the provider for one
            // application instance.
            properties.put("APP_ID", new Integer(((DefaultCPConfigurable)wrapper).getInstanceId()));
            properties.put("APP_TYPE", ((DefaultCPConfigurable)wrapper).getType());
            //now is finally registered as a service
            reg = bc.registerService(ScenesAndSequencesProvider.class.getName(),
                    this, properties);
        } catch (Exception ex) {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
        }
    }

    /**
     * Dispose
     */
    public void dispose() {
        // Catching the exception makes dispose tolerate a missing or already unregistered
        // registration; reg is cleared in any case.
        try {
            reg.unregister();
        } catch (Exception exception) {
        }finally{
            reg = null;
        }
    }

    /**
     * Groups are not supported
     * @return null
     */
    public String[] getGroups() {
        return null;
    }

    /**
     * Get the type of the application via which the scenes can be accessed
     * @return
     */
    public String getApplicationType() {
        return ((DefaultCPConfigurable)wrapper).getType();
    }
    
    /**
     * Get the ID of the application via which the scenes can be accessed
     * @return
     */
    public int getApplicationId() {
        return ((DefaultCPConfigurable)wrapper).getInstanceId();
    }

    /**
     * Get the localized name of the application via which the scenes can be accessed
     * @return
     */
    public String getApplicationLocalizedName() {
        return ((KApplication)wrapper).getLocalizedProperty(ScenesWrapperAutomation.TITLE_KEY);
    }

    /**
     * This cache is filled by getScenesAndSequencesByGroup and reused by getSceneAndSequenceInfo;
     * it is replaced, never merged, on each call.
     */
    private SceneAndSequenceInfo array[] = null;
    
    /**
     * Get the scenes in a group of the application.
     * @param groupIndex
     * @return an array of SceneAndSequenceInfo
     * SHOULD return a DisplayName and a Sequence Id.
     *
     * @see com.zennotec.cp.app.appmodel.SceneAndSequenceInfo
     */
    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
        //is not grouped - throw in the standard scenes instead
        try {
            
            Vector result = new Vector();
            ConfigNode seqNode = wrapper.getSequncesNode();//get sequences
            if (seqNode == null) return new SceneAndSequenceInfo[0];
            
            int length = seqNode.getChildrenCount();
            for (int i = 0; i < length; ++i) {
                ConfigNode child = seqNode.getChildAt(i);
                String seqenceNameString =  child.getName();
                // A child whose name does not end in a number gets ID -1, and it is still added
                // with that ID.
                int sequenceId = Utils.getSeqId(seqenceNameString);
                
                //create a new and append parser
                result.add(new SceneAndSequenceInfo(((KApplication)wrapper).getLocalizedProperty( 
                        new StringBuffer().append("SEQUENCE.").append(sequenceId).toString()),
                        new StringBuffer().append(((DefaultCPConfigurable)wrapper).getType()).append("$SEQUENCE").
                        append(sequenceId).toString()));

            }

            array = new SceneAndSequenceInfo[result.size()];
            result.copyInto(array);
            return array;
        } catch (Exception ex) {
            Logger.error("Cannot get SEQUENCES for STANDARD SCENES!!!", ex);//ok do nothing
            // On failure the cache keeps its previous contents, so getSceneAndSequenceInfo may
            // still answer from an earlier list.
            return new SceneAndSequenceInfo[0];
        }
    }

    /**
     ** Return the underlying wrapper for this scenes wrapper
     */
    public ApplicationWrapper getApplicationWrapper() {
            return wrapper;
    }

    /**
     * Get the SceneAndSequenceInfo whose sequence ID matches sceneId
     *
     * @param sceneId
     * @return the actual scene, or null if none matches
     */    
    public SceneAndSequenceInfo getSceneAndSequenceInfo(int sceneId) {
        if (array==null) {
            // The group index is ignored by the scan, so 0 is passed only to fill the cache.
            getScenesAndSequencesByGroup(0);
            if (array == null) {
                return null;
            }
        }
        //loop thru array to get the scene ID
        for (int i = 0 ; i < array.length ; i++) {
            SceneAndSequenceInfo info = array[i];
            int automationSequenceId = Utils.getSeqId(info.getAutomationSequenceId());
            if (automationSequenceId == sceneId) {
                return info;
            }
        }
        return null;
    }

}
