package com.zennotec.cp.app.deviceinfo;

import java.util.Dictionary;

/**
 * Contract for one application type; keys below name dictionary entries, and an entry whose value
 * is unavailable is left out rather than stored as null.
 */
public interface DeviceInfo
{
    public static final String TYPE = "CP-DEVICE-INFO";

    // Customer information
    public static final String CUSTOMER_NAME          = "CUSTOMER_NAME";          // java.lang.String
    public static final String CUSTOMER_STREET        = "CUSTOMER_STREET";        // java.lang.String
    public static final String CUSTOMER_STREET_NUMBER = "CUSTOMER_STREET_NUMBER"; // java.lang.String
    public static final String CUSTOMER_CITY          = "CUSTOMER_CITY";          // java.lang.String
    public static final String CUSTOMER_POST_CODE     = "CUSTOMER_POST_CODE";     // java.lang.String
    public static final String CUSTOMER_TELEPHONE     = "CUSTOMER_TELEPHONE";     // java.lang.String
    public static final String CUSTOMER_FAX           = "CUSTOMER_FAX";           // java.lang.String

    // Versions
    public static final String SERIAL_NUMBER    = "SERIAL_NUMBER";    // java.lang.String
    public static final String FIRMWARE_VERSION = "FIRMWARE_VERSION"; // java.lang.String
    public static final String ATMEL_NUMBER     = "ATMEL_NUMBER";     // java.lang.String

    // Settings
    public static final String FRIENDLY_NAME = "FRIENDLY_NAME"; // java.lang.String

    // System information
    public static final String FREE_SPACE    = "FREE_SPACE";    // java.lang.Integer (0..100)
    /**
     * Also true when the free space value is missing, so an unknown level reads as low.
     */
    public static final String LOW_SPACE     = "LOW_SPACE";     // java.lang.Boolean == (FREE_SPACE < 5)
    /**
     * Also true when the flash card state is missing.
     */
    public static final String BAD_SECTORS   = "BAD_SECTORS";   // java.lang.Boolean == (flash card state < 80)
    /**
     * Also true when the network state is missing; KNX_STATE instead falls back to false.
     */
    public static final String NO_NETWORK    = "NO_NETWORK";    // java.lang.Boolean == no network connection
    public static final String KNX_STATE     = "KNX_STATE";     // java.lang.Boolean == KNX Bus connected
    public static final String IP_ADDRESS    = "IP_ADDRESS";    // java.lang.String "xxx.xxx.xxx.xxx"
    public static final String MAC_ADDRESS   = "MAC_ADDRESS";   // java.lang.String "xx:xx:xx:xx:xx:xx"
    public static final String KNX_ADDRESS   = "KNX_ADDRESS";   // java.lang.String "x.x.x"
    /**
     * Derived from the raw link quality, e.g. "35/70" gives round(35/70*5) = 3; left out if it
     * cannot be parsed.
     */
    public static final String WLAN_QUALITY  = "WLAN_QUALITY";  // java.lang.Integer (0..5)
    
    // Hot Keys
    public static final String HKEYS = "HKEYS";

    /**
     * Acquires the device properties. Can be called from each thread.
     * @return a property dictionary with items as mentioned above. Should not be null at any time.
     */
    public Dictionary getDeviceProperties();
    /**
     * Acquires the system info. Can be called from each thread.
     * @return a property dictionary with items as mentioned above. Should not be null at any time.
     */
    public Dictionary getSystemInfo();
    
    /**
     * Sets a listener which is informed about the current system info.
     * If called with null, no listener is informed anymore.
     * @param listener
     */
    public void setDeviceInfoListener (DeviceInfoListener listener);
}
