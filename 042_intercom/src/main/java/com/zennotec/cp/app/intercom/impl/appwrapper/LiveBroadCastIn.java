/*
 * Incoming side of a live broadcast. Answering returns the call's camera control, or null after
 * logging an error, and an abort only notifies the GUI. It also holds an optional outgoing direct
 * link, recorded through setDirectLinkOut and queried with hasDirectOut.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class LiveBroadCastIn implements ConnectionIn {
    private IntercomWrapperImpl application;
    private IncomingCall call;
    /**
     * Null until setDirectLinkOut is given a link. Passing null clears it again, and hasDirectOut
     * then returns false.
     */
    private DirectLinkOutOne directLinkOut;

    public LiveBroadCastIn(IntercomWrapperImpl application, IncomingCall call) {
        this.application = application;
        this.call = call;
    }

    public void terminate() {
        // Unlike DirectLinkIn, this touches neither the ringing nor the AV server, here or in
        // answer.
        call.terminate();
    }

    public NetworkCameraControl answer() {
        try {
            return call.answer();
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
        return null;
    }

    public void callAborted() {
        application.toGUIServerAborted();
    }

    public void suppressVideo(boolean isSuppressed) {
        call.suppressVideo(isSuppressed);
    }

    public void setDirectLinkOut(DirectLinkOutOne directLinkOut) {
        this.directLinkOut = directLinkOut;
    }

    public boolean hasDirectOut() {
        return directLinkOut != null;
    }
}
