/*
 * Makes DownScalingProcessor's dispose and setFirmware callable from the activator package, where
 * stop and the service tracker callbacks use them.
 */
package com.zennotec.cp.app.gui.activator;

import com.zennotec.cp.app.gui.additional.DownScalingProcessor;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

public class DownScalingProcessorImpl extends DownScalingProcessor {

	public DownScalingProcessorImpl(Activator activator) {
		super(activator);
	}

	protected void dispose() {
		super.dispose();
	}

	protected void setFirmware(FirmwareHandler firmware) {
		super.setFirmware(firmware);
	}
}
