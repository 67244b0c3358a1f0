/*
 * Reports a scheme's name, status text, overflow count and active flag.
 */
package com.zennotec.cp.sys.automation.logic;

public interface LogicSchemeStatus {
	public String getName();
	public String getStatus();
	public int getOverflowNumber();
	public boolean isActive();
}
