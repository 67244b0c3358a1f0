package com.zennotec.cp.app.cscreens.data;

/**
 * A control frame on a page: its application type and instance id.
 */
public class ControlInfo {

	/**
	 * Both fields are final, so a ControlInfo never changes after construction.
	 */
	private final String applicationType;
	private final int instanceId;

	public ControlInfo(String applicationType, int instanceId) {
		this.applicationType = applicationType;
		this.instanceId = instanceId;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public int getInstanceId() {
		return instanceId;
	}
}
