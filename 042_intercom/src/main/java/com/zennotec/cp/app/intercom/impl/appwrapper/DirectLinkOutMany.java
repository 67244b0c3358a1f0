/*
 * Dials one or several clients at once and keeps a rejection flag for each client. The call is
 * dropped only when every dialled client has rejected. The first answer clears the tracking, so
 * later rejections are ignored. The AV server starts right after a successful dial, not on answer.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class DirectLinkOutMany extends DirectLinkOut {
    private RemoteCP[] clients;
    private boolean[] isRejected;

    public DirectLinkOutMany(IntercomWrapperImpl application, Intercom intercom) {
        super(application, intercom);
    }

    public boolean directPerformed(RemoteCP[] clients) {
        // The two arrays are parallel: isRejected[i] belongs to clients[i]. Both are replaced on
        // every call.
        this.isRejected = new boolean[clients.length];
        this.clients = clients;

        try {
            // A single client goes through the one-peer direct overload, and several clients go
            // through the array overload.
            if ( clients.length == 1 ) {
                call = intercom.direct(clients[0], this);
            }else
                call = intercom.direct(clients, this);

            application.startAVServer();
            return true;
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }

        return false;
    }

    public void peerAnswered(RemoteCP remoteCP, NetworkCameraControl camera) {
        // Nulling clients makes peerRejected return at once from now on.
        clients = null;
        isRejected = null;
        super.peerAnswered(remoteCP, camera);
    }

    public void peerRejected(RemoteCP remoteCP) {
        if(clients == null) return;

        boolean isAllRejected = true;
        boolean isClientFound = false;

        // Mark the rejecting client; the call is dropped only once every client has rejected
        for(int i=0; i < clients.length; i++){
            // Clients are matched by IP, and only the first match is marked. Example with three
            // clients, where the second has already rejected and the third now rejects: i=0 is not
            // rejected, so isAllRejected becomes false. i=2 then matches, is marked, and the loop
            // breaks because isAllRejected is false, so the call stays.
            if( !isClientFound && clients[i].getIp().equals(remoteCP.getIp()) ){
                isRejected[i] = true;
                isClientFound = true;
                if( !isAllRejected ) break;
            }else if(!isRejected[i]){
                isAllRejected = false;
                if(isClientFound) break;
            }
        }

        // If no client matched the IP, this holds only when every client had already rejected.
        if( isAllRejected ) {
            application.stopAVServer();
            application.setNoConnection();
            application.toGUIClientRejected();
            if(call != null) call.release();
        }
    }
}
