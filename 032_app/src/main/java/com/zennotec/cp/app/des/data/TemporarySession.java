/*
 * Stores an IP address, a type and an action in public final fields. toString renders the type and
 * action as text through Util's conversion helpers.
 */
package com.zennotec.cp.app.des.data;

import com.zennotec.cp.app.des.Util;

public class TemporarySession {
	
	public final String ip;
	public final int type;
	public final int action;
	
	public TemporarySession(String ip, int cameraType, int action) {
		this.ip = ip;
		this.type = cameraType;
		this.action = action;
	}

	@Override
	public String toString() {
		return "TemporarySession [station ip=" + ip + ", station type=" + Util.stationTypeToString(type) 
			+ ", action=" + Util.actionToString(action) + "]"; // NOI18N
	}
}
