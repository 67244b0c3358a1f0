/*
 * Sends a door-open or light-switch code by placing a short SIP call to "sip:"+ip, waiting up to
 * ANSWER_TIMEOUT for an answer, sending the code through the base init and hanging up. Each action
 * is synchronized: the calling thread places the call and waits on this object's monitor, while
 * stateChanged, also synchronized, sets answered or broken and notifies it. With no operator, init
 * skips the video window. Speaker muting starts after the wait and is undone before hang-up.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.impl.des.Logger;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import javax.microedition.media.control.VolumeControl;

/**
 *  Blocking,short SIP call interface for transmission the OpenDoor or SwitchLight commands
 * @see LinphoneOperator
 */
public class ShortDESSession extends GenericDESSession {    

   /**
    * Upper bound in milliseconds on waiting for the far end to answer; wait also returns earlier
    * when notified.
    */
   private static final long ANSWER_TIMEOUT = 5000;

    
    private boolean answered;
    
    private final PhoneApplicationContext pacCtxt;
    private final String ip;


    /**
     * Constructor
     */    
    public ShortDESSession(String ip, PhoneApplicationContext pacCtxt) {
        super(null);
        this.pacCtxt = pacCtxt;
        this.ip = ip;
    }


    /**
     * Read once at class load; when the system property is unset, setSpeakersMute does nothing.
     */
    private static String MIXER_CHANNEL =
       System.getProperty("mmedia.linplayer.volume.channel");

    /**
     * Catches Throwable, so a missing mixer or channel is only logged and never aborts the door or
     * light action.
     */
    private static void setSpeakersMute(boolean mute) {
        if (MIXER_CHANNEL != null)
        {
            try {
                VolumeControl volumeControl =
                    MixerFactory.getVolumeControl(MIXER_CHANNEL);
                volumeControl.setMute(mute);
            } catch (Throwable t) {
                Logger.error("Can't get volume control", t);
            }
        }
    }    
   
    /**
     * Base init sends initCode after initTimeout, so pointing initCode at openDoorCode makes init
     * send the door code. After wait, answered and broken tell the outcomes apart: no answer
     * within 5000 ms leaves answered false and nothing is sent, and a call that ended sets broken.
     * The finally block unmutes and hangs up unless the call already terminated.
     */
    public synchronized void openRelatedDoor() {
        try {
            super.initCode = super.openDoorCode;
            super.voipCall =  pacCtxt.call(
	            "sip:"+ip, this);
            try {
                answered = false;
                wait(ANSWER_TIMEOUT);
	        setSpeakersMute(true);            
                if (answered && !broken) {
		    if (Logger.isDebugOn()) {                    
		        Logger.debug("ShortDESSession Open Door "+super.initCode);
		    }
                    init();
                    if (this.event != null ) {
                       this.event.setActivity(4);
                    }
                }
            } finally {
		this.setSpeakersMute(false);                
                if (!broken) {
                      super.voipCall.terminate();
                }  
            }  
        } catch (Exception ex) {
	    Logger.error("Failed direct Open Door", ex);
        }
    }

    /**
     * Nothing to answer, because this session places its own call.
     */
    public void answer() {        
    }

    /**
     * Same sequence as openRelatedDoor, with the light code and activity 3.
     */
    public synchronized void switchRelatedLight() {
        try {
            super.initCode = super.switchLightCode;
            super.voipCall =  pacCtxt.call(
	            "sip:"+ip, this);
            try {
                answered = false;
                wait(ANSWER_TIMEOUT);
	        setSpeakersMute(true);            
                if (answered && !broken) {
		    if (Logger.isDebugOn()) {                    
		       Logger.debug("ShortDESSession Switch Light "+super.initCode);
		    }
                    init();
                    if (this.event != null ) {
                      this.event.setActivity(3);
                    }
                }
            } finally {
                this.setSpeakersMute(false);                
                if (!broken) {
                   super.voipCall.terminate();
                }  
            }                      
        } catch (Exception ex) {
	    Logger.error("Failed direct Switch Light", ex);
        }
    }
    
    /**
     * Unlike the base class, this neither updates history nor drops the session. State -1 sets
     * inited and broken, so a later init does nothing and the waiting action skips sending.
     * currentState is updated after the switch.
     */
    public synchronized void stateChanged(int newState) {        
        if ( newState == currentState) {
            return;
        }
        switch(newState) {
        case -1: // terminated
            inited = true;
            broken = true;
	    notify();
	    break;
        case 0: // established
	    answered = true;
            notify();            
            break;            
        default:
            break;
        }
        currentState = newState;
    }
    


}
