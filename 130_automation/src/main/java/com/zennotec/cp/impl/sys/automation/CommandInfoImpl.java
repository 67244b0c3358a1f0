/*
 * Holds the type, id, delay and timing of one command in a sequence as a plain mutable value
 * object. The start time is stamped from the wall clock at construction and has no setter, while
 * the caller sets the execution time. toString renders the start time as a Date.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;

import java.util.Date;

public class CommandInfoImpl implements CommandInfo 
{
    private String commandType;
    private String commandId;
    private long delay;
    /**
     * Milliseconds since the epoch, taken once in the constructor.
     */
    private long startTime;
    private long executionTime;

    public CommandInfoImpl()
    {
        this.startTime = System.currentTimeMillis();
    }
    
    public String getId() {
        return this.commandId;
    }

    public String getType() {
        return this.commandType;
    }

    public long getDelay() {
        return this.delay;
    }

    public void setId(String id) {
        this.commandId = id;
    }
    
    public void setType(String type) {
        this.commandType = type;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
    
	public long getStartTime() {
		return this.startTime;
	}
	
	public long getExecutionTime() {
		return this.executionTime;
	}
	
	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String toString()
	{
		return "[cT="+this.commandType+", cId="+this.commandId+", d="+this.delay+", st="+new Date(this.startTime)+"]"; 
	}
}
