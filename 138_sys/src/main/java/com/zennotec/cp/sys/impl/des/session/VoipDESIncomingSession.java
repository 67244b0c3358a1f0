/*
 * An incoming session that wraps a ringing VoIP call. The peer host is derived from the caller ID
 * and desPort, and the guard-unit flag also comes from the caller ID. State changes reach the base
 * class only after assignCallStateListener; answer accepts the call, and establishment then
 * arrives through stateChanged.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.impl.des.LinphoneOperator;
import com.zennotec.cp.sys.impl.des.Logger;
import com.zennotec.cp.sys.linphone.VoipCall;

/**
 *  VoIP call interface
 * @see LinphoneOperator
 */
public class VoipDESIncomingSession extends GenericDESSession  implements DESIncomingSession {

    private boolean isGuardUnit;
    
    /**
     * Constructor
     */    
    public VoipDESIncomingSession(VoipCall call, LinphoneOperator parent, Number desPort) throws Exception {
	super(parent);
	peerIP = LinphoneOperator.getCallHost(call.getCallerId(), desPort);
	super.voipCall = call;
	isGuardUnit = LinphoneOperator.isGuardUnitID(call.getCallerId());
    }
    /**
     * Until this is called, the base class sees no state changes, so neither init nor the teardown
     * runs.
     */
    public void assignCallStateListener() {
	super.voipCall.setCallStateListener(this);
    }
    /**
     * State 0 means the call is already established, so nothing happens; otherwise activity 2 is
     * recorded before the call is accepted.
     */
    public void answer() throws Exception {
	if (  super.currentState == 0) return;
	if ( super.event != null ) {
	    super.event.setActivity(2);	
	}
	super.voipCall.answer();	
    }
    public void autoAnswer(ConfigNode node) {
        Boolean autoAnswer = (Boolean)node.getProperty("AUTO_CONNECT");
        if ( autoAnswer != null && autoAnswer.booleanValue()) {
            try {
                answer();
            } catch(Exception ex) {
	        Logger.error("Failed auto answer !", ex);
            }
        }
        
    }

    public boolean isGuardUnit() {
	return isGuardUnit;
    }
}
