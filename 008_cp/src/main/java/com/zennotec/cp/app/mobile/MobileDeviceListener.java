package com.zennotec.cp.app.mobile;

/**
 * Listener triggered when mobile device state changes
 */
public interface MobileDeviceListener {
    /**
     * Event codes double as indexes into EVENTS_INFO, so keep them contiguous from 0.
     */
    int DEVICE_PAIRED = 0;
    int DEVICE_TRUSTED_ADDED = 1;
    int DEVICE_TRUSTED_REMOVED = 2;
    int DEVICE_CONNECTED = 3;
    int DEVICE_DISCONNECTED = 4;

    /**
     * Names for DEVICE_* events by index, e.g. EVENTS_INFO[DEVICE_CONNECTED] is "CONNECTED"; keep
     * both lists aligned.
     */
    final String []EVENTS_INFO = new String[]{
        "PAIRED", "ADDED", "REMOVED", "CONNECTED", "DISCONNECTED"
    };

    /**
     * Called when mobile device state is changing
     * @param event one of the <code>DEVICE_*</code> event values
     * @param deviceId id of device affected
     * @param info the descriptor of device
     */
    void mobileDeviceEvent(int event, String deviceId, MobileDeviceInfo info);
}
