package com.zennotec.cp.app.scenes;

import com.zennotec.cp.sys.dpe.DPFunction;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;

/**
 * Class used to represent the scenes commands. 
 * It extends the automation {@link CommandInfo} that is 
 * the backend representation of the scene command.
 * 
 */
public class ScenesCommandInfo implements CommandInfo {

	private CommandInfo cmdInfo;
	
	/**
	 * Cached command name.
	 * 
	 * @see #getDisplayName()
	 */
	private String displayName;
	
	/**
	 * Value for scene/sequence/command/step/delay
	 * 
	 * @see #getValue()
	 */
	private Object value;
	
	/**
	 * The datapoint function - needed to send request with the function's id
	 * 
	 * @see #getDPFunction()
	 */
	private DPFunction function;

	/**
	 * group address
	 * 
	 * @see #getKnxAddress()
	 */
	private String knxAddress;
	
	/**
	 * group address used to "teaching-in" automation commands.
	 * This address may be status address of the actuator or some null address.
	 * 
	 * @see #getTeachinAddress()
	 */
	private String feedbackAddress;
	
	
	/**
	 * true if the command is released
	 * 
	 * @see #isReleased()
	 */
	private boolean released;
	
	/**
	 * Creates scenes command. This includes:
	 * <ul>
	 * <li>the group address of the command datapoint</li>
	 * <li>the value of the command (for set kind of command can be null)</li>
	 * <li>the <code>CommandInfo</code> representing scene/sequence/command
	 * /delay/step automation commands</li>
	 * </ul>
	 * 
	 * @param name the display name
	 * @param cmdInfo the command info
	 * @param value the value of the command
	 * @param knxAddress the group address of the command
	 * @param released is released
	 */
	public ScenesCommandInfo(String name, CommandInfo cmdInfo,
	                         Object value, String knxAddress, boolean released) {
		// Delegates with no feedback address, so getTeachinAddress falls back to the group
		// address.
		this(name, cmdInfo, value, knxAddress, null, released);
	}
	
	/**
	 * Creates scenes command. This includes:
	 * <ul>
	 * <li>the group address of the command datapoint</li>
	 * <li>the value of the command (for set kind of command can be null)</li>
	 * <li>the <code>CommandInfo</code> representing scene/sequence/command
	 * /delay/step automation commands</li>
	 * <li>the feedback address that will be used for "teaching-in".</li>
	 * </ul>
	 * 
	 * The feedback address can be null, but it is recommended to have it non
	 * null when writing to non actuators (which are non sending feedback 
	 * about their status).
	 * 
	 * @param name the display name
	 * @param cmdInfo the command info
	 * @param value the value of the command
	 * @param knxAddress the group address of the command
	 * @param feedbackAddress the feedback group address of the command, 
	 * 		used for teach-in. 
	 * @param released is released
	 */
	public ScenesCommandInfo(String name, CommandInfo cmdInfo, 
	                     Object value, String knxAddress, String feedbackAddress,
	                     boolean released) {
		this.cmdInfo = cmdInfo;
		this.displayName = name;
		this.knxAddress = knxAddress;
		this.feedbackAddress = feedbackAddress;
		this.value = value;
		this.released = released;
	}
	
	/**
	 * Sets the function in the command.
	 * 
	 * @param function the DP function
	 */
	public void setFunction(DPFunction function) {
		// A non-null function overrides the released flag passed to the constructor and replaces
		// the display name.
		this.function = function;
		if (function != null) {
			this.released = function.isReleased();
			this.displayName = function.getName();
		} else {
			this.displayName = "CMD " + knxAddress;
		}
		// Covers a function whose name is null, so the display name is never left null after this
		// call, e.g. "CMD 1/2/3" for address 1/2/3.
		if (this.displayName == null) {
			this.displayName = "CMD " + knxAddress;
		}
	}

	/**
	 * @return type of the command
	 * 
	 * @see CommandInfo#getType()
	 */
	public String getType() {
		// Getters below delegate to the wrapped command info, so a null cmdInfo makes them throw
		// NullPointerException.
		return cmdInfo.getType();
	}

	/**
	 * @return command's id
	 * 
	 * @see CommandInfo#getId()
	 */
	public String getId() {
		return cmdInfo.getId();
	}

	/**
	 * @return start time
	 * 
	 * @see CommandInfo#getStartTime()
	 */
	public long getStartTime() {
		return cmdInfo.getStartTime();
	}

	/**
	 * @return delay time
	 * 
	 * @see CommandInfo#getDelay()
	 */
	public long getDelay() {
		return cmdInfo.getDelay();
	}
	
	/**
	 * Sets the command delay
	 * 
	 * @param delay the delay value
	 * @see CommandInfo#setDelay(long)
	 */
	public void setDelay(long delay) {
		cmdInfo.setDelay(delay);
	}
	
	/**
	 * Returns the full display name for the command.
	 * <p>
	 * Note:the name is cached in this instance. 
	 * 
	 * @return the full display name.
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	
	/**
	 * @return the value to be send
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * Sets the value of command.
	 * 
	 * @param obj value to be send
	 */
	public void setValue(Object obj) {
		this.value = obj;  
	}
	
	
	/**
	 * Returns the structure for the group address.
	 * 
	 * @return the dp function structure.
	 */
	public DPFunction getDPFunction() {
		return function;
	}
	
	/**
	 * Returns the group address of the command.
	 * 
	 * @return the group address for the command.
	 */
	public String getKnxAddress() {
		return knxAddress;
	}
	
	/**
	 * Returns the feedback address if one is set, otherwise the group address
	 * of the command.
	 * <p>
	 * Note: it should be in some cases used for teach-in of scenes.
	 * </p>
	 * 
	 * @return the address to be used in teach-in
	 */
	public String getTeachinAddress() {
		// Feedback address wins when set; otherwise teach-in uses the command's own group address.
		return feedbackAddress == null ? knxAddress : feedbackAddress;
	}
	
	/**
	 * Returns true if the command is for a released function.
	 * 
	 * @return true if the command is for a released function
	 */
	public boolean isReleased() {
		return released;
	}
	
	
	/**
	 * Sets the command released.
	 * 
	 * @param released the released state
	 */
	public void setReleased(boolean released) {
		this.released = released;
	}
	
	/**
	 * Dump all variables to string
	 */
	public String toString() {
		// Identity hash only tells instances apart in logs; the wrapped command info is left out.
		String str = "SceneCommand@" + Integer.toHexString(hashCode());
		str += ", released:" + released;
		str += ", ga:" + knxAddress;
		str += ", value:" + value;
		str += ", name:" + displayName;
		
		return str;
	}
}
