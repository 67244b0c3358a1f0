package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.sys.dpe.DPScene;

/**
 * This class is the wrapper around the CF basic app for PB4. It covers the PB4
 * specific requirements, like handling scene dp and restricting scene numbers.
 * 
 */
public class WrapperPB4 extends ApplicationWrapperCF {

	private byte mode;

	private int sceneNumber;

	private Byte value1;

	private DPScene lastSequenceDP;


	public WrapperPB4(String type, int id, ApplicationFactory factory) {
		super(type, id, factory);
	}

	protected void configurationInitted() {
		super.configurationInitted();
		initPB4Configuration();
	}

	private void initPB4Configuration() {

		// 'Mode' parameter, 1 by default
		mode = getByte("MODE", (byte) 1);

		// For PB4, 'Value1' parameter must contain the scene number in range
		// [1-64] so to be handled internally as [0-63]
		sceneNumber = getInt("VALUE1", 1) - 1;
		// Rejects a VALUE1 outside [1-64] before any scene DP is built, so value1 always holds
		// 0..63.
		if (sceneNumber < 0 || sceneNumber > 0x3f)
			throw new IllegalArgumentException("Incorrect scene number, "
					+ "'VALUE1' must be in range [1-64]");

		// Example: VALUE1 = 5 gives sceneNumber 4, and keepDP only accepts scene DPs whose scene
		// number is 4.
		value1 = new Byte((byte) sceneNumber);
		// mask for scene DPs at app level scene number + 1.SSNNNNNN from
		// module level
		setLastSequenceDP(new DPScene(value1, (byte) 0xC0));
	}

	/**
	 * This method saves the last scene DP which this app has initiated
	 * 
	 * @param dpID DPID
	 * @param value Java object
	 */
	private void keepDP(int dpID, Object value) {
		if ((0 == dpID) || (1 == dpID)) {
			// Both DP 0 and DP 1 must carry a DPScene, or this cast throws ClassCastException.
			DPScene sDP = (DPScene) value;
			// DP must contain the same scene order number
			if (sDP.getSceneNumber() == value1.byteValue()) {
				// Only one DP per mode is recorded: DP 0 in mode 2, DP 1 in mode 1; any other mode
				// records nothing.
				if ((mode == 2 && dpID == 0)
						|| (mode == 1 && dpID == 1))
					setLastSequenceDP(sDP);

			}
		}
	}

	/** Check if it is scene DP and keep the last one sent */
	public void sendRequest(int dpID, Object value) {
		// Recording happens before the call reaches the base class, so the last DP is kept even if
		// sending fails.
		keepDP(dpID, value);
		super.sendRequest(dpID, value);
	}

	/** Check if it is scene DP and keep the last one sent */
	public void setRequest(int dpID, Object value) {
		keepDP(dpID, value);
		super.setRequest(dpID, value);
	}

	/**
	 * No check made if the dP and appSceneNumber are with the same order
	 * number, since it should be already checked on module level.
	 */
	public void handleRequest(int dpID, Object value) {
		super.handleRequest(dpID, value);
	}


	public DPScene getLastSequenceDP() {
		return lastSequenceDP;
	}


	public void setLastSequenceDP(DPScene s) {
		this.lastSequenceDP = s;
	}

}
