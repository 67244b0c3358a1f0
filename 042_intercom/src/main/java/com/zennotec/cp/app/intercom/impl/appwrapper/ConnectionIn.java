/*
 * Operations an incoming connection offers: terminate, answer with a camera control, abort
 * handling and video suppression.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public interface ConnectionIn {
    public void terminate();
    public NetworkCameraControl answer();
    public void callAborted();
    public void suppressVideo(boolean isSuppressed);
}
