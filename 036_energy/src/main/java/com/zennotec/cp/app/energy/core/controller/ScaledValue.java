/*
 * Holds a number scaled by a power of ten, together with an integer unit code and an invalid flag.
 */
package com.zennotec.cp.app.energy.core.controller;

public class ScaledValue {

	private double value;
	private int unit;
	private boolean invalid = false;
	
	/**
	 * A scaler of "-" or "" counts as 0. Raw value 12345 with scaler "-2" gives 123.45, with
	 * floating-point rounding. A unit of "-" or "" becomes -1, and any other non-numeric text
	 * throws NumberFormatException.
	 */
	public ScaledValue(long value, String scaler, String unit) {
		if (scaler.equalsIgnoreCase("-") || (scaler.equalsIgnoreCase(""))) {
			scaler = "0";
		}
		
		this.value = value * Math.pow(10,new Integer(scaler).intValue());
		
		if (unit.equalsIgnoreCase("-") || (unit.equalsIgnoreCase(""))) {
			this.unit = -1;
		} else {
			this.unit = new Integer(unit).intValue();
		}
	}
	
	public ScaledValue(double value, int unit) {
		this.value = value;
		this.unit = unit;
	}
	
	public double getValue() {
		return value;
	}
	
	public int getUnit() {
		return unit;
	}
	
	public void setInvalid() {
		this.invalid = true;
	}
	
	public boolean isInvalid() {
		return this.invalid;
	}
	
	/**
	 * Value 0 and unit -1, flagged invalid.
	 */
	public static ScaledValue getInvalidValue() {
		ScaledValue returnee = new ScaledValue(0d,-1);
		returnee.setInvalid();
		return returnee;
	}
}
