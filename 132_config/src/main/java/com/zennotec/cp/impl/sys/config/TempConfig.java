package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Holds one parsed configuration until it is applied. The natural order depends on orderIndex
 * alone and is not consistent with equals.
 */
public class TempConfig implements Comparable {

	/**
	 * The config node that is used when creating a configuration.
	 */
	private ConfigNode configNode;
	/**
	 * The instance type of the configuration.
	 */
	private int instanceType;

	/**
	 * The application type.
	 */
	private String appType;

	/**
	 * The instance ID; -1 unless the configuration belongs to a multiple
	 * instance application.
	 */
	private int instanceId;

	/**
	 * The order index defines the order of the created configuration.
	 */
	int orderIndex;

    public TempConfig(ConfigNode configNode, int instanceType, String appType, int instanceId) {
        this.configNode = configNode;
        this.instanceType = instanceType;
        this.appType = appType;
        this.instanceId = instanceId;
        // 1000 is the default rank, placed between the fixed early types (1 to 5) and CP-LOGIC
        // (10000).
        this.orderIndex = 1000;
    }
	
	/**
	 * Sets the order index. This is used for sorting.
	 * @param orderIndex the orderIndex to set
	 */
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex; 
	}
	
	/**
	 * Returns the application type.
	 * @return the appType
	 */
	public String getAppType() {
		return appType;
	}
	/**
	 * Returns the configuration node.
	 * @return the configuration node.
	 */
	public ConfigNode getConfigNode() {
		return configNode;
	}
	/**
	 * Returns the instance id
	 * @return the instanceId
	 */
	public int getInstanceId() {
		return instanceId;
	}
	/**
	 * Returns the instance type.
	 * @return the instanceType
	 */
	public int getInstanceType() {
		return instanceType;
	}
	
	/**
	 * Returns the application type and instance id.
	 * @return Human-friendly output.
	 */
	public String toString() {
		return appType  + " " +instanceId;
	}

	/**
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(Object other) {
		// A non-TempConfig compares as equal rather than throwing ClassCastException.
		if(other instanceof TempConfig == false) {
			return 0;
		}
		// Explicit comparisons are used instead of subtraction, so extreme index values cannot
		// overflow.
		if(orderIndex == ((TempConfig)other).orderIndex) {
			return 0;
		} else if(orderIndex > ((TempConfig)other).orderIndex) {
			return 1;
		} else {
			return -1;
		}
	}
}
