/*
 * Wraps one automation sequence as a scene of an application instance. The constructor resolves
 * the application's configuration root and caches the sequence's config node. The start, stop,
 * pause and resume methods hand the full sequence id to the factory's sequence provider, and each
 * first clears the sequence's entry in the application's saved map, which getState reads to tell a
 * saved idle scene from a plain idle one. For standard scenes the non-KNX variants also send two
 * datapoint requests through the application, while the KNX variants run the same sequence action
 * without them. Failures are logged and never rethrown.
 */
package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.scenes.Scene;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.framework.ServiceReference;

/**
 * Base for scenes implementation
 */
public class SimpleSceneImpl {

    protected String applicationType;
    protected int applicationId;
    protected String displayName;
    protected int automationSequenceId;
    /**
     * Full sequence id built in the constructor and used as the key for both the provider and the
     * saved map; for example, type SCENES with sequence 3 gives SCENES$SEQUENCE3.
     */
    protected final String seqId;

    /**
     * Only standard scenes send datapoint requests and consult the $ACTIVE flag.
     */
    protected boolean standard = false;
    protected CPConfigurable configRoot;
    /**
     * Cached once at construction and read only by getProperty; isActive looks the node up again
     * on each call.
     */
    private ConfigNode seqIdNode;

    protected ScenesApplicationFactory factory;
    protected ScenesApplicationImpl application;

    SimpleSceneImpl(ScenesApplicationImpl application, String applicationType, int applicationId, SceneAndSequenceInfo info, boolean standard) {
        this.application = application;
        // The application must also be an ApplicationService whose factory is a
        // ScenesApplicationFactory, or this cast throws ClassCastException.
        factory = (ScenesApplicationFactory) ((ApplicationService) application).getApplicationServiceFactory();

        this.applicationType = applicationType;
        this.applicationId = applicationId;
        this.displayName = info.getDisplayName();
        // The number after the last SEQUENCE in the info's id, or -1 if that tail is not an
        // integer.
        this.automationSequenceId = Utils.getSeqId(info.getAutomationSequenceId());
        this.seqId = new StringBuffer().append(applicationType).append('$').append("SEQUENCE").append(automationSequenceId).toString();
        this.standard = standard;
        // Must run before the next line, since getSequnceIdNode walks down from configRoot.
        getCPConfigurable(applicationType, applicationId);
        seqIdNode = getSequnceIdNode();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Looks the application up first through the application manager, then as an OSGi
     * CPConfigurable service matching type and id, taking the first reference found; if neither
     * yields one or the lookup throws, configRoot is left null.
     */
    protected void getCPConfigurable(String appType, int instanceId) {

        ApplicationManager appManager = factory.getApplicationManager();
        if (appManager != null) {
            CPConfigurable app = appManager.getApplication(appType, instanceId);
            if (app != null) {
                configRoot = app;
                return;
            }
        }

        try {
            // Builds an LDAP filter such as (&(appType=SCENES)(appId=2)); the second closing
            // parenthesis ends the & clause.
            String filter = new StringBuffer().append("(&(appType=").append(appType).append(")(appId=").append(instanceId).append(")")
                    .append(")")
                    .toString();
            ServiceReference[] refs = factory.getBundleContext().getServiceReferences(CPConfigurable.class.getName(), filter);
            if (refs != null && refs.length > 0) {
                configRoot = (CPConfigurable) factory.getBundleContext().getService(refs[0]);
                return;
            }
        } catch (Exception e) {
            Logger.error("Error getting application to configure its scenes!", e);
        }
        configRoot = null;
    }

    public void start() {
        start(false, false);
    }

    public void startKNX() {
        start(false, true);
    }

    public void start(boolean quickMode) {
        start(quickMode, false);
    }

    /**
     * quickMode picks quickRun over runCommand; knxStart suppresses the datapoint requests.
     */
    private void start(boolean quickMode, boolean knxStart) {
        // Clears the saved marker so getState no longer reports this scene as saved (4).
        application.saved.remove(seqId);
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        try {
            if (quickMode) {
                Logger.debug(new StringBuffer().append("QuickRun sequence ").append(seqId).toString());
                seqMan.quickRun(seqId);
            } else {
                Logger.debug(new StringBuffer().append("Start sequence ").append(seqId).toString());
                ((CommandProvider) seqMan).runCommand(seqId);
            }
            if (!knxStart) {
                // send the group object update and state notification for standard scenes
                if (standard) {
                    // Sends TRUE to datapoint automationSequenceId + 1 and a DPScene with state
                    // byte 0 to datapoint 0; the (byte) cast keeps only the low 8 bits, so
                    // sequence 300 would be sent as 44.
                    Logger.debug(new StringBuffer().append("Sending DP event for standard scene: ").append(automationSequenceId).append(" :State=RUNNING").toString());

                    ((ApplicationService) application).sendRequest(automationSequenceId + 1, Boolean.TRUE);
                    ((ApplicationService) application).sendRequest(0, new DPScene((byte) automationSequenceId, (byte) 0));
                }
            }
        } catch (Exception ex) {
            // Exceptions from the provider call, including from a null provider or a failed cast,
            // are logged here and not passed to the caller.
            Logger.error(new StringBuffer().append("Unable to execute sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    public void stopKNX() {
        stop(true);
    }

    public void stop() {
        stop(false);
    }

    /**
     * fromKNX set means the sequence is interrupted without sending datapoint requests.
     */
    private void stop(boolean fromKNX) {
        application.saved.remove(seqId);
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        try {
            Logger.debug(new StringBuffer().append("Interrupting sequence ").append(seqId).toString());
            ((InterruptableCommandProvider) seqMan).interrupt(seqId);
            if (!fromKNX) {
                // send the group object update and state notification for standard scenes
                if (standard) {
                    // Stop sends FALSE to datapoint automationSequenceId + 1 and a DPScene with
                    // state byte 0xC0 to datapoint 0.
                    Logger.debug(new StringBuffer().append("Sending DP event for standard scene: ").append(automationSequenceId).append(" :State=STOPPED").toString());
                    ((ApplicationService) application).sendRequest(automationSequenceId + 1, Boolean.FALSE);
                    ((ApplicationService) application).sendRequest(0, new DPScene((byte) automationSequenceId, (byte) 0xC0));
                }
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to interrupt sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    public void pauseKNX() {
        pause(true);
    }

    public void pause() {
        pause(false);
    }

    private void pause(boolean fromKNX) {
        application.saved.remove(seqId);
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        try {
            Logger.debug(new StringBuffer().append("Pausing sequence ").append(seqId).toString());
            ((InterruptableCommandProvider) seqMan).pause(seqId);
            if (!fromKNX) {
                // send the group object update and state notification for standard scenes
                if (standard) {
                    // Pause sends the same FALSE update as stop, but the DPScene state byte is
                    // 0x40.
                    Logger.debug(new StringBuffer().append("Sending DP event for standard scene: ").append(automationSequenceId).append(" :State=PAUSED").toString());
                    ((ApplicationService) application).sendRequest(automationSequenceId + 1, Boolean.FALSE);
                    ((ApplicationService) application).sendRequest(0, new DPScene((byte) automationSequenceId, (byte) 0x40));
                }
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to pause sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    public void resumeKNX() {
        resume(true);
    }

    public void resume() {
        resume(false);
    }

    private void resume(boolean fromKNX) {
        Logger.debug(new StringBuffer().append("Resume for scene: ").append(seqId).toString());

        application.saved.remove(seqId);

        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        try {
            Logger.debug(new StringBuffer().append("Resuming sequence ").append(seqId).toString());
            ((InterruptableCommandProvider) seqMan).resume(seqId);
            if (!fromKNX) {
                // send the group object update and state notification for standard scenes
                if (standard) {
                    // Resume sends the same two requests as start: TRUE and state byte 0.
                    Logger.debug(new StringBuffer().append("Sending DP event for standard scene: ").append(automationSequenceId).append(" :State=RUNNING").toString());
                    ((ApplicationService) application).sendRequest(automationSequenceId + 1, Boolean.TRUE);
                    ((ApplicationService) application).sendRequest(0, new DPScene((byte) automationSequenceId, (byte) 0));
                }
            }
        } catch (Exception ex) {
            Logger.error(new StringBuffer().append("Unable to resume sequnece with id: ").append(seqId).toString(), ex);
        }
    }

    public boolean isStandard() {
        return standard;
    }

    /**
     * Maps the provider's state to a scene state: provider state 1 gives 2, 3 gives 3, and 0, 2 or
     * any other value gives 4 when a saved entry exists for seqId, else 1; for example, provider
     * state 2 with a saved entry returns 4.
     */
    public int getState() {
        Long savedTimeLong = (Long) application.saved.get(seqId);
        boolean saved = savedTimeLong != null;
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();

        // A missing provider reports -1 instead of a state.
        if (seqMan == null) {
            return -1;
        }
        int state = seqMan.getState(seqId);
        switch (state) {
            case 0:
                if (saved) {
                    return 4;
                }
                return 1;
            case 1:
                return 2;
            case 2:
                if (saved) {
                    return 4;
                }
                return 1;
            case 3:
                return 3;
            default:
                if (saved) {
                    return 4;
                }
                return 1;
        }
    }

    /**
     * Non-standard scenes are always active; a standard scene is inactive when its config node is
     * missing, and otherwise follows its $ACTIVE property, defaulting to true when the property is
     * absent.
     */
    public boolean isActive() {
        if (!standard) {
            return true;
        }

        ConfigNode cfNode = getSequnceIdNode();
        if (cfNode == null) {
            return false;
        }

        Boolean active = (Boolean) cfNode.getProperty("$ACTIVE");
        if (active != null) {
            return active.booleanValue();
        }
        return true;

    }

    public String getApplicationType() {
        return applicationType;
    }

    public int getAppInstanceId() {
        return applicationId;
    }

    public int getSequenceId() {
        return automationSequenceId;
    }

    /**
     * Descends from the configuration root through each name in Scene.SCENES_PATH in order, so
     * configRoot must be set.
     */
    public ConfigNode getSequencesNode() {
        ConfigNode cfNode = configRoot.getConfig();
        for (int i = 0; i < Scene.SCENES_PATH.length; i++) {
            cfNode = cfNode.getChild(Scene.SCENES_PATH[i]);
        }
        return cfNode;
    }

    /**
     * Returns the child named SEQUENCE plus the number, for example SEQUENCE3.
     */
    public ConfigNode getSequnceIdNode() {
        ConfigNode cfNode = getSequencesNode();
        return cfNode.getChild(new StringBuffer().append("SEQUENCE").append(automationSequenceId).toString());
    }

    /**
     * Reads from the node cached at construction and returns null when that node was null.
     */
    public Object getProperty(String name) {
        if (seqIdNode != null) {
            return seqIdNode.getProperty(name);
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against a full id such as SCENES$SEQUENCE3.
     */
    public boolean isSameFullId(String fullSeqId) {
        return seqId.equals(fullSeqId);
    }
}
