/*
 * Publishes the scenes application's sequences as an OSGi ScenesAndSequencesProvider service
 * tagged with the application's id and type. init registers it once and dispose unregisters it.
 * The lookup methods build one SceneAndSequenceInfo per child of the application's sequences node,
 * each with a localized name and a full id. The application must be both a DefaultCPConfigurable
 * and an ApplicationService for the casts to succeed.
 */
package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The provider of the standard scenes
 */
public class StandardScenesProvider implements ScenesAndSequencesProvider {

    private static final String TITLE_KEY = "Standard.Scenes";
    private BundleContext bc;
    private ScenesApplicationImpl scenesApplication;
    private ServiceRegistration reg;
    /**
     * Filled on the first getSceneAndSequenceInfo call and never refreshed, so later configuration
     * changes are not seen there.
     */
    private SceneAndSequenceInfo[] array = null;

    public StandardScenesProvider(BundleContext bc, ScenesApplicationImpl scenesApplication) {
        this.bc = bc;
        this.scenesApplication = scenesApplication;
    }

    /**
     * Does nothing while registered; if registration throws, reg stays null and a later call tries
     * again.
     */
    public void init() {
        if (reg != null) {
            return;
        }
        try {
            Hashtable h = new Hashtable();
            h.put("APP_ID", new Integer(((DefaultCPConfigurable) scenesApplication).getInstanceId()));
            h.put("APP_TYPE", ((DefaultCPConfigurable) scenesApplication).getType());
            reg = bc.registerService(ScenesAndSequencesProvider.class.getName(), this, h);
        } catch (Exception ex) {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
        }
    }

    public void dispose() {
        if (reg != null) {
            try {
                reg.unregister();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // reg is cleared even when unregister throws, so init can register again.
                reg = null;
            }
        }
    }

    /**
     * No groups are offered; callers get null, not an empty array.
     */
    public String[] getGroups() {
        return null;
    }

    public String getApplicationType() {
        return ((DefaultCPConfigurable) scenesApplication).getType();
    }

    public int getApplicationId() {
        return ((DefaultCPConfigurable) scenesApplication).getInstanceId();
    }

    public String getApplicationLocalizedName() {
        return ((ApplicationService) scenesApplication).getLocalizer().getLocalizedProperty(TITLE_KEY);
    }

    /**
     * groupIndex is ignored and every child of the sequences node is listed; any exception yields
     * an empty array.
     */
    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
        try {
            ConfigNode seqNode = scenesApplication.getSequencesNode();
            if (seqNode == null) {
                return new SceneAndSequenceInfo[0];
            }
            int length = seqNode.getChildrenCount();
            SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[length];
            for (int i = 0; i < length; i++) {
                String seqenceNameString = seqNode.getChildAt(i).getName();
                // A child named SEQUENCE5 gives id 5, the localization key SEQUENCE.5 and a full
                // id of the application type followed by $SEQUENCE5.
                int sequenceId = Utils.getSeqId(seqenceNameString);
                result[i] = new SceneAndSequenceInfo(
                        ((ApplicationService) scenesApplication).getLocalizer().getLocalizedProperty(new StringBuffer().append("SEQUENCE.").append(sequenceId).toString()),
                        new StringBuffer().append(((DefaultCPConfigurable) scenesApplication).getType())
                        .append("$SEQUENCE")
                        .append(sequenceId)
                        .toString());
            }
            return result;

        } catch (Exception ex) {
            Logger.error("Cannot get SEQUENCES for STANDARD SCENES!!!", ex);
        }
        return new SceneAndSequenceInfo[0];
    }

    /**
     * Linear scan for the entry whose id number equals sceneId; returns null when none matches.
     */
    public SceneAndSequenceInfo getSceneAndSequenceInfo(int sceneId) {
        if (array == null) {
            array = getScenesAndSequencesByGroup(0);
        }
        for (int i = 0; i < array.length; i++) {
            SceneAndSequenceInfo info = array[i];
            int automationSequenceId = Utils.getSeqId(info.getAutomationSequenceId());
            if (automationSequenceId == sceneId) {
                return info;
            }
        }
        return null;
    }

    public ApplicationService getApplicationService() {
        return scenesApplication;
    }
}
