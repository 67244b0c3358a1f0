/*
 * Base for door-station sessions that run over a VoIP call. It holds the station's DTMF codes from
 * configuration, the history event and the camera-control wrapper, and it reacts to call state
 * changes. State 0 runs init once, which shows the video window and sends any configured init code
 * after a pause. State -1 updates or deletes the history event, notifies the media listeners and
 * asks the operator to drop the session. terminate and expire end the call themselves and drop the
 * session, and the door, light, SOS and elevator actions send DTMF only while the session is not
 * broken.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.impl.des.DESHistoryEventImpl;
import com.zennotec.cp.sys.impl.des.LinphoneOperator;
import com.zennotec.cp.sys.impl.des.Logger;
import com.zennotec.cp.sys.impl.des.control.LinphoneCameraControl;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * Common class to hold basic information and methods
 * to handle session commands
 */
public abstract class GenericDESSession implements DESSession, CallStateListener  {
    
    /**
     * Values compared with cameraType, which assignCodes reads from the TYPE property as a byte.
     */
    public static final int GENERIC_CAMERA_TYPE = 1;
    public static final int MOBOTIX_CAMERA_TYPE = 2;
    public static final int YANGTZE_ADAPTER_TYPE = 3;
    public static final int ALLEGRO_ADAPTER_TYPE = 4;

    
    protected DESHistoryEventImpl event;
    /**
     * Set once the call has terminated or the session was ended here; it stops further DTMF sends
     * and a second terminate of the call.
     */
    protected boolean broken;
    /**
     * Guards init so that it runs only once.
     */
    protected boolean inited;
    /**
     * Stays true until init, terminate or expire clears it; on termination it decides whether a -2
     * direction event is deleted or updated.
     */
    protected boolean busy = true;  
    
    
    protected byte    cameraType;
    protected boolean showBusyScreen = false;
    protected int     initTimeout;
    protected String  initCode;
    protected String  switchLightCode;
    protected String  openDoorCode;

    /**
     * Created lazily by getDESMedia and set to null on termination, after its listeners have been
     * told.
     */
    protected LinphoneCameraControl media;    
    protected VoipCall voipCall;

    /**
     * Null for sessions built without an operator, which is why init and stateChanged check it
     * first.
     */
    protected final LinphoneOperator parent;
    
    protected String peerIP;

    // -5: no call state reported yet
    protected int currentState = -5;

    
    GenericDESSession(LinphoneOperator parent) {
        this.parent = parent;
        this.inited = false;
        this.busy = true;
    }
    
    /**
     * The flags are set first so that a repeat call does nothing. The window is shown straight
     * away unless showBusyScreen is on with MOBOTIX_CAMERA_TYPE; in that case it is shown after
     * the code and a further 1000 ms, and only if the state is still 0. Example with init code "1"
     * and a 1000 ms timeout: wait 1000 ms, send "1", wait 1000 ms, show. The sleeps block the
     * calling thread, and any exception, including an interruption, is logged and skips the
     * remaining steps.
     */
    protected void init() {
        if ( !inited ) {
            this.inited = true;
            this.busy   = false;
            if (parent != null && (!this.showBusyScreen || this.cameraType != MOBOTIX_CAMERA_TYPE)) {            
                parent.clientVideoWindowShow(cameraType);
            }
            try {
                if (  this.initCode != null && this.initCode.length() > 0) {
                    Thread.sleep( this.initTimeout );
                    voipCall.sendDTMF( this.initCode );
                    if (Logger.isDebugOn()) {
                        Logger.debug("GenericDESSession sent INIT:"+this.initCode);
                    }
                }
                if (  cameraType == MOBOTIX_CAMERA_TYPE 
                      && this.showBusyScreen ) {
                    if (  this.initCode != null && this.initCode.length() > 0) {
                        Thread.sleep( 1000 );
                    }
                    if (parent != null && currentState == 0 ) {            
                        parent.clientVideoWindowShow(cameraType);
                    }
                }
                if (Logger.isDebugOn() ) {
                    Logger.debug("VoIPDESSession answered: "+currentState);
                }
            } catch (Exception ex) {
	        Logger.error("Failed sending INIT", ex);
            }
            
        }        
    }

    /**
     * Missing properties take defaults: GENERIC_CAMERA_TYPE, no busy screen and a 1000 ms timeout;
     * codes stay null, which turns off the related action. A null node leaves every field
     * unchanged, and a property of another type throws ClassCastException.
     */
    public void assignCodes(ConfigNode node) {
        if ( node != null ) {
            Byte      type     = (Byte)node.getProperty("TYPE");
            this.cameraType    = type != null ? type.byteValue(): GENERIC_CAMERA_TYPE;            
            Boolean   busy     = (Boolean)node.getProperty("SHOW_BUSY_SCREEN");
            showBusyScreen     = busy != null ? busy.booleanValue() : false;            
            Integer   timeout  = (Integer)node.getProperty("INIT_CODE_TIMEOUT");            
            initTimeout        = timeout != null ? timeout.intValue() : 1000;            
            initCode           = (String)node.getProperty("INIT_CODE");
            switchLightCode    = (String)node.getProperty("SWITCH_LIGHT_CODE");            
            openDoorCode       = (String)node.getProperty("OPEN_DOOR_CODE");            
        }
    }
    
    /**
     * If the call already exists it is attached now; otherwise assignCall or answer attaches it
     * later.
     */
    public void assignEvent(DESHistoryEventImpl event) {
        this.event = event;
        if (this.voipCall != null) { 
            this.event.setVoipCall(this.voipCall);
        }
    }
    
    
    // CallStateListener/////////////////////////////////////////////////////////   
    public void stateChanged(int newState) {
        
        // Repeated reports of the same state are ignored, so init and the teardown run once per
        // transition.
        if ( newState == currentState) {
            return;
        }
        currentState = newState;
        switch(newState) {
        case 0: // established
            // Only outgoing sessions tell the operator that the far end answered.
            if ( this instanceof VoipDESSession) {
                parent.outgoingDESSessionAnswered();
            }
            init();
            break;
        case -1: // terminated
            if ( this.event != null ) {
                this.event.setVoipCall(null);
                // An unanswered call in direction -2 is removed from history rather than updated.
                if ( parent != null && busy && -2 == this.event.getDirection()) {
                    parent.deleteHistoryEvent(event);
                } else if ( parent != null ) {
                    parent.updatedHistoryEvent(event);
                }
            }
            // Marking the session broken makes later terminate or expire calls skip ending the
            // call, and stops DTMF actions; clearing media makes the next getDESMedia build a new
            // control.
            broken = true;
            if (media != null) {
                media.connectionBroken();
                media = null;
            }
	    if ( parent != null ) {
		// Passes false here, while terminate and expire pass true.
		parent.dropSession(this, false);
	    }
            break;            
        default:
            break;
        }
    }
    
    public void DTMFReceived(char c) {
        if (Logger.isDebugOn()) {
            Logger.debug(peerIP+" : "+c);
        }
        // Each digit from the far end is passed to the operator without filtering.
        parent.clientDTMFReceived(c);
    }
    
    // DESSession///////////////////////////////////////////////////////////////
   public String getPeerIP() {
       return peerIP;
   }
   /**
    * The control wraps whatever voipCall holds on the first call; if that is null, the call must
    * be supplied later through setCall.
    */
   public NetworkCameraControl getDESMedia() {
       if (media == null) {
           media = new LinphoneCameraControl(voipCall);
           if (Logger.isDebugOn()) {
               Logger.debug("LinphoneCameraControl created");
           }
       }
       return media;
   }  
   public abstract void answer() throws Exception;
   
   /**
    * busy is cleared first, so when the call's termination state arrives the history event is
    * updated and not deleted. terminate and expire differ only in the activity value written to
    * the event: 1 here and 0 in expire.
    */
   public void terminate() {
       busy = false;
       try {
           if (!broken) {
               if (this.event != null ) {
                   this.event.setActivity(1);
               }
               if ( voipCall != null ) {
                  voipCall.terminate();
               } 
           }
       } catch(Exception ex) {
	    Logger.error("Error terminating:"+voipCall.getCallerId(), ex);
       }
       broken = true;   
       parent.dropSession(this, true);
   }
   
   public void expire() {
       busy = false;
       try {
           if (!broken) {
               if (this.event != null ) {
                   this.event.setActivity(0);
               }
               if ( voipCall != null ) {
                   voipCall.terminate();
               }                 
           }
       } catch(Exception ex) {
	    Logger.error("Error terminating:"+voipCall.getCallerId(), ex);
       }
       broken = true;      
       parent.dropSession(this, true);
   }

   public void openRelatedDoor() {
       try {
           // Activity 4 is recorded only after the DTMF send returns without an exception.
           if (!broken && this.openDoorCode != null ) {
               voipCall.sendDTMF(this.openDoorCode);
               if (this.event != null ) {
                  this.event.setActivity(4);
               }
           }
       } catch (Exception ex) {
	    Logger.error("Failed Sending OPENDOOR", ex);
       }
   }

   public void switchRelatedLight() {
       try {
           if (!broken && this.switchLightCode != null) {
               voipCall.sendDTMF(this.switchLightCode);
           }
       } catch (Exception ex) {
	    Logger.error("Failed Sending SWITCHLIGHT", ex);
       }       
   }

   /**
    * Uses fixed digits, not configured codes: "9" here and "5" in requestElevator.
    */
   public void sendSOS() {
       try {
           if (!broken ) {
               voipCall.sendDTMF("9");
           }
       } catch(Exception ex) {
           Logger.error("Failed Sending SOS", ex);            
       }
       
   }

   public void requestElevator() {
       try {
           if (!broken ) {
               voipCall.sendDTMF("5");
           }
       } catch(Exception ex) {
           Logger.error("Failed Sending Request Elevator", ex);            
       }
   }
   
   public void getVideo() {
   }   
   
   /**
    * True once init has run, normally after the call first reached state 0; subclasses may also
    * set inited directly.
    */
   public boolean isEstablished() {
       return inited;
   }   

   public boolean requiresGetVideo() {
       return false;
   }

}
