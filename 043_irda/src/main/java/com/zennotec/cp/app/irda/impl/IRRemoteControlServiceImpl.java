package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.irda.IRFunction;
import com.zennotec.cp.app.irda.IRRemoteControl;
import com.zennotec.cp.app.irda.IRRemoteControlListener;
import com.zennotec.cp.app.irda.IRRemoteControlStatusbarListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

public class IRRemoteControlServiceImpl extends ApplicationService implements EventHandler, IRRemoteControl {
	//	configuration node names
	public static final String DATA_POINTS = "DATA_POINTS";
	public static final String SCENES = "SCENES";
	//	event topic
	public static final String EVENT_TOPIC = "com/zennotec/infrared";
	private static final String     OVERWRITE_PROP = "OVERWRITE_BY_UPLOAD";
	public static final String MAPPING_KEY = "$MAPPING_KEY";
	public static final String MAPPING_EVENT = "$MAPPING_EVENT";
	//	used to indicate what kind of event can execute function
	private static final byte SHORT_RELEASE = 1;
	private static final byte LONG_PRESS = 2;
	private static final byte LONG_RELEASE = 3;
	//	to indicate that event unknown and has no mapping
	private static final byte UNKNOWN = 6;
	public static final java.lang.String UNKNOWN_COUNTER = "bje.cp.irda.unknown.counter";
	//	Listener to take actions when IRDA function changed(taught or reseted)
	private IRRemoteControlListener listener;
	//	app type
	private java.lang.String appType;
	//	mapping for remote control codes and learned functions
	//		key=key@event, record it will look like
	//		key@event --> functionID
	//	holds integers
	private java.util.Hashtable mapping;
	//	loaded functions
	private IRFunction[] functions;
	//	registration of this
	private ServiceRegistration sr;
	//	storage for functionID that we wait for mapping(be in teach-in state)
	private int learnFunctionId;
	//	to indicate that receivers are initialized with functions
	private boolean initFunctions;
	//	to synchronize all that modify data
	private Object synchObject = new Object();
	//	counter for unknown events
	private int unknownEvents;
	//	indicates if should skip doing init() because of mapping data saving
	private boolean skipInit;
	//	Indicates last send IRFunction which is special for dpSend(and should be send stop).
	private IRFunction lastSendSpecialFunction;
	//	functionality for execution scene(sequence)
	private SequenceCommandProvider seqMan;	
	//	custom database for IRDA control
	private CustomDB irdaDB;
	//	indicator in statused bar
	private IRRemoteControlStatusbarListener statusbarListener;
	//  system activator
	private Activator activator;

	/**
	 * @param appType
	 * @param id
	 * @param factory
	 * @param activator
	 */
	public IRRemoteControlServiceImpl(final String appType, final int id, final ApplicationFactory factory,
			final Activator activator) {
		super(appType, id, factory);
		this.appType = appType;
		this.activator = activator;

		learnFunctionId = -1;
		initFunctions = false;
		//	init mapping
		this.mapping = new java.util.Hashtable();
		this.unknownEvents = 0;
		// A missing or unparsable property leaves the counter at zero.
		final String prop = System.getProperty(IRRemoteControlServiceImpl.UNKNOWN_COUNTER);
		if (prop != null) {
			try {
				this.unknownEvents = Integer.parseInt(prop);
			} catch (final Throwable e) {
			}
		}
		com.zennotec.cp.app.irda.impl.Logger.debug("Init " + IRRemoteControlServiceImpl.UNKNOWN_COUNTER
				+ ":" + unknownEvents);
		//	SEQ MAN
		final org.osgi.framework.BundleContext bc = activator.getBundleContext();
		// The sequence service reference is looked up once at construction.
		this.seqMan = (SequenceCommandProvider) bc.getService(bc.getServiceReference(SequenceCommandProvider.class.getName()));
		this.irdaDB = new CustomDB(bc);
	}

	/**
	 * Registers itself as event handler
	 * @param context
	 */
	public void register( final org.osgi.framework.BundleContext context) {
		// Registering twice has no effect while a registration exists.
		if (sr == null) {
			final java.util.Hashtable ht = new java.util.Hashtable();
			ht.put("event.topics", new String[] { EVENT_TOPIC });
			sr = context.registerService(EventHandler.class.getName(), this, ht);
		}
	}

	/**
	 * Unregister this
	 */
	public void unregister() {
		if (sr != null) {
			sr.unregister();
			sr = null;
		}
	}

	//	~ Methods ------------------------------------------------------------------------
	/**
	 * Stops the application and releases its resources.
	 */
	public void stopApp() {
		activator.removeService();
		unregister();
		this.listener = null;
		if (this.irdaDB != null) {
			this.irdaDB.dispose();
			this.irdaDB = null;
		}
	}

	/**
	 * 
	 * @param listener
	 */
	public void setListener( final IRRemoteControlListener listener) {
		// Setting the same listener again changes nothing.
		if ((this.listener != null) && this.listener.equals(listener)) return;
		this.listener = listener;
	}

	/**
	 * 
	 * @param listener
	 */
	public void setStatusbarListener( final IRRemoteControlStatusbarListener listener) {
		this.statusbarListener = listener;
	}

	/**
	 * Initialize properties from configration.<br/>
	 * @see com.zennotec.cp.sys.config.DefaultCPConfigurable#configurationInitted()
	 */
	protected void configurationInitted() {
    	if (skipInit) return;
		//	init mapping
		this.mapping.clear();
		//	get config values
		if (root == null) return ;
		int dpCount = 0;
		int scenesCount = 0;
		final ConfigNode dpNode = root.getChild(DATA_POINTS);
		if (dpNode == null) {
    		com.zennotec.cp.app.irda.impl.Logger.debug("No "+DATA_POINTS+" node in config!");
		} else dpCount = dpNode.getChildrenCount();
		final ConfigNode scenesNode = root.getChild(SCENES);
		if (scenesNode == null) {
    		com.zennotec.cp.app.irda.impl.Logger.debug("No "+SCENES+" node in config!");
		} else scenesCount = scenesNode.getChildrenCount();
		//	handle data points management
		boolean toReadFromDB = true;
		// During a system update the stored mappings are replaced when the upload asks for it or
		// when any config node carries its own mapping; otherwise the database mappings are kept
		// and read.
		if (isSystemUpdating()) {
			boolean toOverwrite = getBoolean(IRRemoteControlServiceImpl.OVERWRITE_PROP, false);
			if (!toOverwrite) {
				if (hasMapping(scenesNode, scenesCount) || hasMapping(dpNode, dpCount)) {
					toOverwrite = true;
				}
			}
			if (toOverwrite) {
				this.irdaDB.delete(null);
			}
			toReadFromDB = !toOverwrite;
		}
		//	This array are known after reading from environment
		final java.util.ArrayList list = new java.util.ArrayList(dpCount + scenesCount);
		//	get functions and configure listener for taught in
		if (dpNode != null) {
			// Function ids for data points are the node index; a skipped DP node leaves a gap, so
			// later ids no longer match array positions and getFunction looks them up by id.
			for (int i=0;i<dpCount;i++) {					
				final ConfigNode xNode = dpNode.getChild("DP"+i);
				if (xNode == null) continue;
				final IRFunction function = new IRFunction(i, false);
				parseFunctionConfig(list, xNode, i, function, toReadFromDB);
			}
		}
		// Scene functions get ids following the data point node indexes, so every function id is
		// unique.
		int functionIndex = dpCount;
		if (scenesNode != null) {
			for (int nodeIndex=0;nodeIndex<scenesCount;nodeIndex++) {
				final ConfigNode xNode = scenesNode.getChild("SCENE"+nodeIndex);
				if (xNode == null) continue;
				final IRFunction function = new IRFunction(functionIndex, true);
				parseFunctionConfig(list, xNode, nodeIndex, function, toReadFromDB);
				functionIndex++;
			}
		}
		//	Create array
		functions = (IRFunction[])list.toArray(new IRFunction[list.size()]);
		initFunctions = true;
	}

	private void parseFunctionConfig(final java.util.ArrayList list, final ConfigNode dpNode, final int nodeIndex,
			final IRFunction function, final boolean toReadFromDB) {
		int mappingKey = -1;
		byte mappingEvent = IRRemoteControlServiceImpl.SHORT_RELEASE;
		try {
			// A mapping carried in the config node takes precedence over the database; it is moved
			// out of the node into the database and the node saved, so it is applied only once.
			if (dpNode.getProperty(IRRemoteControlServiceImpl.MAPPING_KEY) != null) {
				//	read data
				mappingKey = ((Integer) dpNode.getProperty(IRRemoteControlServiceImpl.MAPPING_KEY)).intValue();
				mappingEvent = ((Byte) dpNode.getProperty(IRRemoteControlServiceImpl.MAPPING_EVENT)).byteValue();
				// Out-of-range event values fall back to SHORT_RELEASE.
				if ((mappingEvent < IRRemoteControlServiceImpl.SHORT_RELEASE)
						|| (mappingEvent > IRRemoteControlServiceImpl.UNKNOWN)) {
					mappingEvent = IRRemoteControlServiceImpl.SHORT_RELEASE;
				}
				dpNode.removeProperty(IRRemoteControlServiceImpl.MAPPING_KEY);
				dpNode.removeProperty(IRRemoteControlServiceImpl.MAPPING_EVENT);
				this.irdaDB.setValue(dpNode.getName(), mappingKey, mappingEvent);
				//	save data
				skipInit = true;
				saveConfigNode(new String[] { appType, (function.isScene() ? SCENES : DATA_POINTS)}, dpNode);
				skipInit = false;					
			} else if (toReadFromDB) {
				final String name = dpNode.getName();
				if (this.irdaDB.hasMappingKey(name)) {
					mappingKey = this.irdaDB.getMappingKey(name);
					mappingEvent = this.irdaDB.getMappingEvent(name);
				}
			}
		} catch (final Exception ex) {
			com.zennotec.cp.app.irda.impl.Logger.error(ex.getMessage(), ex);
			mappingEvent = SHORT_RELEASE;
		}
		if (mappingKey != -1) {
			// map returns null when the key is already bound to another function, so the function
			// is then left untaught.
			function.setMappingKey(map(mappingKey, mappingEvent, function, false));
		}
		if (function.isScene()) {
			function.setSceneNodeId(nodeIndex);
			final String sceneUniqueId = (String) dpNode.getProperty("$SCENE_ID");					
			function.setSceneUniqueId(sceneUniqueId);
			function.setValue("Scene");
			if (sceneUniqueId != null && sceneUniqueId.length()>0) {
				list.add(function);
			} else {
				com.zennotec.cp.app.irda.impl.Logger.error("Invalid configuration for SCENE"+nodeIndex+
						" - problem with property $SCENE_ID");
			}
		} else {
			function.setValue(dpNode.getProperty("$VALUE"));					
			final Object addressProperty = dpNode.getProperty("$ADDR0");
			final String knxAddress = addressProperty != null ? addressProperty.toString() : null;
			if (knxAddress != null) {
				function.setKnxAddress(knxAddress);
			}
			if (knxAddress != null && function.getValue() != null) {
				list.add(function);
			} else {
				com.zennotec.cp.app.irda.impl.Logger.error("Invalid configuration for DP"+nodeIndex+
						" - problem with property '"+(knxAddress==null?"$ADDR0":"$VALUE")+"'");
			}
		}
	}

	/**
	 * @param parent
	 * @param count
	 * @return <code>true</code> if has mapping.
	 */
	private static boolean hasMapping( final ConfigNode parent, final int count) {
		ConfigNode child;
		for (int i=0;i<count;i++) {
			child = parent.getChildAt(i);
			if (child.getProperty(MAPPING_KEY) != null) return true;
		}
		return false;
	}

	/**
	 * Puts the function with the given id in teach-in state; -1 leaves teach-in state.
	 * @param id
	 */
	public void learn( final int id) {
		com.zennotec.cp.app.irda.impl.Logger.debug("Learn function :"+id);
		synchronized (synchObject) {
			// -1 leaves teach-in state; any other id must name an existing, not yet taught
			// function.
			if (id != -1) {
				final IRFunction function = getFunction(id);
				if (function == null || function.isTaught()) {
					Activator.systemNotifications.postWarning("CP-CONTROL",
							"ERROR.TEACH");
					return;
				}
			}
			this.learnFunctionId = id;
		}
	}

	/**
	 * @param function to reset
	 */
	public void reset( IRFunction function) {
		final int id = function.getId();
		com.zennotec.cp.app.irda.impl.Logger.debug("Reset function :"+id);
		synchronized (synchObject) {
			function = getFunction(id);
			if (function == null || !function.isTaught()) {
				Activator.systemNotifications.postWarning("CP-CONTROL",
						"ERROR.RESET");
				return;
			}
			final String mappingKey = function.getMappingKey();
			final Integer i = (Integer) mapping.get(mappingKey);
			// The mapping entry is removed only if it still points to this function, so a key
			// reused by another function is not lost.
			if ((i != null) && i .intValue() == id) mapping.remove(mappingKey);
			String parentName;
			if (function.isScene()) {
				parentName = "SCENE"+function.getSceneNodeId();
			} else {
				parentName = "DP"+id;
			}
			// Database entries are keyed by the config node name, SCENE plus scene node index or
			// DP plus function id, matching map.
			this.irdaDB.delete(parentName);
			function.setMappingKey(null);
			if (listener != null) listener.setFunction(function);
		}
	}

	/**
	 * 
	 * @param key
	 * @param action
	 * @param function
	 * @param saveInDB
	 * @return mappingKey
	 */
	private String map( final int key, final byte action, final IRFunction function, final boolean saveInDB) {
		// One key/event pair maps to at most one function; mapping it again to the same function
		// is accepted and returns the same key.
		final String mappingKey = genMapKey(key, action);
		final int functionId = function.getId();
		final Integer fId = (Integer) mapping.get(mappingKey);
		if (fId != null) { //	mapping exists
    		if (com.zennotec.cp.app.irda.impl.Logger.isDebugOn()) com.zennotec.cp.app.irda.impl.Logger.debug("There is mapping - mapping key: "+mappingKey+", id: "+fId);
			if (functionId == fId.intValue()) {
				return mappingKey;	//	this is teach-in learned function
			} else {
				Activator.systemNotifications.postWarning("CP-CONTROL", "LABEL.ERROR");
				return null;
			}
		} else {
			final Integer i = new Integer(functionId);
			mapping.put(mappingKey, i);
    		if (com.zennotec.cp.app.irda.impl.Logger.isDebugOn()) com.zennotec.cp.app.irda.impl.Logger.debug("Mapping - mapping key: "+mappingKey+", id: "+i);
    		if (saveInDB) {
    			String parentName;
    			if (function.isScene()) {
    				parentName = "SCENE"+function.getSceneNodeId();
    			} else {
    				parentName = "DP"+functionId;
    			}
    			this.irdaDB.setValue(parentName, key, action);
    		}
			return mappingKey;
		}
	}

	/**
	 * generates mapping key.
	 * @param key
	 * @param action
	 * @return
	 */
	private String genMapKey( final int key, final byte action) {
		// For key 17 and a long press the mapping key is "17@2".
		return key + "@" + action;
	}

	/**
	 * @param functionId
	 * @return corresponding function by id
	 */
	private IRFunction getFunction( final int functionId) {
		// Negative ids are not rejected here; callers only pass -1 after checking for it.
		if (functions != null) {
			for (int i=0;i<functions.length;i++) {
				if (functions[i].getId() == functionId) return functions[i];
			}
		}
		return null;
	}

	/**
	 * Find functionId corresponding to received IR event or null if not found.
	 * @param key 
	 * @param mappingEvent 
	 * @return mapping for the key<br>
	 *  if not found the <code>null</code>
	 */
	private Integer getFunctionId( final int key, final byte mappingEvent) {
		return (Integer)mapping.get(genMapKey(key, mappingEvent));
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public void handleEvent( final org.osgi.service.event.Event event) {
		final int action = ((Integer)event.getProperty("action")).intValue();
		final int key = ((Integer)event.getProperty("key")).intValue();
		// The action value is a bit set: 1 pressed, 2 released, 4 long, 8 extra long; a short
		// event is one with neither 4 nor 8 set, e.g. action 2 is a short release and action 5 a
		// long press.
		final boolean released = ((action & 2) == 2);
		final boolean pressed = ((action & 1) == 1);
		final boolean longEvent = ((action & 4) == 4);
		final boolean extraLongEvent = ((action & 8) == 8);
		final boolean shortEvent = !longEvent && !extraLongEvent; 
		com.zennotec.cp.app.irda.impl.Logger.debug("IR received key: "+key+", action: "+action+", pressed: "+pressed+
				", released: "+released+", shortEvent: "+shortEvent+", longEvent: "+longEvent);
		try {
			// Any combination not matched below stays UNKNOWN, which no function accepts in
			// checkEvent, so such events never execute anything.
			byte mappingEvent = IRRemoteControlServiceImpl.UNKNOWN;
			if (released && shortEvent) {
				mappingEvent = IRRemoteControlServiceImpl.SHORT_RELEASE;
			} else if (released && longEvent) {
				mappingEvent = IRRemoteControlServiceImpl.LONG_RELEASE;
			} else if (pressed && longEvent) {
				mappingEvent = IRRemoteControlServiceImpl.LONG_PRESS;
			}
			//	teach in
			synchronized (synchObject) {
				// In teach-in state the received key is bound to the waiting function instead of
				// executing anything.
				if (this.learnFunctionId != -1) {
					final IRFunction function = getFunction(this.learnFunctionId);
					// The event must fit the function kind, so a dimming function can only be
					// taught with a long press and others only with a release.
					if (function != null && checkEvent(mappingEvent, function)) {
						saveIRteachin(function, mappingEvent, key);
					}
				} else if (this.learnFunctionId == -1) {
					//	we are not in teach in state, get functionId corresponding to key
					final Integer id = getFunctionId(key, mappingEvent);
					final IRFunction function = (id != null) ? getFunction(id.intValue()) : null;
					if (function != null) {
						if (checkEvent(mappingEvent, function)) {
							sendDPEvent(function, false);
							//	special functions are those that should be 'stopped' explicitly after starting them:
							//	for example - dimming
							if (isSpecialFunction(function)) {
								this.lastSendSpecialFunction = function;
							} else {
								this.lastSendSpecialFunction = null;
							}
						}
					} else if (released && this.lastSendSpecialFunction != null) {
						//	handle stop of special function
						IRFunction dimmingFunction = this.lastSendSpecialFunction;
						this.lastSendSpecialFunction = null;
						// The stop is sent only when the release comes from the same key that
						// started the function with a long press.
						if (dimmingFunction.getMappingKey().equals(genMapKey(key, IRRemoteControlServiceImpl.LONG_PRESS))) {
							com.zennotec.cp.app.irda.impl.Logger.debug("DPDimming Stop explicit!! "+dimmingFunction);
							//	it is known that this is dimming - set zero to stop dimming
							sendDPEvent(dimmingFunction, true);
						}
					}
				}					
			}
		} catch (final Throwable t) {
			final String message = "Problem with handling IR key: "+key+", action: "+action+", pressed: "+pressed+
					", released: "+released+", shortEvent: "+shortEvent+", longEvent: "+longEvent;
			com.zennotec.cp.app.irda.impl.Logger.error(message, t);
		}
	}

	/**
	 * Is mapping event executes the function.<br>
	 * e.g. any value dpSend dpSetValue execute when released, but dimming executes when pressed.
	 * @param mappingEvent key indicator for event that was received<br>
	 *  for example: key pressed, key released or combination<br>
	 * @param function to execute <br>
	 * @return <code>true</code> if received event should execute the function.
	 */
	private boolean checkEvent( final byte mappingEvent, final IRFunction function) {
		// Special functions (dimming with a positive value) start on a long press and must be
		// stopped on release; all others run once on a short or long release.
		final boolean special = isSpecialFunction(function);
		if (special) {
			return mappingEvent == LONG_PRESS;
		} else {
			return (mappingEvent == SHORT_RELEASE) || (mappingEvent == LONG_RELEASE);
		}
	}

	/**
	 * @param function to check
	 * @return <code>true</code> if the function is special and should be stopped explicitly.
	 */
	private boolean isSpecialFunction( final IRFunction function) {
		if (function.getValue() instanceof DPDimming) {
			final DPDimming dimming = (DPDimming) function.getValue(); 
			// A dimming value of zero is itself a stop, so it is not treated as special.
			if (dimming.getValue() > 0) return true;
		}
		return false;
	}

	/**
	 * Mapping can be only 1 - to 1 function.<br>
	 * @param function
	 * @param mappingEvent
	 * @param key
	 */
	private void saveIRteachin( final IRFunction function, final byte mappingEvent, final int key) {
		com.zennotec.cp.app.irda.impl.Logger.debug("teachin done "+function);
		if (function != null) {
			final String mKey = map(key, mappingEvent, function, true);
			if (mKey != null) {
				try {
					// The status bar is always reset in the finally block, even if the listener
					// throws.
					this.statusbarListener.updateStatusBar(true);
					function.setMappingKey(mKey);
					if (this.listener != null) {
						this.listener.stopTimer();
						this.listener.setFunction(function);
					}
				} finally {
					this.statusbarListener.updateStatusBar(false);
				}
			}
			// Teach-in state ends after any attempt, successful or not.
			this.learnFunctionId = -1;
		}
	}

	/**
	 * @param function
	 * @param sendDimmingStop
	 */
	private void sendDPEvent( final IRFunction function, final boolean sendDimmingStop) {
		if (function != null) {
			final boolean isScene = function.isScene();
    		if (isScene) {
    			com.zennotec.cp.app.irda.impl.Logger.debug("Start scene "+this.id+" : "+function.getSceneUniqueId());
    		} else {
				com.zennotec.cp.app.irda.impl.Logger.debug("Send event dp"+this.id+" : "+function.getValue());
    		}
			try {
				//	We should inform listener that sending begins
				this.statusbarListener.updateStatusBar(true);
				//	highlight function
				if (listener != null) listener.setHighlightedFunction(function);
				if (!isScene) {
					Object value = function.getValue();
					if (sendDimmingStop && (value instanceof DPDimming)) {
						// A dimming stop sends the same control with value 0.
						value = new DPDimming(((DPDimming)value).getControl(),(byte)0);
					}
					this.sendRequest(function.getId(), value);
				} else {
	        		String sceneUniqueId = function.getSceneUniqueId();
	        		try {
	        			// A scene failing here is logged and does not stop the status bar reset
	        			// below.
	        			if (sceneUniqueId == null) throw new RuntimeException("No sequence id for IR function "+function.getId());
	        			//	strip the "SEQUENCE." prefix
	        			if (sceneUniqueId.startsWith("SEQUENCE.")) sceneUniqueId = sceneUniqueId.substring(9);
	    				final int seqState = this.seqMan.getState(sceneUniqueId);
	    				final long remainingTime = this.seqMan.getRemainingTime(sceneUniqueId);
	    				com.zennotec.cp.app.irda.impl.Logger.debug("Sequence state before starting: "+seqState+", seq remaining time: "+remainingTime);
	    				((CommandProvider) this.seqMan).runCommand(sceneUniqueId);
		    		} catch (final Exception e) {
		    			com.zennotec.cp.app.irda.impl.Logger.error("Cannot start IR sequence "+sceneUniqueId, e);
		    		}
	    		}					
			} finally {
				this.statusbarListener.updateStatusBar(false);
			}				
		} else {
			// A null function is counted as an unknown event.
			newUnknownEvent();
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationService#getState()
	 */
	public StateNode getState() {
		return null;	//	irda is only passive service
	}

	/**
	 * Counts an unknown event and stores the counter as system property.
	 */
	private void newUnknownEvent() {
		this.unknownEvents++;
		// The counter is stored as a system property so a later instance can continue from it in
		// the constructor.
		System.setProperty(UNKNOWN_COUNTER, this.unknownEvents+"");
		com.zennotec.cp.app.irda.impl.Logger.debug("New unknown event! "+UNKNOWN_COUNTER+":"+unknownEvents);
	}

	/**
	 * 
	 */
	public String localizeSceneName( final String sceneUniqueId) {
		return activator.localizeSceneName(sceneUniqueId);
	}
	
	/**
	 * 
	 */
	public DPProtocolCommunicator getDPCommunicator() {
		return Activator.communicator;
	}

	public void handleRequest( final int dpId, final Object value) {
    	//	do nothing
	}

	public IRFunction[] listFunctions() {
    	// Before configuration has been read the functions array is returned as is, possibly null.
    	if (!initFunctions) return functions;
		if (com.zennotec.cp.app.irda.impl.Logger.isDebugOn()) com.zennotec.cp.app.irda.impl.Logger.debug("start loading functions");
		final String[] addresses = getAddresses();
		// Names are loaded only when there is at least one data point function; scenes keep their
		// own names.
		if (addresses.length>0) {
    		java.util.Hashtable  dpFunctions = setFunctions(getDPCommunicator().loadFunctions(addresses));
    		if (com.zennotec.cp.app.irda.impl.Logger.isDebugOn()) com.zennotec.cp.app.irda.impl.Logger.debug("functions are loaded, size: "+dpFunctions.size());
    		for (int i=0;i<functions.length;i++) {
        		if (functions[i].isScene()) {
    	    		continue;
    	    	}
    	   		final String address = functions[i].getKnxAddress();
    			final DPFunction function = (DPFunction)dpFunctions.get(address);
    			// A data point without a loaded DPFunction is named by its address.
    			if (function == null) {
					com.zennotec.cp.app.irda.impl.Logger.error("No DPFunction with address '"+address+"'");
    				functions[i].setName(address);
				} else  functions[i].setName(function.getName());					
    		}
    		if (com.zennotec.cp.app.irda.impl.Logger.isDebugOn()) com.zennotec.cp.app.irda.impl.Logger.debug("gui view will be changed");
		}
		return functions;
	}

	/**
	 * @return Array of non-scene IRDA functions addresses.
	 */
	private String[] getAddresses() {
		final java.util.Vector data = new java.util.Vector();
		for (int i=0;i<functions.length;i++) {
			if (functions[i].isScene()) continue;
			data.addElement(functions[i].getKnxAddress());
		}
		if (data.size()>0) {
			final String[] addresses = new String[data.size()];
			data.copyInto(addresses);
			return addresses;
		} else return new String[0];
	}

	/**
	 * Set array of DPFunction objects to hashtable with DPFunction for keys {@link DPFunction#getAddress()}.
	 * @param functions to put
	 * @return Hashtable with DPFunction for keys {@link DPFunction#getAddress()}
	 */
	private static java.util.Hashtable setFunctions( final DPFunction[] functions) {
		// A null result from the communicator yields an empty table, so every data point falls
		// back to its address.
		if (functions == null) {
			return new java.util.Hashtable(1);
		}
		final java.util.Hashtable result = new java.util.Hashtable(functions.length);
		for (int i=0;i<functions.length;i++) {
			result.put(functions[i].getAddress(), functions[i]);
		}
		return result;
	}

}
