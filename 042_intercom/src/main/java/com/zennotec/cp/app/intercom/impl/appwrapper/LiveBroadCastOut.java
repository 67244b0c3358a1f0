/*
 * Starts a live broadcast to a set of panels and keeps a queue of incoming direct calls from
 * panels. Terminating stops the AV server, ends every queued call and then the broadcast. A panel
 * abort reports the rejection, drops that panel's queued call and asks the GUI to remove its
 * request. broadCastLivePerformed must run first, because it creates the queue.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.IncomingCall;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.bc.RemoteCP;

import java.util.Vector;

public class LiveBroadCastOut implements ConnectionOut {
    private IntercomWrapperImpl application;
    private Intercom intercom;
    private Call call;
    /**
     * Holds IncomingCall objects. The loops lock on this vector, and Vector's own methods lock on
     * it too, so addIncomingCall waits for them.
     */
    private Vector   incomingDirectCall;

    public LiveBroadCastOut(IntercomWrapperImpl application, Intercom intercom) {
        this.application = application;
        this.intercom = intercom;
    }

    public boolean broadCastLivePerformed(RemoteCP[] panels) {
        // The queue is recreated on every attempt, even a failing one, which drops calls queued
        // for an earlier broadcast.
        incomingDirectCall = new Vector(4);

        try {
            call = intercom.broadCastLive(panels);
            return true;
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }

        return false;
    }

    public void suppressVideo(boolean isSuppressed) {
        call.suppressVideo(isSuppressed);
    }

    public void terminate() {
        application.stopAVServer();
        // Queued calls are ended only when the broadcast call exists, and before the broadcast
        // itself.
        if(call != null) {
            synchronized (incomingDirectCall) {
                // i-- > 0 tests and then decrements, so a size of 3 visits 2, 1, 0.
                for ( int i=incomingDirectCall.size(); i-- > 0; ) {
                    IncomingCall incomingCall = (IncomingCall)incomingDirectCall.elementAt(i);
                    incomingCall.terminate();
                }
            }

            call.terminate();
        }
    }

    public void callAborted(RemoteCP panel) {
        application.toGUIBroadcastClientRejected(panel);

        boolean isRemoved = false;

        synchronized (incomingDirectCall) {
            for (int i = incomingDirectCall.size(); i-- > 0; ) {
                IncomingCall incomingCall = (IncomingCall)incomingDirectCall.elementAt(i);
                RemoteCP temp = incomingCall.getPeer();
                // Matched by serial number, and only the first match found from the end is
                // removed.
                if (temp.getSerialNumber().equals(panel.getSerialNumber())) {
                    incomingDirectCall.removeElementAt(i);
                    isRemoved = true;
                    break;
                }
            }
        }

        // Runs outside the lock, and only if a queued call was removed.
        if(isRemoved) application.toGUIRemoveRequest(panel);
    }

    public void addIncomingCall(IncomingCall call) {
        incomingDirectCall.addElement(call);
    }

    /**
     * Takes the pending call of this exact panel object out of the queue, so terminate does not
     * end it; returns null when there is none.
     */
    public IncomingCall getIncomingCall(RemoteCP panel) {
        synchronized (incomingDirectCall) {
            for( int i=incomingDirectCall.size(); i-- > 0; ){
                IncomingCall call = (IncomingCall)incomingDirectCall.elementAt(i);
                if( call.getPeer() == panel ) {
                    incomingDirectCall.removeElementAt(i);
                    return (call);
                }
            }
        }
        return null;
    }
}
