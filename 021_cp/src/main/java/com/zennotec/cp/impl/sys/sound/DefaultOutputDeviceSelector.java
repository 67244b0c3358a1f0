/*
 * Adds output-device selection to a sound channel, backed by the channel SPI's selector. While the
 * selector is hidden, user requests are stored in userDevice instead of reaching the SPI, and
 * unhiding writes that stored value back. The device value is a bit mask: 1 for panel, 2 for line
 * out.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.sys.sound.OutputDeviceSelector;

public class DefaultOutputDeviceSelector extends DefaultSoundChannel implements OutputDeviceSelector {
    OutputDeviceSelectorSPI selectorSPI;
    int userDevice;
    boolean isSelectorHidden = false;

    public DefaultOutputDeviceSelector(String id, SoundChannelSPI channelSPI) {
        super(id, channelSPI);
        selectorSPI = channelSPI.getOutputDeviceSelectorSPI();
        // Hiding first copies the SPI's current device into userDevice. The real output is then
        // forced to the panel without changing that saved choice.
        setHiddenSelectorState(true);
        // panel output
        setRealOutputDevice(1);
    }

    public void setHiddenSelectorState(boolean newState) {
        if(isSelectorHidden == newState) {
            return;
        }

        if(newState) {
            userDevice = selectorSPI.doGetOutputDevice();
        } else {
            selectorSPI.doSetOutputDevice(userDevice);
        }
        isSelectorHidden = newState;
    }

    public void setOutputDevice(int outDevice) {
        if(isSelectorHidden) {
            this.userDevice = outDevice;
        } else {
            selectorSPI.doSetOutputDevice(outDevice);
        }
    }

    public void setRealOutputDevice(int outDevice) {
        selectorSPI.doSetOutputDevice(outDevice);
    }

    public boolean isLineOutEnabled() {
        if(isSelectorHidden) {
            // bit 2: line out
            return (userDevice & 2) == 2;
        } else {
            return selectorSPI.doIsLineOutEnabled();
        }
    }

    public boolean isPanelEnabled() {
        if(isSelectorHidden) {
            // bit 1: panel
            return (userDevice & 1) == 1;
        } else {
            return selectorSPI.doIsPanelEnabled();
        }
    }

    public int getOutputDevice() {
        if(isSelectorHidden) {
            return userDevice;
        } else {
            return selectorSPI.doGetOutputDevice();
        }
    }

}
