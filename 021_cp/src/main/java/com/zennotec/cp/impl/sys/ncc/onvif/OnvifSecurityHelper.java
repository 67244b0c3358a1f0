package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.impl.sys.ncc.onvif.port.HttpSecurityHelper;

/**
 * WS-Security header of the onvif SOAP requests.
 */
public class OnvifSecurityHelper {

    /**
     * The SOAP header with a UsernameToken whose password digest is built with the given camera
     * time; a negative time (camera time never synchronized) uses the local clock. Returns "" when
     * the header cannot be built, so the request goes out without it.
     */
    public static String generateSecuritySAOPHeader(String username, String password, long timestamp) {
        // A negative time means the camera time is unknown, so the local clock is used.
        if (timestamp < 0) {
            timestamp = System.currentTimeMillis();
        }
        try {
            return HttpSecurityHelper.generateSecuritySOAPHeader(username, password, timestamp);
        } catch (Exception e) {
            return "";
        }
    }
}
