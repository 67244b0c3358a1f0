/*
 * Reports counters and times for one logic scheme: function, execution and overflow counts, start
 * and last times, plus a reset.
 */
package com.zennotec.cp.sys.automation.logic;

import com.zennotec.cp.sys.automation.Time;

public interface LogicSchemeStatistics {
	public String getName();
	public int getFunctionNumber();
	public int getExecutionNumber();
	public int getOverflowNumber();
	public Time getStartTime();
	public Time getLastExecutionTime();
	public Time getLastOverflowTime();
	public void ResetStatistics();
	public int getQueueOverflowNumber();
}
