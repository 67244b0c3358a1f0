/*
 * Wraps a LogicScheme for display. Name, status text, overflow count and active flag are read
 * again from the scheme's status on every call. Gate enumerations and statistics are passed
 * straight through from the wrapped scheme, and setActive writes back to it.
 */
package com.zennotec.cp.app.logic.data;

import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatistics;

import java.util.Enumeration;

public class Scheme {

	private final LogicScheme scheme;
	
	public Scheme(LogicScheme scheme) {
		this.scheme = scheme;
	}
	
	public String getStatus() {
		return scheme.getStatus().getStatus();
	}
	
	public String getName() {
		return scheme.getStatus().getName();
	}
	
	public int getOverflows() {
		return scheme.getStatus().getOverflowNumber();
	}
	
	public boolean isActive() {
		return scheme.getStatus().isActive();
	}
	
	public void setActive(boolean isActive) {
		this.scheme.setActive(isActive);
	}
	
	public Enumeration getInputGates() {
		return scheme.getInputGates();
	}
	
	public Enumeration getOutputGates() {
		return scheme.getOutputGates();
	}
	
	public LogicSchemeStatistics getStatistics() {
		return scheme.getStatistics();
	}
}
