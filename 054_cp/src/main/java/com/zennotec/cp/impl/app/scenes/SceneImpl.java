/*
 * Presents one automation sequence as an editable scene. loadScene turns the sequence's commands
 * into ScenesCommandInfo entries. Data-point commands are resolved through the DP_COMMANDS and
 * DATA_POINTS config trees to a KNX address, a feedback address, a stored value and, once
 * available, a DPFunction. saveScene goes the other way: after a cycle and depth check it rewrites
 * the sequence's $STEP and $DELAY properties, reuses or creates data points and commands, prunes
 * entries nothing refers to, and pushes the changed trees through the application service.
 * Teach-in copies live data-point values into the stored commands while the sequence is disabled,
 * and teachIn() refuses to start while a static flag shared by every instance is set.
 */
package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.scenes.CycleException;
import com.zennotec.cp.app.scenes.Scene;
import com.zennotec.cp.app.scenes.ScenesCommandInfo;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class SceneImpl extends SimpleSceneImpl implements Scene {
    /**
     * Set by loadScene. It is null when the provider does not know seqId, which isExistingScene
     * reports and getRemainingTime turns into 0.
     */
    protected BjeSequenceInfo seqInfo;
    /**
     * ScenesCommandInfo entries in the sequence's command order, rebuilt on each loadScene. If the
     * sequence is not found, the list keeps its previous contents. An empty list makes getState
     * return 0.
     */
    protected List sceneCommands = new ArrayList();
    /**
     * Static, so it is shared by every SceneImpl, and isInTeachIn reports true while any scene
     * teaches in.
     */
    private static boolean inTeachinGlobal = false;

    /**
     * Per-instance copy of the teach-in flag, shown by toString.
     */
    private boolean inTeachinLocal = false;

    
    /**
     * Only stored and returned by this class, through the getter and setter pairs near the end.
     */
    private int oldState;
    private String oldRemainingTime;

    /**
     * True once DPFunctions have been attached to the commands. loadScene copies it from
     * loadFunctions.isLoaded(), and functionsLoaded uses it to run its attach pass at most once
     * per load.
     */
    private boolean isFunctionsLoaded;

    
    SceneImpl(ScenesApplicationImpl application, String appType, int appId,
            SceneAndSequenceInfo info, boolean standard) {
        // The commands are loaded right away without refreshing the configurable. A missing
        // sequence leaves seqInfo null.
        super(application, appType, appId, info, standard);
        loadScene(false);
    }
    
    public ScenesCommandInfo[] getCommands() {
        return (ScenesCommandInfo[]) sceneCommands
                .toArray(new ScenesCommandInfo[sceneCommands.size()]);
    }
    
    /**
     * Callers that have just changed the config trees (clean and teach-in) pass true so
     * getCPConfigurable runs before reading. Any Throwable is only logged, so a failure midway can
     * leave sceneCommands partly rebuilt.
     */
    void loadScene(boolean getConfigurable) {
        if (getConfigurable) {
            getCPConfigurable(applicationType, applicationId);
        }
        try {
            SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
            seqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(seqId);
            // Returning here happens before sceneCommands is cleared.
            if (seqInfo == null) {
                return;
            }
            
            CommandInfo[] commands = ((SequenceInfo) seqInfo).getCommands();
            sceneCommands.clear();
            
            DPFunction f;
            String knxAddress, feedbackAddress;
            ConfigNode node;
            Object value;
            String appType;
            String name;
            ScenesCommandInfo sci;
            
            LoadFunctions loadFunctions = application.loadFunctions;
            // This is read before the loop. If functions are not loaded yet, getFunction may find
            // nothing below, and functionsLoaded attaches the functions later.
            isFunctionsLoaded = loadFunctions.isLoaded();
                
            for (int i = 0; i < commands.length; i++) {
                // A nested-sequence entry gets a display name and a release flag but no value or
                // KNX address, so teach-in and functionsLoaded skip it.
                if ("SEQUENCE".equalsIgnoreCase(commands[i].getType())) {
                    appType = Utils.getSeqAppType(commands[i].getId());
                    if (appType == null) {
                        appType = applicationType;
                    }
                    name = application.getSequenceDisplayName(appType, Utils.getSeqId(commands[i].getId()));
                    BjeSequenceInfo internalSeqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(commands[i].getId());
                    // A nested sequence counts as released unless it exists and its $RELEASED is
                    // false. A nested sequence the provider does not know stays released.
                    boolean released = true;
                    if (internalSeqInfo != null) {
                        Boolean releasedObj = (Boolean) internalSeqInfo.getProperty("$RELEASED");
                        if (releasedObj != null) {
                            released = releasedObj.booleanValue();
                        }
                    }
                    sci = new ScenesCommandInfo(name, commands[i], null, null, released);
                } else {
                    // The command node's first $DP key gives the data point number; for example,
                    // "$DP1003" gives "1003". DATA_POINTS/DP1003 then supplies $ADDR0 and
                    // $FEEDBACK, and the command node's "$DP1003" property is the value the scene
                    // sends.
                    knxAddress = getCommandKnxAddress(commands[i].getId());
                    feedbackAddress = getFeedbackKnxAddress(commands[i].getId());
                    node = getCommandNode(commands[i].getId());
                    value = node.getProperty("$DP" + getCommandDPAddress(commands[i].getId()));
                    
                    sci = new ScenesCommandInfo(null, commands[i], value, knxAddress, feedbackAddress, false);
                    
                    // This may be null while functions are still loading; functionsLoaded fills it
                    // in later.
                    f = loadFunctions.getFunction(knxAddress);
                    if (f != null) {
                        sci.setFunction(f);
                    }
                }
                sceneCommands.add(sci);
            }
        } catch(Throwable th) {
            Logger.error("Error loading scene:", th);
        }
    }

    /**
     * Nothing changes if the sequence is in state 3 or 1, which the log treats as running, or if
     * checkCycle throws. Past that point the method edits the shared config trees in place before
     * sending them.
     */
    public void saveScene(ScenesCommandInfo[] commands) throws CycleException {
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        int state = seqMan.getState(seqId);

        if(state == 3 || 
                state == 1){
            Logger.debug("Cannot save running scene!!!");
            return;
        }

        checkCycle(commands);
        //If there are no cycles save the scene.
        Logger.debug("Called Save scene!");

        //Clean old sequence steps and delays.
        String seqName = "SEQUENCE" + automationSequenceId;
        ConfigNode seqNode = getSequencesNode();
        seqNode = seqNode.getChild(seqName);

        // Every old $DELAYn and $STEPn is removed first. A scene shortened from five steps to
        // three therefore keeps no stale $STEP3 or $STEP4.
        Enumeration keys = seqNode.propertyKeys();
        String key;
        if(keys != null){
            while(keys.hasMoreElements()){
                key = (String) keys.nextElement();
                if(key.startsWith("$DELAY") || 
                        key.startsWith("$STEP")){
                    seqNode.remove(key);
                }
            }
        }

        
        //Saving new steps and delays.
        String cmdId;
        // Step indices follow array order: commands[0] becomes $STEP0 with $DELAY0.
        for (int i = 0; i < commands.length; i++){
            Logger.debug("COMMAND TYPE: "+commands[i].getType());

            cmdId = commands[i].getId();

            //Saving datapoint/sequence and command for that datapoint if its not sequence
            if(!commands[i].getType().equalsIgnoreCase("SEQUENCE")){
                String knxAddress = commands[i].getKnxAddress();
                Logger.debug("Saving COMMAND with KNX: "+knxAddress);
                // Finds or creates the data point for the address and the command for the value,
                // and returns an id such as "COMMAND105".
                cmdId = checkAndSaveDP(commands[i]);
                Logger.debug("COMMAND ID is: "+cmdId);
            }

            Logger.debug("ADDING STEP: "+cmdId+" with delay: "+commands[i].getDelay());
            // The delay is stored as a Long for both kinds of step.
            seqNode.setProperty("$DELAY" + i, new Long(commands[i].getDelay()));

            if (!commands[i].getType().equalsIgnoreCase("SEQUENCE")){
                //Set command ID to -> "DP_COMMAND.COMMAND<cmd_id>".
                String dpId = cmdId.substring(cmdId.indexOf("COMMAND") + 7, cmdId.length());
                cmdId = "DP_COMMAND.COMMAND" + dpId;
            } else {
                //Set sequence ID to -> "SEQUENCE.<appType>$SEQUENCE<seqId>".
                String seqId = cmdId.substring(cmdId.lastIndexOf("SEQUENCE") + 8, cmdId.length());
                String appType = Utils.getSeqAppType(cmdId);
                if (appType == null) {
                    appType = applicationType;
                }
                cmdId = "SEQUENCE." + appType + "$SEQUENCE" + seqId;
            }
            seqNode.setProperty("$STEP" + i, cmdId);
        }

        try{
            // clean reloads this scene and removes commands and data points that no sequence still
            // uses. A failure here is logged and the save continues.
            clean();
        }catch(Exception ex){
            Logger.error("Error cleaning automation tree", ex);
        }

        //Send config nodes with changes.
        ConfigNode autNode = configRoot.getConfig().getChild("CP-AUTOMATION");
        ConfigNode dpNode = configRoot.getConfig().getChild("DATA_POINTS");
        try{
            // DATA_POINTS is saved first. CP-AUTOMATION is then saved between
            // editingSequence(seqName, true) and editingSequence(seqName, false). Any exception is
            // only logged.
            String appType[] = { applicationType };
            ApplicationService appService = application.getApplicationService(applicationType);
            appService.saveConfigNode(appType, dpNode);
            ((ApplicationServiceAt)appService).editingSequence(seqName, true);
            appService.saveConfigNode(appType, autNode);
            ((ApplicationServiceAt)appService).editingSequence(seqName, false);
        }catch(Exception ex){
            Logger.error("", ex);
        }
    }



    /**
     * Each nested-sequence command starts a fresh chain holding this scene's seqId and follows
     * that sequence's own nested sequences. The "SEQUENCE." prefix is stripped so ids compare in
     * the form Utils parses. Non-sequence commands are ignored.
     */
    public void checkCycle(ScenesCommandInfo[] commands) throws CycleException {
        Logger.debug("Checking for cycle!");

        //Check for cycled dependencies.
        List list = new ArrayList();
        for (int i = 0; i < commands.length; i++){
            if ("SEQUENCE".equalsIgnoreCase(commands[i].getType())){
                String id = commands[i].getId();
                if (id.startsWith("SEQUENCE.")) {
                    id = id.substring("SEQUENCE.".length(), id.length());
                }
                Logger.debug("Checking for cycle scene: "+id);
                // The list is cleared after each branch so chains from different commands do not
                // mix.
                list.add(seqId);
                checkCycle(list, id);
                list.clear();
            }
        }
    }

    /**
     * parents is the chain from the scene down to the caller of newSeq. A missing app type on
     * either side ends this branch with only a debug log. A match throws CYCLE with display names
     * from the scene down to the repeated sequence, for example Scene A, B, Scene A.
     */
    private void checkCycle(List parents, String newSeq) throws CycleException {
        String parentAppType, el;
        List path;
        
        String cmdAppType = Utils.getSeqAppType(newSeq);
        
        for (int i = 0; i < parents.size(); i++) {
            String parent = (String) parents.get(i);
            parentAppType = Utils.getSeqAppType(parent);
            
            if (cmdAppType == null || parentAppType == null) {
                Logger.debug("Not correct id used in the sequences. " +
                        "Missing ApplicationType!!!");
                return;
            }
                
            // A parent matches when both the app type and the sequence id parsed by Utils agree.
            if (cmdAppType.equals(parentAppType) && Utils.getSeqId(parent) == Utils.getSeqId(newSeq)) {
                //found the same element
                path = new ArrayList(parents.size() + 1);
                for (int k = 0; k < parents.size(); k++) {
                    el = (String) parents.get(k);
                    path.add(application.getSequenceDisplayName(Utils.getSeqAppType(el), Utils.getSeqId(el)));
                }
                path.add(application.getSequenceDisplayName(Utils.getSeqAppType(newSeq), Utils.getSeqId(newSeq)));
                throw new CycleException(CycleException.CYCLE, path, "");
            }
        }

        // With no match, the check descends into newSeq's own nested sequences. A sequence the
        // provider does not know ends the branch.
        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        SequenceInfo cmd = seqMan.getSequenceInfo(newSeq);
        if (cmd == null) return;
        CommandInfo[] commands = cmd.getCommands();
        for (int i = 0; i < commands.length; i++) {
            if ("SEQUENCE".equalsIgnoreCase(commands[i].getType())){
                Logger.debug("Checking for cycle scene: "+commands[i].getId());
                String id = commands[i].getId();
                if (id.startsWith("SEQUENCE.")) {
                    id = id.substring("SEQUENCE.".length(), id.length());
                }
                // newSeq is pushed before recursing and popped after, so parents holds exactly the
                // chain above the current call. Trace: from [scene], visiting A pushes A and the
                // size is 2, which is allowed. If A's child B itself contains a sequence command,
                // pushing B makes the size 3 and TOO_MANY_LEVELS is thrown. Nesting therefore
                // stops at scene, A, B, with B holding no sequences.
                parents.add(newSeq);
                if (parents.size() > 2) {
                    throw new CycleException(CycleException.TOO_MANY_LEVELS, null, "");
                }
                checkCycle(parents, id);
                parents.remove(parents.size() - 1);
            }
        }
    }

    /**
     * In state 2 this returns the full execution time instead of the remaining time. Any provider
     * exception is logged and gives 0.
     */
    public long getRemainingTime(){
        if(!isExistingScene()){ //do not check remaining time for removed scenes
            return 0;
        }
        SequenceCommandProvider seqMan;
        try {
            seqMan = factory.getSequenceCommandProvider();
            if(seqMan.getState(seqId) == 2){
                return ((CommandProvider)seqMan).getExecutionTime(seqId);
            }
            return seqMan.getRemainingTime(seqId);
        } catch (Exception ex) {
            Logger.error("Exception getting remaining time for scene: " + seqId, ex);
        }
        return 0;
    }

    public long getTotalTime() {
        SequenceCommandProvider seqMan;
        try {
            seqMan = factory.getSequenceCommandProvider();
            // The provider must also implement CommandProvider; any failure is logged and gives 0.
            return ((CommandProvider)seqMan).getExecutionTime(seqId);
        } catch (Exception ex) {
            Logger.error("Exception getting total time for scene: " + seqId, ex);
        }
        return 0;
    }

    public int getState(){
        // A scene with no commands reports state 0, whatever the base class would report.
        if(sceneCommands.size() == 0){
            return 0;
        }
        return super.getState();
    }

    public void setActive(boolean active) {
        // Only standard scenes change, and only when a SEQUENCE<id> node exists under
        // getSequencesNode. $ACTIVE is then written through the application service at the path
        // built below, not on the local node.
        if(!standard){
            return;
        }

        ConfigNode cfNode = getSequencesNode();

        cfNode = cfNode.getChild("SEQUENCE"+
                            automationSequenceId);

        if (cfNode == null){
            return;
        }

        String modificationTree [] = new String[]{applicationType,
                                                  "CP-AUTOMATION",
                                                  "SEQUENCES",
                                                  "SEQUENCE"+
                                                  automationSequenceId};
        ((ApplicationService)application).saveConfigProperty(modificationTree,
                                                                "$ACTIVE",
                                                                active ? (Object)Boolean.TRUE :
                                                                         (Object)Boolean.FALSE);
    }


    /**
     * Checks and sets the shared static flag, then hands the work to a TeachInThread so the caller
     * does not wait. synchronized only serialises calls on this instance; the static flag is what
     * spans scenes.
     */
    public synchronized void teachIn() {
        if (isInTeachIn()) {
            Logger.error("Another scene is teaching now, ignore teachin GUI action");
            return;
        }
        setInTeachin();
        Thread newThread = new TeachInThread(this, "BJE Teach-in thread: " + seqId);
        newThread.start();
    }


    /**
     * A scene that is not released, or has $TYPE or $STORE equal to 2, is refused before the
     * sequence is touched, and each early exit clears the teach-in flag. From the disable onward,
     * every path re-enables the sequence: the running-state check, the exception handler and the
     * finally block each call enableSequence(seqId, true).
     */
    public synchronized void teachIn(boolean fromGUI) {
        Logger.debug("Teachin scene: " + seqId);

        if (!isReleased()) {
            Logger.error("Trying to teachin not released scene: " + seqId);
            resetInTeachin();
            return;
        }

        Number value = (Number) getProperty("$TYPE");
        if (value != null) {
            if (value.byteValue() == 2) {
                Logger.error("Trying to teachin write protected scene: " + seqId);
                resetInTeachin();
                return;
            }
        }

        value = (Number) getProperty("$STORE");
        if (value != null) {
            if (value.byteValue() == 2) {
                Logger.error("Trying to teachin store ignore scene: " + seqId);
                resetInTeachin();
                return;
            }
        }

        SequenceCommandProvider seqMan = factory.getSequenceCommandProvider();
        try {
            // As the log line states, disabling first also interrupts a running sequence before
            // its state is read.
            seqMan.enableSequence(seqId, false);
            Logger.debug("disable while saving finishes, this will also interrupt it if running: " + seqId);
            int state = seqMan.getState(seqId);

            if(state == 3 ||
                    state == 1){
                Logger.error("Cannot teachin running scene!!!");
                resetInTeachin();
                seqMan.enableSequence(seqId, true);
                return;
            }
        } catch (Throwable t) {
            Logger.error("Exception while teachin (" + (fromGUI ? "GUI" : "KNX") + ") scene " + this.toString(), t);
            // This path clears the teach-in flag and tries to re-enable the sequence before returning.
            resetInTeachin();
            try {
                seqMan.enableSequence(seqId, true);
            } catch (Throwable t2) {
                Logger.error("Cannot re-enable scene " + seqId, t2);
            }
            return;
        }

        try {
            setInTeachin();

            // Stores this scene's start tick in the shared saved map. The finally block uses it to
            // enforce the minimum duration and then removes it.
            application.saved.put(seqId, new Long(Time.getTick()));
            if (standard && fromGUI) {
                application.sendDP0Save(automationSequenceId);
            }

            List list = new ArrayList();
            // The list is built backwards, but order does not matter here because it only feeds
            // the function lookup.
            int i = sceneCommands.size();
            while (i-- > 0) {
                ScenesCommandInfo cmdInfo = (ScenesCommandInfo) sceneCommands.get(i);
                String knxAddress = cmdInfo.getTeachinAddress();
                if (knxAddress != null) {
                    list.add(knxAddress);
                }
            }

            if (list.size() == 0) {
                Logger.error("Cannot teachin scene without DP Group Addresses");
                // Returning here still runs the finally block, which clears the flag and
                // re-enables the sequence.
                return;
            }

            String[] addresses = (String[]) list.toArray(new String[list.size()]);

            ConfigNode cfNode;
            Enumeration keys;
            String key;
            Object dpCurrentValue;
            boolean somethingToSave = false;

            // One call fetches the DPFunctions for all addresses, keyed by address. Commands whose
            // function is missing are logged and skipped below.
            Map functions = application.loadFunctions.loadFunctions(addresses);

            for (int j = 0; j < sceneCommands.size(); j++) {
                ScenesCommandInfo cmdInfo = (ScenesCommandInfo) sceneCommands.get(j);
                String knxAddress = cmdInfo.getTeachinAddress();
                if (knxAddress == null) {
                    Logger.error("Cannot teachin scene command #" + cmdInfo.getId() + "('" + cmdInfo.getDisplayName() + "') without DP Group Address");
                    continue;
                }
                DPFunction f = (DPFunction) functions.get(knxAddress);
                if (f == null) {
                    Logger.error("Cannot teachin scene command #" + cmdInfo.getId() + "('" + cmdInfo.getDisplayName() + "') no DP function for: " + knxAddress);
                    continue;
                }

                cfNode = getCommandNode(cmdInfo.getId());
                keys = cfNode.propertyKeys();
                // Every $DP key gets the function's current value. Only keys whose stored value is
                // non-null and differs are overwritten; for example, stored 50 and read 50
                // triggers no save.
                while (keys != null && keys.hasMoreElements()) {
                    key = (String) keys.nextElement();
                    if ((key != null) && key.startsWith("$DP")) {
                        Logger.debug("Teachin: reading current value for: " + key);
                        dpCurrentValue = f.readCurrentValue();
                        if ((cfNode.getProperty(key) != null) &&
                                (!cfNode.getProperty(key).equals(dpCurrentValue))) {
                            somethingToSave = true;
                            Logger.debug("TEACHIN: saving different value: " + key + ":" + dpCurrentValue);
                            cfNode.setProperty(key, dpCurrentValue);
                        }
                    }
                }
            }

            //Saving changed datapoint values.
            if (somethingToSave) {
                //Selecting DP_COMMANDS tree node.
                ConfigNode dpCommandsNode = configRoot.getConfig().getChild("CP-AUTOMATION")
                                                                    .getChild("COMMANDS")
                                                                    .getChild("DP_COMMANDS");
                // The whole DP_COMMANDS node is saved under [appType, CP-AUTOMATION, COMMANDS].
                // loadScene(true) then re-reads the commands so their values match what was
                // taught.
                ApplicationService appService = application.getApplicationService(applicationType);
                appService.saveConfigNode(new String[]{applicationType, "CP-AUTOMATION", "COMMANDS"}, dpCommandsNode);
                loadScene(true);
            }

        } catch (Throwable t) {
            Logger.error("Exception while teachin (" + (fromGUI ? "GUI" : "KNX") + ") scene " + this.toString(), t);

        } finally {
            // The finally block pads GUI teach-ins to 3000 ticks after the start. Started at 10000
            // and finishing at 11200, elapsed is 1200, so it sleeps 1800 ms. KNX-triggered
            // teach-ins do not wait.
            resetInTeachin();

            Map saved = application.saved;
            Long startObj = (Long) saved.get(seqId);
            if (startObj != null) {
                long start = startObj.longValue();
                long now = Time.getTick();
                if (fromGUI && (now - start < 3000)) {
                    try {
                        Thread.sleep(3000 - (now - start));
                    } catch (Exception e) {}
                }
                saved.remove(seqId);
            }
            // This runs on every path through the second try block, including the early return
            // when no addresses were found.
            seqMan.enableSequence(seqId, true);
        }
    }

    /**
     * Building the string calls getState and getRemainingTime, so it queries the sequence
     * provider.
     */
    public String toString() {
        String str = "Scene@" + Integer.toHexString(this.hashCode()) ;
        str += ", type:" + applicationType;
        str += ", id:" + automationSequenceId;
        str += ", name:" + displayName;
        str += ", in Teachin:" + inTeachinLocal;
        str += ", state:" + getState();
        str += ", remainingTime:" + getRemainingTime();
        return str;
    }

    /**
     * Returns the configuration node where information for the specified command is stored.
     */
    private ConfigNode getCommandNode(String commandId) {
        // Walks DP_COMMANDS_PATH from the config root, then uses the text after the last '$' of
        // the id as the child name: "X$COMMAND105" gives "COMMAND105". An id with no '$' is used
        // whole, which is how createCommand probes "COMMAND100".
        ConfigNode cfNode = configRoot.getConfig();
        for (int i = 0; i < Scene.DP_COMMANDS_PATH.length; i++) {
            cfNode = cfNode.getChild(Scene.DP_COMMANDS_PATH[i]);
        }
        
        String id = commandId.substring(commandId.lastIndexOf('$') + 1, 
                commandId.length());
        return cfNode.getChild(id);
    }
    
    private String getCommandKnxAddress(String commandId) {
        // The command's data point number selects DATA_POINTS/DP<n>, whose $ADDR0 is the group
        // address.
        String DPAddress = getCommandDPAddress(commandId);
        ConfigNode cfNode = configRoot.getConfig();
        cfNode = cfNode.getChild("DATA_POINTS");
        cfNode = cfNode.getChild("DP" + DPAddress);
        return (String) cfNode.getProperty("$ADDR0");
    }

    private String getFeedbackKnxAddress(String commandId) {
        // Same lookup as getCommandKnxAddress, but it reads $FEEDBACK.
        String DPAddress = getCommandDPAddress(commandId);
        ConfigNode cfNode = configRoot.getConfig();
        cfNode = cfNode.getChild("DATA_POINTS");
        cfNode = cfNode.getChild("DP" + DPAddress);
        return (String) cfNode.getProperty("$FEEDBACK");
    }

    private String getCommandDPAddress(String commandId){
        // Returns the number after the first "$DP" key the node's enumeration yields, for example
        // "1003" for "$DP1003". Returns null when the node has no such key.
        ConfigNode cfNode = getCommandNode(commandId);

        Enumeration keys = cfNode.propertyKeys();
        String key;

        while(keys != null && keys.hasMoreElements()){
            key = (String) keys.nextElement();
            if(key.startsWith("$DP")){
                return key.substring(key.indexOf("$DP") + 3, key.length());
            }
        }
        return null;
    }

    
    private String checkAndSaveDP(ScenesCommandInfo info) {
        // Saving the same address and value twice reuses one data point and one COMMAND node
        // instead of adding new ones.
        String knxAddress = info.getKnxAddress();
        int newDPIndex = createDataPoint(knxAddress, info.getDPFunction());
        //Create COMMANDx in DP_COMMANDS folder. If there is the same value
        //returning its ID
        int newCmdIndex = createCommand(newDPIndex, info.getValue());
        return "COMMAND" + newCmdIndex;
    }

    private int createDataPoint(String knxAddress, DPFunction function) {
        // If DATA_POINTS is missing, a node with that name is built and saved through the
        // application service before the search.
        ApplicationService appService = application.getApplicationService(applicationType);

        ConfigNode mainNode = configRoot.getConfig();
        ConfigNode cfNode = mainNode.getChild("DATA_POINTS");
        
        if (cfNode == null) {
            //Create DATA_POINTS node.
            cfNode = new ConfigNode();
            cfNode.setName("DATA_POINTS");
            appService.saveConfigNode(new String[]{applicationType}, cfNode);
        }

        int count = cfNode.getChildrenCount();

        for(int i=0;i<count;i++){
            ConfigNode temp = cfNode.getChildAt(i);

            String knx = (String) temp.getProperty("$ADDR0");
            // An existing DP with the same $ADDR0 is reused only if its number is 1000 or more.
            // Smaller numbers and names that fail to parse are passed over.
            if(knx != null && knx.equals(knxAddress)){
                String name = temp.getName();
                int ind;

                try {
                    // substring(2) drops the "DP" prefix.
                    ind = Integer.parseInt(name.substring(2, name.length()));
                    if (ind < 1000) {
                        Logger.debug("DP available but with index < 1000 (" + ind + ") - will not be reused!");
                        continue;
                    }
                    Logger.debug("DP available with index: " + ind);
                    return ind;
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        // New data points take the first free number from 1000 up; with DP1000 and DP1001 present,
        // DP1002 is created. The 1000 floor gives names of six or more characters, and isUsedDP
        // lets clean remove only those.
        int newDPIndex = 1000;
        try{
            while (cfNode.getChild("DP" + newDPIndex)
                                                                 != null){
                newDPIndex++;
            }
        }catch(Exception ex){}
        
        Logger.debug("Adding new DP: "+newDPIndex);
        
        ConfigNode dpNewNode = new ConfigNode();
        dpNewNode.setName("DP" + newDPIndex);
        dpNewNode.setProperty("$ADDR0", knxAddress);
        cfNode.addChild(dpNewNode);

        // A data type above 1 is recorded as the root property $DP<n>_DATATYPE. Type 5 also
        // records $DP<n>_VALUE_FORMAT. Both are written through the application service.
        int dataType = function.getDataType();
        if(dataType > 1){
            String appType[] = new String[] { applicationType };
            appService.saveConfigProperty(appType,
                        "$DP" + newDPIndex +
                        "_DATATYPE", 
                        new Byte(function.getDataType()));
            if(dataType == 5){
                appService.saveConfigProperty(appType,
                        "$DP" + newDPIndex +
                        "_VALUE_FORMAT", new Byte(function.getValueFormat()));
            }
        }
        return newDPIndex;
    }

    /**
     * Reuses the first DP_COMMANDS child whose $DP<dpIndex> equals the value; substring(7) drops
     * "COMMAND". Otherwise numbering starts at 100 and skips existing names found through
     * getCommandNode. Example: value 1 for DP1002 with no match, while COMMAND100 and COMMAND101
     * exist, creates COMMAND102 with $DP1002 = 1.
     */
    private int createCommand(int dpIndex, Object value) {
        ConfigNode cfNode = configRoot.getConfig();
        cfNode = cfNode.getChild("CP-AUTOMATION");
        cfNode = cfNode.getChild("COMMANDS");
        cfNode = cfNode.getChild("DP_COMMANDS");
        
        int count = cfNode.getChildrenCount();
        Object current;
        
        for(int i=0;i<count;i++){
            ConfigNode temp = cfNode.getChildAt(i);
            current = temp.getProperty("$DP" + dpIndex);
            if(current != null && current.equals(value)){
                String name = temp.getName();
                int ind;
            
                try {
                    ind = Integer.parseInt(name.substring(7, name.length()));
                    Logger.debug("COMMAND with same value available with index: " + ind);
                    return ind;
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        int newCmdIndex = 100;
        try{
            while(getCommandNode("COMMAND" + newCmdIndex) != null){
                newCmdIndex ++;
            }
        }catch(Exception ex){}

        Logger.debug("Adding new command: " + newCmdIndex);

        ConfigNode newCmdNode = new ConfigNode();
        newCmdNode.setName("COMMAND" + newCmdIndex);
        newCmdNode.setProperty("$DP" + dpIndex, value);
        cfNode.addChild(newCmdNode);
        return newCmdIndex;
    }

    private void clean(){
        // Reloads with a config refresh, then makes two passes. Names are collected first and
        // removed afterwards so removal does not shift the indexes being iterated.
        loadScene(true);
        
        ConfigNode cfNode = configRoot.getConfig();
        List modified = new ArrayList();

        for (int i = 0; i < Scene.DP_COMMANDS_PATH.length; i++) {
            cfNode = cfNode.getChild(Scene.DP_COMMANDS_PATH[i]);
        }

        int commands = cfNode.getChildrenCount();
        
        String cmd;
        boolean used;

        // A command is unused when no property of any sequence ends with its name.
        for (int i = 0; i < commands; i++) {
            cmd = cfNode.getChildAt(i).getName();
            used = isUsedCmd(cmd);
            if (!used) {
                Logger.debug("COMMAND: " + cmd + " NOT USED!");
                modified.add(cmd);
            }
        }

        if (modified.size() > 0) {
            for (int i = 0; i < modified.size(); i++) {
                cmd = (String) modified.get(i);
                try {
                    ConfigNode child = cfNode.getChild(cmd);
                    cfNode.remove(child);
                } catch (Exception ex) {
                    Logger.error("Cannot remove unnecessary command: " + cmd, ex);
                }
            }
        }

        modified.clear();
        ConfigNode dpNode = configRoot.getConfig().getChild("DATA_POINTS");
        cfNode = configRoot.getConfig();
        cfNode = cfNode.getChild("DATA_POINTS");
        int points = cfNode.getChildrenCount();
        String dp;

        // A data point is unused when no command node has a "$" plus its name property.
        for (int i = 0; i < points; i++) {
            dp = cfNode.getChildAt(i).getName();
            used = isUsedDP(dp);
            if (!used) {
                Logger.debug("DP: " + dp + " NOT USED!");
                modified.add(dp);
            }
        }

        if (modified.size() > 0) {
            for (int i = 0; i < modified.size(); i++) {
                dp = (String) modified.get(i);
                try {
                    ConfigNode child = dpNode.getChild(dp);
                    dpNode.remove(child);

                    ConfigNode cn = configRoot.getConfig();
                    Enumeration keys = cn.propertyKeys();
                    String key;
                    while(keys != null && keys.hasMoreElements()){
                        key = (String) keys.nextElement();
                        // Also drops root properties starting with "$DP<n>", such as the _DATATYPE
                        // and _VALUE_FORMAT entries createDataPoint writes.
                        if (key.startsWith("$" + dp)) {
                          cn.remove(key);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("Cannot remove unnecessary DP: " + dp, ex);
                }
            }
        }
    }

    private boolean isUsedCmd(String cmd){
        // Checks every property of every sequence under getSequencesNode, not only this scene's,
        // so a command another sequence still uses is kept. Matching is by suffix:
        // "DP_COMMAND.COMMAND105" counts as a use of "COMMAND105".
        ConfigNode cfNode = getSequencesNode();

        int children = cfNode.getChildrenCount();
        ConfigNode seqTmp;
        Enumeration keys;
        Object val;
        String key;
        for(int i=0; i<children; i++){
            seqTmp = cfNode.getChildAt(i);
            keys = seqTmp.propertyKeys();
            while(keys != null && keys.hasMoreElements()){
                key = (String) keys.nextElement();
                val = seqTmp.getProperty(key);
                if(val != null && val instanceof String &&
                   ((String)val).endsWith(cmd)){
                      return true;
                }
            }
        }
        return false;
    }

    private boolean isUsedDP(String dp){
        // Names shorter than six characters, such as "DP999", are always treated as used, so clean
        // never removes them.
        if(dp.length()<6){
            return true; // keep these DPs
        }

        ConfigNode cfNode = configRoot.getConfig();
        
        for (int i = 0; i < Scene.DP_COMMANDS_PATH.length; i++) {
            cfNode = cfNode.getChild(Scene.DP_COMMANDS_PATH[i]);
        }

        int children = cfNode.getChildrenCount();
        Object obj;
        ConfigNode tmp;
        for(int i=0; i<children; i++){
            tmp = cfNode.getChildAt(i);
            // For "DP1002", any command node with a "$DP1002" property makes it used.
            obj = tmp.getProperty("$" + dp);
            if (obj != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isInTeachIn() {
        // Reads the static flag, so this returns true while any scene is teaching in.
        return inTeachinGlobal;
    }
    public void setInTeachin() {
        // Both setters change the shared flag and this instance's flag together.
        inTeachinGlobal = true;
        inTeachinLocal = true;
    }
    public void resetInTeachin() {
        inTeachinGlobal = false;
        inTeachinLocal = false;
    }
    public boolean isExistingScene() {
        return (seqInfo != null);
    }

    public void setOldState(int oldState) {
        this.oldState = oldState;
    }
    public int getOldState() {
        return oldState;
    }
    public void setOldRemainingTime(String time) {
        oldRemainingTime = time;
    }
    public String getOldRemainingTime() {
        return oldRemainingTime;
    }
    public boolean isReleased() {
        Boolean res = (Boolean) getProperty("$RELEASED");
        // A missing $RELEASED counts as released.
        return res == null || res.booleanValue();
    }
    public void functionsLoaded() {
        // Runs once per load and attaches DPFunctions to data-point commands. Sequence commands
        // have no KNX address and are skipped. If loadScene already saw loaded functions, the flag
        // is true and nothing happens.
        if (isFunctionsLoaded) return; //already set
        isFunctionsLoaded = true;
        if (Logger.isDebugOn()) Logger.debug("set functions to the scene, sequence id: " + getSequenceId());
        LoadFunctions loadFunctions = application.loadFunctions;
        for (int i = 0; i < sceneCommands.size(); i++) {
            ScenesCommandInfo sci = (ScenesCommandInfo) sceneCommands.get(i);
            if (sci.getKnxAddress() != null) {
                DPFunction f = loadFunctions.getFunction(sci.getKnxAddress());
                if (f != null) {
                    sci.setFunction(f);
                } else {
                    Logger.error("function is missing: " + sci.getKnxAddress());
                }
            }
        }
    }
}
