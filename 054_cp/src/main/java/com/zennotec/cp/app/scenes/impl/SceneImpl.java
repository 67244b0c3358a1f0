/*
 * Represents a scene backed by an automation sequence and keeps its step list in sync with the
 * shared configuration tree. loadScene turns the sequence's commands into ScenesCommandInfo
 * entries, each either a sub-sequence or a data point command with its stored value. saveScene
 * checks for cycles, rewrites the sequence's $DELAY/$STEP properties, reuses or creates
 * DATA_POINTS and DP_COMMANDS nodes, prunes unreferenced ones and saves both subtrees through the
 * application wrapper. Teach-in disables the sequence, copies current data point values into the
 * command nodes and re-enables it. A static flag shared by every instance allows only one teach-in
 * at a time.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.sys.automation.BjeSequenceInfo;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds to the inherited scene the loaded command list, save with cycle checking, and teach-in.
 */
public class SceneImpl extends SimpleSceneImpl implements Scene
{
	/**
	 * Null when the provider has no sequence for seqId; isExistingScene reports on this.
	 */
	protected BjeSequenceInfo seqInfo;

	/**
	 * ScenesCommandInfo entries in the sequence's step order, rebuilt by loadScene; an empty list
	 * makes getState return 0.
	 */
	protected Vector sceneCommands = new Vector();

	/**
	 * Static, so one flag covers all scenes: while it is set, isInTeachIn returns true on every
	 * instance and teachIn() refuses to start.
	 */
	private static boolean inTeachinGlobal = false;
	
	/**
	 * Per-instance copy of the teach-in flag; in the code shown, only toString reads it.
	 */
	private boolean inTeachinLocal = false;
	private int oldState;
	private String oldRemainingTime;

	/**
	 * Records whether load functions were ready when the list was built; functionsLoaded attaches
	 * functions only while this is false.
	 */
	private boolean isFunctionsLoaded;

	SceneImpl(Activator activator, ScenesWrapperAutomation wrapper, String appType, int appId, SceneAndSequenceInfo info, boolean standard)
	{
		super(activator, wrapper, appType, appId, info, standard);
		// Loading here means the command list is filled as soon as the object exists.
		loadScene();
	}

	public ScenesCommandInfo[] getCommands()
	{
		// Returns a new array each call, so resizing or reordering it does not touch
		// sceneCommands; the entries themselves are the same objects.
		ScenesCommandInfo[] res = new ScenesCommandInfo[sceneCommands.size()];
		sceneCommands.copyInto(res);
		return res;
	}

	/**
	 * Rebuilds sceneCommands from the sequence provider; it also runs after a save cleanup and
	 * after a teach-in that changed values.
	 */
	void loadScene()
	{
		getCPConfigurable(applicationType, applicationId);

		try
		{
			SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();

			seqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(seqId);
			// The list is cleared only after this check, so an unknown sequence leaves the
			// previous commands in place.
			if (seqInfo == null) return;
			CommandInfo[] commands = ((SequenceInfo) seqInfo).getCommands();

			sceneCommands.clear();

			LoadFunctions loadFunctions = wrapper.getLoadFunctions();

			isFunctionsLoaded = loadFunctions.isLoaded();

			for (int i = 0; i < commands.length; i++)
			{
				ScenesCommandInfo sci;
				// A SEQUENCE step calls another sequence and carries a display name and release
				// flag; any other step is a data point command with a value and group address.
				if ("SEQUENCE".equalsIgnoreCase(commands[i].getType()))
				{
					// Execute Subsequence:
					String appType = Utils.getSeqAppType(commands[i].getId());
					// Ids without their own application type fall back to this scene's type.
					if (appType == null)
					{
						appType = applicationType;
					}
					String name = wrapper.getSequenceDisplayName(appType, Utils.getSeqId(commands[i].getId()));
					BjeSequenceInfo internalSeqInfo = (BjeSequenceInfo) seqMan.getSequenceInfo(commands[i].getId());
					// A sub-sequence counts as released unless its info exists and has $RELEASED
					// set to false.
					boolean released = true;
					if (internalSeqInfo != null)
					{
						Boolean releasedObj = (Boolean) internalSeqInfo.getProperty("$RELEASED");
						if (releasedObj != null) released = releasedObj.booleanValue();
					}
					sci = new ScenesCommandInfo(name, commands[i], null, null, released);
				}
				else
				{
					// Command:
					String knxAddress = getCommandKnxAddress(commands[i].getId());
					ConfigNode node = getCommandNode(commands[i].getId());
					// The value sits under the command node's key "$DP" plus the DP address, e.g.
					// "$DP1005" for address "1005".
					Object value = node.getProperty("$DP" + getCommandDPAddress(commands[i].getId()));
					sci = new ScenesCommandInfo(null, commands[i], value, knxAddress, false);

					// Left without a function when load functions do not yet know the address;
					// functionsLoaded fills it in later.
					DPFunction f = loadFunctions.getFunction(knxAddress);
					if (f != null)
					{
						sci.setFunction(f);
					}
				}
				sceneCommands.add(sci);
			}
		}
		catch (Throwable th)
		{
			// Any failure stops the loop and keeps whatever entries were added before it.
			Logger.error("Error loading scene:", th);
		}
	}

	public void saveScene(ScenesCommandInfo[] commands) throws CycleException
	{
		SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
		int state = seqMan.getState(seqId);
		// States 1 and 3 are treated as running, and the save returns without error or change.
		if ((state == 3) || (state == 1))
		{
			// Cannot save scene at the moment!!!
			Logger.debug("Cannot save running scene!!!");
			return;
		}

		// check for cycle before continue
		checkCycle(commands);

		Logger.debug("Called Save scene!");
		String seqName = "SEQUENCE" + automationSequenceId;
		ConfigNode seqNode = getSequncesNode();
		seqNode = seqNode.getChild(seqName);

		// Every old $DELAY and $STEP key is removed first, so a shorter new list leaves no stale
		// steps behind.
		Enumeration keys = seqNode.propertyKeys();
		if (keys != null)
		{
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				if (key.startsWith("$DELAY") || key.startsWith("$STEP"))
				{
					seqNode.remove(key);
				}
			}
		}

		for (int i = 0; i < commands.length; i++)
		{
			Logger.debug("COMMAND TYPE: " + commands[i].getType());
			String cmdId = commands[i].getId();
			if (!commands[i].getType().equalsIgnoreCase("SEQUENCE"))
			{
				// It is command
				String knxAddress = commands[i].getKnxAddress();
				Logger.debug("Saving COMMAND with KNX: " + knxAddress);
				// Returns "COMMAND" plus the index of a reused or newly created command node.
				cmdId = checkAndSaveDP(commands[i]);
				Logger.debug("COMMAND ID is: " + cmdId);
			}
			Logger.debug("ADDING STEP: " + cmdId + " with delay: " + commands[i].getDelay());
			// $DELAYi and $STEPi share the index i, keeping delay and step paired in list order.
			seqNode.setProperty("$DELAY" + i, new Long(commands[i].getDelay()));
			String dpId;
			if (!commands[i].getType().equalsIgnoreCase("SEQUENCE"))
			{
				// It is command
				dpId = cmdId.substring(cmdId.indexOf("COMMAND") + 7, cmdId.length());
				cmdId = "DP_COMMAND.COMMAND" + dpId;
			}
			else
			{
				// It is sequence
				String seqId = cmdId.substring(cmdId.lastIndexOf("SEQUENCE") + 8, cmdId.length());
				String appType = Utils.getSeqAppType(cmdId);
				if (appType == null)
				{
					appType = applicationType;
				}
				cmdId = "SEQUENCE." + appType + "$SEQUENCE" + seqId;
			}
			seqNode.setProperty("$STEP" + i, cmdId);
		}
		try
		{
			// clean reloads the scene and drops unreferenced commands and data points; its errors
			// are logged and saving still goes on.
			clean();
		}
		catch (Exception ex)
		{
			Logger.error("Error cleaning automation tree", ex);
		}
		ConfigNode autNode = configRoot.getConfig().getChild("CP-AUTOMATION");
		ConfigNode dpNode = configRoot.getConfig().getChild("DATA_POINTS");
		try
		{
			ApplicationWrapper appWrapper = wrapper.getApplicationWrapper(applicationType);
			// DATA_POINTS is saved before CP-AUTOMATION, and the automation save is wrapped in
			// editingSequence true/false for this sequence's name.
			appWrapper.saveConfigNode(new String[] { applicationType }, dpNode);
			// mark the sequence as being edited while the automation node is saved
			((ApplicationWrapperAt)appWrapper).editingSequence(seqName, true);
			appWrapper.saveConfigNode(new String[] { applicationType }, autNode);
			((ApplicationWrapperAt)appWrapper).editingSequence(seqName, false);
		}
		catch (Exception ex)
		{
			Logger.error("", ex);
		}

	}

	/**
	 * Checks each sub-sequence step on its own, starting the parent chain with this scene's seqId
	 * and clearing it afterwards so one walk does not affect the next.
	 */
	public void checkCycle(ScenesCommandInfo[] commands) throws CycleException
	{
		Logger.debug("Checking for cycle!");
		Vector v = new Vector();
		for (int i = 0; i < commands.length; i++)
		{
			if ("SEQUENCE".equalsIgnoreCase(commands[i].getType()))
			{
				String id = commands[i].getId();
				// Strips a leading "SEQUENCE." so the id has the same form the recursive check
				// uses.
				if (id.startsWith("SEQUENCE."))
				{
					id = id.substring("SEQUENCE.".length(), id.length());
				}
				Logger.debug("Checking for cycle scene: " + id);
				v.add(seqId);

				checkCycle(v, id);

				v.clear();
			}
		}
	}

	/**
	 * Check for cycles
	 */
	private void checkCycle(Vector parents, String newSeq) throws CycleException
	{
		String cmdAppType = Utils.getSeqAppType(newSeq);
		for (int i = 0; i < parents.size(); i++)
		{
			String parent = (String) parents.elementAt(i);
			String parentAppType = Utils.getSeqAppType(parent);
			// An id without an application type ends this branch of the check with no exception.
			if ((cmdAppType == null) || (parentAppType == null))
			{
				Logger.debug("Not correct id used in the sequences. Missing ApplicationType!!!");
				return;
			}
			if (cmdAppType.equals(parentAppType) && (Utils.getSeqId(parent) == Utils.getSeqId(newSeq)))
			{
				Vector path = new Vector();
				for (int k = 0; k < parents.size(); k++)
				{
					String el = (String) parents.elementAt(k);
					path.add(wrapper.getSequenceDisplayName(Utils.getSeqAppType(el), Utils.getSeqId(el)));
				}
				path.add(wrapper.getSequenceDisplayName(Utils.getSeqAppType(newSeq), Utils.getSeqId(newSeq)));
				throw new CycleException(CycleException.CYCLE, path, "");
			}
		}

		SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
		SequenceInfo cmd = seqMan.getSequenceInfo(newSeq);
		// A sequence the provider does not know has no steps to follow, so this branch ends.
		if (cmd == null) return;
		CommandInfo[] commands = cmd.getCommands();
		for (int i = 0; i < commands.length; i++)
		{
			if ("SEQUENCE".equalsIgnoreCase(commands[i].getType()))
			{
				Logger.debug("Checking for cycle scene: " + commands[i].getId());
				String id = commands[i].getId();
				if (id.startsWith("SEQUENCE."))
				{
					id = id.substring("SEQUENCE.".length(), id.length());
				}
				parents.add(newSeq);

				// Limits nesting: for scene to A to B, adding A makes the chain size 2, which
				// passes; a sub-sequence inside B makes it 3 and throws before B's child is
				// checked.
				if (parents.size() > 2) throw new CycleException(CycleException.TOO_MANY_LEVELS, null, "");

				checkCycle(parents, id);

				// Pops the entry pushed above so later siblings see the same parent chain.
				parents.remove(parents.size() - 1);
			}
		}

	}

	public long getRemainingTime()
	{
		// A scene with no sequence info reports 0.
		if (!isExistingScene()) return 0;
		try
		{
			SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
			// In state 2 the full execution time is returned instead of the remaining time; any
			// exception yields 0.
			if (seqMan.getState(seqId) == 2)
			{
				return ((CommandProvider) seqMan).getExecutionTime(seqId);
			}
			else
			{
				return seqMan.getRemainingTime(seqId);
			}
		}
		catch (Exception ex)
		{
			Logger.error("Exception getting remaining time for scene: " + seqId, ex);
			return 0;
		}
	}

	public long getTotalTime()
	{
		try
		{
			SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();
			// Total time comes from the provider seen as a CommandProvider; any exception,
			// including a failed cast, gives 0.
			return ((CommandProvider) seqMan).getExecutionTime(seqId);
		}
		catch (Exception ex)
		{
			Logger.error("Exception getting total time for scene: " + seqId, ex);
			return 0;
		}
	}

	public int getState()
	{
		// a sequence without steps reports state 0
		if (sceneCommands.size() == 0) return 0;
		return super.getState();
	}

	public void setActive(boolean active)
	{
		// Only standard scenes with an existing sequence node store $ACTIVE; otherwise the call
		// does nothing.
		if (!standard) return;

		ConfigNode cfNode = getSequncesNode();
		cfNode = cfNode.getChild("SEQUENCE" + automationSequenceId);
		if (cfNode == null) return;

		String[] modificationTree = { applicationType, "CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + automationSequenceId };

		((ApplicationWrapper)wrapper).saveConfigProperty(modificationTree, "$ACTIVE", active ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * The flag is set before the thread starts, so a second call arriving meanwhile is rejected by
	 * isInTeachIn.
	 */
	public synchronized void teachIn()
	{
		if (isInTeachIn())
		{
			Logger.error("Another scene is teaching now, ignore teachin GUI action");
			return;
		}
		setInTeachin();

		Thread newThread = new TeachInThread(this, "BJE Teach-in thread: " + seqId);
		newThread.start();
	}

	/**
	 * Runs teach-in: unreleased scenes and those with $TYPE or $STORE equal to 2 are refused, and
	 * every refusal clears the teach-in flag.
	 */
	public synchronized void teachIn(boolean fromGUI)
	{

		Logger.debug("Teachin scene: " + seqId);

		if (!isReleased())
		{
			Logger.error("Trying to teachin not released scene: " + seqId);
			resetInTeachin();
			return;
		}

		Number value = (Number) getProperty("$TYPE");
		if ((value != null) && (value.byteValue() == 2))
		{
			Logger.error("Trying to teachin write protected scene: " + seqId);
			resetInTeachin();
			return;
		}

		value = (Number) getProperty("$STORE");
		if ((value != null) && (value.byteValue() == 2))
		{
			Logger.error("Trying to teachin store ignore scene: " + seqId);
			resetInTeachin();
			return;
		}

		SequenceCommandProvider seqMan = activator.getSequenceCommandProvider();

		try
		{

			// The sequence is disabled before the state check; both exit paths below turn it back
			// on.
			seqMan.enableSequence(seqId, false);
			Logger.debug("disable while saving finishes, this will also interrupt it if running: " + seqId);

			int state = seqMan.getState(seqId);
			if ((state == 3) || (state == 1))
			{
				Logger.error("Cannot teachin running scene!!!");
				resetInTeachin();
				seqMan.enableSequence(seqId, true);
				return;
			}

		}
		catch (Throwable t)
		{
			Logger.error("Exception while teachin (" + (fromGUI ? "GUI" : "KNX") + ") scene " + toString(), t);
			resetInTeachin();
			try
			{
				seqMan.enableSequence(seqId, true);
			}
			catch (Throwable t2)
			{
				Logger.error("Cannot enable scene: " + seqId, t2);
			}
			return;
		}

		try
		{
			setInTeachin();

			// The start tick is stored before any further work, so the finally block can read it
			// back for the wait and then remove it.
			wrapper.saved.put(seqId, new Long(Time.getTick()));

			if (standard && fromGUI)
			{
				// Only standard scenes taught from the GUI send the DP0 save for their automation
				// sequence id.
				wrapper.sendDP0Save(automationSequenceId);
			}

			Vector vector = new Vector();
			// Collected in reverse, which does not matter because functions are looked up by
			// address below.
			for (int i = sceneCommands.size(); i-- > 0;)
			{
				ScenesCommandInfo cmdInfo = (ScenesCommandInfo) sceneCommands.elementAt(i);
				if (cmdInfo.knxAddress == null) continue;
				vector.addElement(cmdInfo.knxAddress);
			}

			if (vector.size() == 0)
			{
				Logger.error("Cannot teachin scene without DP Group Addresses");
				// This return still runs the finally block, which clears the flag and re-enables
				// the sequence.
				return;
			}

			String[] addresses = new String[vector.size()];
			vector.copyInto(addresses);

			boolean somethingToSave = false;

			// load functions with current values
			Hashtable functions = wrapper.getLoadFunctions().loadFunctions(addresses);

			for (int index = 0; index < sceneCommands.size(); index++)
			{
				ScenesCommandInfo cmdInfo = (ScenesCommandInfo) sceneCommands.elementAt(index);
				if (cmdInfo.knxAddress == null)
				{
					Logger.error("Cannot teachin scene command #" + cmdInfo.getId() + "('" + cmdInfo.getDisplayName() + "') without DP Group Address");
					continue;
				}
				DPFunction f = (DPFunction) functions.get(cmdInfo.knxAddress);
				if (f == null)
				{
					Logger.error("Cannot teachin scene command #" + cmdInfo.getId() + "('" + cmdInfo.getDisplayName() + "') no DP function for: " + cmdInfo.knxAddress);
					continue;
				}

				// Get all DPs for the command:
				ConfigNode cfNode = getCommandNode(cmdInfo.getId());
				Enumeration keys = cfNode.propertyKeys();
				while ((keys != null) && (keys.hasMoreElements()))
				{
					String key = (String) keys.nextElement();

					// Look only for DPs
					if (key == null) continue;
					if (!key.startsWith("$DP")) continue;

					Logger.debug("Teachin: reading current value for: " + key);

					// Every $DP key of the node gets the function's current value; only keys whose
					// stored value is non-null and different are overwritten.
					Object dpCurrentValue = f.readCurrentValue();
					if ((cfNode.getProperty(key) != null) && (!cfNode.getProperty(key).equals(dpCurrentValue)))
					{
						somethingToSave = true;
						Logger.debug("TEACHIN: saving different value: " + key + ":" + dpCurrentValue);
						cfNode.setProperty(key, dpCurrentValue);
					}
				}
			}

			// update the cache only if some values are changed
			if (somethingToSave)
			{
				// Only the DP_COMMANDS subtree is saved, then the scene is reloaded so the entries
				// hold the taught values.
				ConfigNode dpCommandsNode = configRoot.getConfig().getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("DP_COMMANDS");
				ApplicationWrapper appWrapper = wrapper.getApplicationWrapper(applicationType);
				appWrapper.saveConfigNode(new String[] { applicationType, "CP-AUTOMATION", "COMMANDS" }, dpCommandsNode);

				loadScene();
			}
		}
		catch (Throwable t)
		{
			Logger.error("Exception while teachin (" + (fromGUI ? "GUI" : "KNX") + ") scene " + toString(), t);
		}
		finally
		{
			// GUI teach-ins last at least 3000 ms: started at tick 1000 and ending at 2200, the
			// thread sleeps 1800 more before re-enabling the sequence.
			resetInTeachin();
			Hashtable saved = wrapper.saved;
			long start;
			Long startObj = (Long) saved.get(seqId);

			start = startObj.longValue();
			long now = Time.getTick();

			if (fromGUI)
			{
				if (now - start < 3000)
				{
					try
					{
						Thread.sleep(3000 - (now - start));
					}
					catch (Exception e)
					{
					}
				}
			}

			saved.remove(seqId);
			seqMan.enableSequence(seqId, true);
		}
	}

	/**
	 * Returns a string representation of the object
	 */
	public String toString()
	{
		// Calls getState and getRemainingTime, so building the string queries the sequence
		// provider.
		String str = "Scene@" + Integer.toHexString(hashCode());
		str += ", type:" + applicationType;
		str += ", id:" + automationSequenceId;
		str += ", name:" + displayName;
		str += ", in Teachin:" + inTeachinLocal; 
		str += ", state:" + getState(); 
		str += ", remainingTime:" + getRemainingTime();
		return str;
	}

	// PRIVATE
	// Help methods:

	private String getCommandKnxAddress(String commandId)
	{
		// Example: a command node with key "$DP1005" leads to DATA_POINTS/DP1005, whose $ADDR0 is
		// the group address.
		String DPAddress = getCommandDPAddress(commandId);

		String[] DP_PATH = { "DATA_POINTS", "DP" + DPAddress };
		ConfigNode cfNode = configRoot.getConfig();
		for (int i = 0; i < DP_PATH.length; i++)
		{
			cfNode = cfNode.getChild(DP_PATH[i]);
		}
		return (String) cfNode.getProperty("$ADDR0");
	}

	/**
	 * Returns the part after "$DP" of the first $DP key in enumeration order, or null when there
	 * is none; nodes made by createCommand hold one such key.
	 */
	private String getCommandDPAddress(String commandId)
	{
		ConfigNode cfNode = getCommandNode(commandId);
		Enumeration keys = cfNode.propertyKeys();
		while ((keys != null) && (keys.hasMoreElements()))
		{
			String key = (String) keys.nextElement();
			if (key.startsWith("$DP"))
			{
				return key.substring(key.indexOf("$DP") + 3, key.length());
			}
		}
		return null;
	}

	private ConfigNode getCommandNode(String commandId)
	{
		ConfigNode cfNode = configRoot.getConfig();
		for (int i = 0; i < DP_COMMANDS_PATH.length; i++)
		{
			cfNode = cfNode.getChild(DP_COMMANDS_PATH[i]);
		}
		// Takes the text after the last '$'; an id without '$' is used whole, since lastIndexOf
		// then returns -1.
		String id = commandId.substring(commandId.lastIndexOf('$') + 1, commandId.length());
		return cfNode.getChild(id);
	}

	/**
	 * Reuses or creates the data point for the address, then reuses or creates a command with this
	 * value on it.
	 */
	private String checkAndSaveDP(ScenesCommandInfo info)
	{
		String knxAddress = info.getKnxAddress();

		int newDPIndex = createDataPoint(knxAddress, info.getDPFunction());

		int newCmdIndex = createCommand(newDPIndex, info.getValue());

		return "COMMAND" + newCmdIndex;

	}

	/**
	 * Returns the index of an existing DP with this address and index 1000 or more, otherwise adds
	 * a node at the first free index from 1000.
	 */
	private int createDataPoint(String knxAddress, DPFunction function)
	{
		ApplicationWrapper appWrapper = wrapper.getApplicationWrapper(applicationType);

		ConfigNode mainNode = configRoot.getConfig();
		ConfigNode cfNode = mainNode.getChild("DATA_POINTS");

		if (cfNode == null)
		{
			cfNode = new ConfigNode();
			cfNode.setName("DATA_POINTS");
			appWrapper.saveConfigNode(new String[] { applicationType }, cfNode);
		}

		int count = cfNode.getChildrenCount();
		for (int i = 0; i < count; i++)
		{
			ConfigNode temp = cfNode.getChildAt(i);
			String knx = (String) temp.getProperty("$ADDR0");
			if (knx != null && knx.equals(knxAddress))
			{
				String name = temp.getName();
				try
				{
					// The index follows the "DP" prefix, e.g. "DP1003" gives 1003; names that do
					// not parse are skipped.
					int ind = Integer.parseInt(name.substring(2, name.length()));
					// DPs with an index below 1000 are not reused
					if (ind < 1000)
					{
						Logger.debug("DP available but with index < 1000 (" + ind + ") - will not be reused!");
						continue;
					}
					Logger.debug("DP available with index: " + ind);
					return ind;
				}
				catch (Exception ex)
				{
				}
			}
		}

		int newDPIndex = 1000;
		try
		{
			while (cfNode.getChild("DP" + newDPIndex) != null)
				newDPIndex++;
		}
		catch (Exception ex)
		{
		}

		Logger.debug("Adding new DP: " + newDPIndex);
		ConfigNode dpNewNode = new ConfigNode();
		dpNewNode.setName("DP" + newDPIndex);
		dpNewNode.setProperty("$ADDR0", knxAddress);
		cfNode.addChild(dpNewNode);

		// define data type
		int dataType = function.getDataType();
		// Data types above 1 are stored as root properties "$DP<n>_DATATYPE", with type 5 also
		// storing "$DP<n>_VALUE_FORMAT"; clean removes them with the DP.
		if (dataType > 1)
		{
			appWrapper.saveConfigProperty(new String[] { applicationType }, "$DP" + newDPIndex + "_DATATYPE", new Byte(function.getDataType()));
	
			if (dataType == 5)
			{
				// define sub type
				appWrapper.saveConfigProperty(new String[] { applicationType }, "$DP" + newDPIndex + "_VALUE_FORMAT", new Byte(function.getValueFormat()));
			}
		}

		return newDPIndex;
	}

	/**
	 * Returns an existing command whose $DP<dpIndex> equals the value, otherwise adds a node at
	 * the first free index from 100.
	 */
	private int createCommand(int dpIndex, Object value)
	{
		ConfigNode cfNode = configRoot.getConfig();
		cfNode = cfNode.getChild("CP-AUTOMATION");
		cfNode = cfNode.getChild("COMMANDS");
		cfNode = cfNode.getChild("DP_COMMANDS");

		int count = cfNode.getChildrenCount();
		for (int i = 0; i < count; i++)
		{
			ConfigNode temp = cfNode.getChildAt(i);
			Object current = temp.getProperty("$DP" + dpIndex);
			if (current != null && current.equals(value))
			{
				String name = temp.getName();
				try
				{
					// The index follows "COMMAND", e.g. "COMMAND105" gives 105.
					int ind = Integer.parseInt(name.substring(7, name.length()));
					Logger.debug("COMMAND with same value available with index: " + ind);
					return ind;
				}
				catch (Exception ex)
				{
				}
			}
		}

		int newCmdIndex = 100;

		try
		{
			while (getCommandNode("COMMAND" + newCmdIndex) != null)
				newCmdIndex++;
		}
		catch (Exception ex)
		{
		}

		Logger.debug("Adding new command: " + newCmdIndex);
		ConfigNode newCmdNode = new ConfigNode();
		newCmdNode.setName("COMMAND" + newCmdIndex);

		newCmdNode.setProperty("$DP" + dpIndex, value);

		cfNode.addChild(newCmdNode);

		return newCmdIndex;
	}

	/**
	 * Commands are pruned before data points, so a DP used only by a removed command is freed in
	 * the same pass; names are collected first and removed afterwards, so getChildAt indexes stay
	 * valid while scanning.
	 */
	private void clean()
	{
		loadScene();
		// Removing all unused commands:
		ConfigNode cfNode = configRoot.getConfig();
		Vector modified = new Vector();

		for (int i = 0; i < DP_COMMANDS_PATH.length; i++)
		{
			cfNode = cfNode.getChild(DP_COMMANDS_PATH[i]);
		}
		int commands = cfNode.getChildrenCount();
		for (int i = 0; i < commands; i++)
		{
			String cmd = cfNode.getChildAt(i).getName();
			boolean used = isUsedCmd(cmd);
			if (!used)
			{
				Logger.debug("COMMAND: " + cmd + " NOT USED!");
				modified.add(cmd);
			}
		}

		if (modified.size() > 0)
		{
			// remove all unused with Child:
			for (int i = 0; i < modified.size(); i++)
			{
				String cmd = (String) modified.elementAt(i);
				try
				{
					ConfigNode child = cfNode.getChild(cmd);
					cfNode.remove(child);
				}
				catch (Exception ex)
				{
					Logger.error("Cannot remove unnecessary command: " + cmd, ex);
				}
			}

		}

		// Removing all unused DPs:

		modified.clear();

		ConfigNode dpNode = configRoot.getConfig().getChild("DATA_POINTS");

		cfNode = configRoot.getConfig();
		cfNode = cfNode.getChild("DATA_POINTS");
		int points = cfNode.getChildrenCount();
		for (int i = 0; i < points; i++)
		{
			String dp = cfNode.getChildAt(i).getName();
			boolean used = isUsedDP(dp);
			if (!used)
			{
				Logger.debug("DP: " + dp + " NOT USED!");
				modified.add(dp);
			}
		}

		if (modified.size() > 0)
		{
			// remove all unused with Child:
			for (int i = 0; i < modified.size(); i++)
			{
				String dp = (String) modified.elementAt(i);
				try
				{
					ConfigNode child = dpNode.getChild(dp);
					dpNode.remove(child);

					// remove properties for DP
					ConfigNode cn = configRoot.getConfig();
					Enumeration keys = cn.propertyKeys();
					while (keys != null && keys.hasMoreElements())
					{
						String key = (String) keys.nextElement();
						if (key.startsWith("$" + dp))
						{
							cn.remove(key);
						}
					}
				}
				catch (Exception ex)
				{
					Logger.error("Cannot remove unnecessary DP: " + dp, ex);
				}
			}
		}
	}

	/**
	 * A command is used when any property of any sequence node is a string ending in its name,
	 * e.g. "DP_COMMAND.COMMAND105" uses "COMMAND105".
	 */
	private boolean isUsedCmd(String cmd)
	{
		ConfigNode cfNode = getSequncesNode();
		int children = cfNode.getChildrenCount();
		for (int i = 0; i < children; i++)
		{
			ConfigNode seqTmp = cfNode.getChildAt(i);
			Enumeration keys = seqTmp.propertyKeys();
			while ((keys != null) && (keys.hasMoreElements()))
			{
				String key = (String) keys.nextElement();
				Object val = seqTmp.getProperty(key);
				if (val != null && val instanceof String && ((String) val).endsWith(cmd)) return true;

			}
		}
		return false;
	}

	private boolean isUsedDP(String dp)
	{
		// Names shorter than 6 characters always count as used: "DP999" is kept, while "DP1000" is
		// checked.
		if (dp.length() < 6) return true;
		ConfigNode cfNode = configRoot.getConfig();
		for (int i = 0; i < DP_COMMANDS_PATH.length; i++)
		{
			cfNode = cfNode.getChild(DP_COMMANDS_PATH[i]);
		}
		int children = cfNode.getChildrenCount();
		for (int i = 0; i < children; i++)
		{
			ConfigNode tmp = cfNode.getChildAt(i);
			Object obj = tmp.getProperty('$' + dp);
			if (obj != null) return true;
		}
		return false;
	}

	/**
	 * Reads the static flag, so it is true while any scene is teaching in.
	 */
	public boolean isInTeachIn()
	{
		return inTeachinGlobal;
	}
	
	public void setInTeachin()
	{
		inTeachinGlobal = true;
		inTeachinLocal = true;
	}

	public void resetInTeachin()
	{
		inTeachinGlobal = false;
		inTeachinLocal = false;
	}

	public boolean isExistingScene()
	{
		return seqInfo != null;
	}

	public void setOldState(int oldState)
	{
		this.oldState = oldState;
	}

	public int getOldState()
	{
		return oldState;
	}

	public void setOldRemainingTime(String time)
	{
		oldRemainingTime = time;
	}

	public String getOldRemainingTime()
	{
		return oldRemainingTime;
	}

	public boolean isReleased()
	{
		Boolean res = (Boolean) getProperty("$RELEASED");
		// A missing $RELEASED counts as released.
		if (res == null || res.booleanValue()) return true;
		return false;
	}

	/**
	 * Attaches functions to address-bearing entries once; later calls return at once, and
	 * addresses still without a function are logged.
	 */
	public void functionsLoaded()
	{
		if (isFunctionsLoaded) return;
		isFunctionsLoaded = true;
		if (Logger.isDebugOn())
		{
			Logger.debug("set functions to the scene, sequence id: " + getSequenceId());
		}
		LoadFunctions loadFunctions = wrapper.getLoadFunctions();
		for (int i = 0; i < sceneCommands.size(); i++)
		{
			ScenesCommandInfo sci = (ScenesCommandInfo) sceneCommands.elementAt(i);
			if (sci.getKnxAddress() != null)
			{
				DPFunction f = loadFunctions.getFunction(sci.getKnxAddress());
				if (f != null)
				{
					sci.setFunction(f);
				}
				else
				{
					Logger.error("function is missing: " + sci.getKnxAddress());
				}
			}
		}
	}
}
