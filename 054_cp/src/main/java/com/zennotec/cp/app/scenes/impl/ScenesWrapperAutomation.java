/*
 * Connects the scenes application to its scene providers and to the data point interface.
 * Providers sit in the activator's vector and are addressed by position throughout, so names,
 * subgroups, scenes and the state export all share the same index. handleRequest receives data
 * point requests for standard scenes. It maps each request to a scene, applies start mode, type,
 * activity and behavior checks, and then starts, stops, pauses or teaches in that scene.
 * LoadFunctions loads function data points on activate and clears them on deactivate, and
 * getFunctionsToAdd combines them with other sequences into commands a scene may contain.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.scenes.impl.gui.ListScenesGUI;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScenesWrapperAutomation extends ApplicationWrapperAt implements ScenesLogicIf {

    private static final String RESOURCE_WAIT_KEY = "Scene.Message.WAITING_TO_LOAD"; 

    public static String TITLE_KEY = "Standard.Scenes";
    public static String SCENE_FOR = "Scenes.For";
	private Activator activator;
    private LoadFunctions loadFunctions;
    private StandardScenesProvider standardScenesProvider;

	/**
	 * Only the size of this table is read in this class, by hasSomethingToTeachIn.
	 */
	Hashtable saved = new Hashtable(); 

	/**
	 * The standard scene provider is built here but initialized only once the configuration is
	 * ready, in configurationInitted.
	 */
	public ScenesWrapperAutomation(String appType, int id, Activator cpActivator) {
		super(appType, id, cpActivator);
		this.activator = cpActivator;
		this.standardScenesProvider = new StandardScenesProvider(this.activator.bc, this);
        this.loadFunctions = new LoadFunctions(this.activator);
	}

	public synchronized void init () {
		super.init();
		Logger.debug("Wrapper initialized!");
	}
	
	@Override
	protected synchronized void configurationInitted() {
		super.configurationInitted();
		Logger.debug("Wrapper configuration inited!");
		this.standardScenesProvider.init();
	}

	public synchronized void dispose () {
		if (this.standardScenesProvider != null) {
			this.standardScenesProvider.dispose();
		}
		super.dispose();
		Logger.debug("Wrapper disposed!");
	}

	/**
	 * Functions are loaded before the superclass activates and cleared only after it deactivates,
	 * so they exist for the whole active period.
	 */
	public synchronized void activate () {       
        this.loadFunctions.loadFunctions();
		super.activate();
	}
	
	public synchronized void deactivate () {
		super.deactivate();
        this.loadFunctions.clear();
	}

    public LoadFunctions getLoadFunctions () {
        return loadFunctions;
    }

    /**
     * Reads the loaded flag before registering the scene with the loader. The scene is registered
     * whether or not loading has finished.
     */
    public boolean isFunctionsLoaded (Scene scene) {

        boolean isLoaded = loadFunctions.isLoaded();
        loadFunctions.setSceneToUpdate((SceneImpl)scene);
        
        return isLoaded;
        
    }
    /**
     * Gives the loader the GUI, then runs the loader as a job behind a wait dialog whose message
     * comes from RESOURCE_WAIT_KEY.
     */
    public void showWaitDialog (ListScenesGUI scenesGUI) {
        loadFunctions.setGUI(scenesGUI);
    	jobWaitDialog (loadFunctions, 500, "SceneEditor Load Functions", RESOURCE_WAIT_KEY);
    }

	/**
	 * Builds one label per provider in vector order, so index i matches getScenes(i, ...). The
	 * standard provider keeps its plain localized name; any other is formatted through the
	 * SCENE_FOR resource with the provider's name as its single parameter.
	 */
	public String[] getSceneProviders() {
        String[] providerNames = new String[activator.getSceneProviders().size()];
        for (int i=0; i < providerNames.length; i++) {
            ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(i);
            if (provider instanceof StandardScenesProvider) {
                providerNames[i] = provider.getApplicationLocalizedName();
            } else {
                String[] params = {provider.getApplicationLocalizedName()};
                providerNames[i] = ((KApplication)this).getLocalizedProperty(SCENE_FOR, params);
            }
        }
		return providerNames;
	}
	/**
	 * Returns the index of the first provider whose application type equals the argument, or -1
	 * for a null, empty or unmatched type.
	 */
	public int getProviderIndex(String providerType) {
		if (providerType == null || providerType.length() == 0) {
			return -1;
		}
		Vector providers = activator.getSceneProviders();
		for (int i=0; i < providers.size(); i++) {
			ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) providers.elementAt(i);
			if (providerType.equals(provider.getApplicationType())) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Callers in this class treat a null or empty result as one unnamed group, index 0.
	 */
	public String[] getProviderSubgroups (int providerIndex) {
		return ((ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(providerIndex)).getGroups();
	}
	/**
	 * Creates new SceneImpl wrappers on every call, flagged as standard when the provider is the
	 * StandardScenesProvider; nothing is cached between calls.
	 */
	public Scene[] getScenes (int providerIndex, int subgroupIndes) {
		ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(providerIndex);
		boolean standardScenes = false;
		if (provider instanceof StandardScenesProvider) {
			standardScenes = true;
		}
		SceneAndSequenceInfo[] infos = provider.getScenesAndSequencesByGroup(subgroupIndes);
		Scene[] res = new Scene[infos.length];
		for (int i=0; i < res.length; i++) {
			res[i] = new SceneImpl(activator, this, provider.getApplicationType(), provider.getApplicationId(), 
					infos[i], standardScenes);
		}
		return res;
	}

	
	/**
	 * Collects the sequences a scene may call: those of the first provider, plus those of every
	 * provider with the scene's application type. A provider without groups is still queried as
	 * group 0. Within the scene's own application type, ids ending in the sequence prefix plus the
	 * scene's id are dropped, so for scene 5 an id ending "SEQUENCE5" is skipped.
	 */
	private SceneAndSequenceInfo[] getFunctionSequences(Scene scene) {
		Vector results = new Vector();
		String[] providerNames = new String[activator.getSceneProviders().size()];
		for (int i=0; i < providerNames.length; i++) {
			ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(i);
			if (i > 0 && !provider.getApplicationType().equals(scene.getApplicationType())) {
				// besides the first provider, only same application sequences allowed
				continue;
			}
			String[] groups = getProviderSubgroups(i);
			if (groups == null || groups.length == 0) {
				groups = new String[1];
			}
			for (int j=0; j<groups.length; j++) {
				SceneAndSequenceInfo[] infos = provider.getScenesAndSequencesByGroup(j);
				for (int iter=0; iter < infos.length; iter++) {
					// skip the scene itself to avoid an infinite loop of usage
					if (!(provider.getApplicationType().equals(scene.getApplicationType())) || 
							!(infos[iter].getAutomationSequenceId().endsWith(Scene.CP_SEQUENCE_PREFIX+scene.getSequenceId())) ) {
						results.add(infos[iter]);
					}
				}
			}
		}
		SceneAndSequenceInfo[] ret = new SceneAndSequenceInfo[results.size()];
		results.copyInto(ret);
		return ret;
	}
	/**
	 * Returns released function data points first, then the sequences from getFunctionSequences.
	 * Each function becomes a COMMAND entry carrying its current value and group address, named
	 * through setFunction. Each sequence becomes a "sequence" entry with its id and no value. A
	 * sequence counts as released unless its info holds $RELEASED set to false.
	 */
	public ScenesCommandInfo[] getFunctionsToAdd(Scene scene) {
		Vector result = new Vector();
		Hashtable functions = loadFunctions.getFunctions();
		// A null table leaves only sequences in the result.
		if (functions != null) {
			for (Enumeration enumF = functions.elements(); enumF.hasMoreElements();) {
				DPFunction f = (DPFunction) enumF.nextElement();
                if (!f.isReleased()) {
                    continue;
                }
				CommandInfo ci = new InternalCmdInfoImpl ("COMMAND", null);
				String knxAddress = f.getAddress();
				ScenesCommandInfo cmdInfo = new ScenesCommandInfo(null, ci, f.getCurrentValue(), knxAddress, true);
				cmdInfo.setFunction(f);
				result.add(cmdInfo);
			}
		}
		SceneAndSequenceInfo[] scenes = getFunctionSequences(scene);
        SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
		for (int i=0; i < scenes.length; i++) {
			String name = scenes[i].getDisplayName();
			String seqID = scenes[i].getAutomationSequenceId();
			CommandInfo ci = new InternalCmdInfoImpl ("sequence", seqID);
			BjeSequenceInfo internalSeqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(seqID);
			boolean released = true;
			if (internalSeqInfo != null) {
				Boolean releasedObj = (Boolean) internalSeqInfo.getProperty(Scene.RELEASED_PROPERTY);
				if (releasedObj != null) released = releasedObj.booleanValue();
			}
			ScenesCommandInfo cmdInfo = new ScenesCommandInfo(name, ci, null, null, released);
			result.add(cmdInfo);
		}
		ScenesCommandInfo[] ret = new ScenesCommandInfo[result.size()];
		result.copyInto(ret);
		return ret;
	}
	/**
	 * Minimal CommandInfo for new entries. Type and id are fixed at construction, delay starts at
	 * 0 and can be changed, and start time is always 0.
	 */
	public class InternalCmdInfoImpl implements CommandInfo {
		private String commandType;
		private String commandId;
		private long delay;
		public InternalCmdInfoImpl(String type, String id) {
			this.commandType = type;
			this.commandId = id;
		}
		public String getId() {
			return commandId;
		}
		public String getType() {
			return commandType;
		}
		public long getDelay() {
			return delay;
		}
		public void setDelay(long millis) {
			delay = millis;
		}
		public long getStartTime() {
			return 0L;
		}
	}
	
	/**
	 * Returns the wrapper of the first provider with the given application type, or null when none
	 * matches, including for a null type.
	 */
	public ApplicationWrapper getApplicationWrapper(String providerType) {
		String[] providerNames = new String[activator.getSceneProviders().size()];
		for (int i=0; i < providerNames.length; i++) {
			ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(i);
			if (provider.getApplicationType().equals(providerType)) {
				return provider.getApplicationWrapper();
			}
		}
		return null;
	}

	/**
	 * Searches only providers of the given type, group by group, and compares the number
	 * Utils.getSeqId extracts from each automation sequence id. Without a match it returns "SEQ "
	 * plus the id, e.g. "SEQ 7".
	 */
	public String getSequenceDisplayName (String providerType, int sequenceId) {
		String[] providerNames = new String[activator.getSceneProviders().size()];
		for (int i=0; i < providerNames.length; i++) {
			ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(i);
			if (provider.getApplicationType().equals(providerType)) {
				String[] groups = getProviderSubgroups(i);
				if (groups == null || groups.length == 0) {
					groups = new String[1];
				}
				for (int j=0; j<groups.length; j++) {
					SceneAndSequenceInfo[] infos = provider.getScenesAndSequencesByGroup(j);
					for (int k=0; k < infos.length; k++) {
						int seqId = Utils.getSeqId(infos[k].getAutomationSequenceId());
						if (seqId == sequenceId) {
							return infos[k].getDisplayName();
						}
					}
				}
			}
		}
		
		return "SEQ "+sequenceId;
	}
	
	/**
	 * Walks from the configuration root through one child per SCENES_PATH entry: CP-AUTOMATION,
	 * then SEQUENCES.
	 */
	public ConfigNode getSequncesNode() {
		ConfigNode cfNode = this.root;
		for (int i =0; i<Scene.SCENES_PATH.length; i++) {
			cfNode = cfNode.getChild(Scene.SCENES_PATH[i]);
		}
		return cfNode;
	}
	/**
	 * Start mode for 1-bit scenes, as handleRequest applies it: 0 starts only on false, 1 only on
	 * true, and 2 on both. The default comes from the bje.scene.start_mode system property, or is
	 * 2 without it. A missing $START_MODE_BIT property, or a value outside 0..2 such as 5, falls
	 * back to that default.
	 */
	public byte get1BitStartType (SimpleSceneImpl scene) {
        byte def = Byte.parseByte(System.getProperty("bje.scene.start_mode", "2"));
		Byte b = (Byte) scene.getProperty ("$START_MODE_BIT");
		if (b == null) {
			return def;
		}
		byte iVal = (byte)b;
		if (iVal < 0 || iVal > 2) {
			iVal = def;
		}
		return iVal;
	}
	/**
	 * True when the saved table holds any entry.
	 */
	public boolean hasSomethingToTeachIn() {
		return saved.size() > 0;
	}
	
    /**
     * Data point 0 carries a DPScene with a scene number and an action type. Data points 1 to 64
     * are Boolean triggers for standard scenes 0 to 63, and ids above 64 are ignored. A request is
     * dropped if the scene is unknown, a subscene or inactive, and a 1-bit trigger is also dropped
     * when the start mode excludes its value. Because actionType stays 0 for 1-bit triggers, they
     * always take the execute branch.
     */
    public void handleRequest (int dpId, Object data) {
        if (dpId > 64) {
            return;
        }
        Logger.debug("Handle request");
        Logger.debug("  DP: " + dpId);
        Logger.debug("  data: " + data);
        int standardSceneIndex = -1;
        int behavior = 1, actionType = 0;
        boolean ignoreStart = false;
        if (dpId >= 1 && dpId <= 64) {
            // 1 bit scenes
            standardSceneIndex = dpId -1;
        }
        if (dpId == 0) {
            DPScene scene = (DPScene) data;
            actionType = scene.getActionType();
            standardSceneIndex = scene.getSceneNumber();
            Logger.debug("Action for Scene: "+standardSceneIndex+" is: "+actionType);
        }
        
        SceneAndSequenceInfo SEQiseqInfo = standardScenesProvider.getSceneAndSequenceInfo(standardSceneIndex);
        if (SEQiseqInfo == null) {
            Logger.error("Trying to execute standardScene with index " + standardSceneIndex + "'which is not available");
            return;
        }

        // A new SimpleSceneImpl is built for each request around the provider's info, and its
        // properties drive the checks below.
        SimpleSceneImpl scene = new SimpleSceneImpl(activator, this, standardScenesProvider.getApplicationType(), standardScenesProvider.getApplicationId(), 
                SEQiseqInfo, true);

        if (dpId >= 1 && dpId <= 64) {
            // 1 bit scenes (DPs 1 to 64): check the start mode
            boolean dpValue = ((Boolean)data).booleanValue();
            int startMode = get1BitStartType(scene);
            Logger.debug("1Bit startMode: "+startMode);
            if (startMode == 0 && dpValue) {
                ignoreStart = true;
            } else if (startMode == 1 && !dpValue) {
                ignoreStart = true;
            }
            standardSceneIndex = dpId -1;
        }
        
        // check scene mode
        Byte value = (Byte)(scene.getProperty ("$TYPE"));
        if (value != null && value.byteValue() == Scene.TYPE_SUBSCENE) {
            // Sub scene cannot be started directly via DP
            Logger.error("Trying to start subscene directly via DP: "+standardSceneIndex);
            return;
        }
        if (!scene.isActive()) {
            return;
        }
        // "$BEHAVIOUR" is read first and "$BEHAVIOR" only as a fallback; without either, behavior
        // stays 1.
        Object behObj = scene.getProperty("$BEHAVIOUR");
        if (behObj == null) {
            behObj = scene.getProperty("$BEHAVIOR");
        }
        if (behObj != null) {
            behavior = ((Number)behObj).intValue();
        }
        
        if (ignoreStart) {
            return;
        }
        // Executing a running scene restarts it, stopping then starting, unless behavior is 2, in
        // which case it keeps running.
        if (actionType == 0) { /* EXECUTE */
            Logger.debug ("EXECUTING STANDARD  SCENE: " + standardSceneIndex);
            Logger.debug ("Behavior for the scene is: " + behavior);
            
          
            if (scene.getState() == Scene.STATE_SAVE) {
            } 
            int sceneState = scene.getState();
            if (sceneState == Scene.STATE_STOPPED) {
                scene.startKNX();
            } else if (sceneState == Scene.STATE_STARTED) {
                if (behavior != 2) {
                    scene.stopKNX();
                    scene.startKNX();
                }
            } else if (sceneState == Scene.STATE_PAUSED) {
                scene.resumeKNX();
            } else {
                if (sceneState == Scene.STATE_SAVE) {
                    scene.startKNX();
                } else {
                    String msg = "Unsuitable sequence state for starting: " + sceneState;
                    Logger.error(msg, new RuntimeException(msg));
                }
            }
            
        } else if (actionType == (byte)0xc0) { // 11000000 STOP
            // Reached when actionType equals (byte)0xc0, which is -64 because the cast makes the
            // constant signed. In the same way, PAUSE compares with 64 and LEARN with -128.
            scene.stopKNX();
            
        } else if (actionType == (byte)0x40) { // 01000000 PAUSE
            scene.pauseKNX();
        } else if (actionType == (byte)0x80) { /* 10000000 LEARN */
            // Teach-in uses a full SceneImpl rather than the SimpleSceneImpl above and runs
            // teachIn(false) through activator.exec. The scene is marked as in teach-in before
            // exec is called, and a scene already in teach-in is refused.
            final SceneImpl finalScene = new SceneImpl(activator, this, standardScenesProvider.getApplicationType(), standardScenesProvider.getApplicationId(), 
                    SEQiseqInfo, true);
            if (!finalScene.isInTeachIn()) {
                finalScene.setInTeachin();
                Runnable teachinRunnable = new Runnable() {
                    public void run() {
                        finalScene.teachIn(false);
                    }
                };
                activator.exec(teachinRunnable, "BJE Teach-in thread: "+scene.getSequenceId());
            } else {
                Logger.error("Another scene is teaching now, ignore teachin standard scene: " + standardSceneIndex + " for received DP id: " + dpId + ", value: " + data);
            }
            
        } else {
            Logger.error("Ignore unknown action type: " + actionType + " for received DP id: " + dpId + ", value: " + data);
        }
    }
    
    /**
     * Sends a DPScene on data point 0 with the id as the scene number and action byte 0x80. Here
     * 0x80-0x100 is -128, the LEARN value handleRequest recognizes. A failed send is only logged.
     */
    public void sendDP0Save (int NEW_SEQ_ID) {
        try {
            ((KApplication)this).sendRequest(0, new DPScene((byte)NEW_SEQ_ID, (byte)(0x80-0x100)));
        } catch (Exception ex) {
            Logger.error("Cannot send SAVE on DP0 for standard Scene: " + NEW_SEQ_ID);
        }
    }
    
    /**
     * Exports a snapshot tree: the wrapper type, then one node per provider type, then PROGRAMj
     * group nodes, then SEQUENCEk scene nodes with name, state and remaining time. When a provider
     * has no groups, group nodes are skipped and its scenes hang directly under the provider node.
     * Here k is the scene's position in its group, not its sequence id.
     */
    public StateNode getState() {
        StateNode node = new StateNode();
        node.setName(getType());
        
        String[] providerNames = new String[activator.getSceneProviders().size()];
        for (int i=0; i < providerNames.length; i++) {
            ScenesAndSequencesProvider provider = (ScenesAndSequencesProvider) activator.getSceneProviders().elementAt(i);
            StateNode providerNode = new StateNode();
            providerNode.setName(provider.getApplicationType());
            node.addChild(providerNode);
            
            String[] groups = getProviderSubgroups(i);
            boolean noGroups = false;
            if (groups == null || groups.length == 0) {
                noGroups = true;
                groups = new String[1];
            }
            for (int j=0; j<groups.length; j++) {
                StateNode groupNode = new StateNode();
                groupNode.setName("PROGRAM"+j);
                if (!noGroups) {
                    providerNode.addChild(groupNode);
                }
                Scene[] infos = getScenes(i, j);
                for (int iter=0; iter < infos.length; iter++) {
                    StateNode sceneNode = new StateNode();
                    sceneNode.setName("SEQUENCE"+iter);
                    sceneNode.setProperty("@DS_NAME", infos[iter].getDisplayName());
                    sceneNode.setProperty("@DS_STATUS", new Integer(infos[iter].getState()));
                    sceneNode.setProperty("@DS_REM_TIME", new Long(infos[iter].getRemainingTime()));
                    if (noGroups) {
                        providerNode.addChild(sceneNode);
                    } else {
                        groupNode.addChild(sceneNode);
                    }
                }
            }
        }
        
        StateNode dp = new StateNode();
        dp.setName(Scene.CP_DP);
        // Stores the raw values of data points 0 through 100 under @DS_VALUEi, skipping any with
        // no value.
        for (int i = 0; i <= 100; i++) {
            byte[] dpValue = ((KApplication)this).getDataPointRawValue(i);
            if (dpValue != null) {
                dp.setProperty("@DS_VALUE"+i,dpValue);
            }
        }
        node.addChild(dp);
        return node;
    }

}
