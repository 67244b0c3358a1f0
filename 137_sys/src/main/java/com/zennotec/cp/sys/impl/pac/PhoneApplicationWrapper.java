package com.zennotec.cp.sys.impl.pac;

import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;

/**
 * All phone applications get one wrapper (PhoneApplicationContext)
 * that implements the external PhoneApplicationContext interface and
 * delegates between the application and the container.
 */
public class PhoneApplicationWrapper implements PhoneApplicationContext {

    /**
     * Read once at construction; the container uses this value as the key in its account map.
     */
    public final VoipAccount account;

    private final PhoneApplication application;
    private final PhoneApplicationContainerImpl parent;
    /**
     * Created lazily by getEntry during registration, and reused after that.
     */
    private AppEntry entry;

    /**
     * Creates a wrapper only accessible by the parent.
     * @param phoneApp the phone application.
     * @param phoneAppContainer the parent container.
     */
    PhoneApplicationWrapper(PhoneApplication phoneApp, PhoneApplicationContainerImpl phoneAppContainer) {
        account = phoneApp.getVoipAccount();
        application = phoneApp;
        parent = phoneAppContainer;
    }

    // Supporting method - only for parent issues.

    /**
     * Reveal the entry
     * @param type the application type
     * @param matches the matches
     * @return the entry
     */
    protected AppEntry getEntry(String type, String[] matches) {
        // Repeat calls return the first entry and ignore the new type and matches.
        if (null == entry) {
            entry = new AppEntry(type, matches, this);
        }
        return entry;
    }

    // Actual interface.
    /**
     * Sets the echo limiter state if the backend is active.
     * @param state
     * @throws Exception
     */
    public void setEchoLimiterState(boolean state) throws Exception {
        parent.setEchoLimiterState(state);
    }

    /**
     * Sets the echo canceler state if the backend is active.
     * @param state
     * @throws Exception
     */
    public void setEchoCancelerState(boolean state) throws Exception {
        parent.setEchoCancelerState(state);
    }

    /**
     * Shows or hides the video window if the backend is active.
     * @param visible
     * @throws Exception
     */
    public void setVWindowVisible(boolean visible) throws Exception {
        parent.setVWindowVisible(visible);
    }

    /**
     * Call. Will dial the specified uri using the account of this phone application.
     * Will drop any ongoing call.
     * @param uri the uri for initiation of the call (any number-id supported by the registrar of this application)
     * @param csl - the call state listener - may be null.
     */
    public VoipCall call(String uri, CallStateListener csl) throws Exception {
        // Before registration the entry is still null.
        return parent.initiateCall(entry, uri, csl);
    }

    /**
     * Will send the message specified to some destination.
     * @param uri - the destination.
     * @param message - a valid message.
     */
    public void sendMessage(String uri, String message) throws Exception {
        parent.sendMessage(uri, message);
    }

    //
    // Next methods are set up such that the application is only seen once by
    // the parent and the delegation is only done when resolved at this point.
    //
    protected boolean handleIncomingCall(String from) {
        // These delegates run only when the container has picked this application.
        return application.handleIncomingCall(from);
    }

    protected void incomingCall(VoipCall call) {
        application.incomingCall(call);
    }

    protected boolean isIncomingCallMessage(String from, String message) {
        return application.isIncomingCallMessage(from, message);
    }

    protected boolean messageReceived(String from, String message) {
        return application.messageReceived(from, message);
    }

    protected String passwordRequested(VoipAccount account){
        return application.passwordRequested(account);
    }

    protected void accountAuthenticated(VoipAccount account){
        application.accountAuthenticated(account);
    }

    protected void authenticationFailed(VoipAccount account) {
        application.authenticationFailed(account);
    }

    ////////////////////////////////////////
    // Supporting calls.
    ////////////////////////////////////////
    protected int getNumOfCalls()
    {
        return parent.getNumOfCalls();
    }
    protected void checkLinphoneRSS()
    {
        parent.checkLinphoneRSS();
    }

}
