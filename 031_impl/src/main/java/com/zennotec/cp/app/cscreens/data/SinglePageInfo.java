/*
 * A page type with its control frames, kept as given; getControls returns that same array, not a
 * copy.
 */
package com.zennotec.cp.app.cscreens.data;

/**
 * A page holding control frames.
 */
public class SinglePageInfo extends PageInfo {

	private final ControlInfo[] controls;

	public SinglePageInfo(String type, ControlInfo[] controls) {
		super(type);
		this.controls = controls;
	}

	public ControlInfo[] getControls() {
		return controls;
	}
}
