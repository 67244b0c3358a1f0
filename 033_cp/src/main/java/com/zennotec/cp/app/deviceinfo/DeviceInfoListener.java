package com.zennotec.cp.app.deviceinfo;

import java.util.Dictionary;

/**
 * A class implementing this interface gets called from the device info application
 * with the current system info.
 * You can put a lightweight update handler directly within the callbacks.
 *
 */
public interface DeviceInfoListener
{
    /**
     * Called with the system info read from the device.
     * 
     * @param properties is a dictionary with the system info.
     */
    public void systemInfoUpdated(Dictionary properties);
}
