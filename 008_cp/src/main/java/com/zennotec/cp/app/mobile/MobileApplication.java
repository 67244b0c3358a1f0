package com.zennotec.cp.app.mobile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Built-in mobile API's service <code>com.zennotec.cp.app.mobile.MobileApplication</code>.
 */
public interface MobileApplication {
    /**
     * Sixty seconds in milliseconds (60 * 1000 = 60000); a device counts as known only if it
     * connected within this window.
     */
    long KNOWN_DEVICES_TIMEOUT = 60 * 1000;
    /**
     * Session inactivity limit; the unit is not stated here, so check the consumer before changing
     * it.
     */
    int SESSION_INACTIVE_INTERVAL = 60;

    /**
     * Values returned by MobileDevicePairHandler.pairDevice; 0 means the pairing was accepted.
     */
    int PAIR_STATUS_PAIRED = 0;
    int PAIR_STATUS_CANCELED = 1;
    int PAIR_STATUS_ALREADY_TRUSTED = 2;

    /**
     * Device states double as indexes into DEVICE_STATES, so they must stay 0, 1, 2 in this order.
     */
    int DEVICE_UNKNOWN = 0;
    int DEVICE_KNOWN = 1;
    int DEVICE_TRUSTED = 2;

    /**
     * Printable names indexed by DEVICE_* values; adding a state requires adding its name at the
     * matching index.
     */
    final String[] DEVICE_STATES = {"unknown", "known", "trusted"};

    /**
     * Results of importDB; only 0 means the database was accepted.
     */
    int IMPORT_STATUS_OK = 0;
    int IMPORT_STATUS_INVALID = 1;
    int IMPORT_STATUS_ERROR = 2;

    /**
     * Sets the pair handler instance which will be used during mobile devices pairing
     * @param listener the pair handler to be used
     */
    void setMobileDevicePairHandler(MobileDevicePairHandler listener);

    /**
     * Returns the state of mobile device
     * @param deviceId device id to be checked
     * @return one of the pre-defined states <code>DEVICE_UNKNOWN</code>, <code>DEVICE_KNOWN</code>, <code>DEVICE_TRUSTED</code>
     */
    int getMobileDeviceState(String deviceId);

    /**
     * Returns the trusted devices ids as Enumeration of Strings
     * @return the trusted mobile devices ids
     */
    Enumeration getTrustedDeviceIds();

    /**
     * Returns the info about given trusted device
     * @param deviceId the device id to perform operation at
     * @return the requested info
     */
    MobileDeviceInfo getTrustedMobileDeviceInfo(String deviceId);

    /**
     * Deletes trusted device with given id
     * @param deviceId the device id to delete from trusted list
     */
    void deleteTrustedMobileDevice(String deviceId);

    /**
     * Returns the ids of last known devices (connected within <code>KNOWN_DEVICES_TIMEOUT</code>)
     * @return the ids of last known devices
     */
    Enumeration getKnownDevicesIds();

    /**
     * Returns the info about known device with given id
     * @param deviceId the device id to perform operation at
     * @return the requested info
     */
    MobileDeviceInfo getKnownMobileDeviceInfo(String deviceId);

    /** Deletes known device with given id.
     * @param deviceId the device id to delete from known devices list
     */
    void deleteKnownMobileDevice(String deviceId);

    /**
     * Registers new mobile device listener
     * @param listener listener to be added
     */
    void addMobileDeviceListener(MobileDeviceListener listener);

    /**
     * Unregisters given mobile device listener
     * @param listener listener to be removed
     */
    void removeMobileDeviceListener(MobileDeviceListener listener);

    /**
     * Exports mobile database into given output stream.
     * @param output the stream to write the database to
     * @throws Exception if the export fails
     */
    void exportDB(OutputStream output) throws Exception;

    /**
     * Imports mobile database from given input stream.
     * @return
     * <ul>
     *     <li><code>IMPORT_STATUS_OK</code>: successfully imported</li>
     *     <li><code>IMPORT_STATUS_INVALID</code>: invalid db content</li>
     *     <li><code>IMPORT_STATUS_ERROR</code>: error occurred during import</li>
     * </ul>
     */
    int importDB(InputStream input) throws Exception;
}
