/*
 * Wraps one incoming direct call. Terminating or aborting it also stops the AV server and the
 * ringing through the shared application object. Answering stops only the ringing and hands back
 * the call's camera control.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class DirectLinkIn implements ConnectionIn {
    private IntercomWrapperImpl application;
    private IncomingCall call;

    public DirectLinkIn(IntercomWrapperImpl application, IncomingCall call) {
        this.application = application;
        this.call = call;
    }

    public void terminate() {
        application.stopAVServer();
        application.stopRinging();
        call.terminate();
    }

    public NetworkCameraControl answer() {
        // Ringing stops before the answer is tried, so it is stopped even when answer throws. The
        // error is then logged and null is returned, so callers must handle null.
        application.stopRinging();
        try {
            return call.answer();
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
        return null;
    }

    public void callAborted() {
        application.stopAVServer();
        application.stopRinging();
        // The incoming call itself is not ended here, unlike in terminate. The GUI is told
        // instead.
        application.toGUIServerAborted();
    }

    public void suppressVideo(boolean isSuppressed) {
        call.suppressVideo(isSuppressed);
    }
}
