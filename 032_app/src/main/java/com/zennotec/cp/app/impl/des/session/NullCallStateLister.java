/*
 * Implements every CallStateListener callback as a no-op, so any state, DTMF or video event passed
 * to it is discarded.
 */
package com.zennotec.cp.app.impl.des.session;

import com.zennotec.cp.sys.linphone.CallStateListener;

public class NullCallStateLister implements CallStateListener {
    public void stateChanged(int state) {

    }

    public void DTMFReceived(char dtmf) {

    }

    public void remoteVideoAvailable() {

    }
}
