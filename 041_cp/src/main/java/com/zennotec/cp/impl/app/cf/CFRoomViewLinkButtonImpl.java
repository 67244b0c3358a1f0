/*
 * Link button whose link type is "CP-CS" and whose single link property ROOM_ID carries the
 * configured room id.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;

import java.util.Dictionary;
import java.util.Hashtable;

public class CFRoomViewLinkButtonImpl extends CFLinkButtonImpl {

	private byte roomId;

	public CFRoomViewLinkButtonImpl(String appType, int appId, ApplicationFactory factory) {
		super(appType, appId, factory);
	}

	protected void extractConfigProperties() {
		super.extractConfigProperties();
		// Room id comes from $ROOM_ID via getByte with 1, 6 and default 1; linkType is assigned
		// after the inherited configuration, so it wins.
		roomId = getByte("$ROOM_ID", 1, 6, (byte) 1);
		debug("  roomId: " + roomId);
		linkType = "CP-CS";
	}

	public Dictionary getLinkProperties() {
		Dictionary props = new Hashtable(1, 1f);
		props.put("ROOM_ID", new Integer(roomId));
		return props;
	}
}
