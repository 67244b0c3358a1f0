package com.zennotec.cp.sys.impl.des.control;

import com.zennotec.cp.sys.impl.des.Logger;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.util.ArrayList;
import java.util.Vector;

public class LinphoneCameraControl implements NetworkCameraControl {

    /**
     * Registered ConnectionStatusListener objects in registration order; add does no duplicate
     * check, so the same listener can appear more than once.
     */
    private Vector listeners;
    /**
     * Call ended by stopTransmitting; when it is null, stopping does nothing.
     */
    private VoipCall call;
    
    
    /**
     * Constructor
     */
    public LinphoneCameraControl(VoipCall call) {
        this.call = call;
        this.listeners = new Vector();
    }
    /**
     * Replaces the call that stopTransmitting will end, for example when this control was built
     * before any call existed.
     */
    public void setCall(VoipCall call) {
        this.call = call;
    }
    public void stepUp() throws NetworkCameraException {       
    }
    public void stepDown() throws NetworkCameraException {       
    }
    public void stepLeft() throws NetworkCameraException {       
    }
    public void stepRight() throws NetworkCameraException {         
    }
    public void zoomIn() throws NetworkCameraException {       
    }
    public void zoomOut() throws NetworkCameraException {       
    }
    
    
    
    public String getVideoURL() throws NetworkCameraException {       
        return "voip://";
    }

    /**
     * The audio flag is ignored, so both overloads return the same URL.
     */
    public String getVideoURL(boolean audio) throws NetworkCameraException {       
        return getVideoURL();
    }


    /**
     * A failure from terminate is logged with its cause, and only a new NetworkCameraException
     * with code 0 reaches the caller.
     */
    public void stopTransmitting() throws NetworkCameraException {
        if ( call != null ) {
            try {                
                call.terminate();    
            } catch(Exception ex) {
                Logger.error("Stopping camera transmission", ex);
                throw new NetworkCameraException("Error termnating !", (byte) 0);
            }
            
        }
    }
    public synchronized void addConnectionStatusListener(ConnectionStatusListener listener) {
        this.listeners.add(listener);    
    }
    /**
     * Removes every registration of the given listener.
     */
    public synchronized void removeConnectionStatusListener(ConnectionStatusListener listener) {
      // Each pass removes the first match and searches again, so a listener held at indices 0 and
      // 2 goes in two passes; a listener that is absent gives -1 and nothing changes.
      int index = this.listeners.indexOf(listener);
      while ( index >= 0) {
          this.listeners.remove(index);
          index = this.listeners.indexOf(listener);
      }
    }
    
    
    /**
     * Called by Call Session to notify 
     * when the VoIP Call is broken
     * It forwards the notification to 
     * the registered listeners.
     */
    public synchronized void connectionBroken() {
        // Listeners are called in registration order while this object's lock is held, so other
        // threads cannot add or remove listeners until every one has been notified.
        for(int i = 0 ; i < this.listeners.size(); i++) {
            ConnectionStatusListener listener = (ConnectionStatusListener)this.listeners.elementAt(i);
            listener.connectionBroken();
        }      
    }
    
    public int getStatus() {
	// Always 0, whatever state the call is in.
	return 0;
    }    
    
    public boolean hasPTZ() throws NetworkCameraException {
        return false;
    }    
    public byte[] captureSnapshot() throws NetworkCameraException {
        // A call gives no snapshot, so callers get null instead of an exception.
        return null;
    }
    /**
     * The call's video has no media profiles or resolutions to choose.
     */
    public ArrayList listProfiles() throws NetworkCameraException {
        return new ArrayList();
    }
    public String getCurrentProfile() throws NetworkCameraException {
        return null;
    }
    public void setCurrentProfile(String profile) throws NetworkCameraException {
        // Uses code 6, the same code setCurrentResolution throws.
        throw new NetworkCameraException("Profiles not supported", (byte) 6);
    }
    public ArrayList listResolutions() throws NetworkCameraException {
        return new ArrayList();
    }
    public String getCurrentResolution() throws NetworkCameraException {
        return null;
    }
    public void setCurrentResolution(String resolution) throws NetworkCameraException {
        throw new NetworkCameraException("Resolution change not supported", (byte) 6);
    }
    /**
     * Accepted and ignored, unlike setCurrentResolution, which throws.
     */
    public void setPreferedResolution(String resolution) throws NetworkCameraException {
    }
}
