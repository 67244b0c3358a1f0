/*
 * Holds a fixed record of a player's state, URI, radio and queue flags, position and track number.
 * Values are set only by the constructor and read through getters.
 */
package com.zennotec.cp.impl.app.sonos;

public class SonosSnapshot {
    private int state;
    private String uri;
    private boolean isRadio;
    private int position;
    private int trackNumber;
    private boolean isQueue;
    
    /**
     * The parameter order puts isQueue before position and trackNumber, which differs from the
     * order the fields are declared in.
     */
    public SonosSnapshot(int state, String uri, boolean isRadio, boolean isQueue, int position, int trackNumber) {
        this.state = state;
        this.uri = uri;
        this.isRadio = isRadio;
        this.isQueue = isQueue;
        this.position = position;
        this.trackNumber = trackNumber;
    }
    
    public int getState() {
        return state;
    }
    
    public String getUri() {
        return uri;
    }
    
    public boolean isRadio() {
        return isRadio;
    }
    
    public boolean isQueue() {
        return isQueue;
    }
    
    /**
     * Gets the position.
     * 
     * @return  Position
     */
    public int getPosition() {
        return position;
    }
    
    /**
     * Gets the track number.
     * 
     * @return  Track number
     */
    public int getTrackNumber() {
        return trackNumber;
    }
    
    /**
     * Produces one line such as "State: 1 URI: x IsRadio: false IsQueue: true Position: 30 Track:
     * 2".
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        
        buff.append("State: ").append(state).append(" URI: ").append(uri).append(" IsRadio: ").append(isRadio).append(
                " IsQueue: ").append(isQueue).append(" Position: ").append(position).append(" Track: ").append(
                trackNumber);
        
        return buff.toString();
    }
}
