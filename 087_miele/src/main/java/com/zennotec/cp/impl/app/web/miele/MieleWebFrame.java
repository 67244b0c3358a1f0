/*
 * Holds one Miele application's instance id, appliance type and linked UID. It also holds a
 * changed flag that MieleFramesManager.updateMieleFrames reads to pick which UIDs to write back.
 */
package com.zennotec.cp.impl.app.web.miele;

import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.lw.LWButton;

public class MieleWebFrame {

	private int instanceId;
	private byte applianceType;
	private String uid;
	private boolean changed;

	private WLabel uidComponent;
	private LWButton unlinkComponent;

	public MieleWebFrame(int instanceId, byte applianceType, String uid) {
		this.instanceId = instanceId;
		this.applianceType = applianceType;
		this.uid = uid;
		this.changed = false;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * A blank UID such as "  " becomes null. The label then shows "$device_unlinked_label" and the
	 * unlink button is disabled. changed is set even when the value is unchanged.
	 */
	public void setUid(String uid) {
		if ((uid != null) && (uid.trim().length() == 0)) {
			uid = null;
		}
		this.uid = uid;
		this.changed = true;

		if (uidComponent != null) {
			if (uid != null) {
				uidComponent.setText(uid);
			} else {
				uidComponent.setText("$device_unlinked_label");
			}
		}

		if (unlinkComponent != null) {
			if (uid != null) {
				unlinkComponent.setEnabled(true);
			} else {
				unlinkComponent.setEnabled(false);
			}
		}
	}

	public byte getApplianceType() {
		return applianceType;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Attached after construction; until then setUid only updates the fields.
	 */
	protected void setUIDWebComponent(WLabel uidComponent) {
		this.uidComponent = uidComponent;
	}

	protected void setUnlinkWebComponent(LWButton unlinkComponent) {
		this.unlinkComponent = unlinkComponent;
	}

	/**
	 * MieleFramesManager clears the flag after writing the UID back to the application config.
	 */
	protected void setChanged(boolean changed) {
		this.changed = changed;
	}
}
