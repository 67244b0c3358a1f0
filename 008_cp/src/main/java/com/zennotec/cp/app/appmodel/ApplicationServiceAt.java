/*
 * Connects an application to four OSGi automation services (a periodical timer, a datapoint
 * command provider, a sequence manipulator and a rule manipulator) and pushes the CP-AUTOMATION
 * branch of its configuration tree into them, keyed by the application type. The constructor looks
 * the services up once, and serviceChanged keeps the references current afterwards, replaying the
 * configuration through updateTimers(false) whenever a registration leaves all four references
 * non-null. Each configuration (re)initialisation, including updates routed through
 * onConfigurationUpdatedEvent, first strips old automation configs if the branch is missing. When
 * the bje.cp.automation.check property is set it then runs the check methods, and it ends by
 * calling updateTimers(true), where the change path decides whether all sequences, one edited
 * sequence or none are reloaded. stopApp releases the listener, the settings event handler and all
 * four references.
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
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public abstract class ApplicationServiceAt extends ApplicationService implements ServiceListener
{
	/**
	 * Name of the root child that holds all automation configuration; updateTimers and every check
	 * method start their walk from this node.
	 */
	final static String CP_AUTOMATION = "CP-AUTOMATION";
	/**
	 * Child of CP_AUTOMATION holding the SEQUENCE<n> nodes; also used to build the lookup path for
	 * sequence references.
	 */
	final static String CP_SEQUENCES  = "SEQUENCES";

	/**
	 * Set to null by stopApp, after which getService returns null for every lookup.
	 */
	protected BundleContext bundleContext;
	/**
	 * The four service references stay null until a matching service is found; UNREGISTERING
	 * events and stopApp set them back to null. updateTimers dereferences them directly, so a null
	 * reference ends it inside its Throwable catch.
	 */
	protected PeriodicalTimer timer;
	protected DPCommandProvider commands;
	protected SequenceManipulator sequences;
	protected RuleManipulator rules;
	/**
	 * Used twice: as the EVENT_TOPIC property when the handler is registered, and again inside
	 * TimersEventHandler to filter incoming topics.
	 */
	protected String[] timeChangeTopics;

	/**
	 * Kept so stopApp can unregister the handler; it is null before registration and after stop.
	 */
	private ServiceRegistration sysPrefsEventHandlerReg;
	private TimersEventHandler timersEventHandler;

	/**
	 * Name of the sequence currently being edited, set and cleared through editingSequence;
	 * updateSequencesConfig reloads only this one when the change path is not a full-reload case.
	 */
	private String editingSequence;
	/**
	 * Non-null only while onConfigurationUpdatedEvent is running configurationInitted, so that
	 * getConfigChangePath reports the path of that event.
	 */
	private String changedPath;

	public final static String LOG_PID = "bje.cp.appmodel.debug";
	/**
	 * Index of this class's switch in the ManagedLog level mapping built in the constructor; every
	 * log and isDebugOn call passes it.
	 */
	private final static int LOG_LEVEL = 2; // APPLICATION_SERVICE_AT
	private final static String LOG_HEADER = "ApplicationServiceAt";
	private ManagedLog log;

	/**
	 * LDAP OR filter over the objectClass property, so the service listener only receives events
	 * for services registered under one of these four interface names.
	 */
	private static final String SERVICE_FILTER = 
			"(|" +
			"(" + Constants.OBJECTCLASS + "=" + PeriodicalTimer.class.getName() + ")" +
			"(" + Constants.OBJECTCLASS + "=" + DPCommandProvider.class.getName() + ")" +
			"(" + Constants.OBJECTCLASS + "=" + SequenceManipulator.class.getName() + ")" +
			"(" + Constants.OBJECTCLASS + "=" + RuleManipulator.class.getName() + ")" +
			")";

	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the system property
	 * equals "true", ignoring case. While false, checkAutomationConsistency does nothing.
	 */
	private static boolean toCheckConsistency = Boolean.getBoolean("bje.cp.automation.check");

	public ApplicationServiceAt(BundleContext bc, String appType, int appId,
			ApplicationFactory factory)
	{
		super(appType, appId, factory);
		// Must be assigned before getServices runs, because the event handler is registered with
		// this array as its topic list.
		this.timeChangeTopics = new String[] {
				"com/zennotec/settings/STARTING_DAY_OF_WEEK",
				"com/zennotec/settings/DATE_VALUE",
				"com/zennotec/settings/TIME_VALUE",
				"com/zennotec/settings/TIMEZONE"}; 
		// getServices and getService both read this field, so it has to be set before the call at
		// the end of the constructor.
		this.bundleContext = bc;

		// Maps level indices 0, 1 and LOG_LEVEL (2) to the names ManagedLog uses for its switches.
		HashIntObjNS mapping = new HashIntObjNS(3);
		mapping.put(0, "DEBUG");
		mapping.put(1, "PRINT_ON_CONSOLE");
		mapping.put(LOG_LEVEL, "APPLICATION_SERVICE_AT_LEVEL");
		this.log = new ManagedLog(bc, mapping, LOG_PID, null);

		this.getServices();
	}

	/**
	 * Fetches whatever services are registered now, then adds the listener so that later
	 * registrations and unregistrations reach serviceChanged. The date and time settings handler
	 * is registered after the listener, inside the same try block.
	 */
	private void getServices() 
	{
		this.timer = (PeriodicalTimer) this.getService(PeriodicalTimer.class);
		this.commands = (DPCommandProvider) this.getService(DPCommandProvider.class);
		this.sequences = (SequenceManipulator) this.getService(SequenceManipulator.class);
		this.rules = (RuleManipulator) this.getService(RuleManipulator.class);
		try {
			this.bundleContext.addServiceListener(this, SERVICE_FILTER);

			//register for date  time change events
			Hashtable sysPrefProps = new Hashtable();
			// EventAdmin delivers to this handler only events whose topic matches one of the
			// strings in this array.
			sysPrefProps.put(EventConstants.EVENT_TOPIC, this.timeChangeTopics);
			this.timersEventHandler = new TimersEventHandler(this);
			this.sysPrefsEventHandlerReg = this.bundleContext.registerService(
					EventHandler.class.getName(),
					timersEventHandler, sysPrefProps);

		} catch (InvalidSyntaxException e) {
			// Only addServiceListener can throw this, for a bad filter; if it does, the event
			// handler registration that follows in the same try is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the context is gone or no service is registered under the class name. When
	 * several are registered, OSGi's getServiceReference picks the one with the highest ranking
	 * and then the lowest service id.
	 */
	private Object getService(Class clazz) 
	{
		if (this.bundleContext == null) return null;
		ServiceReference serviceRef = this.bundleContext.getServiceReference(clazz.getName());
		if (serviceRef != null) {
			return this.bundleContext.getService(serviceRef);
		}
		return null;
	}

	/**
	 * Resolves the service object for every event and dispatches on its type with an else-if
	 * chain, so an object implementing several of these interfaces only fills the first matching
	 * field. Events other than REGISTERED and UNREGISTERING, such as MODIFIED, fall through the
	 * switch and are ignored.
	 */
	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		Object eventService = this.bundleContext.getService(event.getServiceReference());
		switch (type) {
		// A new registration replaces any reference already held. The configuration push inside
		// automationServicesChanged only happens once the other three references are also
		// non-null.
		case ServiceEvent.REGISTERED:
			if (eventService instanceof PeriodicalTimer) {
				this.timer = (PeriodicalTimer) eventService;
				automationServicesChanged();
			}
			else if (eventService instanceof DPCommandProvider) {
				this.commands = (DPCommandProvider) eventService;
				automationServicesChanged();
			}
			else if (eventService instanceof SequenceManipulator) {
				this.sequences = (SequenceManipulator) eventService;
				automationServicesChanged();
			}
			else if (eventService instanceof RuleManipulator) {
				this.rules = (RuleManipulator) eventService;
				automationServicesChanged();
			}
			break;
		// Clears the field for the departing service's interface and pushes nothing; the next full
		// push from here needs all four services registered again.
		case ServiceEvent.UNREGISTERING:
			if (eventService instanceof PeriodicalTimer) {
				this.timer = null;
			}
			else if (eventService instanceof DPCommandProvider) {
				this.commands = null;
			}
			else if (eventService instanceof SequenceManipulator) {
				this.sequences = null;
			}
			else if (eventService instanceof RuleManipulator) {
				this.rules = null;
			}
			break;
		}
	}

	/**
	 * Forwards the date, time and timezone settings events from EventAdmin to the owning
	 * application. It compares each topic against timeChangeTopics again, so a topic matching one
	 * entry results in exactly one timeSettingChanged call.
	 */
	private class TimersEventHandler implements EventHandler
	{
		private final ApplicationServiceAt wrapper;

		public TimersEventHandler(ApplicationServiceAt wrapper)
		{
			this.wrapper = wrapper;
		}

		public void handleEvent(Event event)
		{
			String topic = event.getTopic();
			for (int i = 0; i < timeChangeTopics.length; i++)
				if (topic.equals(timeChangeTopics[i]))
					wrapper.timeSettingChanged(topic);
		}
	}

	/**
	 * Empty hook called with one of the four timeChangeTopics strings; the default does nothing.
	 */
	protected void timeSettingChanged(String topic)
	{
	}

	/**
	 * Reloads everything only when all four services are present. Passing false to updateTimers
	 * skips the change-path analysis, so every sequence is reset.
	 */
	private void automationServicesChanged() 
	{
		if (this.timer != null && this.commands != null 
				&& this.sequences != null && this.rules != null)
			this.updateTimers(false);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationService#deleteApp()
	 */
	public void deleteApp()
	{
		// The superclass deletion runs first; afterwards this type's configs are removed from
		// every service that is still referenced.
		super.deleteApp();
		this.releaseAutomations();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationService#stopApp()
	 */
	public void stopApp()
	{
		// After the superclass stop, the registration is unregistered and nulled so that a second
		// stopApp call skips this block.
		super.stopApp();
		if (this.sysPrefsEventHandlerReg != null) {
			this.sysPrefsEventHandlerReg.unregister();
			this.sysPrefsEventHandlerReg = null;
			this.timersEventHandler = null;
		}
		// The listener is removed before the context is dropped; from then on getService returns
		// null.
		if (this.bundleContext != null) {
			this.bundleContext.removeServiceListener(this);
			this.bundleContext = null;
		}
		this.timer = null;
		this.commands = null;
		this.sequences = null;
		this.rules = null;
	}

	/**
	 * Removes only the configs stored under this application's type and skips null references.
	 * Timer, sequence and rule services are reached through the ConfigManipulator cast, while the
	 * command provider has its own removeConfig.
	 */
	private void releaseAutomations() {
		if (this.timer != null) {
			((ConfigManipulator) this.timer).removeConfig(getType());
		}
		if (this.commands != null) {
			this.commands.removeConfig(getType());
		}
		if (this.sequences != null) {
			((ConfigManipulator) this.sequences).removeConfig(getType());
		}
		if (this.rules != null) {
			((ConfigManipulator) this.rules).removeConfig(getType());
		}
	}

	/**
	 * Synchronized, so overlapping re-initialisations run one at a time. Order: old configs are
	 * dropped if the automation branch is gone, the superclass initialises, the optional checks
	 * run, and then the configuration is pushed with change-path analysis.
	 */
	protected synchronized void configurationInitted() 
	{
		if (this.isDebugOn()) logDebug("AUTOMATION Configuration initted");
		/** no automation configuration - remove all old automation configs (timers, commands, sequences, rules) */
		if (root == null || root.getChild(CP_AUTOMATION) == null) {
			this.releaseAutomations();
		}
		super.configurationInitted();
		// updateTimers runs whatever this returns; a failed check only prints the banner and logs
		// details.
		this.checkAutomationConsistency();	// check automation config
		this.updateTimers(true);
	}
	
	/**
	 * Pushes four sub-branches to the services in a fixed order: timers, commands, sequences,
	 * rules. A missing branch skips its step, so that service keeps whatever it held for this
	 * type. An exception in one step skips all later steps.
	 */
	public void updateTimers(boolean analyzeChangedConfig) 
	{
		ConfigNode node = null;
		try {
			ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
			// Without the branch nothing is pushed; when called from configurationInitted, the old
			// configs have already been released in this case.
			if (automationNode == null) {
				if (this.isDebugOn()) this.logDebug("Warning: not complete configuration! There are no properties for '" + CP_AUTOMATION + "' node in app " + this.toString());
				return; // Warning: not complete configuration!
			}

			/** STEP 1: Parse static Timers */
			if (automationNode.getChild("CONDITIONS") != null) { // parse conditions
				// When CONDITIONS exists but has no PERIODICAL_TIMERS child, node is null and is
				// handed to the timer service as is.
				node = automationNode.getChild("CONDITIONS").getChild("PERIODICAL_TIMERS");
				((ConfigManipulator) this.timer).setConfig(node, getType());
			}

			/** STEP 2: Parse generic automation commands */
			if (automationNode.getChild("COMMANDS") != null) { // parse commands
				node = automationNode.getChild("COMMANDS").getChild("DP_COMMANDS");
				// Unlike the other steps, the command provider also receives the dpCommunicator
				// inherited from the superclass.
				this.commands.setConfig(node, getType(), super.dpCommunicator);
			}

			/** STEP 3: Parse sequences */
			node = automationNode.getChild(CP_SEQUENCES);
			if (node != null) {
				this.updateSequencesConfig(analyzeChangedConfig, node);
			}

			/** STEP 4: Parse rules */
			node = automationNode.getChild("RULES");
			if (node != null) {
				((ConfigManipulator) this.rules).setConfig(node, getType());
			}
		}
		catch (Throwable t) {
			// Any Throwable from the steps above ends up here, including a null root or a null
			// service reference.
			this.logError("Cannot save timers configuration " + this.toString(), t);
		}
	}

	/**
	 * @param analyzeChangedConfig <code>true</code> will analyze current configuration path and do partial reinit. False - full scene reinit.
	 * @param node the sequences configuration node
	 */
	private void updateSequencesConfig(boolean analyzeChangedConfig, ConfigNode node)
	{
		// When the scenes.debug system property is true, the stack is dumped after the decision
		// below, which shows which caller triggered the sequence reload.
		boolean debugScenes = Boolean.getBoolean("scenes.debug");

		/** by default all sequences are re-initialized */
		boolean allSequencesChanged = true;
		boolean oneSequenceChanged = false;

		// Decision table: null path means reload none; "FACTORY_CREATE" means reload all; a path
		// equal to this.type while com.zennotec.update is true also means reload all; any other
		// path reloads only editingSequence, or nothing if no sequence is being edited. For
		// example, path "LIGHTS" in an app of type "LIGHTS" without the update property, while
		// "SEQUENCE3" is being edited, reloads only SEQUENCE3.
		if (analyzeChangedConfig) {
			String changePath = this.getConfigChangePath();
			if (changePath == null) {
				allSequencesChanged = false;
			}
			else {
				if (changePath.equals("FACTORY_CREATE")) {
					allSequencesChanged = true;
				}
				else if (changePath.equals(this.type) && this.isProjectUpdating()) {
					allSequencesChanged = true;
				} 
				else {
					allSequencesChanged = false;
					oneSequenceChanged = this.editingSequence != null;
				}
			}
		} 
		
		// The full-reload default survives only when analysis is off or the path called for it.
		if (allSequencesChanged) {	// update all
			if (this.isDebugOn()) this.logDebug("reset All Sequences for APP " + this.type + " while config changing: " + this.getConfigChangePath());
			this.sequences.setConfig(node, getType(), true);
		}
		else if (oneSequenceChanged) {	// update only edited
			if (this.isDebugOn()) this.logDebug("only one sequence '" + this.editingSequence + "' changed its config for APP " + this.type + " while config changing: " + this.getConfigChangePath());
			this.sequences.setConfig(node, getType(), true, this.editingSequence);
		} 
		else {	// update none
			if (this.isDebugOn()) this.logDebug("skip config change for sequences for APP " + this.type + " while config changing: " + this.getConfigChangePath());
		}
		if (debugScenes) Thread.dumpStack();
	}

	/**
	 * @return <code>true</code> if the com.zennotec.update system property is set.
	 */
	private boolean isProjectUpdating()
	{
		return Boolean.getBoolean("com.zennotec.update");

	}
	
	/**
	 * Signal the editing of single sequence.
	 * @param seqName name of the edited sequence
	 * @param started <code>true</code>  - if editing of sequence has started
	 */
	public void editingSequence(String seqName, boolean started) 
	{
		// Passing started=false clears the field whatever seqName is, so only one edited sequence
		// is tracked at a time.
		this.editingSequence = started ? seqName : null;
	}

	/** Configuration check, enabled by the bje.cp.automation.check system property.
	 */
	public boolean checkAutomationConsistency() 
	{
		// The || chain stops at the first failing check, so the later checks can rely on
		// conditions the earlier ones enforce, such as CP-AUTOMATION existing. Each check logs its
		// own detail before the banner is printed to stdout.
		if (toCheckConsistency) {
			if (!this.checkRootNodes() ||
					!this.checkSequencesNodes() ||
					!this.checkDPCommands() ||
					!this.checkSpecialDays() ||
					!this.checkTimers() ||
					!this.checkRules()) {
				System.out.println("\n    **********   ERROR IN AUTOMATION CONFIGURATION OF " + this.type + "  *************");
				System.out.println("    *********                     See log details                 ***********\n");
				return false;
			}
		}
		return true;
	}

	/**
	 * Structure rules: CP-AUTOMATION may hold only CONDITIONS, COMMANDS, SEQUENCES and RULES.
	 * COMMANDS must have exactly one child. CONDITIONS children must be DP_CONDITIONS or
	 * PERIODICAL_TIMERS, and PERIODICAL_TIMERS may hold only SPECIAL_DAYS and TIMERS. The contents
	 * of DP_CONDITIONS are not inspected here.
	 */
	private boolean checkRootNodes() 
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			this.logError("Missing Automation Config Node '" + CP_AUTOMATION + "' node in app config" + this.toString(), null);
			return false;
		}
		int autCount = automationNode.getChildrenCount();
		String name;
		ConfigNode cn;
		for (int i = 0; i < autCount; i++) {
			cn = automationNode.getChildAt(i);
			name = cn.getName();
			if ("CONDITIONS".equals(name) == false
			&& "COMMANDS".equals(name) == false
			&& CP_SEQUENCES.equals(name) == false
			&& "RULES".equals(name) == false) {
				this.logError("Unknown nested node in '" + CP_AUTOMATION + "': " + name + "!" + this.toString(), null);
				return false;
			}
		}

		cn = automationNode.getChild("COMMANDS");
		if (cn != null) {
			// Only the count is checked here; the requirement that this single child is named
			// DP_COMMANDS is enforced by checkDPCommands.
			if (cn.getChildrenCount() != 1) {
				this.logError("Multiple or missing nested configs in COMMANDS node!" + this.toString(), null);
				return false;
			}
		}

		cn = automationNode.getChild("CONDITIONS");
		if (cn != null) {
			int subs = cn.getChildrenCount();
			for (int i = 0; i < subs; i++) {
				name = cn.getChildAt(i).getName();
				// A DP_CONDITIONS child skips the inner block entirely; any other name must be
				// PERIODICAL_TIMERS, whose own children are then checked by name.
				if ("DP_CONDITIONS".equals(name) == false) {
					if ("PERIODICAL_TIMERS".equals(name) == false) {
						this.logError("Unknown nested node in '" + CP_AUTOMATION + ", CONDITIONS': " + name + "!" + this.toString(), null);
						return false;
					}
					ConfigNode timersNode = cn.getChildAt(i);
					int timersCount = timersNode.getChildrenCount();
					for (int j = 0; j < timersCount; j++) {
						String subnodeName = timersNode.getChildAt(j).getName();
						if ("SPECIAL_DAYS".equals(subnodeName) == false) {
							if ("TIMERS".equals(subnodeName) == false) {
								this.logError("Unknown nested node in '" + CP_AUTOMATION + ", CONDITIONS, PERIODICAL_TIMERS': " + subnodeName + "!" + this.toString(), null);
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Requires a SEQUENCES node. Each child must be named SEQUENCE<int>, hold no child nodes, and
	 * carry only known properties with the expected types and ranges. Its $STEP<n> keys must be
	 * numbered contiguously from 0, and each must point to an existing command or sequence.
	 */
	public boolean checkSequencesNodes()
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			this.logError("Missing Automation Config Node '" + CP_AUTOMATION + "' node in app config" + this.toString(), null);
			return false;
		}
		ConfigNode sequencesNode = automationNode.getChild(CP_SEQUENCES);
		if (sequencesNode == null) {
			this.logError("Missing " + CP_SEQUENCES + " Config Node! " + this.toString(), null);
			return false;
		}
		ConfigNode childI;
		int childrenCount = sequencesNode.getChildrenCount();
		for (int i= 0; i < childrenCount; i++) {
			childI = sequencesNode.getChildAt(i);
			if (childI.getName().startsWith("SEQUENCE") == false) {
				this.logError(CP_SEQUENCES + " Config Node should have only children named SEQUENCE" +
						"<i>, but not " + childI.getName() + "! " + this.toString(), null);
				return false;
			}
			try {
				// For "SEQUENCE12" the suffix is "12" and parses; for a bare "SEQUENCE" the suffix
				// is empty, parseInt throws, and the node is rejected.
				String idStr = childI.getName().substring("SEQUENCE".length(), childI.getName().length());
				Integer.parseInt(idStr);
			} catch (Exception ex) {
				this.logError(CP_SEQUENCES + " Config Node should have only children named SEQUENCE" +
						"<i>, but not " + childI.getName() + "! " + this.toString(), null);
				return false;
			}
			if (childI.getChildrenCount() > 0) {
				this.logError(childI.getName() + " Config Node cannot have children - only properties! " + this.toString(), null);
				return false;
			}
			// maxStepID starts at -1, so a sequence with no steps gives -1 + 1 == 0 and passes the
			// final count check.
			int stepCount = 0, maxStepID = -1;
			Object body;
			String key;
			long lv;
			byte bv;
			int stepId;
			String idStr;
			Enumeration propKeys = childI.propertyKeys();
			// A null key enumeration is treated the same as a node without properties.
			while (propKeys != null && propKeys.hasMoreElements()) {
				key = (String) propKeys.nextElement();
				body = childI.getProperty(key);
				if ("$TYPE".equals(key)) {
					try {
						// A value of any other wrapper type, such as Integer, or a null value
						// makes the cast or unboxing throw, and the catch reports "incorrect
						// type".
						bv = ((Byte) body).byteValue();
						if (bv >= 0 && bv <= 3) {
							continue;
						}
						this.logError(childI.getName() + " property $TYPE" +
								" value: " + bv + " out of bounds! " + this.toString(), null);
						return false;
					} catch (Exception ex) {
						this.logError(childI.getName() + " property $TYPE" +
								" incorrect type! " + this.toString(), null);
						return false;
					}
				}
				else if ("$TIME_FORMAT".equals(key)) {
					try {
						bv = ((Byte) body).byteValue();
						if (bv >= 0 && bv <= 2) {
							continue;
						}
						this.logError(childI.getName() + " property $TIME_FORMAT" +
								" value: " + bv + " out of bounds! " + this.toString(), null);
						return false;
					} catch (Exception ex) {
						this.logError(childI.getName() + " property $TIME_FORMAT" +
								" incorrect type! " + this.toString(), null);
						return false;
					}
				}
				else if ("$BEHAVIOUR".equals(key)) {
					try {
						bv = ((Byte) body).byteValue();
						if (bv >= 0 && bv <= 2) {
							continue;
						}
						this.logError(childI.getName() + " property $BEHAVIOUR" +
								" value: " + bv + " out of bounds! " + this.toString(), null);
						return false;
					} catch (Exception ex) {
						this.logError(childI.getName() + " property $BEHAVIOUR" +
								" incorrect type! " + this.toString(), null);
						return false;
					}
				}
				else if ("$STORE".equals(key)) {
					try {
						bv = ((Byte) body).byteValue();
						if (bv >= 0 && bv <= 2) {
							continue;
						}
						this.logError(childI.getName() + " property $STORE" +
								" value: " + bv + " out of bounds! " + this.toString(), null);
						return false;
					} catch (Exception ex) {
						this.logError(childI.getName() + " property $STORE" +
								" incorrect type! " + this.toString(), null);
						return false;
					}
				}
				else if (key.startsWith("$DELAY")) {
					try {
						lv = ((Long) body).longValue();
						if (lv < 0) {
							this.logError(childI.getName() + " property " + key +
									" value: " + lv + " out of bounds! " + this.toString(), null);
							return false;
						}
					} catch (Exception ex) {
						this.logError(childI.getName() + " property " + key +
								" incorrect type! " + this.toString(), null);
						return false;
					}
					try {
						idStr = key.substring("$DELAY".length(), key.length());
						Integer.parseInt(idStr);
					} catch (Exception ex) {
						this.logError(childI.getName() + " property " + key +
								" incorrect ID! " + this.toString(), null);
						return false;
					}
				}
				else if (key.startsWith("$STEP")) {
					stepCount++;
					try {
						idStr = key.substring("$STEP".length(), key.length());
						stepId = Integer.parseInt(idStr);
						if (stepId > maxStepID) maxStepID = stepId;
					} catch (Exception ex) {
						this.logError(childI.getName() + " property " + key +
								" incorrect ID! " + this.toString(), null);
						return false;
					}
					// Step bodies must be non-empty strings in one of the reference forms accepted
					// by checkForComandExistance.
					if (body instanceof String && body != null && ((String) body).length() != 0) {
						boolean res = this.checkForComandExistance((String) body);
						if (!res) return false;
					} else {
						this.logError(childI.getName() + " property " + key +
								" must be String! " + this.toString(), null);
						return false;
					}
				} 
				else {
					// Unlike checkDPCommands and checkRules, an unknown sequence property only
					// produces a debug message and does not fail the check.
					this.logDebug(childI.getName() + " property " + key +
							" is unknown!" + this.toString());
				}
			}
			// Steps must be numbered 0..n-1 with no gaps. $STEP0, $STEP1 and $STEP2 give max 2 and
			// count 3, which passes; $STEP0 and $STEP2 give max 2 and count 2, which fails.
			if (maxStepID + 1 != stepCount) {
				this.logError(childI.getName() + ": Incorrect STEP" +
						" sequences - must be sequential." + this.toString(), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs after checkRootNodes in the consistency chain, which already returned false if
	 * CP-AUTOMATION were missing, so automationNode is not null-checked here. Each DP_COMMANDS
	 * child must be COMMAND<int>, hold no child nodes, hold only $DESCRIPTION and $DP<int> keys,
	 * and contain at least one $DP.
	 */
	public boolean checkDPCommands() 
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		ConfigNode commandsNode = automationNode.getChild("COMMANDS");
		if (commandsNode == null) {
			this.logError("Missing " + CP_AUTOMATION + ",COMMANDS" + " Config Node! " + this.toString(), null);
			return false;
		}
		commandsNode = commandsNode.getChild("DP_COMMANDS");
		if (commandsNode == null) {
			this.logError("Missing " + CP_AUTOMATION + ",COMMANDS" + "," + 
					"DP_COMMANDS" + " Config Node! " + this.toString(), null);
			return false;
		}

		// Offsets of the numeric suffixes after the "COMMAND" node-name prefix and the "$DP"
		// property-key prefix.
		int idStrIndx = "COMMAND".length();
		int dpIndxLen = "$DP".length();
		ConfigNode dpI;
		int childrenCount = commandsNode.getChildrenCount();
		for (int i= 0; i < childrenCount; i++) {
			dpI = commandsNode.getChildAt(i);
			if (dpI.getName().startsWith("COMMAND") == false) {
				this.logError("DP_COMMANDS Config Node should have only children named " +
						"COMMAND<i>, but not " + dpI.getName() + "! " + this.toString(), null);
				return false;
			}
			try {
				String idStr = dpI.getName().substring(idStrIndx, dpI.getName().length());
				Integer.parseInt(idStr);
			} catch (Exception ex) {
				this.logError("DP_COMMANDS Config Node should have only children named " +
						"COMMAND<i>, but not " + dpI.getName() + "! " + this.toString(), null);
				return false;
			}
			if (dpI.getChildrenCount() > 0) {
				this.logError("COMMAND<i> Config Node cannot have children - only properties! " + this.toString(), null);
				return false;
			}
			boolean hasDPInside = false;
			Object dp;
			String key;
			int id;
			String idStr;
			Enumeration propKeys = dpI.propertyKeys();
			while (propKeys != null && propKeys.hasMoreElements()) {
				key = (String) propKeys.nextElement();
				dp = dpI.getProperty(key);
				if ("$DESCRIPTION".equals(key)) {
					// description is not checked
				} else if (key.startsWith("$DP")) {
					// The try also wraps checkDP, so an exception thrown inside checkDP is
					// reported as an invalid DP index.
					try {
						idStr = key.substring(dpIndxLen, key.length());
						id = Integer.parseInt(idStr);
						hasDPInside = true;
						boolean res = this.checkDP(id, dp);
						if (!res) return false;
					} catch (Exception ex) {
						this.logError(key + " is not a valid DP index for COMMAND " + dpI.getName() + "! " + this.toString(), null);
						return false;
					}
				} else {
					this.logError(dpI.getName() + " property " + key + " is unknown!" + this.toString(), null);
					return false;
				}
			}
			if (!hasDPInside) {
				this.logError(dpI.getName() + " does not have $DP property inside! " + this.toString(), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * The special-days branch is optional: a missing node at any level passes. When present, it
	 * may hold no child nodes and only $SPECIAL_DAY<int> properties with String values; the string
	 * content is not parsed.
	 */
	public boolean checkSpecialDays() 
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			return true;
		}
		ConfigNode conditionsNode = automationNode.getChild("CONDITIONS");
		if (conditionsNode == null) {
			return true;
		}
		ConfigNode perTimersNode = conditionsNode.getChild("PERIODICAL_TIMERS");
		if (perTimersNode == null) {
			return true;
		}
		perTimersNode = perTimersNode.getChild("SPECIAL_DAYS");
		if (perTimersNode == null) {
			return true;
		}
		if (perTimersNode.getChildrenCount() > 0) {
			this.logError(perTimersNode.getName() + " may not have children! " + this.toString(), null);
			return false;
		}

		Enumeration specialDaysEnumKeys = perTimersNode.propertyKeys();
		String key;
		Object value;
		while (specialDaysEnumKeys != null && specialDaysEnumKeys.hasMoreElements()) {
			key = (String) specialDaysEnumKeys.nextElement();
			value = perTimersNode.getProperty(key);
			if (key.startsWith("$SPECIAL_DAY") == false) {
				this.logError(perTimersNode.getName() + " must have only properties " +
						"$SPECIAL_DAY<n>, not " + key + "!" + this.toString(), null);
				return false;
			}
			try {
				String dayNumStr = key.substring("$SPECIAL_DAY".length(), key.length());
				Integer.parseInt(dayNumStr);
			} catch (Exception ex) {
				this.logError(perTimersNode.getName() + " must have only properties " +
						"$SPECIAL_DAY<n>, not " + key + "!" + this.toString(), null);
				return false;
			}
			if (value instanceof String == false) {
				this.logError(key + " must must be of type String!" + this.toString(), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * The timers branch is optional as well. Each timer's keys are matched against a fixed table
	 * of allowed names and value types, and any unknown key fails the check.
	 */
	public boolean checkTimers() 
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		if (automationNode == null) {
			return true;
		}
		ConfigNode conditionsNode = automationNode.getChild("CONDITIONS");
		if (conditionsNode == null) {
			return true;
		}
		ConfigNode perTimersNode = conditionsNode.getChild("PERIODICAL_TIMERS");
		if (perTimersNode == null) {
			return true;
		}
		perTimersNode = perTimersNode.getChild("TIMERS");
		if (perTimersNode == null) {
			return true;
		}

		int timersCount = perTimersNode.getChildrenCount();
		ConfigNode timerI;
		String key;
		int intVal;
		Object body;
		for (int i= 0; i < timersCount; i++) {
			timerI = perTimersNode.getChildAt(i);
			Enumeration ruleKeys = timerI.propertyKeys();
			while (ruleKeys != null && ruleKeys.hasMoreElements()) {
				key = (String) ruleKeys.nextElement();
				body = timerI.getProperty(key);
				// The child-node check sits inside the property loop, so it only runs for timers
				// that have at least one property.
				if (timerI.getChildrenCount() > 0) {
					this.logError("TIMER " + timerI.getName() + " may not have children!" + this.toString(), null);
					return false;
				}
				if ("$ENABLED".equals(key) || "$EVENT_ON_CONFIRM".equals(key)) {
					if ((body instanceof Boolean) == false) {
						this.logError("TIMER " + timerI.getName() + " " + key + " must have boolean value!" + this.toString(), null);
						return false;
					}
				} else if ("$DESCRIPTION".equals(key) || "$START_DATE".equals(key) ||
						"$START_TIME".equals(key) || "$SKIP_DAYS".equals(key) ||
						"$SPECIAL_DAYS".equals(key) || "$NOT_BEFORE".equals(key) ||
						"$NOT_AFTER".equals(key)) {
					if ((body instanceof String) == false) {
						this.logError("TIMER " + timerI.getName() + " property " + key + 
								" must be String! " + this.toString(), null);
						return false;
					}
				} else if ( "$LEADIN_TIME".equals(key)
						|| "$SNOOZE_TIME".equals(key)) {
					if ((body instanceof Integer) == false) {
						this.logError("TIMER " + timerI.getName() + " property " + key + 
								" must be Integer! " + this.toString(), null);
						return false;
					}
				} else if ("$IS_ASTRO".equals(key)) {
					if ((body instanceof Boolean) == false) {
						this.logError("TIMER " + timerI.getName() + " " + key + " must have boolean value!" + this.toString(), null);
						return false;
					} else if (((Boolean) body).booleanValue()) {
						// Only the presence of $REFERENCE_DAY is required here; its type and range
						// are checked when its own key comes up in the loop.
						if (timerI.getProperty("$REFERENCE_DAY") == null) {
							this.logError("TIMER " + timerI.getName() + " " + key + 
									" must specify also $REFERENCE_DAY!" + this.toString(), null);
							return false;
						}
					}
				} else if ("$REFERENCE_DAY".equals(key)) {
					if ((body instanceof Integer) == false) {
						this.logError("TIMER " + timerI.getName() + " " + key + " must have integer value!" + this.toString(), null);
						return false;
					}
				
					intVal = ((Integer) body).intValue();
					// The reference day is a day of the year, so 366 passes while 0 and 367 fail.
					if (intVal < 1 || intVal > 366) {
						this.logError("TIMER " + timerI.getName() + " " + key + " must be {1-366}!" + this.toString(), null);
						return false;
					}
				} else if ("$IS_LIMITED".equals(key)) {
					if ((body instanceof Boolean) == false) {
						this.logError("TIMER " + timerI.getName() + " " + key + " must have boolean value!" + this.toString(), null);
						return false;
					} else if (((Boolean) body).booleanValue()) {
						// An enabled limit needs both bounds; only their presence is checked here,
						// while their String type is enforced on their own keys.
						if (timerI.getProperty("$NOT_BEFORE") == null) {
							this.logError("TIMER " + timerI.getName() + " " + key + 
									" must specify also $NOT_BEFORE!" + this.toString(), null);
							return false;
						} else if (timerI.getProperty("$NOT_AFTER") == null) {
							this.logError("TIMER " + timerI.getName() + " " + key + 
									" must specify also $NOT_AFTER!" + this.toString(), null);
							return false;
						}
					}
				} else {
					this.logError("TIMER " + timerI.getName() + " " + key + " is unknown property!" + this.toString(), null);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The rules branch is optional. Each rule may hold no child nodes, must carry both
	 * $CONDITION_TYPE_ID and $COMMAND_TYPE_ID, and may carry $ENABLED; any other key fails.
	 * automationNode is relied on being non-null, which checkRootNodes ensures earlier in the
	 * chain.
	 */
	public boolean checkRules() 
	{
		ConfigNode automationNode = this.root.getChild(CP_AUTOMATION);
		ConfigNode rulesNode = automationNode.getChild("RULES");
		if (rulesNode == null) {
			return true;
		}
		int rulesCount = rulesNode.getChildrenCount();
		ConfigNode ruleI;
		String key;
		Object body;
		boolean conditionFound, commandFound;
		for (int i= 0; i < rulesCount; i++) {
			ruleI = rulesNode.getChildAt(i);
			if (ruleI.getChildrenCount() > 0) {
				this.logError("RULE " + ruleI.getName() + " may not have children!" + this.toString(), null);
				return false;
			}
			conditionFound = false;
			commandFound = false;
			Enumeration ruleKeys = ruleI.propertyKeys();
			while (ruleKeys != null && ruleKeys.hasMoreElements()) {
				key = (String) ruleKeys.nextElement();
				body = ruleI.getProperty(key);
				if ("$ENABLED".equals(key)) {
					if ((body instanceof Boolean) == false) {
						this.logError("RULE " + ruleI.getName() + " " + key + " must have boolean value!" + this.toString(), null);
						return false;
					}
				}
				else if ("$CONDITION_TYPE_ID".equals(key)) {
					conditionFound = true;
					// Only the type of the condition reference is checked, not its content.
					if ((body instanceof String) == false) {
						this.logError("RULE " + ruleI.getName() + " property " + key + 
								" must be String! " + this.toString(), null);
						return false;
					}
				}
				else if ("$COMMAND_TYPE_ID".equals(key)) {
					commandFound = true;
					// The command reference must be a non-empty string that resolves through
					// checkForComandExistance, using the same reference forms as sequence steps.
					if (body instanceof String && body != null && ((String) body).length() != 0) {
						boolean res = this.checkForComandExistance((String) body);
						if (!res) return false;
					} 
					else {
						this.logError("RULE " + ruleI.getName() + " property " + key + 
								" must be String! " + this.toString(), null);
						return false;
					}
				} 
				else {
					this.logError("RULE " + ruleI.getName() + " " + key + " is unknown property!" + this.toString(), null);
					return false;
				}
			}
			if (!conditionFound || !commandFound) {
				this.logError("RULE " + ruleI.getName() + " must have properties: " +
						"$CONDITION_TYPE_ID and " +
						"$COMMAND_TYPE_ID!" + this.toString(), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires DATA_POINTS/DP<id> with an $ADDR0 property. For a non-null, non-Boolean value, the
	 * root property $DP<id>_DATATYPE must be a Byte from 1 to 15, and the value's Java type must
	 * match that code. Null and Boolean values skip the type check entirely.
	 */
	protected boolean checkDP(int dpID, Object value) 
	{
		ConfigNode datapointsNode = this.root.getChild("DATA_POINTS");
		if (datapointsNode == null) {
			this.logError("Missing DATA_POINTS Config Node! " + this.toString(), null);
			return false;
		}
		ConfigNode dpNode = datapointsNode.getChild("DP" + dpID);
		if (dpNode == null) {
			this.logError("Missing DATA_POINTS,DP" + dpID + " Config Node used by COMMANDS! " + this.toString(), null);
			return false;
		}

		if (value != null) {	// check type if not null
			if (value instanceof Boolean) {
				// Boolean values are not checked
			}
			else {
				// The datatype is read from the root node's properties, not from the DP node
				// itself.
				Object dataType = this.root.getProperty("$DP" + dpID + "_DATATYPE");
				if (dataType != null && dataType instanceof Byte) {
					final int dt = ((Byte) dataType).byteValue();
					if (dt < 1 || dt > 15) {
						this.logError("DP" + dpID + " incorrect $DP" + dpID + "_DATATYPE property value! " + this.toString(), null);
						return false;
					} else {
						boolean isValueCorrect = false;
						String expectedType = null;
						// Every code from 1 to 15 has a case, so expectedType is always set when
						// the error below is logged. For example, with $DP5_DATATYPE = 9, a Float
						// value passes, while an Integer fails with "Expected Float".
						switch (dt) {
						case 3:
							expectedType = "DPDimming";
							if ((value instanceof DPDimming)) {
								isValueCorrect = true;
							}
							break;
						case 1:
							expectedType = "Boolean";
							if ((value instanceof Boolean)) {
								isValueCorrect = true;
							}
							break;
						case 2:
							expectedType = "DP2Bit";
							if ((value instanceof DP2Bit)) {
								isValueCorrect = true;
							}
							break;
						case 6:
							expectedType = "DPScene";
							if ((value instanceof DPScene)) {
								isValueCorrect = true;
							}
							break;
						case 4:
						case 5:
						case 7:
						case 8:
						case 10:
						case 11:
							expectedType = "Number";
							// Integral wrapper types Byte, Integer and Long are accepted
							// interchangeably for these codes; Short is not.
							if ((value instanceof Byte) || (value instanceof Integer) || (value instanceof Long)) {
								isValueCorrect = true;
							}
							break;
						case 9:
						case 12:
							expectedType = "Float";
							if ((value instanceof Float)) {
								isValueCorrect = true;
							}
							break;
						case 13:
							expectedType = "String";
							if ((value instanceof String)) {
								isValueCorrect = true;
							}
							break;
						case 14:
							expectedType = "DPTime";
							if ((value instanceof DPTime)) {
								isValueCorrect = true;
							}
							break;
						case 15:
							expectedType = "DPDate";
							if ((value instanceof DPDate)) {
								isValueCorrect = true;
							}
							break;
						}
						if (!isValueCorrect) {
							this.logError("DP" + dpID + " used with incorrect value. " +
									"Expected " + expectedType +
									" but set: " + value.getClass().getName() + "! " + this.toString(), null);
							return false;
						}
					}
				} 
				else {
					this.logError("DP" + dpID + " requires $DP" + dpID + "_DATATYPE (BYTE) property! " + this.toString(), null);
					return false;
				}
			}
		}

		// The $ADDR0 check runs last, so a DP that fails the type check is reported for the type
		// and not for a missing address.
		Object arrtibute0 = dpNode.getProperty("$ADDR0");
		if (arrtibute0 == null) {
			this.logError(dpNode.getName() + " missing KNX property ($ADDR0)!" + this.toString(), null);
			return false;
		}
		return true;
	}

	/**
	 * Accepts two reference forms. "DP_COMMAND.COMMAND<n>" must resolve to
	 * CP-AUTOMATION/COMMANDS/DP_COMMANDS/COMMAND<n>. "SEQUENCE.[app$]SEQUENCE<n>" must resolve to
	 * CP-AUTOMATION/SEQUENCES/SEQUENCE<n> when it is local. Any other prefix is rejected.
	 */
	protected boolean checkForComandExistance(String value)
	{
		int id;
		if (value.startsWith("DP_COMMAND.COMMAND")) {
			try {
				String sub = value.substring("DP_COMMAND.COMMAND".length(), value.length());
				id = Integer.parseInt(sub);
			} catch (Exception ex) {
				this.logError("Incorrect command reference found: " + value + "!" + this.toString(), null);
				return false;
			}

			String[] arr = new String[] {CP_AUTOMATION, "COMMANDS", "DP_COMMANDS", "COMMAND"+id};
			ConfigNode tmp = this.root;
			try {
				for (int i = 0; i < arr.length; i++) {
					// getChild on a missing intermediate node returns null, and the next
					// iteration's getChild call throws; the empty catch lets that case fall
					// through to the "Not existing" error.
					tmp = tmp.getChild(arr[i]);
				}
				if (tmp != null) {
					return true;
				}
			} catch (Exception ex) {
				// reported below
			}
			this.logError("Not existing command reference found: " + value + "!" + this.toString(), null);
			return false;
		} 
		else if (value.startsWith("SEQUENCE.")) {
			try {
				String application = null;
				// The text between "SEQUENCE." and '$' names the owning application. For
				// "SEQUENCE.LIGHTS$SEQUENCE4" it is "LIGHTS"; without a '$' the reference is
				// local.
				if (value.indexOf('$') > 0) {
					application = value.substring( value.indexOf("SEQUENCE.") + "SEQUENCE.".length(), value.indexOf('$'));
				}
				// A reference naming this application's own type is handled like a local one, so
				// it must resolve in this tree.
				if (this.getType().equals(application)) {
					application = null;
				}
				// The ID follows the last "SEQUENCE" occurrence, so for
				// "SEQUENCE.LIGHTS$SEQUENCE4" the suffix is "4", and for "SEQUENCE.SEQUENCE7" it
				// is "7".
				String sub = value.substring( value.lastIndexOf("SEQUENCE") + "SEQUENCE".length(), value.length());
				id = Integer.parseInt(sub);
				// A sequence in another application is accepted once its ID parses; that
				// application's tree is not consulted.
				if (application != null) {
					return true;
				}

			} catch (Exception ex) {
				this.logError("Incorrect command reference found: " + value + "!" + this.toString(), null);
				return false;
			}

			String[] arr = new String[] {CP_AUTOMATION, CP_SEQUENCES, "SEQUENCE"+id};
			ConfigNode tmp = this.root;
			try {
				for (int i = 0; i < arr.length; i++) {
					tmp = tmp.getChild(arr[i]);
				}
				if (tmp != null) {
					return true;
				}
			} catch (Exception ex) {
				// reported below
			}
			this.logError("Not existing command reference found: " + value + "!" + this.toString(), null);
			return false;
		}
		this.logError("Incorrect command reference found: " + value + "!" + this.toString(), null);
		return false;
	}
	
	/**
	 * Both log helpers become no-ops when no ManagedLog is set, and both log under LOG_HEADER at
	 * LOG_LEVEL.
	 */
	private void logError(String message, Throwable e) 
	{
		if (this.log != null) {
			this.log.logError(LOG_HEADER, LOG_LEVEL, message, e);
		}
	}

	private void logDebug(String message) 
	{
		if (this.log != null) {
			this.log.logDebug(LOG_HEADER, LOG_LEVEL, message, null);
		}
	}

	/**
	 * Callers use this guard so that debug strings are only built when level LOG_LEVEL is enabled
	 * in ManagedLog.
	 */
	public boolean isDebugOn() {
		if (this.log != null) {
			return this.log.getLevel(LOG_LEVEL);
		}
		return false;
	}
	
	protected void onConfigurationUpdatedEvent(String changedPath, boolean isLocal)
	{
		// The path is visible through getConfigChangePath only for the duration of this
		// configurationInitted call, and updateSequencesConfig uses it to decide what to reload;
		// resetting it afterwards makes later calls fall back to the superclass's path.
		this.changedPath = changedPath;		// save the path
		this.configurationInitted();
		this.changedPath = null;
	}
	
	/**
	 * Does the same thing as super.getConfigChangePath() but uses internally saved path if any
	 */
	protected String getConfigChangePath()
	{
		return this.changedPath != null ? this.changedPath : super.getConfigChangePath();
	}
}
