/*
 * Stands in for an incoming door-station session in the console simulation. Its camera is an
 * Axis215Control built from a "host:port" address and a colon-separated credential string. Every
 * session action does nothing, and isEstablished always reports false.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.impl.sys.ncc.axis.Axis215Control;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public class MockDESIncomingSession implements DESIncomingSession {

    private DESCoreCommands commands;
    private NetworkCameraControl cameraControl;
    private String peerID;
    /**
     * Constructor
     */
    public MockDESIncomingSession(String address, String userPass, DESCoreCommands commands) {
        this.commands = commands;
        int locIndex = address.indexOf(':');
        int authIndex = userPass.indexOf(':');
        peerID = userPass.substring(authIndex+1)+"@"+address.substring(0,locIndex);
        this.cameraControl = new Axis215Control(
                address.substring(0,locIndex), Integer.parseInt(address.substring(locIndex+1)), 
                userPass.substring(authIndex+1), userPass.substring(0,authIndex));        
    }
    
    public String getPeerIP() {
        return peerID;
    }
    
    public NetworkCameraControl getDESMedia() {
        return cameraControl;
    }
    
    public void answer() throws Exception {
        
    }


    public void getVideo() {
    }   
    
    public boolean requiresGetVideo() {
	return false;
    }

    public boolean isGuardUnit() {
        return false;
    }
    
    public void openRelatedDoor() {
    }

    public void switchRelatedLight() {
    }    
    
    public void terminate() {
    }
    
    public void expire() {
    }    
    
    public boolean isEstablished() {
        return false;
    }   
    
    public void requestElevator() {
    }
    public void sendSOS() {        
    }
}
