/*
 * Incoming side of a fixed broadcast. Nothing is answered, so answer returns null and video
 * suppression does nothing. The call can be released or terminated, and an abort only notifies the
 * GUI.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class FixedBroadCastIn implements ConnectionIn {
    private IntercomWrapperImpl application;
    private IncomingCall call;

    public FixedBroadCastIn(IntercomWrapperImpl application, IncomingCall call) {
        this.application = application;
        this.call = call;
    }

    /**
     * Not part of ConnectionIn. It lets the call be released instead of terminated.
     */
    public void release() {
        call.release();
    }

    public void terminate() {
        call.terminate();
    }

    public NetworkCameraControl answer() {
        return null;
    }

    public void callAborted() {
        application.toGUIServerAborted();
    }

    public void suppressVideo(boolean isSuppressed) {
    }
}
