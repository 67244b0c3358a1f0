/*
 * Turns a dimming datapoint into relative volume changes on one room. handleNewValue ignores its
 * argument and reads the step code and direction from the DPDimming given to the constructor, then
 * passes a signed step to RoomImpl.setVolumeRelative.
 */
package com.zennotec.cp.impl.app.sonos;

import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.utils.DimmingCallback;

public class DimmingCallbackImpl implements DimmingCallback {
    private static final String TAG = "[DimmingCallback]: ";

    /*
     * Room instance
     */
    private RoomImpl room = null;
    /*
     * Dimming datapoint giving the step and direction of the volume change
     */
    private DPDimming dim = null;

    /**
     * Constructor
     */
    public DimmingCallbackImpl(RoomImpl room, DPDimming value) {
        this.room = room;
        this.dim = value;
    }

    /**
     * From DimmingCallback
     * Do relative volume change.
     */
    public void handleNewValue(int value) {
        try {
            // Step codes 1 to 8 map to halving steps of 100, 50, 25, 12, 6, 3, 2 and 1, with
            // getControl() true raising and false lowering the volume. For example, code 3 with
            // control false calls setVolumeRelative(-25). Any other code, including 0, changes
            // nothing.
            switch (dim.getValue()){
                case 1: room.setVolumeRelative(dim.getControl() ? 100 : -100);break;
                case 2: room.setVolumeRelative(dim.getControl() ? 50 : -50);break;
                case 3: room.setVolumeRelative(dim.getControl() ? 25  : -25);break;
                case 4: room.setVolumeRelative(dim.getControl() ? 12  : -12);break;
                case 5: room.setVolumeRelative(dim.getControl() ? 6 : -6);break;
                case 6: room.setVolumeRelative(dim.getControl() ? 3 : -3);break;
                case 7: room.setVolumeRelative(dim.getControl() ? 2 : -2);break;
                case 8: room.setVolumeRelative(dim.getControl() ? 1 : -1);break;
            }
        } catch (Exception e) {
            Logger.error(Logger.DEFAULT_LEVEL, TAG + "could not increase/decrease volume on " + room.getIpAddress(), e);
        }
    }
}
