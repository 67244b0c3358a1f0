/*
 * Event without data whose type code is DEVICE_UNPAIRED.
 */
package com.zennotec.cp.impl.app.mobile.event;

public class DeviceUnpairedEvent implements MobileDeviceEvent {

	public byte getType() {
		return DEVICE_UNPAIRED;
	}

}
