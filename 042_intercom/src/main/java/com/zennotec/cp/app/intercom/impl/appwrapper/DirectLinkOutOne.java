/*
 * Dials a single client. It registers itself with the application and starts the AV server only
 * once the peer answers. A rejection ends the attempt at once.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class DirectLinkOutOne extends DirectLinkOut {
    public DirectLinkOutOne(IntercomWrapperImpl application, Intercom intercom) {
        super(application, intercom);
    }

    public boolean directPerformed(RemoteCP client) {
        try {
            // On failure call keeps its previous value, which is null for a new instance.
            call = intercom.direct(client, this);
            return true;
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }

        return false;
    }

    public void peerAnswered(RemoteCP remoteCP, NetworkCameraControl camera) {
        // Registration happens before the GUI shows the camera, and the AV server starts only
        // after that.
        application.setDirectLinkOut(this);
        super.peerAnswered(remoteCP, camera);
        application.startAVServer();
    }

    public void peerRejected(RemoteCP remoteCP) {
        // Same teardown as callAborted in the base class: stop AV, clear the connection, tell the
        // GUI, release the call.
        application.stopAVServer();
        application.setNoConnection();
        application.toGUIClientRejected();
        if(call != null) call.release();
    }
}
