/*
 * Read-only view of one logged call event: station name, snapshot names, timestamp, direction and
 * activity code, plus a new flag that callers can set or clear.
 */
package com.zennotec.cp.app.des;

public interface DESHistoryEvent {

    public static final int ACTIVITY_MISSED = 0;
    public static final int ACTIVITY_DISMISS = 1;
    public static final int ACTIVITY_CONNECT = 2;
    public static final int ACTIVITY_SWITCHLIGHT = 3;
    public static final int ACTIVITY_OPENDOOR = 4;    
    
    /**
     * Direction codes are negative, so they never collide with the activity codes 0 to 4.
     */
    public static final int INCOMING = -1;
    public static final int OUTGOING = -2;

    public boolean isNew();

    public void setNew(boolean 
    		state);

    public String getStationName();

    public String getFirstSnapshot();

    public String[] getAllSnapshots();

    public long getTimestamp();

    public int getDirection();

    public int getActivity();

}
