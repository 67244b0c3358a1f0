/*
 * Loads the alarm control unit settings from a configuration node once in init and then serves
 * them through plain getters. Each value is read by one of the static typed helpers, which return
 * the given default when the property is absent. The exception is the delay at arm, which is read
 * through the wrapper cast to DefaultCPConfigurable, with the bounds 0 and 30 and the default 1
 * passed to getByte. init must run before the setters, because setPin, setSilentPin and
 * setRingtone persist through the wrapper it stores and only then update the in-memory field.
 */
package com.zennotec.cp.app.alarmcu;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.StringTokenizer;

public class AlarmCUConfig {

    private static final String RINGTONE_CONFIG_PROPERTY = "RINGTONE";

    /**
     * Single-node path given to saveConfigProperty and removeProperty, so every persisted change
     * lands under the CP-ALCU node.
     */
    private static final String [] CONFIG_TREE = new String [] {"CP-ALCU"};

    /**
     * Not read from a property: init derives it by counting the input child nodes.
     */
    private int sensorsCount;
    private byte armingType;
    private int pin;
    private int pinSilent;

    private String ringTone;
    private byte ringDuration;

    private byte timeAlarm;

    private byte doorsCount;
    private byte monitoringTime;
    private byte recoveryWaitTime;
    private byte delayAtArm;
    private byte delayAlarm;
    private boolean enableDPCircuit;
    private boolean armViaDP;
    private boolean armFlash;

    // override delete text externally
    private boolean delTxtExt = false;

    private ApplicationService wrapper;

    public void init(ConfigNode root, ApplicationService wrapper) {
        this.wrapper = wrapper;

        int childrenCount = root.getChildrenCount();
        // Reset before counting so that calling init again does not add to an earlier count. For
        // example, children INPUT1, INPUT2 and OUTPUT1 give 2.
        sensorsCount = 0;
        for (int i = 0; i < childrenCount; i++) {
            ConfigNode cfNode = root.getChildAt(i);
            if (cfNode.getName().startsWith("INPUT")) {
                sensorsCount++;
            }
        }

        // Byte fields are narrowed with byteValue, so a stored 300 would come back as 44 (300 -
        // 256).
        armingType = getByteProperty(root, "ARMING_TYPE", 1);

        pin = getIntProperty(root, "PIN", 0);
        pinSilent = getIntProperty(root, "PIN_SILENT", 0);
        ringTone = getStringProperty(root, "RINGTONE", "");
        ringDuration = getByteProperty(root, "RING_DURATION", 5);
        doorsCount = getByteProperty(root, "DOORS", 1);
        monitoringTime = getByteProperty(root, "MON_TIME", 10);
        enableDPCircuit = getBooleanProperty(root, "MES_CTS_EN", false);
        recoveryWaitTime = getByteProperty(root, "MON_TIME_RCY", 1);

        // Throws ClassCastException if the wrapper passed to init is not a DefaultCPConfigurable.
        delayAtArm =  ((DefaultCPConfigurable) wrapper).getByte("DELAY_ARM",
                                                            0, 30, (byte)1);

        delayAlarm = getByteProperty(root, "DELAY_ALARM", 1);
        timeAlarm = getByteProperty(root, "TIME_EXT_SIGNAL", 1);

        armViaDP = getBooleanProperty(root, "ARM_OBJ", false);
        armFlash = getBooleanProperty(root, "ARM_STAT_FLASH", false);

        // override delete text from display externally
        delTxtExt = getBooleanProperty(root, "DEL_TXT_EXT", false);
    }

    public int getSensorsCount() {
        return sensorsCount;
    }

    public static boolean getBooleanProperty(ConfigNode cn, String name,
                                             boolean defVal) {

        // A property stored with another type throws ClassCastException here instead of falling
        // back to defVal. The Number casts below behave the same way.
        Boolean tempBoolean = ((Boolean) cn.getProperty(name));
        return (tempBoolean != null)
            ? tempBoolean.booleanValue()
            : defVal;
    }

    public static int getIntProperty(ConfigNode cn, String name, int defVal) {

        Number tempInteger = (Number) cn.getProperty(name);
        return (tempInteger != null)
            ? tempInteger.intValue()
            : defVal;
    }

    /**
     * defVal is an int so callers can pass literals; it is cast to byte only when the property is
     * missing.
     */
    public static byte getByteProperty(ConfigNode cn, String name, int defVal) {

        Number tempInteger = (Number) cn.getProperty(name);
        return (tempInteger != null)
            ? tempInteger.byteValue()
            : (byte) defVal;
    }

    public static String getStringProperty(ConfigNode cn, String name,
                                           String defVal) {

        String tempString = (String) cn.getProperty(name);
        return (tempString != null)
            ? tempString
            : defVal;
    }

    /**
     * Parses a comma-separated list, so "3, 5,7" gives {3, 5, 7}. StringTokenizer skips empty
     * tokens, so "3,,5" gives {3, 5}. A non-numeric token throws NumberFormatException.
     */
    public static int[] getIntArray(ConfigNode cn, String name, int[] defVal) {
        String tempString = (String) cn.getProperty(name);
        if (tempString != null) {
            StringTokenizer tokenizer = new StringTokenizer(tempString, ",", false);
            int[] res = new int[tokenizer.countTokens()];
            int index = 0;
            while(tokenizer.hasMoreElements()) {
                res[index++] = Integer.parseInt(tokenizer.nextToken().trim());
             }
            return res;
        } else {
            return defVal;
        }
    }

    public int getMonitoringTime() {
        return monitoringTime;
    }

    /**
     * The value is saved through the wrapper before the field changes, so a save that throws
     * leaves the old PIN in memory.
     */
    public void setPin(int newPin) {
        wrapper.saveConfigProperty(CONFIG_TREE,
                                                         "PIN", new Integer(
                newPin));

        pin = newPin;
    }

    public void setSilentPin(int newPin) {
        wrapper.saveConfigProperty(CONFIG_TREE,
            "PIN_SILENT", new Integer(newPin));

        pinSilent = newPin;
    }

    public byte getDelayAtArmMinutes() {
        return delayAtArm;
    }

    public int getDelayAtArmMillis() {
        // falls back to 500 ms when no delay in minutes is configured
        int delayMillis = 500;
        // For example, 2 minutes gives 2 * 60 * 1000 = 120000 ms, while 0 gives the 500 ms
        // fallback.
        int delayMinutes = getDelayAtArmMinutes();
        if (delayMinutes != 0) {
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

    public boolean isDelTxtExt() {
        return delTxtExt;
    }

    /**
     * Passing null removes the stored property. The field then stays null until the next init,
     * which reads the "" default instead.
     */
    public void setRingtone(String ringtone) {
        ringTone = ringtone;
        if (ringtone == null) {
            ((DefaultCPConfigurable) wrapper).removeProperty(CONFIG_TREE, RINGTONE_CONFIG_PROPERTY);
        } else {
            wrapper.saveConfigProperty(CONFIG_TREE,
                                                             RINGTONE_CONFIG_PROPERTY, ringTone);
        }
    }
}
