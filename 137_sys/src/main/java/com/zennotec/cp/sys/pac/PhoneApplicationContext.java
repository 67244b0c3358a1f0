/*
 * Operations given to a registered application: calling a SIP id with a state listener, sending a
 * message to a SIP URI, and switching echo handling and the video window.
 */
package com.zennotec.cp.sys.pac;

import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipCall;

public interface PhoneApplicationContext {
    public VoipCall call(String sipId, CallStateListener listener) throws Exception;


    public void sendMessage(String sipUri, String message) throws Exception;


    public void setEchoLimiterState(boolean on) throws Exception;


    public void setEchoCancelerState(boolean on) throws Exception;


    public void setVWindowVisible(boolean visible) throws Exception;

}
