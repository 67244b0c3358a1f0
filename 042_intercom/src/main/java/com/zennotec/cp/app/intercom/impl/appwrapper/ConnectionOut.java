/*
 * Operations an outgoing connection offers: terminate it, and turn video suppression on or off.
 */
package com.zennotec.cp.app.intercom.impl.appwrapper;

public interface ConnectionOut {
    public void terminate();
    public void suppressVideo(boolean isSuppressed);
}
