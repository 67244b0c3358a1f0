/*
 * Declares one operation returning discovered networks as WLAN entries.
 */
package com.zennotec.cp.sys.net;

public interface WLANScanner {

    public WLAN[] scan();
}
