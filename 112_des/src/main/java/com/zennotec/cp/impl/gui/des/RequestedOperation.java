/*
 * Carries one pending DES operation: its kind code, plus the station and session it concerns.
 * toString builds a short text form from these fields.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESSession;
import com.zennotec.cp.app.des.DESStation;

class RequestedOperation {
    final static int INCOMING_SESSION = 0x01;
    final static int INCOMING_LEVELPUSHBUTTON = 0x02;
    final static int DIAL_GUARDUNIT = 0x03;

    int operId;
    DESStation station;
    DESSession session;

    /**
     * The label comes from the kind code in operId, and the peer's name is appended only when a
     * session is set; station is never printed.
     */
    public String toString() {
        String res = "DESRequestedOperation [";
        switch (operId) {
            case INCOMING_SESSION:
                res += "INCOMING_SESSION]";
                break;
            case INCOMING_LEVELPUSHBUTTON:
                res += "INCOMING_LEVELPUSHBUTTON]";
                break;
            case DIAL_GUARDUNIT:
                res += "DIAL_GUARDUNIT]";
                break;
        }
        if (session != null)
            res += " session=" + session.getPeer().getName();
        return res;
    }
}
