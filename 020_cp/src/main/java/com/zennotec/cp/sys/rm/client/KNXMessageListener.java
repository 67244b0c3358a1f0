package com.zennotec.cp.sys.rm.client;

/**
 * An observer interface, implemented by classes willing to listen for KNX
 * messages for a specified group address if such is set.
 */
public interface KNXMessageListener {
	/**
	 * This method is invoked from the server code
	 * 
	 * @param message
	 */
	public void messageArrived(KNXMessage message);
}
