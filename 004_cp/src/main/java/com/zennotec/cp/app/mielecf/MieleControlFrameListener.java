package com.zennotec.cp.app.mielecf;

import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.sys.mielegw.HomebusDevice;

/**
 * Listener for homebus status changes of a Miele control frame. The control frame passed in is the
 * one whose bound device changed, so one listener can serve several frames.
 */
public interface MieleControlFrameListener extends CFControlFrameListener {
    /**
     * This method is invoked when update on the HomebusDevice status is received.
     * @param cf the control frame which need to be updated
     * @param device the device with the new status
     */
    void deviceUpdated(MieleControlFrame cf, HomebusDevice device);

}
