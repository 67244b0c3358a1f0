/*
 * Subclass of DownScalingProcessor whose dispose and setFirmware overrides just call the
 * superclass versions and add no behaviour of their own.
 */
package com.zennotec.cp.impl.sys.lib;

import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.utils.DownScalingProcessor;

public class DownScallingProcessorImpl extends DownScalingProcessor {

    public void dispose() {
        super.dispose();
    }

    public void setFirmware(FirmwareHandler firmwareService) {
        super.setFirmware(firmwareService);
    }
    
}
