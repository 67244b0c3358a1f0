/*
 * Pairs a configuration type with an instance number, which the client interfaces use to name
 * applications and screens. No setter changes either field after construction.
 */
package com.zennotec.cp.sys.rm.client;

public class CPConfigurationObject {
	private String configType;

	private int instanceId;

	public CPConfigurationObject(String configType, int instanceId) {
		this.configType = configType;
		this.instanceId = instanceId;
	}

	public String getConfigType() {
		return this.configType;
	}

	public int getInstanceId() {
		return this.instanceId;
	}

	public void finalize() throws Throwable {

	}

	/**
	 * Returns a string representation
	 */
	public String toString() {
		// For type "scene" and id 3 this yields "configType=scene instanceId=3".
		return new StringBuffer().append("configType=").append(this.configType)
				.append(" instanceId=").append(this.instanceId).toString();
	}
}
