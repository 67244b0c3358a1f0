/*
 * Common type for queued device events; each implementation reports one of these byte codes, 0 to
 * 4, from getType.
 */
package com.zennotec.cp.impl.app.mobile.event;

public interface MobileDeviceEvent {

	public static final byte GA_VALUE = 0;

	public static final byte PROJECT_IMPORT_STARTED = 1;

	public static final byte APP_CONFIG_CHANGED = 2;

	public static final byte USER_LANG_CHANGED = 3;

	public static final byte DEVICE_UNPAIRED = 4;

	public byte getType();

}
