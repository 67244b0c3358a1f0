/*
 * Fixed identity of the firmware update control unit, published as registration properties, plus
 * the name of its single action.
 */
package com.zennotec.cp.impl.mprm.update.agent;

public interface FirmwareUpdateConstants {

    public static final String COMPONENT_TYPE = "osgi.firmware.update";
    public static final String COMPONENT_ID = "FirmwareUpdate";
    public static final String COMPONENT_VERSION = "1.0.1";
    
    public static final String COMPONENT_ACTION_UPDATE_FIRMWARE = "update.firmware";
}
