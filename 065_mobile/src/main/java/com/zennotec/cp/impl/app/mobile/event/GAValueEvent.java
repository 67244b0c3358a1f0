package com.zennotec.cp.impl.app.mobile.event;

/**
 * A new value of a group address, for the paired devices' event channel.
 */
public class GAValueEvent implements MobileDeviceEvent {

	private String address;

	private byte[] data;

	/**
	 * The array is stored as given, not copied.
	 */
	public GAValueEvent(String address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the held array itself, so changes by one reader show through to every other.
	 */
	public byte[] getData() {
		return data;
	}

	public byte getType() {
		return GA_VALUE;
	}

}
