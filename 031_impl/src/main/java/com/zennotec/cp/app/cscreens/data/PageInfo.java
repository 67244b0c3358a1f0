package com.zennotec.cp.app.cscreens.data;

/**
 * A page of a control screen; its type is the name of its configuration kind (STANDARD, SWAP,
 * ROOM, PLAN).
 */
public class PageInfo {

	private final String type;

	/**
	 * The type is not checked; null is kept as given.
	 */
	public PageInfo(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
