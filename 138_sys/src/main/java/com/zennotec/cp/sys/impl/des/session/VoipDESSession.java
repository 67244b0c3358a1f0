/*
 * An outgoing session created before its call exists; assignCall later supplies the call, and the
 * base stateChanged tells the operator when the far end answers.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.impl.des.LinphoneOperator;
import com.zennotec.cp.sys.linphone.VoipCall;

/**
 *  Outgoing SIP call interface
 * @see LinphoneOperator
 */
public class VoipDESSession extends GenericDESSession {

    /**
     * Constructor
     */    
    public VoipDESSession(LinphoneOperator parent) {
	super(parent);
    }
    // DESSession/////////////////////////////////////////////////////////////// 
    public synchronized boolean assignCall( VoipCall call, String peer) {
        boolean assigned = false;
        super.peerIP = peer;
	if (!super.broken && call != null ) {
            assigned = true;
	    super.voipCall = call;
	    if (super.event != null ) {
               super.event.setVoipCall(call);
            }
            if (!super.inited && super.currentState == 0 ) {
                init();
            }            
	}
        return assigned;
    }
   /**
    * Only records activity 2, because the call itself is placed and supplied through assignCall.
    */
   public void answer() {
	if ( super.event != null ) {
	    super.event.setActivity(2);	
	}   
   }  
}
