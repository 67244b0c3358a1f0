/*
 * Stand-in for the maker's automation rule engine (com.zalnoren.mbs.service.automation): listens
 * to the condition events "com/zalnoren/mbs/automation/condition/<TYPE>" (properties
 * condition_type, condition_id, value), asks every RuleStore for the rules of the condition and
 * runs each active rule's command through the CommandProvider registered with its
 * "command_type", passing the condition's value.
 */
package com.zalnoren.mbs.service.automation.impl;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class RuleEngine implements EventHandler {

	public static final String CONDITION_TOPIC = "com/zalnoren/mbs/automation/condition/";

	private BundleContext bc;
	private ServiceRegistration reg;

	public RuleEngine(BundleContext bc) {
		this.bc = bc;
		Hashtable props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, new String[] { CONDITION_TOPIC + "*" });
		reg = bc.registerService(EventHandler.class.getName(), this, props);
	}

	public void release() {
		reg.unregister();
	}

	public void handleEvent(Event event) {
		String condType = (String) event.getProperty("condition_type");
		if (condType == null) {
			condType = event.getTopic().substring(CONDITION_TOPIC.length());
		}
		String condId = (String) event.getProperty("condition_id");
		if (condId == null) {
			return;
		}
		Object value = event.getProperty("value");
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(RuleStore.class.getName(), null);
		} catch (Exception e) {
			return;
		}
		for (int i = 0; refs != null && i < refs.length; i++) {
			RuleStore store = (RuleStore) bc.getService(refs[i]);
			if (store == null) {
				continue;
			}
			Object rules;
			try {
				rules = store.getRules(condType, condId);
			} catch (IllegalArgumentException e) {
				rules = null; // the store holds no configuration of that application
			} finally {
				bc.ungetService(refs[i]);
			}
			if (rules instanceof RuleInfo) {
				runRule((RuleInfo) rules, value);
			} else if (rules instanceof Vector) {
				Vector v = (Vector) rules;
				for (int k = 0; k < v.size(); k++) {
					runRule((RuleInfo) v.elementAt(k), value);
				}
			}
		}
	}

	private void runRule(RuleInfo rule, Object value) {
		if (rule.isActive()) {
			runCommand(rule.getCommandType(), rule.getCommandId(), value);
		}
	}

	/**
	 * Runs the command through every CommandProvider registered with (command_type=type); a
	 * failing provider is reported and the others go on.
	 */
	public void runCommand(String type, String commandId, Object value) {
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(CommandProvider.class.getName(), "(command_type=" + type + ")");
		} catch (Exception e) {
			System.err.println("[RuleEngine] bad command type " + type + ": " + e);
			return;
		}
		if (refs == null) {
			System.err.println("[RuleEngine] no command provider of type " + type + " for " + commandId);
			return;
		}
		for (int i = 0; i < refs.length; i++) {
			CommandProvider cp = (CommandProvider) bc.getService(refs[i]);
			if (cp == null) {
				continue;
			}
			try {
				cp.runCommand(commandId, value);
			} catch (Throwable t) {
				System.err.println("[RuleEngine] command " + type + ":" + commandId + " failed:");
				t.printStackTrace();
			} finally {
				bc.ungetService(refs[i]);
			}
		}
	}
}
