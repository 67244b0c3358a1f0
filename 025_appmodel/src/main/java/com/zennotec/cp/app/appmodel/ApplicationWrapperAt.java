/*
 * Extends an application wrapper so that the CP-AUTOMATION part of its configuration reaches four
 * OSGi automation services: a periodical timer, a datapoint command provider, a sequence
 * manipulator and a rule manipulator. The constructor looks these services up, registers a service
 * listener so that later registrations replace the references, and registers an event handler for
 * date, time and timezone setting topics. When configuration is initialised, an optional
 * validation pass walks the automation subtree. updateTimers then hands each subnode to its
 * service, keyed by the application type. dispose removes those per-type configs from the services
 * and unregisters the listener and handler.
 */
package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.DPCommandProvider;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.RuleManipulator;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Adds automation service tracking and automation config validation on top of the base wrapper,
 * and listens for service changes itself.
 */
public class ApplicationWrapperAt extends
		ApplicationWrapper implements ServiceListener {
	
	/**
	 * Name of the child of root that holds all automation config; every check and updateTimers
	 * starts its lookups here.
	 */
	static final String CP_AUTOMATION = "CP-AUTOMATION";
	static final String CP_SEQUENCES = "SEQUENCES";
	/**
	 * Taken from the factory in the constructor and set to null at the end of dispose, so it must
	 * not be used after dispose.
	 */
	protected BundleContext bundleContext;
	/**
	 * The four service references below may be null at any time: they are filled at construction,
	 * replaced on REGISTERED events and set to null on UNREGISTERING events.
	 */
	protected PeriodicalTimer timer;
	protected DPCommandProvider commands;
	protected SequenceManipulator sequences;
	protected RuleManipulator rules;	
	/**
	 * Used twice: as the event.topics property when the handler is registered, and by
	 * TimersEventHandler to match incoming topics before calling timeSettingChanged.
	 */
	protected String [] timeChangeTopics = new String[] {
			"com/zennotec/settings/first_day_of_week_modified",
			"com/zennotec/settings/current_date_modified",
			"com/zennotec/settings/current_time_modified",
			"com/zennotec/settings/timezone_modified"
	};
	/**
	 * Kept so that dispose can unregister the handler; dispose sets it back to null.
	 */
	private ServiceRegistration sysPrefsEventHandlerReg;
	private TimersEventHandler timersEventHandler;
	//the name of the currently Editing Sequence
	private String editingSequence;

    
    /**
     * Builds an LDAP OR filter with one objectClass term per automation interface, e.g.
     * (|(objectClass=<timer class>)(objectClass=<command class>)...), so the listener only hears
     * about these four services. It fills the cached Class fields as it goes; those fields have no
     * initialisers, so the values set here are not reset later in static initialisation.
     */
    private static final String SERVICE_FILTER = new StringBuffer("(|(objectClass=").
            append((ApplicationWrapperAt.periodicalTimerClass == null ? (ApplicationWrapperAt.periodicalTimerClass = classForName("com.zennotec.cp.sys.automation.PeriodicalTimer")) : ApplicationWrapperAt.periodicalTimerClass).
            getName()).append(')').append('(').append(org.osgi.framework.Constants.OBJECTCLASS).append('=').
            append((ApplicationWrapperAt.dpCommandProviderClass == null ? (ApplicationWrapperAt.dpCommandProviderClass = classForName("com.zennotec.cp.sys.automation.DPCommandProvider")) : ApplicationWrapperAt.dpCommandProviderClass).
            getName()).append(')').append('(').append(org.osgi.framework.Constants.OBJECTCLASS).append('=').
            append((ApplicationWrapperAt.sequenceManipulatorClass == null ? (ApplicationWrapperAt.sequenceManipulatorClass = classForName("com.zennotec.cp.sys.automation.SequenceManipulator")) : ApplicationWrapperAt.sequenceManipulatorClass).
            getName()).append(')').append('(').append(org.osgi.framework.Constants.OBJECTCLASS).append('=').
            append((ApplicationWrapperAt.ruleManipulatorClass == null ? (ApplicationWrapperAt.ruleManipulatorClass = classForName("com.zennotec.cp.sys.automation.RuleManipulator")) : ApplicationWrapperAt.ruleManipulatorClass).
            getName()).append(')').append(')').toString();
	
	/**
	 * Boolean.getBoolean is true only if the system property is set to "true" (case ignored), so
	 * validation is off unless it is enabled at JVM start.
	 */
	private static boolean toCheckConsistency;
   
	/**
	 * Class objects cached lazily by classForName: the first use assigns the field, and later uses
	 * reuse it.
	 */
	static Class periodicalTimerClass;
	static Class dpCommandProviderClass;
	static Class sequenceManipulatorClass;
	static Class ruleManipulatorClass;
    static Class eventHandlerClass;
	
	static {
		toCheckConsistency = Boolean.getBoolean("bje.cp.automation.check");
	}

	/**
	 * bundleContext must be assigned before getServices, which uses it. The listener and event
	 * handler are therefore registered with this object before any subclass constructor body has
	 * run.
	 */
	public ApplicationWrapperAt(String appType, int appId,
			ApplicationFactory factory) {
		super(appType, appId, factory);
		bundleContext = factory.getBundleContext();
		getServices();
	}

	/**
	 * Fills the service fields first, then subscribes to later changes.
	 */
	private void getServices () {
			this.timer = (PeriodicalTimer) getService(periodicalTimerClass == null ? (periodicalTimerClass = classForName("com.zennotec.cp.sys.automation.PeriodicalTimer")) : periodicalTimerClass);
			this.commands = (DPCommandProvider) getService(dpCommandProviderClass == null ? (dpCommandProviderClass = classForName("com.zennotec.cp.sys.automation.DPCommandProvider")) : dpCommandProviderClass);
			this.sequences = (SequenceManipulator) getService(sequenceManipulatorClass == null ? (sequenceManipulatorClass = classForName("com.zennotec.cp.sys.automation.SequenceManipulator")) : sequenceManipulatorClass);
			this.rules = (RuleManipulator) getService(ruleManipulatorClass == null ? (ruleManipulatorClass = classForName("com.zennotec.cp.sys.automation.RuleManipulator")) : ruleManipulatorClass);
            
            // Both the listener and the handler are registered inside one try, so an
            // InvalidSyntaxException from addServiceListener also skips the handler registration
            // and leaves sysPrefsEventHandlerReg null.
            try {
    			bundleContext.addServiceListener(this, SERVICE_FILTER);
    			
    			
    			Hashtable sysPrefProps = new Hashtable();
    			// "event.topics" is the Event Admin property that lists the topics a handler
    			// subscribes to; here it is the four setting-change topics.
    			sysPrefProps.put("event.topics", timeChangeTopics);
    			this.timersEventHandler = new TimersEventHandler(this);
    			// The registration is stored so that dispose can unregister it.
    			sysPrefsEventHandlerReg = bundleContext.registerService((eventHandlerClass == null ? (eventHandlerClass = classForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(), this.timersEventHandler, sysPrefProps);
    		} catch (InvalidSyntaxException e) {
    			e.printStackTrace();
    		}
	}
	
	/**
	 * Called by the framework for services that match SERVICE_FILTER. The if-else chains check the
	 * interfaces in a fixed order, so a service implementing several of them only updates the
	 * first matching field.
	 */
	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		// Resolves the service object for either event type so that the instanceof checks can tell
		// which field the event concerns.
		Object eventService = bundleContext.getService(event.getServiceReference());
		switch (type) {
		// A newly registered service replaces the current reference and triggers a full config
		// push once all four are present.
		case ServiceEvent.REGISTERED:
			if(eventService instanceof PeriodicalTimer) {
				this.timer = (PeriodicalTimer) eventService;
				automationServicesChanged();
			} else if (eventService instanceof DPCommandProvider) {
				this.commands = (DPCommandProvider) eventService;
				automationServicesChanged();
			} else if (eventService instanceof SequenceManipulator) {
				this.sequences = (SequenceManipulator) eventService;
				automationServicesChanged();
			} else if (eventService instanceof RuleManipulator) {
				this.rules = (RuleManipulator) eventService;
				automationServicesChanged();
			}
			break;
		// Unregistering only clears the field; the config is not pushed again until a REGISTERED
		// event fills the gap. Other event types such as MODIFIED fall through the switch and are
		// ignored.
		case ServiceEvent.UNREGISTERING:
			if(eventService instanceof PeriodicalTimer) {
				this.timer = null;
			} else if (eventService instanceof DPCommandProvider) {
				this.commands = null;
			} else if (eventService instanceof SequenceManipulator) {
				this.sequences = null;
			} else if (eventService instanceof RuleManipulator) {
				this.rules = null;
			}
			break;
		}		
	}

	/**
	 * Empty hook called by TimersEventHandler with the matching topic string; subclasses override
	 * it to react to date, time or timezone changes.
	 */
	protected void timeSettingChanged(String topic) {
	}
	
	/**
	 * Pushes config only when all four services are present, because updateTimers calls into each
	 * of them. Passing false makes updateSequencesConfig reset all sequences rather than inspect
	 * the config change path.
	 */
	private void automationServicesChanged () {
		if (timer != null
				&& commands != null
				&& sequences != null
				&& rules != null) {
			updateTimers(false);			
		}
	}
	
	/**
	 * Each service keeps config per application type, so getType() is used to remove only this
	 * application's entries.
	 */
	public synchronized void dispose() {
		// state 7 means already disposed
		if(state == 7) {
			throw new RuntimeException(
					"Cannot dispose twice ApplicationWrapper: " + this);
		}
		// Configs are removed while the service fields are still set; the fields are cleared only
		// at the end.
		if (timer != null)
			((ConfigManipulator) timer).removeConfig(getType());
		if (commands != null)
			((DPCommandProvider) commands).removeConfig(getType());
		if (sequences != null)
			((ConfigManipulator) sequences).removeConfig(getType());
		if (rules != null)
			((ConfigManipulator) rules).removeConfig(getType());
		// The base dispose runs after the service configs are removed and before the handler and
		// listener are taken down.
		super.dispose();
		// The null check covers a constructor whose handler registration was skipped by an
		// InvalidSyntaxException.
		if (sysPrefsEventHandlerReg != null) {
			sysPrefsEventHandlerReg.unregister();
			sysPrefsEventHandlerReg = null;
			timersEventHandler = null;			
		}

		// The listener is removed before bundleContext is set to null, because this call needs the
		// context.
		bundleContext.removeServiceListener(this);
		bundleContext = null;
		timer = null;
		commands = null;
		sequences = null;
		rules = null;
	}
	
	/**
	 * The base initialisation runs first so that root is populated before validation and the
	 * config push read it.
	 */
	protected synchronized void configurationInitted () {
		if(Logger.isDebugOn()) Logger.debug("AUTOMATION Configuration initted");
		super.configurationInitted();
		// The boolean result is not used: a failed check only logs and prints, and updateTimers
		// runs anyway.
		checkAutomationConsistency();
		updateTimers(true);
	}
	
	/**
	 * analyzeChangedConfig is true when called from configurationInitted and false when called
	 * after a service change. It selects whether updateSequencesConfig looks at the config change
	 * path or resets everything.
	 */
	public void updateTimers (boolean analyzeChangedConfig) {
    	try {
    		// Without the automation node there is nothing to push, so the method only logs at
    		// debug level and returns.
    		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
    		if (automationNode == null) {
    			if(Logger.isDebugOn()) Logger.debug("Warning: not complete configuration! There are no properties for '" +
    					CP_AUTOMATION + "' node in app " + this.toString());
    			return;
    		}
    		
			// If CONDITIONS exists but has no PERIODICAL_TIMERS child, timersNode is null and is
			// passed to the timer service as it is.
			if (automationNode.getChild("CONDITIONS") != null) {
				ConfigNode timersNode = (automationNode
					.getChild("CONDITIONS"))
					.getChild("PERIODICAL_TIMERS");
				((ConfigManipulator)timer).setConfig(timersNode, getType());
			}

			if (automationNode.getChild("COMMANDS") != null) {			
				ConfigNode commandsNode = (automationNode
					.getChild("COMMANDS"))
					.getChild("DP_COMMANDS");
				// Unlike the other services, the command provider also receives dpCommunicator
				// from the base class.
				commands.setConfig(commandsNode, getType(), dpCommunicator);
			}
			
			ConfigNode sequencesNode = automationNode
				.getChild(CP_SEQUENCES);
			// Sequences take a separate path because they may be reset all at once, reset one by
			// one, or left unchanged.
			if (sequencesNode != null) {
				updateSequencesConfig(analyzeChangedConfig, sequencesNode);				
			}
			
			ConfigNode rulesNode = automationNode
			.getChild("RULES");			
    		// The casts to ConfigManipulator here and above hold only if the service objects also
    		// implement that interface.
    		if (rulesNode != null) {
    			((ConfigManipulator)rules).setConfig(rulesNode, getType());
    		}
		} catch (Throwable t) {
            // Any Throwable from the steps above is logged here, including one from a service
            // field that is currently null, and the steps after the failing one are skipped.
            Logger.error(this,
                    "Cannot save timers configuration " + this.toString(), t);
		}
	}

	/**
	 * Chooses between resetting all sequences, resetting only the one being edited, or skipping.
	 * Example: analyzeChangedConfig true, change path "X" that is not this app's type,
	 * editingSequence "SEQUENCE3" gives setConfig(node, type, true, "SEQUENCE3"). With
	 * analyzeChangedConfig false, all sequences are reset.
	 */
	private void updateSequencesConfig(boolean analyzeChangedConfig,
			ConfigNode sequencesNode) {
		// Read on every call, so the stack dump can be turned on at runtime through the system
		// property.
		boolean debugScenes = Boolean.getBoolean("scenes.debug");
		boolean allSequencesChanged = true;
		boolean oneSequenceChanged = false;
		// The path is only inspected when the caller asks for it; otherwise allSequencesChanged
		// stays true.
		if (analyzeChangedConfig) {
			String changePath = getConfigChangePath();
			// A project update counts as a full change only when the path equals this app's type
			// and the com.zennotec.update property is true.
			if (changePath == null) {
				//No changes for this app in the config
				allSequencesChanged = false;
			} else if (changePath.equals("SET_BUNDLE_CONTEXT")) {
				//updating of service references caused change
				allSequencesChanged = true;
			} else if (changePath.equals(type) && isProjectUpdating()) {
				//project update cause change
				allSequencesChanged = true;
			} else {
				// Any other change path resets nothing unless a sequence editing session is
				// active.
				allSequencesChanged = false;
				if (editingSequence != null)
					//only one sequence changed
					oneSequenceChanged = true;
			}
		}

		// The value true passed to setConfig is the same in both reset branches; the one-sequence
		// branch only adds the sequence name.
		if (allSequencesChanged) {
			if (Logger.isDebugOn())
				Logger.debug("reset All Sequences for APP " + type
						+ " while config changing: " + getConfigChangePath());
			sequences
				.setConfig(sequencesNode, getType(), true);
		} else if (oneSequenceChanged) {
			if (Logger.isDebugOn())
				Logger.debug("only one sequence '" + editingSequence
						+ "' changed its config for APP " + type
						+ " while config changing: " + getConfigChangePath());
			sequences.setConfig(sequencesNode, getType(), true,
					editingSequence);
		} else {
			if (Logger.isDebugOn())
				Logger.debug("skip config change for sequences for APP "
						+ type + " while config changing: "
						+ getConfigChangePath());
		}
		// Dumps the current stack so that the caller that triggered the sequence update can be
		// seen.
		if (debugScenes)
			Thread.dumpStack();
	}

	/**
	 * Reads the system property on every call, so its value can change between config updates.
	 */
	private boolean isProjectUpdating() {
		boolean projectUpdating = Boolean
				.getBoolean("com.zennotec.update");
		return projectUpdating;
	}

	/**
	 * Returns true without inspecting anything.
	 */
	private boolean checkSequencesChanged() {
		return true;
	}

	/**
	 * Records the sequence currently being edited,
	 * or clears it when editing stops.
	 * @param seqName - name of the editing sequence
	 * @param started - true if editing has started, false if it has stopped
	 */
	public void editingSequence(String seqName, boolean started) {
		// When started is false the stored name is cleared whatever seqName is, so later config
		// changes stop targeting a single sequence.
		this.editingSequence = started ? seqName : null;
	}
	
	public boolean checkAutomationConsistency() {
	    // With the check property off this returns true without touching the config tree.
	    if(!toCheckConsistency) return true;
	    // && short-circuits, so the first failing check stops the rest and only its error is
	    // logged. Later checks can rely on earlier ones; for example, checkDPCommands and
	    // checkRules assume checkRootNodes has already confirmed that the automation node exists.
	    boolean areNodesOK = checkRootNodes() && 
	    		checkSequencesNodes() && 
	    		checkDPCommands() && 
	    		checkSpecialDays() && 
	    		checkTimers() && 
	    		checkRules(); 
	    // Besides the per-check log entry, a banner naming the app type is printed to standard
	    // output.
	    if(!areNodesOK) {
	        System.out.println("\n    **********   ERROR IN AUTOMATION CONFIGURATION OF " + type +"  *************");
	        System.out.println("    *********                     See log details                 ***********\n");
	        return false;
	    } else {
	        return true;
	    }
	}

	private boolean checkRootNodes() {
		// Unlike updateTimers, validation treats a missing automation node as an error.
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			Logger.error(this, "Missing Automation Config Node '" +
					CP_AUTOMATION + "' node in app config" + this.toString(),
					null);
			return false;
		} else {
			//check subnodes
			int autCount = automationNode.getChildrenCount();
			// Only the four known section names are allowed directly under the automation node;
			// the first unknown name fails the check.
			for (int i = 0; i < autCount; i++) {
				ConfigNode cn = automationNode.getChildAt(i);
				String name = cn.getName();
				if (!(
						"CONDITIONS".equals(name) ||
						"COMMANDS".equals(name) ||
						CP_SEQUENCES.equals(name) ||
						"RULES".equals(name)
						)) {
					Logger.error(this, "Unknown nested node in '" + 
							CP_AUTOMATION + "': " + name + "!" + this.toString(),
							null);
					return false;
				}
			}
		}

		//commands
		ConfigNode cn = automationNode.getChild("COMMANDS");
		// COMMANDS must hold exactly one child; zero or two children both fail. Which child name
		// is required is checked later by checkDPCommands.
		if (cn != null) {
			if (cn.getChildrenCount() != 1) {
				Logger.error(this, "Multiple or missing nested configs in " + 
						"COMMANDS" + " node!" + this.toString(),
						null);
				return false;
			}
		}
		
		//conditions
		cn = automationNode.getChild("CONDITIONS");
		// CONDITIONS may hold only DP_CONDITIONS and PERIODICAL_TIMERS. Only PERIODICAL_TIMERS is
		// checked further, and its children may only be SPECIAL_DAYS and TIMERS.
		if (cn != null) {
			int subs = cn.getChildrenCount();
			for (int i = 0; i < subs; i++) {
				String name = cn.getChildAt(i).getName();
				if (!("DP_CONDITIONS".equals(name) ||
						"PERIODICAL_TIMERS".equals(name))) {
					Logger.error(this, "Unknown nested node in '" + 
							CP_AUTOMATION + ", " + "CONDITIONS" + "': " + name + "!" + this.toString(),
							null);
					return false;
				}
				if ("PERIODICAL_TIMERS".equals(name)) {
					ConfigNode timersNode = cn.getChildAt(i);
					int timersCount = timersNode.getChildrenCount();
					for (int j = 0; j < timersCount; j++) {
						String subnodeName = timersNode.getChildAt(j).getName();
						if (!("SPECIAL_DAYS".equals(subnodeName) ||
								"TIMERS".equals(subnodeName))) {
							Logger.error(this, "Unknown nested node in '" + 
									CP_AUTOMATION + ", " + "CONDITIONS" +
									", " + "PERIODICAL_TIMERS" + "': " + subnodeName + "!" + this.toString(),
									null);
							return false;
						}						
					}
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Requires a SEQUENCES node; each child must be SEQUENCE<int> and hold only properties. Steps
	 * are numbered $STEP0 upward with no gaps, and each step must reference an existing command or
	 * sequence.
	 */
	public boolean checkSequencesNodes() {
		//check root node (SEQUENCES)
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			Logger.error(this, "Missing Automation Config Node '" +
					CP_AUTOMATION + "' node in app config" + this.toString(),
					null);
			return false;
		}
		ConfigNode sequencesNode = automationNode.getChild(CP_SEQUENCES);
		if (sequencesNode == null) {
			Logger.error(this, "Missing " + 
					CP_SEQUENCES + " Config Node! " + this.toString(),
					null);
			return false;
		}
		//check SEQUENCEx nodes
		int childrenCount = sequencesNode.getChildrenCount();
		// Example: "SEQUENCE12" gives "12", which parses and passes; "SEQUENCE" alone leaves an
		// empty string, which Integer.parseInt rejects, so the name fails.
		for (int i = 0; i < childrenCount; i++) {
			ConfigNode childI = sequencesNode.getChildAt(i);
			//each node should be SEQUENCEXX 
			if (!childI.getName().startsWith("SEQUENCE")) {
				Logger.error(this, CP_SEQUENCES + " Config Node should have only children named SEQUENCE<i>, but not "
						+ childI.getName() + "! " + this.toString(),
						null);
				return false;				
			} else {
				//Check if XX in SEQUENCEXX is valid index (int)
				try {
					String idStr = childI.getName().substring("SEQUENCE".length(), childI.getName().length());
					Integer.parseInt(idStr);
				} catch (Exception ex) {
					Logger.error(this, CP_SEQUENCES + " Config Node should have only children named SEQUENCE<i>, but not "
							+ childI.getName() + "! " + this.toString(),
							null);
					return false;									
				}
			}
			//this children node should have no other children - only properties
			if (childI.getChildrenCount() > 0) {
				// Sequence nodes are leaves; any nested node fails the check.
				Logger.error(this, childI.getName() + " Config Node cannot have children - only properties! " + this.toString(),
						null);
				return false;									
			}
			//iterate all keys of children properties
			//specially check STEPxx properties
			int stepCount = 0;
			// stepCount counts $STEP keys and maxStepID tracks the highest step index; the two are
			// compared after the loop.
			int maxStepID = -1;
			// A null enumeration is treated like an empty one, so a sequence without properties
			// passes this loop.
			for (Enumeration propKeys = childI.propertyKeys(); 
				propKeys != null && propKeys.hasMoreElements();) {
				String key = (String) propKeys.nextElement();
				Object value = childI.getProperty(key);
				//$TYPE must be Byte and must contain 0 - 3
				if ("$TYPE".equals(key)) {
					// A value that is not a Byte, or a null value, throws inside the try and is
					// reported as an incorrect type, not as out of bounds.
					try {
						byte bv = ((Byte) value).byteValue();
						if (bv < 0 || bv > 3) {
							Logger.error(this, childI.getName() + " property " + "$TYPE" + 
									" value: " + bv + " out of bounds! " + this.toString(),
									null);
							return false;																
						}
					} catch (Exception ex) {
						Logger.error(this, childI.getName() + " property " + "$TYPE" + 
								" incorrect type! " + this.toString(),
								null);
						return false;									
					}
				} else if ("$TIME_FORMAT".equals(key) ||					
					"$BEHAVIOUR".equals(key) || 
					"$STORE".equals(key)) {
					//$TIME_FORMAT, $BEHAVIOUR and $STORE must be Byte and must contain 0 - 2
					try {
						byte bv = ((Byte) value).byteValue();
						if (bv < 0 || bv > 2) {
							Logger.error(this, childI.getName() + " property " + key + 
									" value: " + bv + " out of bounds! " + this.toString(),
									null);
							return false;																
						}
					} catch (Exception ex) {
						Logger.error(this, childI.getName() + " property " + key +
								" incorrect type! " + this.toString(),
								null);
						return false;									
					}					
				} else if (key.startsWith("$DELAY")) {
					//must be Long and non-negative
					try {
						long lv = ((Long) value).longValue();
						if (lv < 0) {
							Logger.error(this, childI.getName() + " property " + key + 
									" value: " + lv + " out of bounds! " + this.toString(),
									null);
							return false;																
						}						
					} catch (Exception ex) {
						Logger.error(this, childI.getName() + " property " + key + 
								" incorrect type! " + this.toString(),
								null);
						return false;									
					}
					//key must contain recognizable ID of step
					try {
						// The text after "$DELAY" must parse as an int, e.g. "$DELAY2" gives 2.
						// The Long value check above runs first, so a wrong type is reported
						// before a bad ID.
						String id = key.substring("$DELAY".length(), key.length());
						Integer.parseInt(id);
					} catch (Exception ex) {
						Logger.error(this, childI.getName() + " property " + key + 
								" incorrect ID! " + this.toString(),
								null);
						return false;
					}
				} else if (key.startsWith("$STEP")) {
					//check for increasing IDs
					stepCount ++;
					// The ID is parsed before the value is checked, so "$STEPx" fails as an
					// incorrect ID whatever its value is.
					try {
						String id = key.substring("$STEP".length(), key.length());
						int stepId = Integer.parseInt(id);
						if (stepId > maxStepID) maxStepID = stepId;
					} catch (Exception ex) {
						Logger.error(this, childI.getName() + " property " + key + 
								" incorrect ID! " + this.toString(),
								null);
						return false;
					}
					//must be String and must point to valid command
					if (!(value instanceof String) ||
							value == null ||
							((String)value).length() == 0) {
						Logger.error(this, childI.getName() + " property " + key + 
								" must be String! " + this.toString(),
								null);
						return false; 
					} 
					// The step value must resolve through checkForComandExistance, which logs its
					// own error on failure.
					boolean res = checkForComandExistance((String)value);
					if (!res)
						return false;
				} else {
					// Unknown sequence properties are only logged at debug level and do not fail
					// the check, unlike unknown properties in commands, timers and rules.
					Logger.debug(childI.getName() + " property " + key + 
							" is unknown!" + this.toString());
				}
			}
			//check for sequential IDs of steps
			if (maxStepID + 1 != stepCount) {
				// Example: $STEP0, $STEP1, $STEP2 give max 2 and count 3 and pass; $STEP0, $STEP2
				// give max 2 and count 2 and fail. No steps gives -1 + 1 = 0, which equals the
				// count of 0 and passes.
				Logger.error(this, childI.getName() + ": Incorrect STEP sequences - must be sequential." +
						this.toString(), null);
				return false;				
			}
		}
		return true;
	}


	public boolean checkDPCommands() {
		//check root node COMMANDS
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		// automationNode is not null-checked here; when called through checkAutomationConsistency,
		// checkRootNodes has already failed the run if it was missing.
		ConfigNode commandsNode = automationNode.getChild("COMMANDS");
        if(commandsNode == null) {
            Logger.error(this, "Missing " + CP_AUTOMATION + "," + "COMMANDS" +
                " Config Node! " + this.toString(), null);
            return false;
        }
		// Commands live one level deeper, under DP_COMMANDS. Both levels are required here,
		// although updateTimers tolerates a missing COMMANDS node.
		commandsNode = commandsNode.getChild("DP_COMMANDS");
        if(commandsNode == null) {
            Logger.error(this, "Missing " + CP_AUTOMATION + "," + "COMMANDS" +
                    "," + "DP_COMMANDS" + " Config Node! " + this.toString(), null);
            return false;
        }
		//check COMMANDx nodes
		int childrenCount = commandsNode.getChildrenCount();
		for (int i = 0; i < childrenCount; i++) {
			ConfigNode dpI = commandsNode.getChildAt(i);
			//each node should be COMMANDXX 
			if (!dpI.getName().startsWith("COMMAND")) {
				// Same naming rule as sequences: the text after "COMMAND" must parse as an int,
				// e.g. "COMMAND7".
				Logger.error(this, "DP_COMMANDS" + " Config Node should have only children named " +
						"COMMAND" + "<i>, but not "
						+ dpI.getName() + "! " + this.toString(),
						null);
				return false;				
			} else {
				//Check if XX in COMMANDXX is valid index (int)
				try {
					String idStr = dpI.getName().substring("COMMAND".length(), dpI.getName().length());
					Integer.parseInt(idStr);
				} catch (Exception ex) {
					Logger.error(this, "DP_COMMANDS" + " Config Node should have only children named " +
							"COMMAND" + "<i>, but not "
							+ dpI.getName() + "! " + this.toString(),
							null);
					return false;									
				}
			}
			//this children node should have no other children - only properties
			if (dpI.getChildrenCount() > 0) {
				Logger.error(this, "COMMAND" + "<i> Config Node cannot have children - only properties! " + this.toString(),
						null);
				return false;									
			}
			//iterate all keys of children properties
			//specially check DPxx properties
			boolean hasDPInside = false;
			// Only $DESCRIPTION and $DP<int> keys are allowed; any other key fails, and each
			// command needs at least one $DP key.
			for (Enumeration propKeys = dpI.propertyKeys(); 
				propKeys != null && propKeys.hasMoreElements();) {
				String key = (String) propKeys.nextElement();
				Object value = dpI.getProperty(key);
				if ("$DESCRIPTION".equals(key)) {
					//skip - optional description
				} else if (key.startsWith("$DP")) {
					//key must be "$DP<ID>" - check that such a DP is configured
					try {
						// checkDP is called inside this try, so an exception thrown during its
						// checks is also reported as an invalid DP index for this command.
						String idStr = key.substring("$DP".length(), key.length());
						int dpID = Integer.parseInt(idStr);
						hasDPInside = true;
						boolean res = checkDP(dpID, value);
						if (!res)
							return false;
					} catch (Exception ex) {
						Logger.error(this, key + " is not a valid DP index for "
								+ "COMMAND" + " " + dpI.getName() + "! " + this.toString(),
								null);
						return false;
					}
				} else {
					Logger.error(this, dpI.getName() + " property " + key + 
							" is unknown!" + this.toString(),
							null);
					return false;
				}
			}
			// A command made only of a description, or with no properties, fails here.
			if (!hasDPInside) {
				Logger.error(this, dpI.getName() + " does not have $DP property inside! " + this.toString(),
						null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Any missing level on the path to SPECIAL_DAYS counts as valid, because special days are
	 * optional.
	 */
	public boolean checkSpecialDays() {
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		if (automationNode == null)
			return true;
		ConfigNode conditionsNode = automationNode.getChild("CONDITIONS");
		if (conditionsNode == null)
			return true;
		ConfigNode perTimersNode = conditionsNode.getChild("PERIODICAL_TIMERS");
		if (perTimersNode == null)
			return true;
		perTimersNode = perTimersNode.getChild("SPECIAL_DAYS");
		if (perTimersNode == null)
			return true; 
		// SPECIAL_DAYS must be a leaf that carries its data only as properties.
		if (perTimersNode.getChildrenCount() > 0) {
			Logger.error(this, perTimersNode.getName() + " may not have children! " + this.toString(),
					null);
			return false;
		}
		
		// Every key must be $SPECIAL_DAY<int> with a String value, e.g. "$SPECIAL_DAY3"; the
		// content of the string is not checked.
		for (Enumeration specialDaysEnumKeys = perTimersNode.propertyKeys();
				specialDaysEnumKeys != null &&
				specialDaysEnumKeys.hasMoreElements();) {
			String key = (String) specialDaysEnumKeys.nextElement();
			Object value = perTimersNode.getProperty(key);
			if (!key.startsWith("$SPECIAL_DAY")) {
				Logger.error(this, perTimersNode.getName() + " must have only properties "
						+ "$SPECIAL_DAY" + "<n>, not " + key + "!" + this.toString(),
						null);
				return false; 				
			} else {
				//check if n in $SPECIAL_DAY<n> is a number
				try {
					String dayNumStr = key.substring("$SPECIAL_DAY".length(), key.length());
					Integer.parseInt(dayNumStr);
				} catch (Exception ex) {
					Logger.error(this, perTimersNode.getName() + " must have only properties "
							+ "$SPECIAL_DAY" + "<n>, not " + key + "!" + this.toString(),
							null);
					return false;				
				}
				if (!(value instanceof String)) {
					Logger.error(this, key + " must must be of type String!" + this.toString(),
							null);
					return false; 					
				}
			}
		}
		return true;
	}

	/**
	 * Each child of TIMERS is one timer. Each property key must come from a fixed set with a fixed
	 * value type, and any unknown key fails.
	 */
	public boolean checkTimers() {
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		if (automationNode == null)
			return true;
		ConfigNode conditionsNode = automationNode.getChild("CONDITIONS");
		if (conditionsNode == null)
			return true;
		ConfigNode perTimersNode = conditionsNode.getChild("PERIODICAL_TIMERS");
		if (perTimersNode == null)
			return true;
		perTimersNode = perTimersNode.getChild("TIMERS");
		if (perTimersNode == null)
			return true; 

		int timersCount = perTimersNode.getChildrenCount();
		for (int i = 0; i < timersCount; i++) {
			ConfigNode timerI = perTimersNode.getChildAt(i);
			for (Enumeration ruleKeys = timerI.propertyKeys();
					ruleKeys != null &&
					ruleKeys.hasMoreElements();) {
				String key = (String) ruleKeys.nextElement();
				Object value = timerI.getProperty(key);
				// The child check runs inside the property loop, so it only applies to timers that
				// have at least one property.
				if (timerI.getChildrenCount() > 0) {
					Logger.error(this, "TIMER " + timerI.getName() + " may not have children!" + this.toString(),
							null);
					return false;
				}
				if ("$ENABLED".equals(key) ||
						"$EVENT_ON_CONFIRM".equals(key)) {
					if (!(value instanceof Boolean)) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must have boolean value!" + this.toString(),
								null);
						return false; 						
					}
				} else if ("$DESCRIPTION".equals(key) ||
						"$START_DATE".equals(key) ||
						"$START_TIME".equals(key) ||
						"$SKIP_DAYS".equals(key) ||
						"$SPECIAL_DAYS".equals(key) ||
						"$NOT_BEFORE".equals(key) ||
						"$NOT_AFTER".equals(key)) {
					if (!(value instanceof String)) {
						Logger.error(this, "TIMER " + timerI.getName() + " property " + key + 
								" must be String! " + this.toString(),
								null);
						return false; 						
					}
				} else if ("$LEADIN_TIME".equals(key) ||
						"$SNOOZE_TIME".equals(key)) {
					if (!(value instanceof Integer)) {
						Logger.error(this, "TIMER " + timerI.getName() + " property " + key + 
								" must be Integer! " + this.toString(),
								null);
						return false; 						
					}					
				} else if ("$IS_ASTRO".equals(key)) {
					if (!(value instanceof Boolean)) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must have boolean value!" + this.toString(),
								null);
						return false; 						
					}
					// An astronomical timer also needs $REFERENCE_DAY. Only its presence is tested
					// here; its type and range are checked when the loop reaches that key.
					if(((Boolean) value).booleanValue() && timerI.getProperty("$REFERENCE_DAY") == null) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must specify also " + "$REFERENCE_DAY" +
								"!" + this.toString(),
								null);
						return false;						
					}
				} else if ("$REFERENCE_DAY".equals(key)) {
					if (!(value instanceof Integer)) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must have integer value!" + this.toString(),
								null);
						return false; 						
					}
					// The range 1 to 366 covers every day index of a leap year.
					int intVal = ((Integer) value).intValue();
					if (intVal < 1 || intVal > 366) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must be {1-366}!" + this.toString(),
								null);
						return false; 
					}
				} else if ("$IS_LIMITED".equals(key)) {
					if (!(value instanceof Boolean)) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must have boolean value!" + this.toString(),
								null);
						return false; 						
					}
					// A limited timer needs both bounds, and each missing one fails with its own
					// message. Their String type is checked under their own keys.
					if(((Boolean) value).booleanValue() && 
							timerI.getProperty("$NOT_BEFORE") == null) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must specify also " + "$NOT_BEFORE" +
								"!" + this.toString(),
								null);
						return false;						
					}
					if(((Boolean) value).booleanValue() && 
							timerI.getProperty("$NOT_AFTER") == null) {
						Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
								" must specify also " + "$NOT_AFTER" +
								"!" + this.toString(),
								null);
						return false;						
					}
				} else {
					Logger.error(this, "TIMER " + timerI.getName() + " " + key + 
							" is unknown property!" + this.toString(),
							null);
					return false;									
				}
			}					
		}
		return true;
	}

	public boolean checkRules() {
		//check root node RULES
		ConfigNode automationNode = root.getChild(CP_AUTOMATION);
		// As in checkDPCommands, the automation node is assumed to exist, but a missing RULES node
		// is valid.
		ConfigNode rulesNode = automationNode.getChild("RULES");
        if(rulesNode == null) {
            return true;
        }
		int rulesCount = rulesNode.getChildrenCount();		
		for (int i = 0; i < rulesCount; i++) {
			ConfigNode ruleI = rulesNode.getChildAt(i);
			//this children node should have no other children - only properties
			if (ruleI.getChildrenCount() > 0) {
				Logger.error(this, "RULE " + ruleI.getName() + " may not have children!" + this.toString(),
						null);
				return false;									
			}
			// Both flags must be set by the end of the property loop, so each rule needs a
			// condition ID and a command ID.
			boolean conditionFound = false;
			boolean commandFound = false;
			for (Enumeration ruleKeys = ruleI.propertyKeys();
					ruleKeys != null &&
					ruleKeys.hasMoreElements();) {
				String key = (String) ruleKeys.nextElement();
				Object value = ruleI.getProperty(key);
				if ("$ENABLED".equals(key)) {
					if (!(value instanceof Boolean)) {
						Logger.error(this, "RULE " + ruleI.getName() + " " + key + 
								" must have boolean value!" + this.toString(),
								null);
						return false; 						
					}
				} else if ("$CONDITION_TYPE_ID".equals(key)) {
					conditionFound = true;
					if (!(value instanceof String)) {
						Logger.error(this, "RULE " + ruleI.getName() + " property " + key + 
								" must be String! " + this.toString(),
								null);
						return false; 						
					}
				} else if ("$COMMAND_TYPE_ID".equals(key)) {
					commandFound = true;					
					//must be String and must point to valid command
					if (!(value instanceof String) ||
							value == null ||
							((String)value).length() == 0) {
						Logger.error(this, "RULE " + ruleI.getName() + " property " + key + 
								" must be String! " + this.toString(),
								null);
						return false; 
					} 
					// The command ID uses the same reference format as sequence steps and is
					// resolved the same way.
					boolean res = checkForComandExistance((String)value);
					if (!res)
						return false;
				} else {
					Logger.error(this, "RULE " + ruleI.getName() + " " + key + 
							" is unknown property!" + this.toString(),
							null);
					return false;	
				}
							
			}
			// The loop above returns on the first bad key, so this only runs for rules whose keys
			// are all known and well typed.
			if (!conditionFound || !commandFound) {
				Logger.error(this, "RULE " + ruleI.getName() + " must have properties: " + 
						 "$CONDITION_TYPE_ID" + " and " +
						 "$COMMAND_TYPE_ID" + "!" +
					     this.toString(),
						null);
				return false;						
			}
		}
		return true;
	}

	/* ------------------------------------ *
	 *          HELPER CHECK METHODS        *
	 * ------------------------------------ */
	
	protected boolean checkDP (int dpID, Object value) {
        // Checks a $DP<id> entry of a command: DATA_POINTS/DP<id> must exist, a non-null
        // non-Boolean value must match the datatype in the root property $DP<id>_DATATYPE, and the
        // DP node must carry $ADDR0. Example: value Integer with datatype Byte 4 passes; a Float
        // with the same datatype fails.
        ConfigNode datapointsNode = root.getChild("DATA_POINTS");
        if (datapointsNode == null) {
            Logger.error(this, "Missing " + "DATA_POINTS" + " Config Node! " + this.toString(),
            		null);
            return false;
        }
        // The node name is built from the parsed ID, so "$DP05" looks up "DP5".
        ConfigNode dpNode = datapointsNode.getChild("DP" + dpID);
        if (dpNode == null) {
        	Logger.error(this, "Missing " + "DATA_POINTS" + "," +
        			"DP" + dpID + " Config Node used by " + "COMMANDS" + "! " +
        			this.toString(),
        			null);
        	return false;
        }
        //check data type correctness
        if (value != null && !(value instanceof Boolean)) {
	        // The datatype is a property of root, not of the DP node. Null and Boolean values skip
	        // this whole block, so they pass whatever datatype is configured.
	        Object dataType = root.getProperty("$DP" + dpID + "_DATATYPE");
	        if (dataType == null || !(dataType instanceof Byte)) {
	        	Logger.error(this, "DP" + dpID + " requires $DP" + dpID + "_DATATYPE (BYTE) property! " +
	        			this.toString(),
	        			null);
	        	return false;
	        } else {
	        	// Only Byte values 1 to 15 are accepted; each value in that range maps to exactly
	        	// one case below.
	        	int dt = (int) (((Byte) dataType).byteValue());
	        	if (dt < 1 || dt > 15) {
	        		Logger.error(this, "DP" + dpID + " incorrect $DP" + dpID + "_DATATYPE property value! " +
		        			this.toString(),
		        			null);
		        	return false;
	        	}
        		// Datatype 1 expects a Boolean, but Boolean values never reach this switch, so any
        		// value that reaches case 1 is rejected.
        		switch (dt) {
	        	case 1: {
	        		if (!(value instanceof Boolean)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected Boolean but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}
	        	} break ;
	        	case 2: {
	        		if (!(value instanceof DP2Bit)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected DP2Bit but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        		
	        	} break ;
	        	case 3: {
	        		if (!(value instanceof DPDimming)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected DPDimming but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        		
	        	} break ;
	        	// These datatypes accept Byte, Integer or Long; other Number types such as Short
	        	// are rejected.
	        	case 4:
	        	case 5:
	        	case 7:
	        	case 8:
	        	case 10:
	        	case 11: {
	        		if (!(value instanceof Byte) &&
	        				!(value instanceof Integer) &&
	        				!(value instanceof Long)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected Number but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        		
	        	} break ;
	        	case 6: {
	        		if (!(value instanceof DPScene)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected DPScene but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        		
	        	} break;
	        	case 9:
	        	case 12: {
	        		if (!(value instanceof Float)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected Float but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        		
	        	} break;
	        	case 13: {
	        		if (!(value instanceof String)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected String but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        				
	        	} break ;
	        	case 14: {
	        		if (!(value instanceof DPTime)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected DPTime but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        				        					        		
	        	} break;
	        	case 15: {
	        		if (!(value instanceof DPDate)) {
		        		Logger.error(this, "DP" + dpID + " used with incorrect value. Expected DPDate but set: " +
		        				value.getClass().getName() + "! " +
		        				this.toString(),
		        				null);
		        		return false;
	        		}	        				        					        		
	        	} break;
        		}
	        }
        }
        
        //at least one KNX address must be set - if not have no idea how to execute that command
        if (dpNode.getProperty("$ADDR0") == null) {
        	Logger.error(this, dpNode.getName() + " missing KNX property ($ADDR0)!"  + this.toString(),
        			null);
        	return false;        	
        }
        
        //everything is ok
        return true;		
	}

	protected boolean checkForComandExistance(String value) {
		// Accepts two formats: "DP_COMMAND.COMMAND<n>" for a command, and
		// "SEQUENCE.[<app>$]SEQUENCE<n>" for a sequence. Anything else fails as an incorrect
		// reference.
		if (value.startsWith("DP_COMMAND.COMMAND")) {
			try {
				// Example: "DP_COMMAND.COMMAND3" gives sub "3" and id 3; a non-numeric tail throws
				// and is caught by the outer catch as an incorrect reference.
				String sub = value.substring("DP_COMMAND.COMMAND".length(), value.length());
				int id = Integer.parseInt(sub);
				String [] arr = new String [] {
						CP_AUTOMATION, "COMMANDS", "DP_COMMANDS", "COMMAND" + id
				};
				// If any level on the path is missing, the next getChild call on null throws. The
				// inner catch reports this as a command that does not exist, like a null result at
				// the last level.
				ConfigNode tmp = root;
				try {
					for (int i = 0; i < arr.length; i++) {
						tmp = tmp.getChild(arr[i]);
					}
					if (tmp != null) {
						return true;
					} else {
						Logger.error(this, "Not existing command reference found: " + value + "!" + this.toString(),
								null);
						return false;
					}
				} catch (Exception ex) {
					Logger.error(this, "Not existing command reference found: " + value + "!" + this.toString(),
							null);
					return false;
				}
			} catch (Exception ex) {
				Logger.error(this, "Incorrect command reference found: " + value + "!" + this.toString(),
						null);
				return false;
			}		
		} else if (value.startsWith("SEQUENCE" + ".")) {
			try {
                String application = null;
                //is command/sequence from remote application
                if (value.indexOf('$') > 0) {
                    // Example: "SEQUENCE.other$SEQUENCE4" gives application "other". '$' must come
                    // after index 0 to count.
                    application = value.substring(
                            value.indexOf("SEQUENCE" + ".") + ("SEQUENCE" + ".").length(), 
                            value.indexOf('$'));
                }
                // A reference naming this app's own type is treated as local and is checked
                // against this config.
                if (this.getType().equals(application)) {
                    application = null;
                }
				// The ID is taken after the last "SEQUENCE". "SEQUENCE.SEQUENCE2" gives "2", and
				// "SEQUENCE.other$SEQUENCE4" gives "4".
				String sub = value.substring(value.lastIndexOf("SEQUENCE") + 
						"SEQUENCE".length(), value.length());
				int id = Integer.parseInt(sub);
                //if there is reference of remote sequence - skip it
                if (application != null) {
                    // A remote reference only needs a numeric ID; the remote app's config is not
                    // examined.
                    return true;
                }
				String [] arr = new String [] {
						CP_AUTOMATION, ApplicationWrapperAt.CP_SEQUENCES, "SEQUENCE" + id
				};
				ConfigNode tmp = root;
				try {
					for (int i = 0; i < arr.length; i++) {
						tmp = tmp.getChild(arr[i]);
					}
					if (tmp != null) {
						return true;
					} else {
						Logger.error(this, "Not existing command reference found: " + value + "!" + this.toString(),
								null);
						return false;
					}
				} catch (Exception ex) {
					Logger.error(this, "Not existing command reference found: " + value + "!" + this.toString(),
							null);
					return false;
				}
			} catch (Exception ex) {
				Logger.error(this, "Incorrect command reference found: " + value + "!" + this.toString(),
						null);
				return false;
			}								
		} else {
			Logger.error(this, "Incorrect command reference found: " + value + "!" + this.toString(),
					null);
			return false;
		}
	}
	
 
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. When this runs while
     * SERVICE_FILTER is built, that error fails the class initialisation.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Inner class, so handleEvent reads timeChangeTopics and calls timeSettingChanged on the
     * enclosing wrapper.
     */
    private class TimersEventHandler implements EventHandler {

		/**
		 * Holds the wrapper passed at construction; handleEvent reaches the wrapper through the
		 * enclosing instance instead.
		 */
		private final ApplicationWrapperAt wrapper;

		public TimersEventHandler(ApplicationWrapperAt wrapper) {
			this.wrapper = wrapper;
		}


		/**
		 * Compares the topic against each subscribed topic and calls the hook once per equal
		 * entry, passing the topic string through unchanged.
		 */
		public void handleEvent(Event event) {
			String topic = event.getTopic();
			for (int i = 0; i < timeChangeTopics.length; i++) {
				if (topic.equals(timeChangeTopics[i])) {
					timeSettingChanged(topic);
				}
			}	
		}

	}

}
