package com.zennotec.cp.app.cscreens.data;

/**
 * A page holding controls.
 */
public interface SinglePageInfo extends PageInfo {

	public ControlInfo[] getControls();
}
