package com.zennotec.cp.app.cscreens.data;

/**
 * A control on a page: the application it shows.
 */
public interface ControlInfo {

	public String getApplicationType();

	public int getInstanceId();
}
