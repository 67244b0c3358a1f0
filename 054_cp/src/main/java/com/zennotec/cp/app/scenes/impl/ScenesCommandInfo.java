/*
 * Wraps a CommandInfo for the scene editor. Type, id, start time and delay go straight to the
 * wrapped object, while this class keeps its own display name, value, group address and released
 * flag. An entry comes either from a data point function, whose name and released state are then
 * taken via setFunction, or from a sequence, which carries a name but no value or address.
 */
package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.sys.dpe.DPFunction;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;

public class ScenesCommandInfo implements CommandInfo {
	CommandInfo cmdInfo;
	String displayName;
	Object value;
	DPFunction function;
	String knxAddress;
	boolean released;
	ScenesCommandInfo (String name, CommandInfo ci, Object value, String knxAddress, boolean released) {
		this.cmdInfo = ci;
		this.displayName = name;
		this.knxAddress = knxAddress;
		this.value = value;
		this.released = released;
		
	}
	/**
	 * With a function, the released flag and the name are copied from it. A null function, or a
	 * function without a name, leaves the name as "CMD " plus the address, e.g. "CMD 1/2/3". Call
	 * it after construction, since it overwrites the constructor's name and, for a non-null
	 * function, its released flag.
	 */
	public void setFunction (DPFunction function) {
		this.function = function;
		if (this.function != null) {
			this.released = this.function.isReleased();
			this.displayName = this.function.getName();
		} else {
			this.displayName = "CMD " + knxAddress;
		}
		if (this.displayName == null) {
			this.displayName = "CMD " + knxAddress;
		}
		
	}
	/** 
	 * @see com.zalnoren.mbs.service.automation.command.sequence.CommandInfo#getType()
	 */
	public String getType() {
		return cmdInfo.getType();
	}
	
	/** 
	 * @see com.zalnoren.mbs.service.automation.command.sequence.CommandInfo#getId()
	 */
	public String getId() {
		return cmdInfo.getId();
	}

    /** 
     * @see com.zalnoren.mbs.service.automation.command.sequence.CommandInfo#getStartTime()
     */
    public long getStartTime() {
        return cmdInfo.getStartTime();
    }
        
    /** 
	 * @see com.zalnoren.mbs.service.automation.command.sequence.CommandInfo#getDelay()
	 */
	public long getDelay() {
		return cmdInfo.getDelay();
	}

	/** 
	 * @see com.zalnoren.mbs.service.automation.command.sequence.CommandInfo#setDelay(long)
	 */
	public void setDelay(long millis) {
		cmdInfo.setDelay(millis);
	}
	
	public String getDisplayName () {
		return displayName;
	}
	
	public Object getValue () {
		return value;
	}
	public void setValue (Object val) {
		value = val;
	}	
	
	public DPFunction getDPFunction () {
		return function;
	}

	public String getKnxAddress () {
		return knxAddress;
	}
	public boolean isReleased () {
		return this.released;
	}
	public void setReleased (boolean released) {
		this.released = released;
	}
	
	public String toString () {
		String s = "SceneCommand@"+Integer.toHexString(hashCode());
		s += ", released:" + released;
		s += ", ga:" + knxAddress;
		s += ", value:" + value;
		s += ", name:" + displayName;
		return s;
	}
}
