/*
 * Callbacks a registered phone application supplies: boolean decisions on incoming calls and
 * messages, the account to use, the password for an account, and the outcome of authentication.
 */
package com.zennotec.cp.sys.pac;

import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;

public interface PhoneApplication {


    public boolean handleIncomingCall(String callerId);


    public void incomingCall(VoipCall call);


    public VoipAccount getVoipAccount();


    public String passwordRequested(VoipAccount account);


    public void accountAuthenticated(VoipAccount account);


    public void authenticationFailed(VoipAccount account);


    public boolean isIncomingCallMessage(String sender, String message);


    public boolean messageReceived(String sender, String message);
}
