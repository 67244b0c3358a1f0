package com.zennotec.cp.app.logic.data;

/**
 * Immutable display row of a scheme's statistics: the label and the value, already formatted.
 */
public class StatisticPair {

	/**
	 * Set only in the constructor; there are no setters.
	 */
	private String name;

	private String value;

	public StatisticPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
