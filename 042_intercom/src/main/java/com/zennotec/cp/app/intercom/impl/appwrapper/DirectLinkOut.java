/*
 * Shared base for outgoing direct calls. It is both the connection handle and the DialListener
 * that receives answer and reject events. Subclasses set call when they dial, and each subclass
 * decides how to handle peerRejected.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.DialListener;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public abstract class DirectLinkOut implements ConnectionOut, DialListener {
    protected IntercomWrapperImpl application;
    protected Intercom intercom;
    /**
     * Set by subclasses when dialing. It stays null if dialing threw, which is why terminate and
     * callAborted check it.
     */
    protected Call call;

    protected DirectLinkOut(IntercomWrapperImpl application, Intercom intercom) {
        this.application = application;
        this.intercom = intercom;
    }

    public void terminate() {
        application.stopAVServer();
        if(call != null) call.terminate();
    }

    public void callAborted() {
        application.stopAVServer();
        application.setNoConnection();
        application.toGUIClientRejected();
        // The abort path releases the call rather than terminating it. This happens after the
        // application is put into the no-connection state and the GUI is told.
        if(call != null) call.release();
    }

    public void suppressVideo(boolean isSuppressed) {
        // Requires call to be set, that is, a dial that succeeded.
        call.suppressVideo(isSuppressed);
    }

    public void peerAnswered(RemoteCP remoteCP, NetworkCameraControl camera) {
        application.toGUIShowClientCamera(remoteCP, camera);
    }

    public abstract void peerRejected(RemoteCP remoteCP);
}
