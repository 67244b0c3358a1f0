/*
 * An incoming session that starts as a text message and not as a call. The peer host comes from
 * the sender address, and answering places an outgoing call back to that sender with this session
 * as the state listener. Until a call exists, door and light actions send their configured code to
 * the sender as a message instead of as DTMF. getVideo sends a "Get Video" message, which
 * requiresGetVideo asks for only with ALLEGRO_ADAPTER_TYPE.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.impl.des.LinphoneOperator;
import com.zennotec.cp.sys.impl.des.Logger;

/**
 *  Message call interface
 * @see LinphoneOperator
 */
public class MsgDESIncomingSession extends GenericDESSession  implements DESIncomingSession
{
    private String from = null;
    private boolean videoIsGot = false;

    
    /**
     * Constructor
     */    
    public MsgDESIncomingSession(String from, LinphoneOperator parent) throws Exception {
	super(parent);
	peerIP = LinphoneOperator.getCallHost(from);
	this.from = from;
    }

    /**
     * Does nothing once the state is 0. Otherwise it places the call, attaches it to media and
     * event, waits 1000 ms and shows the window with type -1. media and event are used without
     * null checks, so getDESMedia and assignEvent are expected to run before this.
     */
    public void answer() throws Exception {
	if (  super.currentState == 0) return;
	if ( super.event != null ) {
	    super.event.setActivity(2);	
	}
	super.voipCall =  super.parent.getPhoneApplicationContext().call( from, this);
	super.media.setCall(super.voipCall);
	super.event.setVoipCall( super.voipCall );
	Thread.sleep(1000);
	super.parent.clientVideoWindowShow(-1);
    }
    /**
     * When AUTO_CONNECT is missing or false the session stays unanswered; failures are logged and
     * not thrown. node must not be null.
     */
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
	return false;
    }

    /**
     * The presence of a call picks the channel: DTMF through the base class, or else a text
     * message carrying the same code.
     */
    public void openRelatedDoor() {
         if ( super.voipCall != null ) {
             super.openRelatedDoor();             
         } else {
             if (super.openDoorCode != null ) {
                 try {
                     super.parent.getPhoneApplicationContext().sendMessage(from, super.openDoorCode);
                 } catch (Exception ex) {
	            Logger.error("Failed Sending OPENDOOR", ex);
                 }
             }            
         }
    }
    

    public void switchRelatedLight() {

         if ( super.voipCall != null ) {
             super.switchRelatedLight();              
         } else {
             if (super.switchLightCode != null) {
                 try {
                     super.parent.getPhoneApplicationContext().sendMessage(from, super.switchLightCode);
                 } catch (Exception ex) {
	            Logger.error("Failed Sending SWITCHLIGHT", ex);
                 }
             }            
         }

     
    }

    /**
     * Sends the request as a message to the original sender, whether or not a call exists.
     */
    public void getVideo() {
        try {
            super.parent.getPhoneApplicationContext().sendMessage(from, "Get Video");
	    videoIsGot = true;
        } catch (Exception ex) {
	    Logger.error("Failed Sending SWITCHLIGHT", ex);
        }
    }
    
    public boolean requiresGetVideo() {
	return super.cameraType == GenericDESSession.ALLEGRO_ADAPTER_TYPE;
    }
}
