/*
 * Serves the scenes application: it lists scenes and sequences from the providers held by the
 * factory, builds the commands a scene can add, and reacts to scene data point requests. A request
 * on data point 0 or 1..64 is mapped to a standard scene. It is then filtered by start mode, scene
 * type and activity, and finally starts, restarts, resumes, stops, pauses or teaches in that scene
 * according to its current state. The standard scenes provider is created in the constructor,
 * initialised once configuration is ready and disposed on stop. Loading, querying and clearing of
 * function data all go through one shared LoadFunctions instance.
 */
package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.scenes.Scene;
import com.zennotec.cp.app.scenes.ScenesApplication;
import com.zennotec.cp.app.scenes.ScenesCommandInfo;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScenesApplicationImpl
    extends ApplicationServiceAt
    implements ScenesApplication
{

    /**
     * Localization key whose text takes the provider's localized name as its single parameter;
     * used for every provider except the standard one.
     */
    private static String SCENE_FOR = "Scenes.For";

    private StandardScenesProvider standardScenesProvider;

    /**
     * Shared function loader; areFunctionsLoaded, loadFunctions, getFunctionsToAdd and
     * clearLoadedFunctions all act on this one instance, so clearing it affects every scene.
     */
    LoadFunctions loadFunctions;

    public ScenesApplicationImpl(String appType, int appId, ScenesApplicationFactory factory)
    {
        super(factory.getBundleContext(), appType, appId, factory);

        // Both helpers are built here, but the provider is only initialised later in
        // configurationInitted.
        standardScenesProvider = new StandardScenesProvider(factory.getBundleContext(), this);
        loadFunctions = new LoadFunctions(factory);
    }

    // Overrides ------
    protected synchronized void configurationInitted()
    {
        // The base initialisation completes first; only then is the standard provider initialised.
        super.configurationInitted();
        Logger.debug("Scenes application inited!");

        // Init the standard scenes provider
        standardScenesProvider.init();
    }

    public synchronized void stopApp()
    {
        // The standard provider is disposed and the service removed from the factory before the
        // base class stops the application.
        if (standardScenesProvider != null)
        {
            standardScenesProvider.dispose();
        }
        ((ScenesApplicationFactory)factory).removeService();

        Logger.debug("Scenes application stopped!");

        super.stopApp();
    }

    /**
     * Has a side effect: when functions are already loaded, the scene is told so before true is
     * returned. The cast requires the scene to be a SceneImpl.
     */
    public boolean areFunctionsLoaded(Scene scene)
    {
        if (loadFunctions.isLoaded())
        {
            ((SceneImpl)scene).functionsLoaded();
            return true;
        }
        return false;
    }

    public void loadFunctions(Scene scene)
    {
        // Loads synchronously and then notifies the scene; the scene must be a SceneImpl.
        loadFunctions.load();
        ((SceneImpl)scene).functionsLoaded();
    }

    private List getSceneProviderList()
    {
        return ((ScenesApplicationFactory)factory).getSceneProviders();
    }

    public String getSceneProviderName(ScenesAndSequencesProvider sp)
    {
        // The standard provider's name is shown as is; any other provider's name is wrapped in the
        // "Scenes.For" localized text.
        if (sp instanceof StandardScenesProvider)
        {
            return sp.getApplicationLocalizedName();
        }
        else
        {
            String param[] = new String[1];
            param[0] = sp.getApplicationLocalizedName();
            return getLocalizer().getLocalizedProperty(SCENE_FOR, param);
        }
    }

    public ScenesAndSequencesProvider[] getSceneProviders()
    {
        // Returns a snapshot array, so later changes to the factory's list are not reflected in
        // it.
        List l = getSceneProviderList();
        ScenesAndSequencesProvider[] a =
            new ScenesAndSequencesProvider[l.size()];
        return (ScenesAndSequencesProvider[])l.toArray(a);
    }

    public int getProviderIndex(String appType)
    {
        // Null or empty types never match; -1 means no provider.
        if (appType == null || appType.length() == 0)
        {
            return -1;
        }

        List l = getSceneProviderList();
        // The first provider whose type matches wins, so with duplicate types later ones are never
        // found by index.
        for (int i = 0; i < l.size(); i++)
        {
            ScenesAndSequencesProvider ssp = (ScenesAndSequencesProvider)l
                .get(i);
            if (appType.equals(ssp.getApplicationType()))
            {
                return i;
            }
        }
        return -1;
    }

    public String[] getProviderSubgroups(int index)
    {
        // The index is not range-checked; an out-of-range value makes List.get throw
        // IndexOutOfBoundsException.
        return ((ScenesAndSequencesProvider)getSceneProviderList().get(index)).getGroups();
    }

    public Scene[] getScenes(int providerIndex, int groupIndes)
    {
        ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider)getSceneProviderList()
            .get(providerIndex);
        boolean standardScenes = false;
        // Scenes from the standard provider are flagged so SceneImpl can treat them as standard
        // scenes.
        if (provider instanceof StandardScenesProvider)
        {
            standardScenes = true;
        };

        SceneAndSequenceInfo info[] = provider
            .getScenesAndSequencesByGroup(groupIndes);
        Scene scenes[] = new Scene[info.length];

        // A new SceneImpl is built for every info on every call, so callers never share scene
        // objects between calls.
        for (int i = 0; i < info.length; i++)
        {
            scenes[i] = new SceneImpl(this, provider.getApplicationType(),
                provider.getApplicationId(), info[i], standardScenes);
        }

        return scenes;
    }

    /**
     * Collects every sequence a scene may call, excluding the scene itself. Provider 0 is always
     * scanned, while any later provider is scanned only when its type equals the scene's type.
     */
    private SceneAndSequenceInfo[] getFunctionSequences(Scene scene)
    {
        List providers = getSceneProviderList();
        List result = null;

        String[] applicationIds = new String[providers.size()];
        for (int i = 0; i < applicationIds.length; i++)
        {
            ScenesAndSequencesProvider ssp = (ScenesAndSequencesProvider)providers.get(i);
            if (i > 0 && !ssp.getApplicationType().equals(scene.getApplicationType()))
            {
                continue;
            }
            String groups[] = getProviderSubgroups(i);
            // A provider with no groups is still queried once, as group 0.
            if (groups == null || groups.length == 0)
            {
                groups = new String[1];
            }

            for (int j = 0; j < groups.length; j++)
            {
                SceneAndSequenceInfo sas[] = ssp
                    .getScenesAndSequencesByGroup(j);

                for (int k = 0; k < sas.length; k++)
                {
                    // skip the scene itself
                    if (ssp.getApplicationType().equals(
                        scene.getApplicationType())
                        && sas[k]
                            .getAutomationSequenceId()
                            .endsWith(
                                "SEQUENCE" + scene.getSequenceId()))
                    {
                        continue;
                    }

                    if (result == null)
                    {
                        result = new ArrayList();
                    }
                    result.add(sas[k]);
                }
            }
        }

        if (result != null)
        {
            SceneAndSequenceInfo[] ret = new SceneAndSequenceInfo[result.size()];
            result.toArray(ret);
            return ret;
        }
        // Empty input gives an empty array, never null.
        return new SceneAndSequenceInfo[0];
    }

    public ScenesCommandInfo[] getFunctionsToAdd(Scene scene)
    {
        List result = new ArrayList();

        // Only released functions are offered. Each one becomes a "COMMAND" entry with a null
        // command id, carrying the function's address and current value.
        Map functions = loadFunctions.getFunctions();
        if (functions != null)
        {
            for (Iterator iterator = functions.entrySet().iterator(); iterator
                .hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                DPFunction function = (DPFunction)entry.getValue();
                if (!function.isReleased())
                {
                    continue;
                }

                CommandInfo ci = new InternalCmdInfoImpl("COMMAND",
                    null);
                String address = function.getAddress();
                ScenesCommandInfo info = new ScenesCommandInfo(null, ci,
                    function.getCurrentValue(), address, true);
                info.setFunction(function);
                result.add(info);
            }
        }

        // Sequences follow the functions in the result, and each becomes a "sequence" command
        // whose id is the automation sequence id.
        SceneAndSequenceInfo[] ssa = getFunctionSequences(scene);
        SequenceCommandProvider seqMan = ((ScenesApplicationFactory)factory).getSequenceCommandProvider();

        for (int i = 0; i < ssa.length; i++)
        {
            String name = ssa[i].getDisplayName();
            String seqID = ssa[i].getAutomationSequenceId();
            CommandInfo ci = new InternalCmdInfoImpl("sequence",
                seqID);
            BjeSequenceInfo internalSeqInfo = (BjeSequenceInfo)seqMan
                .getSequenceInfo(seqID);

            // A sequence counts as released unless its info exists and carries a $RELEASED value
            // of false.
            boolean released = true;
            if (internalSeqInfo != null)
            {
                Boolean releasedObj =
                    (Boolean)internalSeqInfo.getProperty("$RELEASED");
                if (releasedObj != null)
                {
                    released = releasedObj.booleanValue();
                }
            }
            ScenesCommandInfo info = new ScenesCommandInfo(name, ci, null, null,
                released);
            result.add(info);
        }

        ScenesCommandInfo a[] = new ScenesCommandInfo[result.size()];
        a = (ScenesCommandInfo[])result.toArray(a);
        return a;
    }

    public ApplicationService getApplicationService(String appType)
    {
        List l = getSceneProviderList();
        String[] applicationIds = new String[l.size()];
        for (int i = 0; i < applicationIds.length; i++)
        {
            ScenesAndSequencesProvider ssp = (ScenesAndSequencesProvider)l.get(i);
            // First provider of the matching type wins; null when none matches.
            if (ssp.getApplicationType().equals(appType))
            {
                return ssp.getApplicationService();
            }
        }
        return null;
    }

    /**
     * Finds the display name of the sequence whose id, as extracted by Utils.getSeqId, equals
     * seqIndex, searching every group of every provider with the given type.
     */
    String getSequenceDisplayName(String appType, int seqIndex)
    {
        List l = getSceneProviderList();
        String a[] = new String[l.size()];
        for (int i = 0; i < a.length; i++)
        {
            ScenesAndSequencesProvider ssp = (ScenesAndSequencesProvider)l.get(i);
            if (ssp.getApplicationType().equals(appType))
            {
                String groups[] = getProviderSubgroups(i);
                if (groups == null || groups.length == 0)
                {
                    groups = new String[1];
                }
                for (int j = 0; j < groups.length; j++)
                {
                    SceneAndSequenceInfo infos[] = ssp
                        .getScenesAndSequencesByGroup(j);
                    for (int k = 0; k < infos.length; k++)
                    {
                        if (Utils.getSeqId(infos[k]
                            .getAutomationSequenceId()) == seqIndex)
                        {
                            return infos[k].getDisplayName();
                        }
                    }
                }
            }
        }
        // Fallback when nothing matches, e.g. index 7 gives "SEQ 7".
        return "SEQ " + seqIndex;
    }

    ConfigNode getSequencesNode()
    {
        // Walks from the configuration root one child per element of Scene.SCENES_PATH, in order.
        ConfigNode cfNode = root;
        for (int i = 0; i < Scene.SCENES_PATH.length; i++)
        {
            cfNode = cfNode.getChild(Scene.SCENES_PATH[i]);
        }
        return cfNode;
    }

    private byte get1BitStartType(SimpleSceneImpl scene)
    {
        // The default comes from the bje.scene.start_mode system property, "2" when unset;
        // Byte.parseByte throws NumberFormatException for a non-numeric setting.
        byte def = Byte.parseByte(System.getProperty(
            "bje.scene.start_mode",
            "2"));
        // A scene without $START_MODE_BIT uses the default directly.
        Byte b = (Byte)scene.getProperty("$START_MODE_BIT");
        if (b == null)
        {
            return def;
        }
        byte iVal = b.byteValue();
        // fall back to the default for values outside 0..2
        if (iVal < 0
            || iVal > 2)
        {
            iVal = def;
        }
        return iVal;
    }

    // DPScene>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    Map saved = new HashMap();

    /**
     * True whenever the saved map holds any entry.
     */
    public boolean hasSomethingToTeachIn()
    {
        return saved.size() > 0;
    }

    public void handleRequest(int dpId, Object data)
    {
        // Ids above 64 are dropped silently. Ids 1..64 address scene dpId-1 with a boolean value,
        // id 0 carries a DPScene with its own scene number and action type, and a negative id
        // keeps scene number -1.
        if (dpId > 64)
        {
            return;
        }

        Logger.debug("Handle request");
        Logger.debug("  DP: " + dpId);
        Logger.debug("  data: " + data);

        int sceneNumber = -1;
        int actionType = 0;
        boolean ignoreStart = false;
        if (dpId >= 1 && dpId <= 64)
        {
            sceneNumber = dpId - 1;
        }

        if (dpId == 0)
        {
            DPScene scene = (DPScene)data;
            actionType = scene.getActionType();
            sceneNumber = scene.getSceneNumber();
            Logger.debug("Action for Scene: " + sceneNumber + " is: "
                + actionType);
        }

        // Unknown scene numbers are logged and ignored before any scene object is built.
        SceneAndSequenceInfo info = standardScenesProvider.getSceneAndSequenceInfo(sceneNumber);
        if (info == null)
        {
            Logger.error("Trying to execute standardScene with index "
                + sceneNumber + "'which is not available");
            return;
        }
        SimpleSceneImpl scene = new SimpleSceneImpl(this,
            standardScenesProvider.getApplicationType(),
            standardScenesProvider.getApplicationId(), info, true);

        // Worked example: data point 5 with value false gives scene 4. With start mode 1 the false
        // value is ignored, with start mode 0 it starts, and with start mode 2 both values start.
        if (dpId >= 1 && dpId <= 64)
        {
            boolean dpValue = ((Boolean)data).booleanValue();
            byte startMode = get1BitStartType(scene);
            Logger.debug("1Bit startMode: " + startMode);
            if (startMode == 0
                && dpValue)
            {
                ignoreStart = true;
            }
            else if (startMode == 1
                && !dpValue)
            {
                ignoreStart = true;
            }

            sceneNumber = dpId - 1;
        }

        // Scenes of type 3 are rejected with an error even when the start would have been ignored,
        // because this check runs before ignoreStart is examined.
        Byte value = (Byte)scene
            .getProperty("$TYPE");
        if (value != null)
        {
            if (value.byteValue() == 3)
            {
                Logger
                    .error("Trying to start subscene directly via DP: "
                        + sceneNumber);
                return;
            }
        }

        if (!scene.isActive())
        {
            return;
        }

        // Both spellings of the behaviour property are accepted, the British one first; the
        // behaviour defaults to 1 when neither is set.
        Object behObj = scene.getProperty("$BEHAVIOUR");
        if (behObj == null)
        {
            behObj = scene.getProperty("$BEHAVIOR");
        }

        int behavior = 1;
        if (behObj != null)
        {
            behavior = ((Number)behObj).intValue();
        }

        // Filtered 1-bit requests return here, after the type and activity checks but before any
        // action is taken.
        if (ignoreStart)
        {
            return;
        }

        if (actionType == 0)
        {
            Logger.debug("EXECUTING STANDARD  SCENE: " + sceneNumber);
            Logger.debug("Behavior for the scene is: " + behavior);

            if (scene.getState() == 4)
            {
            }

            // State 1 or 4 starts the scene and state 3 resumes it. State 2 restarts it by
            // stopping and starting, except with behaviour 2, where nothing is done; any other
            // state is logged as an error.
            int sceneState = scene.getState();
            if (sceneState == 1)
            {
                scene.startKNX();
            }
            else if (sceneState == 2)
            {
                if (behavior == 2)
                {

                }
                else
                {
                    scene.stopKNX();
                    scene.startKNX();
                }
            }
            else if (sceneState == 3)
            {
                scene.resumeKNX();
            }
            else if (sceneState == 4)
            {
                scene.startKNX();
            }
            else
            {
                String msg = "Unsuitable sequence state for starting: "
                    + sceneState;
                Logger.error(msg, new RuntimeException(msg));
            }
        }
        else if (actionType == -64)
        {
            scene.stopKNX();
        }
        else if (actionType == 64)
        {
            scene.pauseKNX();
        }
        else if (actionType == -128)
        {
            final SceneImpl finalScene = new SceneImpl(this,
                standardScenesProvider.getApplicationType(),
                standardScenesProvider.getApplicationId(), info, true);

            // Teach-in is marked on the scene before the runnable is handed to the factory, so
            // that a repeated request while teaching takes the error branch instead of starting a
            // second thread.
            if (!finalScene.isInTeachIn())
            {
                finalScene.setInTeachin();

                Runnable teachinRunnable = new Runnable() {

                    public void run()
                    {
                        finalScene.teachIn(false);
                    }
                };
                ((ScenesApplicationFactory)factory).exec(teachinRunnable,
                    "BJE Teach-in thread: " + scene.getSequenceId());
            }
            else
            {
                Logger
                    .error("Another scene is teaching now, "
                        + "ignore teachin standard scene: " + sceneNumber
                        + " for received DP id: " + dpId + ", value: " + data);
            }
        }
        else
        {
            Logger.error("Ignore unknown action type: " + actionType
                + " for received DP id: " + dpId + ", value: " + data);
        }
    }

    /**
     * Sends action -128 on data point 0 for the given sequence, which is the action handleRequest
     * treats as teach-in.
     */
    public void sendDP0Save(int automationSequenceId)
    {
        try
        {
            // Both values are cast to byte, so ids above 127 wrap around; for example, 200 is sent
            // as -56.
            DPScene scene = new DPScene((byte)automationSequenceId, (byte)-128);
            sendRequest(0, scene);
        }
        catch (Exception ex)
        {
            // Failures are only logged with the sequence id; the exception itself is neither
            // logged nor rethrown.
            Logger
                .error("Cannot send SAVE on DP0 for standard Scene: " + automationSequenceId);
        }
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * Provide a state node
     * 
     */
    public StateNode getState()
    {
        // The tree is named after the application type and has one child per provider.
        StateNode node = new StateNode();
        node.setName(getType());

        List l = getSceneProviderList();
        String[] applicationIds = new String[l.size()];
        for (int i = 0; i < applicationIds.length; i++)
        {
            ScenesAndSequencesProvider ssp = (ScenesAndSequencesProvider)l.get(i);
            StateNode providerNode = new StateNode();
            providerNode.setName(ssp.getApplicationType());
            node.addChild(providerNode);

            String groups[] = getProviderSubgroups(i);
            // Without groups, scene nodes hang directly under the provider node; otherwise they
            // hang under "PROGRAM" nodes numbered by group index.
            boolean noGroups = false;
            if (groups == null || groups.length == 0)
            {
                noGroups = true;
                groups = new String[1];
            }
            for (int j = 0; j < groups.length; j++)
            {
                StateNode groupNode = new StateNode();
                groupNode.setName("PROGRAM" + j);
                if (!noGroups)
                {
                    providerNode.addChild(groupNode);
                }

                Scene infos[] = getScenes(i, j);
                for (int iter = 0; iter < infos.length; iter++)
                {
                    StateNode sceneNode = new StateNode();
                    // Scene nodes are numbered by their position in the group, not by their
                    // sequence id.
                    sceneNode.setName("SEQUENCE" + iter);
                    sceneNode.setProperty("@DS_NAME", infos[iter].getDisplayName());
                    sceneNode.setProperty("@DS_STATUS", new Integer(infos[iter]
                        .getState()));
                    sceneNode.setProperty("@DS_REM_TIME", new Long(infos[iter]
                        .getRemainingTime()));
                    if (noGroups)
                    {
                        providerNode.addChild(sceneNode);
                    }
                    else
                    {
                        groupNode.addChild(sceneNode);
                    }
                }
            }
        }
        StateNode dp = new StateNode();
        dp.setName("DATA_POINTS");
        // Data points 0 to 100 inclusive are probed, and only those with a non-null raw value are
        // recorded as "@DS_VALUE" properties.
        for (int i = 0; i <= 100; i++)
        {
            byte[] dpValue = getDataPointRawValue(i);
            if (dpValue != null)
            {
                dp.setProperty("@DS_VALUE" + i, dpValue);
            }
        }
        node.addChild(dp);
        return node;
    }

    /**
     * Minimal CommandInfo holding a type and an id. The delay starts at 0 and can be changed with
     * setDelay, while the start time is always 0.
     */
    public class InternalCmdInfoImpl
        implements CommandInfo
    {
        private String commandType;

        private String commandId;

        private long delay = 0;

        public InternalCmdInfoImpl(String type, String id)
        {
            this.commandType = type;
            this.commandId = id;
        }

        public String getId()
        {
            return commandId;
        }

        public String getType()
        {
            return commandType;
        }

        public long getDelay()
        {
            return delay;
        }

        public void setDelay(long delay)
        {
            this.delay = delay;
        }

        public long getStartTime()
        {
            return 0;
        }
    }

    /**
     * Clears the shared loader, so later calls to areFunctionsLoaded return false until functions
     * are loaded again.
     */
    public void clearLoadedFunctions()
    {
        loadFunctions.clear();
    }
}
