/*
 * Defines a logic scheme: functions are added and grouped by level, values are fed into gates, and
 * evaluate runs the scheme, after which outputs are read by gate and output id.
 */
package com.zennotec.cp.sys.automation.logic;

import java.util.Enumeration;

/**
 * Represents the implementation of the logic schema.
 *
 */
public interface LogicScheme {
	/**
	 * Status texts for a scheme; compare them with equals.
	 */
	public static final String IDLE = "idle";
	public static final String BUSY = "busy";
	public static final String STOPPED = "stopped";
	
	
	public void addValue(String gate,Object val);
	public void addFunction(Function gate);
	public Function getFunction(String id);
	public Function[] getFunctions(int level);
	public int getLevelsCount();
	public Object getValue(String gate,String outputId);
	public boolean evaluate();
	
	public void setActive(boolean active);
	
	public LogicSchemeStatus getStatus();
	
	public LogicSchemeStatistics getStatistics();
	
	public Enumeration getInputGates();
	public Enumeration getOutputGates();
}
