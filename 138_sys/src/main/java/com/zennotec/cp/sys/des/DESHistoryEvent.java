/*
 * Read view of one stored history entry: the station, the snapshot paths, the time, the direction
 * and the highest activity reached, plus a new/seen flag that callers can change.
 */
package com.zennotec.cp.sys.des;

public interface DESHistoryEvent {

	public static final int ACTIVITY_NONE = 0;

	public static final int ACTIVITY_DISMISS = 1;

	public static final int ACTIVITY_CONNECT = 2;

	public static final int ACTIVITY_SWITCHLIGHT = 3;

	public static final int ACTIVITY_OPENDOOR = 4;

	/**
	 * Direction values are negative, so they can never be confused with the activity codes 0 to 4.
	 */
	public static final int INCOMING = -1;

	public static final int OUTGOING = -2;

	public boolean isNew();

	public void setNew(boolean seen);

	public String getStation();

	public String getFirstSnapshot();

	public String[] getAllSnapshots();

	public long getTimestamp();

	public int getDirection();

	public int getActivity();
}
