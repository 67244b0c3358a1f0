/*
 * Callback receiving a group value's address, type, raw bytes, priority and sender.
 */
package com.zennotec.cp.sys.dpe;

public interface DPProtocolListener {

	public void handleGroupValue(String address, String functionType,
			byte[] data, int priority, Object sender, Object senderInfo);
}
