/*
 * Sends a file broadcast to a set of panels and holds the resulting call so it can be released or
 * terminated. Aborts are reported to the GUI one panel at a time. Dial errors are logged and
 * reported as false.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.app.intercom.Call;
import com.zennotec.cp.app.intercom.Intercom;
import com.zennotec.cp.app.intercom.impl.IntercomWrapperImpl;
import com.zennotec.cp.app.intercom.impl.Logger;
import com.zennotec.cp.sys.bc.RemoteCP;

import java.io.File;

public class FixedBroadCastOut implements ConnectionOut {
    private IntercomWrapperImpl application;
    private Intercom intercom;
    private Call call;

    public FixedBroadCastOut(IntercomWrapperImpl application, Intercom intercom) {
        this.application = application;
        this.intercom = intercom;
    }

    public boolean broadCastFilePerformed(RemoteCP[] panels, File file) {
        try {
            call = intercom.broadCastFile(panels, file);
            return true;
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
        return false;
    }

    /**
     * Takes the aborting panel and only informs the GUI. The broadcast call itself is not touched.
     */
    public void callAborted(RemoteCP panel) {
        application.toGUIBroadcastClientRejected(panel);
    }

    public void release() {
        if(call != null) call.release();
    }

    public void terminate() {
        if(call != null) call.terminate();
    }

    /**
     * Does nothing for this connection type.
     */
    public void suppressVideo(boolean isSuppressed) {
    }
}
