/*
 * Serves command sequences read from per-application SEQUENCES configuration trees, turning a
 * sequence node's numbered delay and step properties into CommandInfo arrays and listing every
 * stored sequence id; the editing operations do nothing. It is registered as SequenceStore as soon
 * as it is built, but as SequenceManipulator only while an EventAdmin service is tracked. Storing
 * or removing a tree announces the affected sequence ids on the sequence store event topic, so
 * those calls rely on EventAdmin being present. Sequence ids take the form application id, '$',
 * sequence node name.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class SequenceManipulatorImpl extends ConfigManipulatorImpl
		implements SequenceManipulator, ServiceTrackerCustomizer {
	
	private BundleContext				bc;
	private ServiceRegistration			seqManipulatorReg;
	private ServiceTracker				tracker;
	private ServiceRegistration			seqSequenceStoreReg;
	private EventAdmin					eventAdmin;
	private EventCreator				eventCreator;
	
	
	/**
	 * Creates an instance of the implementation and registers it as a
	 * SequenceStore service. It also tracks the EventAdmin service.
	 * 
	 * @param bc
	 *        The context of this plugin bundle.
	 */
	public SequenceManipulatorImpl(BundleContext bc) {
		this.bc = bc;
		
		try {
			// The pooled creator is loaded by name, with a fallback to the plain EventCreator on
			// any failure, so the pooled variant is optional.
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
		
		// Unlike SequenceManipulator, SequenceStore is published before EventAdmin is known, so
		// lookups through it work without events.
		seqSequenceStoreReg = bc
				.registerService(
						SequenceStore.class.getName(), this, null);
		
		// Track the event admin
		tracker = new ServiceTracker(bc, EventAdmin.class.getName(), this);
		tracker.open();
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#addSequence(java.lang.String,
	 *      int)
	 */
	public void addSequence(String sequenceId, int params)
			throws IllegalArgumentException {
		// Read-only
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#addCommand(java.lang.String,
	 *      java.lang.String, java.lang.String, long)
	 */
	public void addCommand(String sequenceID, String commandType,
			String commandID, long delay) {
		// Read-only
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#insertCommand(java.lang.String,
	 *      int, java.lang.String, java.lang.String, long)
	 */
	public void insertCommand(String sequenceID, int index,
			String commandType, String commandID, long delay) {
		// Read-only
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#removeCommand(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public void removeCommand(String sequenceID, String commandType,
			String commandID) {
		// Read-only
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#remove(java.lang.String)
	 */
	public void remove(String secuenceID) {
		// Read-only
	}
	
	
	/**
	 * Builds the sequence for an id of the form application id, '$', sequence name; a null id, an
	 * unknown application or an unknown sequence node throws IllegalArgumentException.
	 */
	public synchronized SequenceInfo getSequenceInfo(String sequenceUniqId) {
		if (sequenceUniqId == null)
			throw new IllegalArgumentException("The sequence unique id "
					+ sequenceUniqId
					+ " is not available in SequenceCommandProvider");
		
		String[] arr = split(sequenceUniqId, "$");
		String appUniqId = arr[0];
		String sequenceId = arr[1];
		
		ConfigNode cn = (ConfigNode) super.configs.get(appUniqId);
		if (cn == null) {
			throw new IllegalArgumentException(
					"The sequence configuration for '" + appUniqId
							+ "' is not exists!");
		}
		
		cn = cn.getChild(sequenceId);
		if (cn == null) {
			throw new IllegalArgumentException("The sequence '" + sequenceId
					+ "' is not available!");
		}
		
		// Behavior
		SequenceInfoImpl sequenceInfo = new SequenceInfoImpl();
		Number beh = (Number) cn.getProperty("$BEHAVIOUR");
		byte behaviour;
		
		// An absent $BEHAVIOUR defaults to 1; a present value is narrowed to a byte.
		if (beh == null) {
			behaviour = (byte) 1;
		}
		else {
			behaviour = beh.byteValue();
		}
		sequenceInfo.setBehaviour(behaviour);
		
		// Steps
		String cmdId;
		Vector commands = new Vector();
		Long delay;
		// Steps are numbered from 0 and read until the first missing $DELAYi, so a gap ends the
		// sequence: with $DELAY0, $DELAY1 and $DELAY3 only two steps are built. Each $DELAYi must
		// be a Long and must be paired with a $STEPi.
		for (int i = 0; (delay = (Long) cn.getProperty("$DELAY" + i)) != null; i++) {
			CommandInfoImpl cmd = new CommandInfoImpl();
			
			// The stored delay is factored, so convert it to the real delay
			long realDelay = convertFactorToRealRelativeTime(delay.longValue());
			cmd.setDelay(realDelay);
			
			String step = (String) cn.getProperty("$STEP" + i);
			if (step == null) {
				throw new IllegalArgumentException("Expect '$STEP" + i
						+ "' property of sequence '" + sequenceId
						+ "' of application '" + appUniqId + "'");
			}
			
			arr = split(step, ".");
			
			// A SEQUENCE step type in any letter case becomes lower-case 'sequence'.
			if ("SEQUENCE".equalsIgnoreCase(arr[0])) {
				arr[0] = arr[0].toLowerCase();
			}
			
			cmd.setType(arr[0]);
			// Step ids without '$' are local to this application and get its prefix, so step
			// DEVICE.x in application A gives id 'A$x'. An id already containing '$', such as
			// 'B$y', is kept as it is, letting a step refer to another application's command.
			if (arr[1].indexOf('$') == -1) {
				cmdId = new StringBuffer().append(appUniqId).append('$')
						.append(arr[1]).toString();
			}
			else {
				cmdId = arr[1];
			}
			cmd.setId(cmdId);
			
			commands.addElement(cmd);
		}
		
		CommandInfoImpl[] cmds = new CommandInfoImpl[commands.size()];
		commands.copyInto(cmds);
		sequenceInfo.setCommands(cmds);
		
		// The node is kept so getProperty on the result can read any further property of this
		// sequence.
		sequenceInfo.setConfigNode(cn);
		
		return sequenceInfo;
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#list()
	 */
	public synchronized String[] list() {
		// Produces 'appId$name' for every child of every stored SEQUENCES tree, so application A
		// with children s1 and s2 gives A$s1 and A$s2.
		Enumeration e = super.configs.keys();
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			String appUniqId = (String) e.nextElement();
			String appUniqPrefix = new StringBuffer().append(appUniqId)
					.append('$').toString();
			ConfigNode cn = (ConfigNode) super.configs.get(appUniqId);
			for (int i = 0; i < cn.getChildrenCount(); i++) {
				v.addElement(appUniqPrefix + cn.getChildAt(i).getName());
			}
		}
		
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
	
	
	/**
	 * Removes all configurations and releases the services.
	 */
	public void release() {
		// removeConfig sends events synchronously here; once EventAdmin is gone the configs are only
		// dropped.
		Enumeration e = super.configs.keys();
		while (e.hasMoreElements()) {
			String appUniqId = (String) e.nextElement();
			if (eventAdmin != null) {
				removeConfig(appUniqId);
			}
			else {
				super.removeConfig(appUniqId);
			}
		}
		
		// SequenceStore is unregistered here; the SequenceManipulator registration is withdrawn by
		// removedService when closing the tracker releases EventAdmin.
		seqSequenceStoreReg.unregister();
		
		tracker.close();
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#setConfig(com.zennotec.cp.sys.config.ConfigNode,
	 *      java.lang.String)
	 */
	public synchronized void setConfig(ConfigNode cn, String appUniqId) {
		setConfig(cn, appUniqId, false);
	}
	
	
	public synchronized void setConfig(ConfigNode cn, String appUniqId,
			boolean synch) {
		setConfig(cn, appUniqId, synch, null);
	}
	
	
	/**
	 * @param modifiedSequenceName
	 *        If not null only this sequence needs to be synchronized.
	 */
	public synchronized void setConfig(ConfigNode cn, String appUniqId,
			boolean synch, String modifiedSequenceName) {
		
		// Replaces an application's SEQUENCES tree. Any old tree is removed first, with its own
		// remove event, and the new tree is stored. An 'add' event then lists the sequence ids:
		// all children of the tree, or only modifiedSequenceName when it is given.
		if (!"SEQUENCES".equals(cn.getName()))
			throw new IllegalArgumentException(
					"The expected root node is SEQUENCES");
		
		if (super.configs.get(appUniqId) != null) {
			removeConfig(appUniqId, synch, modifiedSequenceName);
		}
		
		super.setConfig(cn, appUniqId);
		
		String sequences = null;
		if (modifiedSequenceName == null) { // Process the entire app config
			int count = cn.getChildrenCount();
			if (count > 0) {
				String appUniqPrefix = new StringBuffer().append(appUniqId)
						.append('$').toString();
				StringBuffer sb = count > 0 ? new StringBuffer() : null;
				// The loop joins all but the last child with commas and appends the last alone, so
				// children s1 and s2 of application A give 'A$s1,A$s2'; an empty tree sends no
				// event.
				for (int i = 0; i < count - 1; i++) {
					String seqUniqId = new StringBuffer().append(appUniqPrefix)
							.append(cn.getChildAt(i).getName()).toString();
					sb.append(seqUniqId).append(',');
				}
				sb.append(new StringBuffer().append(appUniqPrefix)
						.append(cn.getChildAt(cn.getChildrenCount() - 1)
								.getName())
						.toString());
				sequences = sb.toString();
			}
		}
		else { // Process only the modified sequence
			sequences = new StringBuffer().append(appUniqId).append('$')
					.append(modifiedSequenceName)
					.toString();
		}
		
		if (sequences != null) {
			Hashtable props = eventCreator.newProperties();
			props.put("add", sequences);
			
			Event event = eventCreator.newEvent("com/zalnoren/mbs/automation/sequence/store", props);
			// synch chooses sendEvent, which returns after handlers have run, over the
			// asynchronous postEvent.
			if (synch) {
				eventAdmin.sendEvent(event);
			}
			else {
				eventAdmin.postEvent(event);
			}
		}
	}
	
	
	/**
	 * 
	 * @see com.zennotec.cp.sys.automation.SequenceManipulator#removeConfig(java.lang.String)
	 */
	public synchronized void removeConfig(String appUniqId) {
		// The one-argument form sends synchronously and removes every sequence of the application.
		removeConfig(appUniqId, true, null);
	}
	
	
	public synchronized void removeConfig(String appUniqId, boolean synch,
			String modifiedSequenceName) {
		ConfigNode cn = (ConfigNode) super.configs.get(appUniqId);
		if (cn != null) {
			// The tree is dropped before the event is fired; the remove value is 'A$*' for all of
			// application A's sequences or 'A$name' for one.
			super.removeConfig(appUniqId);
			
			Hashtable props = eventCreator.newProperties();
			if (modifiedSequenceName == null) { // remove all
				props.put("remove", new StringBuffer().append(appUniqId)
						.append("$*").toString());
			}
			else { // remove only the given sequence
				props.put("remove", new StringBuffer().append(appUniqId)
						.append("$")
						.append(modifiedSequenceName)
						.toString());
			}
			Event event = eventCreator.newEvent("com/zalnoren/mbs/automation/sequence/store", props);
			if (synch) {
				eventAdmin.sendEvent(event);
			}
			else {
				eventAdmin.postEvent(event);
			}
		}
	}
	
	
	/** From ServiceTrackerCustomizer implementation */
	public Object addingService(ServiceReference ref) {
		// SequenceManipulator becomes visible only once EventAdmin is obtained, because its
		// setConfig and removeConfig need it to send events.
		eventAdmin = (EventAdmin) bc.getService(ref);
		
		seqManipulatorReg = bc.registerService(
				SequenceManipulator.class.getName(), this, null);
		
		return eventAdmin;
	}
	
	
	public void modifiedService(ServiceReference ref, Object service) {
		// No action
	}
	
	
	public void removedService(ServiceReference ref, Object serv) {
		// Withdraws SequenceManipulator together with EventAdmin; SequenceStore stays registered
		// until release.
		seqManipulatorReg.unregister();
		eventAdmin = null;
	}
}
