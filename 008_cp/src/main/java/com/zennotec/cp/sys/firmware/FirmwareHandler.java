package com.zennotec.cp.sys.firmware;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

public interface FirmwareHandler {

    /**
     * Event topics use slash-separated names; the values must match those the publisher sends.
     */
    public static final String USB_PLUGGED = "com/zennotec/fwh/usb-plugged";

    public static final String USB_UNPLUGGED = "com/zennotec/fwh/usb-unplugged";

    public static final String SD_PLUGGED = "com/zennotec/fwh/sdcard-plugged";

    public static final String SD_UNPLUGGED = "com/zennotec/fwh/sdcard-unplugged";
    
    public static final String UNKNOWN_PLUGGED = "com/zennotec/fwh/unknown-plugged";

    public static final String LAN_IFACE_UP = "com/zennotec/fwh/lan-up";

    public static final String LAN_IFACE_DOWN = "com/zennotec/fwh/lan-down";

    public static final String WLAN_IFACE_UP = "com/zennotec/fwh/wlan-up";

    public static final String WLAN_IFACE_DOWN = "com/zennotec/fwh/wlan-down";

    public static final String DHCP_START = "com/zennotec/fwh/dhcp-start";
    
    public static final String DHCP_FAIL = "com/zennotec/fwh/dhcp-fail";
    
    public static final String VNC_CONNECTED = "com/zennotec/vnc/login";

    public static final String VNC_CANCEL = "com/zennotec/vnc/cancel";

    public static final String VNC_DISCONNECTED = "com/zennotec/vnc/logout";

    /**
     * The names below are property keys, not event topics; each constant holds its key string.
     */
    public static final String MPLAYER_EVENT = "com/zennotec/fwh/mplayer";

    /**
     * Percentage of free flash memory, represented in the dynamic.free.space.perc
     * property.
     */
    public static final String DYNAMIC_FREE_SPACE = "dynamic.free.space.perc";

    /**
     * State of the flash card, represented in the flash.card.state property.
     */
    public static final String FLASH_CARD_STATE = "flash.card.state";

    /**
     * Current state of the available network, represented in the network.state property.
     */
    public static final String NETWORK_STATE = "network.state";

    /**
     * Current KNX state code, represented in the knx.state property.
     */
    public static final String KNX_STATE = "knx.state";

    /**
     * Free space in KB, represented in the dynamic.free.space.kb property.
     */
    public static final String DYNAMIC_FREE_KB = "dynamic.free.space.kb";

    /**
     * Event topic sent before a reboot for memory corruption.
     */
    public static final String MEM_CORRUPTION_REBOOT = "com/zennotec/fwh/mem-corruption-reboot";
    
    /**
     * The int result is a status code whose meaning the implementation defines.
     */
    int updateOSImage(String filename);

    String getOSImageVersion(String filename);
    
    /**
     * updateAtmel also returns an int status and can throw an IOException.
     */
    int updateAtmel(String filename) throws IOException;

    void setApplicationUpdateSuccessful() throws IOException;

    void setSSHActive(boolean active) throws IOException;

    void reboot();

    long getDynamicFreeSpace();
    
    long getRamFree();
    
    int getCPUUsage();
    
    Dictionary getCurrentSystemInfo();

    Properties getCurrentNetworkInfo();

    FSMountManager getFSMountManager();

    /**
     * Adjust the system time to the given date and time.
     */
    void adjustSystemTime(int year, int month, int date, int hour, int minute, int second);

    CalibrationManager getCalibrationManager();

    String getCurrentMACAddress();

    void forceMaintenanceMode();
    
    void syncFS();
    
    long getNTPServerTime(String serverAddress) throws Exception;

    boolean checkNetworkState();

    boolean checkNetworkCable();

    /**
     * Recover the storage media device such as: Enable-Disable-Enable stick
     * @throws IOException in case of any error.
     */
    void recoverStorageMediaDevice() throws IOException;
 
    String scaleImage(String filename, int newWidth, int newHeight) throws IOException;

    String scaleImage(String filename, int newWidth, int newHeight,
            ImageScalingStrategy strategy) throws IOException;



    /**
     * Provide the service to retrieve the external IP address (over the internet)
     * 
     * @param url
     * @param timeout
     */
    int[] returnExternalIPAddress(String url, int timeout) throws IOException;

    boolean fileExists(String filename);

    void checkRAMFragmentation();

}
