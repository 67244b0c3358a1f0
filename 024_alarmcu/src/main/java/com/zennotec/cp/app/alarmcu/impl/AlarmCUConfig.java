/*
 * Reads the alarm unit settings from a configuration node once, in init, and keeps them in fields
 * for the getters. Sensors are counted from child nodes, and every property falls back to a
 * default when it is missing. The static helpers cast a node property to Boolean, Number or String
 * and return the caller's default when it is null. The wrapper passed to init is kept so that the
 * PIN setters can save new values, which means init must run before either setter.
 */
package com.zennotec.cp.app.alarmcu.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.StringTokenizer;

/**
 * This class saves the configuration from the config XML structure. All the
 * getter methods, for the public properties of this class, uses it.
 */
public class AlarmCUConfig {

	private int sensorsCount;

	private byte monitoringTime;

	private byte recoveryWaitTime;

	private byte delayAtArm;

	private byte delayAlarm;

	private byte doorsCount;

	private boolean armViaDP;

	private boolean armFlash;

	private boolean enableDPCircuit;

	private byte timeAlarm;

	private String ringTone;

	private byte ringDuration;

	private byte ringVolume;

	private int pin;

	private int pinSilent;

	private byte armingType;

	private boolean delTxtExt = false;

	private ApplicationWrapper wrapper;

	public void init(ConfigNode root, ApplicationWrapper wrapper) {
		this.wrapper = wrapper;

		int childrenCount = root.getChildrenCount();

		sensorsCount = 0;

		// Counts only children whose name starts with INPUT, so children INPUT1, INPUT2 and
		// OUTPUT1 give two sensors.
		for (int i = 0; i < childrenCount; i++) {
			ConfigNode cfNode = root.getChildAt(i);
			if (cfNode.getName().startsWith("INPUT")) {
				sensorsCount++;
			}
		}

		armingType = getByteProperty(root, "ARMING_TYPE", 1); 
		pin = getIntProperty(root, "PIN", 0); 
		pinSilent = getIntProperty(root, "PIN_SILENT", 0); 

		ringTone = getStringProperty(root, "RINGTONE", ""); 
		ringDuration = getByteProperty(root, "RING_DURATION", 0x05);
		ringVolume = getByteProperty(root, "DEFAULT_VOL_ACU", 0x32);

		doorsCount = getByteProperty(root, "DOORS", 0x01);
		monitoringTime = getByteProperty(root, "MON_TIME", 0x0A);
		enableDPCircuit = getBooleanProperty(root, "MES_CTS_EN", false);
		recoveryWaitTime = getByteProperty(root, "MON_TIME_RCY", 0x01);
		
		// This value is read through the wrapper rather than the node, so the wrapper must be a
		// KApplication or the cast throws ClassCastException.
		delayAtArm = ((KApplication)wrapper).getByte("DELAY_ARM", 0, 30,(byte)0x01);
		
		delayAlarm = getByteProperty(root, "DELAY_ALARM", 0x01);
		timeAlarm = getByteProperty(root, "TIME_EXT_SIGNAL", 0x01);
		armViaDP = getBooleanProperty(root, "ARM_OBJ", false);
		armFlash = getBooleanProperty(root, "ARM_STAT_FLASH", false);
		delTxtExt = getBooleanProperty(root, "DEL_TXT_EXT", false);

	}

	public int getSensorsCount() {
		return sensorsCount;
	}

	public static boolean getBooleanProperty(ConfigNode cn, String name, boolean defVal) {
		// A property stored under this name with a different type makes the cast throw
		// ClassCastException rather than return the default.
		Boolean tempBoolean = (Boolean) cn.getProperty(name);
		return tempBoolean != null ? tempBoolean.booleanValue() : defVal;
	}

	public static int getIntProperty(ConfigNode cn, String name, int defVal) {
		Number tempInteger = (Number) cn.getProperty(name);
		return tempInteger != null ? tempInteger.intValue() : defVal;
	}

	/**
	 * byteValue keeps only the low eight bits, so a stored 300 becomes 44.
	 */
	public static byte getByteProperty(ConfigNode cn, String name, int defVal) {
		Number tempInteger = (Number) cn.getProperty(name);
		return tempInteger != null ? tempInteger.byteValue() : (byte) defVal;
	}

	public static String getStringProperty(ConfigNode cn, String name, String defVal) {
		String tempString = (String) cn.getProperty(name);
		return tempString != null ? tempString : defVal;
	}

	/**
	 * Splits a comma-separated value and trims each token, so "1, 2,3" gives {1, 2, 3}. An empty
	 * string gives an empty array, and a non-numeric token throws NumberFormatException.
	 */
	public static int[] getIntArray(ConfigNode cn, String name, int[] defVal) {
		String tempString = (String) cn.getProperty(name);
		if (tempString != null) {
			StringTokenizer tokenizer = new StringTokenizer(tempString, ",", false);
			int[] res = new int[tokenizer.countTokens()];
			int index = 0;
			while (tokenizer.hasMoreElements()) {
				res[index++] = Integer.parseInt(((String) tokenizer.nextToken()).trim());
			}
			return res;
		} else {
			return defVal;
		}
	}

	public int getMonitoringTime() {
		return monitoringTime;
	}

	public void setPin(int newPin) {
		// The value is saved under the first application type before the field is updated, so if
		// saving throws, the in-memory PIN keeps its old value.
		wrapper.saveConfigProperty(new String[] { Activator.APP_TYPES[0] }, "PIN", new Integer(newPin));
		this.pin = newPin;
	}

	public void setSilentPin(int newPin) {
		wrapper.saveConfigProperty(new String[] { Activator.APP_TYPES[0] }, "PIN_SILENT", new Integer(newPin));
		this.pinSilent = newPin;
	}

	public byte getDelayAtArmMinutes() {
		return delayAtArm;
	}

	public int getDelayAtArmMillis() {
		// half a second when no arming delay is configured
		int delayMillis = 500;
		int delayMinutes = getDelayAtArmMinutes();
		if (delayMinutes != 0) {
			// Converts minutes to milliseconds, so 5 gives 300000. The largest byte, 127, gives
			// 7620000, which still fits in an int.
			delayMillis = delayMinutes * 60 * 1000;
		}
		return delayMillis;
	}

	public int getPin() {
		return pin;
	}

	public int getSilentPin() {
		return pinSilent;
	}

	public byte getRecoveryWaitTime() {
		return recoveryWaitTime;
	}

	public byte getDelayAlarm() {
		return delayAlarm;
	}

	public byte getDoorsCount() {
		return doorsCount;
	}

	public boolean isArmViaDP() {
		return armViaDP;
	}

	public boolean isArmFlash() {
		return armFlash;
	}

	public boolean isEnableDPCircuit() {
		return enableDPCircuit;
	}

	public byte getTimeAlarm() {
		return timeAlarm;
	}

	public String getRingTone() {
		return ringTone;
	}

	public byte getRingDuration() {
		return ringDuration;
	}

	public byte getRingVolume() {
		return ringVolume;
	}

	public boolean isDelTxtExt() {
		return delTxtExt;
	}

}
