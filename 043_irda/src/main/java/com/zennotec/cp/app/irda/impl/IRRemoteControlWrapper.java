/*
 * Binds infrared remote keys to configured data point and scene functions. configurationInitted
 * turns the DATA_POINTS and SCENES config children into an IRFunction array and rebuilds a
 * Hashtable from "key@event" strings to function ids, keeping each mapping in a CustomDB.
 * handleEvent, registered as an OSGi EventHandler, either teaches the function chosen by learn or
 * runs the mapped function as a data point request or a sequence command. learn, reset and
 * handleEvent synchronize on synchObject around the learn id, the mapping and the dimming state.
 * Function names for the GUI are resolved by a LoadFunctions job that calls back functionsLoaded.
 */
package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class IRRemoteControlWrapper extends ApplicationWrapper implements EventHandler, IRRemoteControl {

	/** node name that contains list of data points. Child nodes names are DP0, DP1, ... */
	public static final String DATA_POINTS = "DATA_POINTS";

	/** node name that contains list of scenes. Child nodes names are SCENE0, SCENE1, ... */
	public static final String SCENES = "SCENES";

	/**
	 * Topic set in register; handleEvent reads Integer "action" and "key" properties from events
	 * on it.
	 */
	public static final String EVENT_TOPIC = "com/zennotec/infrared";

	/**
	 * Read only during a system update; when true, every mapping stored in irdaDB is deleted
	 * before the configuration is parsed.
	 */
	private static final String OVERWRITE_PROP = "OVERWRITE_BY_UPLOAD";

	/**
	 * Optional Integer property on a DP or SCENE node; when present it is moved into irdaDB and
	 * removed from the node.
	 */
	public static final String MAPPING_KEY = "$MAPPING_KEY";

	/**
	 * Byte property read only together with MAPPING_KEY; values outside SHORT_RELEASE..UNKNOWN
	 * fall back to SHORT_RELEASE.
	 */
	public static final String MAPPING_EVENT = "$MAPPING_EVENT";

	private static final String RESOURCE_WAIT_KEY = "Scene.Message.WAITING_TO_LOAD";

	/**
	 * Mapping event codes that form the part after "@" in mapping keys; handleEvent only derives
	 * SHORT_RELEASE, LONG_PRESS, LONG_RELEASE or UNKNOWN.
	 */
	private static final byte SHORT_RELEASE = 1;

	private static final byte LONG_PRESS = 2;

	private static final byte LONG_RELEASE = 3;

	private static final byte EXTRA_LONG_PRESS = 4;

	private static final byte EXTRA_LONG_RELEASE = 5;

	private static final byte UNKNOWN = 6;

	/**
	 * System property holding the unknown-event count, read in the constructor and rewritten on
	 * each new unknown event.
	 */
	public static final String UNKNOWN_COUNTER = "bje.cp.irda.unknown.counter";

	/** reference to associated GUI */
	private IRRemoteControlFullScreenApp view;

	private String appType;

	private Activator activator;

	/**
	 * Keys are genMapKey strings such as "12@1"; values are Integer function ids, so each key and
	 * event pair selects at most one function.
	 */
	private Hashtable mapping;

	/**
	 * Null until configurationInitted has run; holds only the functions whose configuration passed
	 * validation.
	 */
	private IRFunction[] functions;

	/** registered service for handling IR events */
	private ServiceRegistration sr;

	/**
	 * -1 means normal operation; any other value is the id of the function the next compatible IR
	 * event will teach.
	 */
	private int learnFunctionId;

	/**
	 * Set once functions exist, so setView can hand them to a view attached later.
	 */
	private boolean initFunctions;

	private Object synchObject = new Object();

	private int unknownEvents;

	/**
	 * While true, configurationInitted returns at once, so a call during the config save in
	 * parseFunctionConfig cannot clear the mapping being rebuilt.
	 */
	private boolean skipInit;

	/**
	 * Dimming function last started by a LONG_PRESS; a later release of its key with no mapping
	 * sends the dimming stop.
	 */
	private IRFunction lastSendSpecialFunction;

	/** reference to SequenceCommandProvider service */
	private SequenceCommandProvider seqMan;

	private CustomDB irdaDB;

	public IRRemoteControlWrapper(String type, int id, ApplicationFactory factory, Activator activator) {
		super(type, id, factory);
		this.appType = type;
		this.activator = activator;
		learnFunctionId = -1;
		initFunctions = false;
		mapping = new Hashtable();
		unknownEvents = 0;

		// A missing or unparsable property leaves the counter at 0.
		String unknownCounterStr = System.getProperty(UNKNOWN_COUNTER);
		if (unknownCounterStr != null) {
			try {
				unknownEvents = Integer.parseInt(unknownCounterStr);
			} catch (Throwable t) {
			}
		}
		Logger.debug("Init " + UNKNOWN_COUNTER + ":" + unknownEvents);

		// acquire reference to SequenceCommandProvider
		BundleContext bc = factory.getBundleContext();
		// The Class object is looked up once through classOf and cached in the static field.
		ServiceReference sr = bc.getServiceReference((sequenceCommandProviderClass
			 != null ? sequenceCommandProviderClass : (sequenceCommandProviderClass = classOf("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider"))).getName());
		this.seqMan = (SequenceCommandProvider) bc.getService(sr);

		irdaDB = new CustomDB(bc);
	}
	
	/**
	 * Register service EventHandler to handle IR events
	 */
	public void register(BundleContext bc) {
		// Registers only once; the event.topics property limits delivery to EVENT_TOPIC.
		if (sr == null) {
			Hashtable ht = new Hashtable();
			ht.put("event.topics", new String[] {EVENT_TOPIC});

			sr = bc.registerService((eventHandlerClass
				 != null ? eventHandlerClass : (eventHandlerClass = classOf("org.osgi.service.event.EventHandler"))).getName(), this, ht);
		}
	}

	/**
	 * Unregister service EventHandler that handles IR events
	 */
	public void unregister() {
		if (sr != null) {
			sr.unregister();
			sr = null;
		}
	}

	public synchronized void dispose() {
		super.dispose();

		// Stops event delivery before the view and DB are released, and only then tells the
		// activator the wrapper is gone.
		unregister();

		view = null;

		if (irdaDB != null) {
			irdaDB.dispose();
			irdaDB = null;
		}

		activator.removeWrapper();
	}

	/**
	 * Set reference to GUI
	 * @param view to be set
	 */
	public void setView(IRRemoteControlFullScreenApp view) {
		this.view = view;

		// When the configuration was parsed before a view existed, the functions are pushed now.
		if (initFunctions) {
			setFunctionsToView();
		}
	}

	public void setFunctionsToView() {
		// A local copy keeps one view for the whole method even if dispose clears the field
		// meanwhile; functions must already be built.
		IRRemoteControlFullScreenApp v = view;
		if (v == null) {
			return;
		}

		Vector data = new Vector();
		for (int i=0; i<functions.length; i++) {
			if (!functions[i].isScene()) {
				data.addElement(functions[i].getKnxAddress());
			}
		}

		// When every function is a scene there are no addresses to resolve, so the array goes to
		// the view directly.
		if (data.size() == 0) {
			v.setFunctions(functions);
		} else {
			String[] addresses = new String[data.size()];
			data.copyInto(addresses);

			LoadFunctions loadFunctions = new LoadFunctions(this, v);
			loadFunctions.setAddresses(addresses);

			// LoadFunctions runs as a job behind a wait dialog and finishes by calling
			// functionsLoaded.
			jobWaitDialog(loadFunctions, 500, "IRDA Load Functions", RESOURCE_WAIT_KEY);
		}
	}

	public synchronized void functionsLoaded(LoadFunctions loadFunctions, IRRemoteControlFullScreenApp v) {
		// Results are dropped if the view was replaced while the job ran.
		if (v == view) {
			for (int i=0; i<functions.length; i++) {
				if (!functions[i].isScene()) {
					String address = functions[i].getKnxAddress();
					DPFunction fun = loadFunctions.getFunction(address);
					// An unresolved address becomes the displayed name, so the row still shows
					// something.
					if (fun == null) {
						Logger.error("No DPFunction with address '" + address + "'");
						functions[i].setName(address);
					} else {
						functions[i].setName(fun.getName());
					}
				}
			}

			v.setFunctions(functions);
		}

		// release any references to DPFunctions
		loadFunctions = null;
		System.gc();
	}

	/**
	 * Configuration was initted. Rebuilds the mappings and the list of functions from the configuration.
	 */
	protected void configurationInitted() {
		if (skipInit) {
			return;
		}

		// Mappings are rebuilt from scratch: config uploads and DB entries are mapped again below.
		this.mapping.clear();
		if (root == null) {
			return;
		}

		// parse all DPs
		int dpCount = 0;
		int scenesCount = 0;
		ConfigNode dpNode = root.getChild(DATA_POINTS);
		if (dpNode == null) {
			Logger.debug("No " + DATA_POINTS + " node in config!");
		} else {
			dpCount = dpNode.getChildrenCount();
		}

		ConfigNode scenesNode = root.getChild(SCENES);
		if (scenesNode == null) {
			Logger.debug("No " + SCENES + " node in config!");
		} else {
			scenesCount = scenesNode.getChildrenCount();
		}

		// just in case overwrite existing mappings in DB
		// and consider mapping keys and events saved in SOP
		boolean toReadFromDB = true;
		// On a system update the DB is cleared when OVERWRITE_PROP is set or any node carries an
		// uploaded mapping; e.g. one SCENE with $MAPPING_KEY clears every stored mapping,
		// toReadFromDB becomes false and only uploaded mappings survive.
		if (this.isSystemUpdating()) {
			boolean toOverwrite = this.getBoolean(OVERWRITE_PROP, false);
			if (!toOverwrite) {
				if (hasMapping(scenesNode, scenesCount) || hasMapping(dpNode, dpCount)) {
					toOverwrite = true;
				}
			}

			if (toOverwrite) {
				irdaDB.delete(null);
			}

			toReadFromDB = !toOverwrite;
		}

		ArrayList list = new ArrayList(dpCount + scenesCount);

		if (dpNode != null) {
			for (int i = 0; i < dpCount; i++) {
				// A missing DP node is skipped, but the ids of later DP nodes still equal their
				// node index.
				ConfigNode xNode = dpNode.getChild("DP" + i);
				if (xNode == null) {
					continue;
				}

				IRFunction function = new IRFunction(i, false);

				parseFunctionConfig(list, xNode, i, function, toReadFromDB);
			}
		}

		// Data point ids are their DP node index, and scene ids continue after all DP node
		// indexes, so the two never collide.
		int functionIndex = dpCount;
		if (scenesNode != null) {
			for (int i = 0; i < scenesCount; i++) {
				ConfigNode xNode = scenesNode.getChild("SCENE" + i);
				if (xNode == null) {
					continue;
				}

				IRFunction function = new IRFunction(functionIndex, true);
				parseFunctionConfig(list, xNode, i, function, toReadFromDB);
				// Only SCENE nodes that exist advance the id, so with 3 DP nodes and SCENE0 and
				// SCENE2 present the scenes get ids 3 and 4.
				functionIndex++;
			}
		}

		// Function ids need not equal array positions; getFunction looks functions up by id.
		functions = (IRFunction[]) list.toArray(new IRFunction[list.size()]);

		// From here setView passes the functions to a view.
		initFunctions = true;
	}

	/**
	 * Fills one function from its node: an uploaded mapping first, else the DB mapping, then scene
	 * or data point fields; the function is added to list only when its required properties exist.
	 */
	private void parseFunctionConfig(ArrayList list, ConfigNode dpNode, int nodeIndex, IRFunction function, boolean toReadFromDB) {
		int mappingKey = -1;
		byte mappingEvent = SHORT_RELEASE;

		try {
			if (dpNode.getProperty(MAPPING_KEY) != null) {
				// may be uploaded by application
				mappingKey = ((Integer) dpNode.getProperty(MAPPING_KEY)).intValue();
				// If MAPPING_EVENT is absent or not a Byte the catch sets SHORT_RELEASE while
				// mappingKey keeps its value, so key 12 is still mapped as "12@1", but the node is
				// not cleaned up and nothing is written to DB.
				mappingEvent = ((Byte) dpNode.getProperty(MAPPING_EVENT)).byteValue();

				// validate mapping event
				if ((mappingEvent < SHORT_RELEASE) || (mappingEvent > UNKNOWN)) {
					mappingEvent = SHORT_RELEASE;
				}

				// remove from config but do not submit mappings to SOP again
				dpNode.removeProperty(MAPPING_KEY);
				dpNode.removeProperty(MAPPING_EVENT);
				// the uploaded mapping is kept in DB under its node, as it is no longer in config
				irdaDB.setValue(dpNode.getName(), mappingKey, mappingEvent);

				skipInit = true;
				// The path is the app type followed by SCENES or DATA_POINTS, matching where the
				// node was read from.
				this.saveConfigNode(new String[] { appType, function.isScene() ? SCENES : DATA_POINTS }, dpNode);
				skipInit = false;
			} else if (toReadFromDB) {
				String parentName = dpNode.getName();
				if (irdaDB.hasMappingKey(parentName)) {
					mappingKey = irdaDB.getMappingKey(parentName);
					mappingEvent = irdaDB.getMappingEvent(parentName);
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			mappingEvent = SHORT_RELEASE;
		}

		// Config and DB mappings are loaded with saveInDB false, since both are in DB by now. A
		// conflict here leaves the function untaught.
		if (mappingKey != -1) {
			function.setMappingKey(map(mappingKey, mappingEvent, function, false));
		}

		if (function.isScene()) {
			function.setSceneNodeId(nodeIndex);

			// A scene without a non-empty $SCENE_ID is left out of the list, although any mapping
			// made above stays in the table.
			String sceneUniqueId = (String) dpNode.getProperty("$SCENE_ID");
			function.setSceneUniqueId(sceneUniqueId);
			function.setValue("Scene");

			if (sceneUniqueId == null || sceneUniqueId.length() == 0) {
				Logger.error("Invalid configuration for SCENE" + nodeIndex + " - problem with property $SCENE_ID");
			} else {
				list.add(function);
			}
		} else {
			function.setValue(dpNode.getProperty("$VALUE"));

			// Any address object is used through its toString form.
			Object address = dpNode.getProperty("$ADDR0");
			String knxAddress = address != null ? address.toString() : null;
			if (knxAddress != null) {
				function.setKnxAddress(knxAddress);
			}

			if (knxAddress == null || function.getValue() == null) {
				Logger.error("Invalid configuration for " + "DP" + nodeIndex + " - problem with property '"
					+ (knxAddress == null ? "$ADDR0" : "$VALUE") + "'");
			} else {
				list.add(function);
			}
		}
	}

	/**
	 * Checks children by position; callers pass 0 when parent is null, so the loop then never
	 * touches it.
	 */
	private static boolean hasMapping(ConfigNode parent, int count) {
		for (int i=0; i<count; i++) {
			ConfigNode child = parent.getChildAt(i);

			if (child.getProperty(MAPPING_KEY) != null) {
				return true;
			}
		}

		return false;
	}

    /**
     * An id of -1 cancels learning and is always accepted; an unknown id or an already taught
     * function shows an error and leaves learnFunctionId unchanged.
     */
    public void learn(int id) {
		Logger.debug("Learn function :" + id);
		synchronized(synchObject) {
			if (id != -1) {
				IRFunction function = getFunction(id);
				if (function == null || function.isTaught()) {
					if (view != null) {
						view.showErrorMessage("ERROR.TEACH");
					}

					return;
				}
			}
			this.learnFunctionId = id;
		}
	}

	public void reset(IRFunction function) {
		int id = function.getId();
		Logger.debug("Reset function :" + id);
		synchronized(synchObject) {
			// The function is looked up again by id so the current array, not the caller's object,
			// is changed.
			function = getFunction(id);
			if (function == null || !function.isTaught()) {
				if (view != null) {
					view.showErrorMessage("ERROR.RESET");
				}

				return;
			}

			String mappingKey = function.getMappingKey();
			Integer i = (Integer) this.mapping.get(mappingKey);
			// The table entry is removed only if it still points at this function.
			if (i != null && i.intValue() == id) {
				this.mapping.remove(mappingKey);
			}

			// remove from DB
			String parentName;
			if (function.isScene()) {
				// Same DB node names as map uses; for a data point "DP" + id is its node name
				// because DP ids are node indexes.
				parentName = "SCENE" + function.getSceneNodeId();
			} else {
				parentName = "DP" + id;
			}
			irdaDB.delete(parentName);

			// remove from component
			function.setMappingKey(null);

			if (view != null) {
				view.setFunction(function);
			}
		}
	}

	/**
	 * Maps mapping key of the type <key>@<mapping event> to function id
	 * and saves in DB the mapping key and the mapping event
	 *
	 * @param key		IRDA key
	 * @param action	mapping event
	 * @param function	IRDA function
	 * @param saveInDB	if <code>true</code> will save mapping data in database
	 * @return mapping key of format <key>@<mapping event>
	 */
	private String map(int key, byte action, IRFunction function, boolean saveInDB) {
		// Example: key 12 with LONG_RELEASE gives "12@3".
		String mappingKey = genMapKey(key, action);
		int functionId = function.getId();
		Integer fId = (Integer) this.mapping.get(mappingKey);
		// An existing entry for this function returns the key without writing to DB; an entry for
		// another function shows an error and returns null.
		if (fId != null) {
			if (Logger.isDebugOn()) {
				Logger.debug("There is mapping - mapping key: " + mappingKey + ", id: " + fId);
			}

			if (functionId != fId.intValue()) {
				if (view != null) {
					view.showErrorMessage("LABEL.ERROR");
				}
			} else {
				return mappingKey;
			}
			return null;
		}

		Integer i = new Integer(functionId);
		this.mapping.put(mappingKey, i);
		if (Logger.isDebugOn()) {
			Logger.debug("Mapping - mapping key: " + mappingKey + ", id: " + i);
		}

		if (saveInDB) {
			// saved new mapping - save in DB
			String parentName;
			if (function.isScene()) {
				parentName = "SCENE" + function.getSceneNodeId();
			} else {
				parentName = "DP" + functionId;
			}
			irdaDB.setValue(parentName, key, action);
		}

		return mappingKey;
	}

	/**
	 * Generates mapping key from IRDA key and action (mapping event)
	 * @param key IRDA key
	 * @param action mapping event
	 * @return mapping key
	 */
	private String genMapKey(int key, byte action) {
		return key +"@"+ action;
	}

	/**
	 * Linear search over the current array; null when functions is not built or no id matches.
	 */
	private IRFunction getFunction(int functionId) {
		// Functions are looked up by id, since ids need not equal array positions.
		if (functions != null) {
			for (int i = 0; i < functions.length; i++) {
				if (functions[i].getId() == functionId) {
					return functions[i];
				}
			}
		}
		return null;
	}

	private Integer getFunctionId(int key, byte action) {
		// get the id of the function associated to the mapping key
		Integer id = (Integer) this.mapping.get(genMapKey(key, action));
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent(Event event) {
		// Action is a bit set: 0x01 pressed, 0x02 released, 0x04 long, 0x08 extra long.
		int action = ((Integer) event.getProperty("action")).intValue();
		int key = ((Integer) event.getProperty("key")).intValue();
		boolean released = ((action & 0x02) == 0x02);
		boolean pressed = ((action & 0x01) == 0x01);
		boolean longEvent = ((action & 0x04) == 0x04);
		boolean extraLongEvent = ((action & 0x08) == 0x08);
		boolean shortEvent = !longEvent && !extraLongEvent;
		Logger.debug("IR received key: " + key + ", action: " + action + ", pressed: " + pressed + ", released: " + released + ", shortEvent: " + shortEvent + ", longEvent: " + longEvent);

		try {
			// translate the action bits to a mapping event
			byte mappingEvent = UNKNOWN;
			// Examples: 0x02 gives SHORT_RELEASE, 0x06 gives LONG_RELEASE, 0x05 gives LONG_PRESS,
			// and 0x01 or 0x0A give UNKNOWN.
			if (released && shortEvent) {
				mappingEvent = SHORT_RELEASE;
			} else if (released && longEvent) {
				mappingEvent = LONG_RELEASE;
			} else if (pressed && longEvent) {
				mappingEvent = LONG_PRESS;
			}

			synchronized (synchObject) {
				// process the event
				if (this.learnFunctionId != -1) {
					IRFunction function = getFunction(this.learnFunctionId);
					if (function != null && checkEvent(mappingEvent, function)) {
						saveIRteachin(function, mappingEvent, key);
					}
				} else if (this.learnFunctionId == -1) {
					Integer id = getFunctionId(key, mappingEvent);
					IRFunction function = id != null ? getFunction(id.intValue()) : null;

					if (function != null) {
						if (checkEvent(mappingEvent, function)) {
							sendDPEvent(function, false);

							// Remembering the function lets a later unmapped release stop the
							// dimming it started.
							if (isSpecialFunction(function)) {
								// start dimming
								this.lastSendSpecialFunction = function;
							} else {
								this.lastSendSpecialFunction = null;
							}
						}
					} else {
						// check if a running dimming has to be stopped
						if (released && this.lastSendSpecialFunction != null) {
							// we stop dimming
							IRFunction dimmingFunction = this.lastSendSpecialFunction;
							this.lastSendSpecialFunction = null;
							if (dimmingFunction.getMappingKey().equals(genMapKey(key, LONG_PRESS))) {
								Logger.debug("DPDimming Stop explicit!! " + dimmingFunction);
								sendDPEvent(dimmingFunction, true);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			String message = "Problem with handling IR key: " + key + ", action: " + action + ", pressed: " + pressed + ", released: " + released + ", shortEvent: " + shortEvent + ", longEvent: " + longEvent;
			Logger.error(message, t);
		}
	}
	
	/**
	 * Dimming functions with a positive value respond only to LONG_PRESS; all others respond only
	 * to SHORT_RELEASE or LONG_RELEASE, so UNKNOWN never triggers or teaches anything.
	 */
	private boolean checkEvent(byte mappingEvent, IRFunction function) {
		boolean special = isSpecialFunction(function);
		
		if (special) {
			return (mappingEvent == LONG_PRESS);
		} else {
			return (mappingEvent == SHORT_RELEASE || mappingEvent == LONG_RELEASE);
		}
	}

	/**
	 * A DPDimming value of 0 or below counts as a normal function.
	 */
	private boolean isSpecialFunction(IRFunction function) {
		Object value = function.getValue();
		if (value instanceof DPDimming) {
			DPDimming dimming = (DPDimming) value;
			if (dimming.getValue() > 0) {
				return true;
			}
		}
		return false;
	}

	private void saveIRteachin(IRFunction function, byte mappingEvent, int key) {
		Logger.debug("teachin done " + function);
		if (function == null) return;
		// map writes to DB only when the key is new; a conflict returns null and the function
		// stays untaught.
		String mKey = map(key, mappingEvent, function, true);

		if (mKey != null) {
			// set flag that the handler is handling the event
			this.activator.updateIRRemoteControl(true);

			// update function
			function.setMappingKey(mKey);
			if (view != null) {
				view.stopTimer();
				view.setFunction(function);
			}
			this.activator.updateIRRemoteControl(false);
		}
		// Learn mode ends even when the mapping was refused.
		this.learnFunctionId = -1;
	}

	private void sendDPEvent(IRFunction function, boolean sendDimmingStop) {
		if (function != null) {
			boolean isScene = function.isScene();
			if(isScene) {
				Logger.debug("Start scene " + id + " : " + function.getSceneUniqueId());
			} else {
				Logger.debug("Send event dp" + id + " : " + function.getValue());
			}

			// set flag that the handler is handling the event
			this.activator.updateIRRemoteControl(true);

			if (view != null) {
				view.setHighlightedFunction(function);
			}

			if (!isScene) {
				Object value = function.getValue();
				if (sendDimmingStop && (value instanceof DPDimming)) {
					// The stop keeps the original control and sends a value of 0.
					value = new DPDimming( ((DPDimming) value).getControl(), (byte) 0 );
				}

				sendRequest(function.getId(), value);
			} else {
				String sceneUniqueId = function.getSceneUniqueId();
				try {
					if (sceneUniqueId == null) {
						throw new RuntimeException("No sequence id for IR function " + function.getId());
					}

					// The sequence provider is addressed without the "SEQUENCE." prefix.
					if (sceneUniqueId.startsWith("SEQUENCE.")) {
						sceneUniqueId = sceneUniqueId.substring("SEQUENCE.".length());
					}

					// State and remaining time are read only for the debug log; the command runs
					// regardless.
					int seqState = seqMan.getState(sceneUniqueId);
					long remainingTime = seqMan.getRemainingTime(sceneUniqueId);
					Logger.debug("Sequence state before starting: " + seqState + ", seq remaining time: " + remainingTime);

					// run the sequence above
					((CommandProvider) seqMan).runCommand(sceneUniqueId);
				} catch (Exception ex) {
					Logger.error("Cannot start IR sequence " + sceneUniqueId, ex);
				}
			}

			// unset flag that the handler has ended his job
			this.activator.updateIRRemoteControl(false);
		} else {
			// unknown event received
			newUnknownEvent();
		}
	}

	public StateNode getState() {
		StateNode node = new StateNode();
		node.setName(appType);

		if (view != null) {
			node.setProperty("@DS_SELECTED_ROW", new Integer(view.getSelectedRow()));
			int time = view.getDisplayedTime();
			// -1 from the view means no time is shown, so the property is left out.
			if (time != -1) {
				node.setProperty("@DS_TIME_VALUE", new Integer(time));
			}
			node.setProperty("@DS_TEACHB_PRESSED", view.teachButtonPressed() ? Boolean.TRUE : Boolean.FALSE);
			node.setProperty("@DS_RESETB_PRESSED", view.resetButtonPressed() ? Boolean.TRUE : Boolean.FALSE);
		}

		StateNode dp = new StateNode();
		dp.setName(DATA_POINTS);
		// The DATA_POINTS child is added only when data point 0 has a raw value.
		byte[] dpValue = this.getDataPointRawValue(0);
		if (dpValue != null) {
			dp.setProperty("@DS_VALUE0", dpValue);
			node.addChild(dp);
		}

		return node;
	}

	private void newUnknownEvent() {
		unknownEvents++;
		// The count is mirrored into the system property so a new wrapper instance continues from
		// it.
		System.setProperty(UNKNOWN_COUNTER, ""+unknownEvents);
		Logger.debug("New unknown event! " + UNKNOWN_COUNTER + ":" + unknownEvents);
	}

	static Class sequenceCommandProviderClass;
	static Class eventHandlerClass;

	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError, so the cached lookups need no
	 * try block.
	 */
	static Class classOf(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	public String localizeSceneName(String sceneUniqueId) {
		return activator.localizeSceneName(sceneUniqueId);
	}

	/**
	 * LoadFunctions uses this communicator to resolve addresses.
	 */
	public DPProtocolCommunicator getDPCommunicator() {
		return activator.getDPCommunicator();
	}
}
