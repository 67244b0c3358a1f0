package com.zennotec.cp.app.mobile;

/**
 * Mobile device descriptor
 */
public interface MobileDeviceInfo {
    /**
     * @return device IP
     */
    String getHost();

    /**
     * @return device id
     */
    String getDeviceId();

    /**
     * @return index of mobile set
     */
    int getMobileSetIndex();

    /**
     * @return pincode
     */
    String getPinCode();

    /**
     * @return validity's start timestamp
     */
    long getValidityBeginTimestamp();

    /**
     * @return validity's end timestamp
     */
    long getValidityEndTimestamp();

    /**
     * @return last active timestamp
     */
    long getLastConnectedTimestamp();

    /**
     * Whether the device currently holds a connection, as opposed to the last connected timestamp.
     */
    boolean isConnected();

    /**
     * User the device is registered to; may differ from the device id.
     */
    String getRegisteredUser();
}
