/*
 * Adds audio URL lookup, stopping transmission and a disconnect that throws no checked exception
 * to the camera control contract.
 */
package com.zennotec.cp.sys.ncc;

public interface ExtendedCamaraControl extends NetworkCameraControl {

    public String getAudioURL() throws NetworkCameraException;

    public void stopTransmitting() throws NetworkCameraException;

    public void disconnect();
}
