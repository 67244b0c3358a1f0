/*
 * Holds a contact's name, dialable number and an optional number for display.
 */
package com.zennotec.cp.app.phone;

public class TelephoneAddress {
	private String name;
	private String number;
	private String displayNumber;

	public TelephoneAddress() {
	}
	
	public TelephoneAddress(String name, String number) {
		super();
		this.name = name;
		this.number = number;
	}

	public TelephoneAddress(String name, String number, String displayNumber) {
		this(name, number);
		this.displayNumber = displayNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	/**
	 * Prefers the name, then displayNumber, then number. For example, name null, displayNumber
	 * null and number "123" gives "123".
	 */
	public String getDisplayName() {
		String usedNumber = displayNumber != null ? displayNumber : number;
		return getName() != null ? getName() : usedNumber;
	}
	
	public String toString() {
		return "TelephoneAddress [name=" + getName() + ", number=" + number
				+ ", displayNumber=" + displayNumber + "]";
	}
}
