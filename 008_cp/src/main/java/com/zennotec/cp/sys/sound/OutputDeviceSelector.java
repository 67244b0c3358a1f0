/*
 * Sound channel with a selectable output device; BOTH_OUT is PANEL_OUT and LINE_OUT combined as
 * bits (1 | 2 = 3).
 */
package com.zennotec.cp.sys.sound;

public interface OutputDeviceSelector extends SoundChannel {

    int NONE_OUT = 0;
    int PANEL_OUT = 1;
    int LINE_OUT = 2;
    int BOTH_OUT = 3;

    void setOutputDevice(int outputDevice);

    int getOutputDevice();

    boolean isLineOutEnabled();

    boolean isPanelEnabled();
}
