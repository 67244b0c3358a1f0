/*
 * Holds one gate row: a name plus an external and an internal value, all strings set in the
 * constructor and exposed only through getters.
 */
package com.zennotec.cp.app.logic.data;

public class Gate {

	private String name;

	private String externalValue;

	private String internalValue;
	
	public Gate(String name, String externalValue, String internalValue) {
		this.name = name;
		this.externalValue = externalValue;
		this.internalValue = internalValue;
	}

	public String getName() {
		return name;
	}

	public String getExternalValue() {
		return externalValue;
	}

	public String getInternalValue() {
		return internalValue;
	}
}
