/*
 * Serves automation rules read from per-application RULES configuration trees, answering
 * single-rule lookups and filtered rule queries, while rule edits made through the manipulator
 * interface are not stored. Each application's tree sits in the inherited config map, and every
 * rule node carries a condition and a command written as type.id strings. Storing or dropping a
 * tree first announces its distinct condition types on the rule store event topic, so EventAdmin
 * must be present. A service tracker watches for EventAdmin and only then registers this object as
 * RuleStore and RuleManipulator, unregistering it when EventAdmin goes away.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.RuleManipulator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class RuleManipulatorImpl extends ConfigManipulatorImpl
		implements RuleManipulator, ServiceTrackerCustomizer {
	/** RULES nodes properties */
	public static final String	CONDITION_ID	= "$CONDITION_TYPE_ID";
	public static final String	COMMAND_ID		= "$COMMAND_TYPE_ID";
	public static final String	ENABLED			= "$ENABLED";
	
	private ServiceRegistration	ruleStoreReg;
	private ServiceTracker		tracker;
	private BundleContext		bc;
	private EventAdmin			eventAdmin;
	private EventCreator		eventCreator;
	
	/**
	 * Matches only services registered under the EventAdmin interface name.
	 */
	private static final String FILTER = "(|(objectClass=" + EventAdmin.class.getName() + ")" + ')';
	
	
	public RuleManipulatorImpl (BundleContext bc) {
		this.bc = bc;
		
		// The pooled event creator is loaded by name, so this class still works when that class is
		// absent; any failure, including a missing class, falls back to the plain EventCreator.
		try {
			eventCreator = (EventCreator) Class.forName(
					"com.zalnoren.mbs.service.automation.util.EventCreatorPooled").newInstance();
		}
		catch (Throwable t) {
			if (DEBUG) {
				System.out.println("[RuleManipulator] Event Pool is not available");
				t.printStackTrace();
			}
			eventCreator = new EventCreator();
		}
		
		try {
			// The tracker calls addingService for EventAdmin, and that call is what publishes this
			// object as a service; if the filter failed to parse, nothing would be tracked and the
			// services would never be registered.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		}
		catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Looks up one rule by an id made of the application id and the rule node name joined by '$'.
	 */
	public RuleInfo getRule(String ruleId) {
		RuleInfoImpl ri;
		
		// A null id yields a default active rule with a periodical timer condition and no command.
		if (ruleId == null) {
			ri = new RuleInfoImpl();
			ri.conditionType = "PERIODICAL_TIMER";
			ri.setActive(true);
			return ri;
		}
		
		ri = null;
		
		String[] arr = split(ruleId, "$");
		// An unknown application or rule name fails with IllegalArgumentException rather than
		// returning null.
		ConfigNode cn = (ConfigNode) super.configs.get(arr[0]);
		if (cn == null)
			throw new IllegalArgumentException("Configuration for application "
					+ arr[0] + " doesn't exist!");
		
		cn = cn.getChild(arr[1]);
		if (cn == null)
			throw new IllegalArgumentException("The configuration " + arr[0]
					+ " doesn't has a rule: " + arr[1]);
		
		ri = new RuleInfoImpl();
		
		// Condition
		arr = split((String) cn.getProperty(CONDITION_ID), ".");
		// The first piece of the split condition becomes the type and the second the id.
		ri.setConditionType(arr[0]);
		ri.setConditionId(arr[1]);
		
		// Command
		arr = split((String) cn.getProperty(COMMAND_ID), ".");
		ri.setCommandType(arr[0]);
		ri.setCommandId(arr[1]);
		
		return ri;
	}
	
	
	/**
	 * Collects enabled rules matching a condition type and id, where either filter may be null to
	 * match anything. With an id, only the named application is searched; otherwise every stored
	 * application is. The result is null, one RuleInfo or a Vector of them, as built by addRule.
	 */
	public Object getRules(String condType, String condId) {
		Object result = null;
		
		if (condId != null) {
			// Condition ID is <application unique ID>$<rule id>
			String[] arr = split(condId, "$");
			String appId = arr[0];
			String eventId = arr[1];
			result = getRules(appId, condType, eventId, result);
		}
		else {
			for (Enumeration e = super.configs.keys(); e.hasMoreElements();) {
				String appId = (String) e.nextElement();
				result = getRules(appId, condType, null, result);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Adds rule to the <code>result</code> which can be Vector if there is more
	 * than one rule added or RuleInfo if there is only one rule or null if
	 * doesn't have rules yet.
	 * 
	 * @param appId
	 *            Application unique id.
	 * @param condType
	 *            Condition type.
	 * @param eventId
	 *            Condition id without the application id prefix.
	 * @param result
	 *            Result as described above.
	 * @return Modified result.
	 */
	private Object getRules(String appId, String condType, String eventId,
			Object result) {
		ConfigNode rules = (ConfigNode) super.configs.get(appId);
		// Command ids are returned qualified with the application id, so command c1 of application
		// A comes back as 'A$c1', while the condition id stays unqualified.
		String commandIdPrefix = new StringBuffer().append(appId).append('$')
				.toString();
		
		if (rules != null) {
			// One two-slot buffer is reused for every split in the loop.
			String[] param = new String[2];
			int count = rules.getChildrenCount();
			for (int i = 0; i < count; i++) {
				ConfigNode rule = rules.getChildAt(i);
				
				Boolean isEnabled = (Boolean) rule.getProperty(ENABLED);
				
				// A rule without an ENABLED property counts as enabled; only an explicit false
				// skips it.
				if (isEnabled == null || isEnabled.booleanValue() == true) {
					String conditionId = (String) rule
							.getProperty(CONDITION_ID);
					if (conditionId == null) {
						throw new IllegalArgumentException(
								"The expected property '" + CONDITION_ID
										+ "' is not present in ConfigNode: "
										+ rule);// Illegal config nodes
					}
					
					split(conditionId, ".", param);
					
					// A null eventId or condType acts as a wildcard for that part.
					if ((eventId == null || eventId.equals(param[1]))
							&& (condType == null || condType.equals(param[0]))) {
						RuleInfoImpl ri = new RuleInfoImpl();
						ri.setConditionType(param[0]);
						ri.setConditionId(param[1]);
						
						String commandId = (String) rule
								.getProperty(COMMAND_ID);
						if (commandId == null) {
							throw new IllegalArgumentException(
									"The expected property '" + COMMAND_ID
											+ "' is not present "
											+ "in ConfigNode: " + rule);
						}
						
						split(commandId, ".", param);
						// A SEQUENCE command type in any letter case is normalised to lower-case
						// 'sequence'; other types pass through unchanged.
						if ("SEQUENCE".equalsIgnoreCase(param[0])) {
							param[0] = param[0].toLowerCase();
						}
						
						ri.setCommandType(param[0]);
						ri.setCommandId(new StringBuffer()
								.append(commandIdPrefix).append(param[1])
								.toString());
						
						result = addRule(ri, result);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Grows the result without allocating a Vector for the single-match case: null becomes the
	 * rule itself, a lone RuleInfo becomes a two-element Vector, and an existing Vector is
	 * appended to in place.
	 */
	private Object addRule(RuleInfo ri, Object result) {
		if (result == null)
			return ri;
		else if (result instanceof RuleInfo) {
			Vector v = new Vector();
			v.addElement(result);
			v.addElement(ri);
			
			return v;
		}
		else {
			((Vector) result).addElement(ri);
			
			return result;
		}
	}
	
	
	/** From RuleManipulator implementation */
	public RuleInfo createRule(String ruleId, String conditionType,
			String conditionID, String commandType, String commandID) {
		RuleInfoImpl ri = new RuleInfoImpl();
		ri.setConditionType(conditionType);
		
		ri.setActive(true);
		
		return ri;
	}
	
	
	public void removeRule(RuleInfo ruleId) {
		// Read-only
	}
	
	
	public String setRule(RuleInfo ruleInfo) {
		// Read-only
		return null;
	}
	
	
	public void release() {
		tracker.close();
	}
	
	
	/** From ServiceTrackerCustomizer implementation */
	public Object addingService(ServiceReference ref) {
		// Registration happens here rather than in the constructor, so RuleStore users can only
		// find this object once EventAdmin is available for the events setConfig and removeConfig
		// send.
		Object serv = bc.getService(ref);
		eventAdmin = (EventAdmin) serv;
		
		ruleStoreReg = bc
				.registerService(
						new String[] {
	RuleStore.class.getName(),
	RuleManipulator.class.getName() }, this, null);
		
		return serv;
	}
	
	
	public void modifiedService(ServiceReference ref, Object service) {
		// No action
	}
	
	
	public void removedService(ServiceReference ref, Object serv) {
		// Withdraws both services together with EventAdmin, since the config methods cannot send
		// their events without it.
		ruleStoreReg.unregister();
		ruleStoreReg = null;
		eventAdmin = null;
	}
	
	
	/** From ConfigManipulator */
	public void setConfig(ConfigNode cn, String appUniqId) {
		setConfig(cn, appUniqId, false);
	}
	
	
	/**
	 * Replaces an application's RULES tree. An existing tree is removed first, which announces its
	 * condition types as removed; the new tree's distinct condition types are then announced under
	 * 'add' before the tree is stored. With synch true, sendEvent waits for handlers; otherwise
	 * postEvent delivers the event asynchronously.
	 */
	public void setConfig(ConfigNode cn, String appUniqId, boolean synch) {
		if (cn == null || !cn.getName().equals("RULES"))
			throw new IllegalArgumentException(
					"Expects config node to be RULES");
		
		Object o = super.configs.get(appUniqId);
		if (o != null) {
			removeConfig(appUniqId, synch);
		}
		
		Vector condTypes = getDifferentCondTypes(cn);
		int size = condTypes.size();
		if (size > 0) {
			StringBuffer sb = new StringBuffer();
			// Joins the types with commas and no trailing separator, so TIMER and EVENT give
			// 'TIMER,EVENT'.
			for (int i = 0; i < size - 1; i++)
				sb.append(condTypes.elementAt(i)).append(',');
			
			sb.append(condTypes.elementAt(size - 1));
			Hashtable props = eventCreator.newProperties();
			props.put("add", sb.toString());
			
			Event event = eventCreator.newEvent("com/zalnoren/mbs/automation/rule/store", props);
			if (synch) {
				eventAdmin.sendEvent(event);
			}
			else {
				eventAdmin.postEvent(event);
			}
		}
		
		super.setConfig(cn, appUniqId);
	}
	
	
	/**
	 * Returns each condition type once, in order of first appearance: children with TIMER.a,
	 * EVENT.b and TIMER.c give [TIMER, EVENT]. The split result is fed back in as the buffer for
	 * the next child.
	 */
	private Vector getDifferentCondTypes(ConfigNode cn) {
		// Collect different condition types
		int count = cn.getChildrenCount();
		String[] arr = new String[2];
		Vector condTypes = new Vector(10);
		for (int i = 0; i < count; i++) {
			ConfigNode rule = cn.getChildAt(i);
			String condition = (String) rule.getProperty(CONDITION_ID);
			arr = split(condition, ".", arr);
			if (!condTypes.contains(arr[0]))
				condTypes.addElement(arr[0]);
		}
		
		return condTypes;
	}
	
	
	public void removeConfig(String appUniqId) {
		removeConfig(appUniqId, false);
	}
	
	
	/**
	 * Announces the stored tree's condition types under 'remove' before dropping it; an unknown
	 * application sends no event but is still passed to the inherited removal.
	 */
	public void removeConfig(String appUniqId, boolean synch) {
		ConfigNode rules = (ConfigNode) super.configs.get(appUniqId);
		if (rules != null) {
			Vector condTypes = getDifferentCondTypes(rules);
			int size = condTypes.size();
			if (size > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < size - 1; i++)
					sb.append(condTypes.elementAt(i)).append(',');
				
				sb.append(condTypes.elementAt(size - 1));
				Hashtable props = eventCreator.newProperties();
				props.put("remove", sb.toString());
				
				Event event = eventCreator.newEvent("com/zalnoren/mbs/automation/rule/store",
						props);
				if (synch) {
					eventAdmin.sendEvent(event);
				}
				else {
					eventAdmin.postEvent(event);
				}
			}
		}
		
		super.removeConfig(appUniqId);
	}
}
