/*
 * Drives a scene push button tied to one scene, chosen by VALUE1 (1 to 64, kept zero-based). The
 * last scene action it knows about is kept in lastSequenceDP, which supplies the button state.
 * That action is updated from scene values handled on data point 1 and from this object's own
 * outgoing requests for its scene. extractConfigProperties must run first, because it sets value1
 * and the initial stop action that getValuesFromDataPoints replays.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFPushButton4;
import com.zennotec.cp.sys.dpe.DPScene;

/**
 * Represents a "Push Button 4 Scene" application,
 * i.e control frame connected to a switch that sends scene execution request.
 */
public class CFPushButton4Impl extends CFPushButtonImpl
  implements CFPushButton4 {
	
	private static final String STOREABLE = "SEQUENCE_IS_STOREABLE";
	private static final String RESUMABLE = "SEQUENCE_IS_RESUMEABLE";
	
	private Byte value1;
	private int sceneNumber;
	private boolean storeable;
	private boolean resumable;
	/**
	 * Last received scene data point for this scene
	 */
	private DPScene lastSequenceDP;
	
	public CFPushButton4Impl(String typeId, int appId, ApplicationFactory appFactory) {
		super(typeId, appId, appFactory);
	}

	protected void extractConfigProperties() {
		super.extractConfigProperties();

		// VALUE1 defaults to 1, so a missing value selects scene 0; VALUE1=64 gives 63, and
		// VALUE1=0 gives -1, which is rejected.
		sceneNumber = getInt(VALUE1, 1) - 1;
		if (sceneNumber < 0 || sceneNumber > 63) {
			throw new IllegalArgumentException("Incorrect scene number, 'VALUE1' must be in range [1-64]");
		} else {
			value1 = new Byte((byte)sceneNumber);
		}
		debug ("  value1: "+value1.byteValue());

		// initial action: stop
		lastSequenceDP = new DPScene(value1, (byte) -64);

		storeable = getBoolean(STOREABLE, false);
		resumable = getBoolean(RESUMABLE, false);
	}
	
	/**
	 * Replays the last known action on data point 1 unless it is a save, so a stored save is not
	 * reported again as a state.
	 */
	protected void getValuesFromDataPoints() {
		// -128: save action
		if (lastSequenceDP.getActionType() != -128) {
			handleRequest(1, lastSequenceDP);
		}
	}
	
	/**
	 * Values on data points 0 and 1 must be DPScene or the cast throws, but only data point 1 for
	 * this button's own scene is kept.
	 */
	private void keepDP(int dpId, Object javaValue) {
		// Only watch on Scene Control : keep the valid Scene
		if (dpId == 0 || dpId == 1) {
			DPScene receivedSceneDP = (DPScene)javaValue;
			if (receivedSceneDP.getSceneNumber() == value1.byteValue() && dpId == 1) {
				lastSequenceDP = receivedSceneDP;
			}
		}
	}

	public void sendRequest(int dpId, Object javaValue) {
		keepDP(dpId, javaValue);
		super.sendRequest(dpId, javaValue);
	}

	public void setRequest(int dpId, Object javaValue) {
		keepDP(dpId, javaValue);
		super.setRequest(dpId, javaValue);
	}

	/**
	 * The cast comes before the null check, so a value that is not a DPScene throws even before
	 * configuration.
	 */
	protected void handleRequest0(int dpId, Object javaValue) {
		DPScene receivedSceneDP = (DPScene)javaValue;
		 // nothing is handled until value1 is initialized
		if (value1 == null) {
			return;
		}
		if (receivedSceneDP.getSceneNumber() == value1.byteValue()) { 
			if (dpId == 1) {
				// The action is stored before the save and pause filters, so an ignored save or
				// pause still changes what getPushButtonState reports.
				lastSequenceDP = receivedSceneDP;
				byte sceneAction = receivedSceneDP.getActionType();
				// special filter for Store action
				if ((sceneAction == -128) && 
				    (!storeable)) {
					debug("ignore SAVE command for not storable sequences");
					return;
				}
				// 64: pause action
				if ((sceneAction == 64) &&
					(!resumable)) {
					debug("ignore PAUSE command for not resumable sequences");
					return;
				}
				// state
				fireStateUpdated(sceneAction & 0xFF);
			}
		} else {
			debug("PB4 scene"+value1+", ignore status of another scene: "+receivedSceneDP.getSceneNumber());
		}
	}


	protected int getEnabledFlag() {
		return 2;
	}

	public int getPushButtonState() {
		byte sceneState = lastSequenceDP.getActionType();
		// a saved scene is reported as stopped
		if (sceneState == -128) {
			sceneState = -64;
		}
		// A save (-128) is first turned into stop (-64) and then returned as 192.
		return sceneState & 0xFF;
	}

	public void sendValue(boolean boolValue) {
		throw new RuntimeException("Not supported for PB4");
	}

	public void startScene() {
		sendSceneRequest((byte) 0);
	}

	public void saveScene() {
		if (storeable) {
			sendSceneRequest((byte) -128);
		} else {
			debug("  Will not save (not storable).");
		}
	}

	public void stopScene() {
		sendSceneRequest((byte) -64);
	}

	public void pauseScene() {
		sendSceneRequest((byte) 64);
	}

	private void sendSceneRequest(byte sceneAction) {
		// The request goes through this class's sendRequest, so the sent action also becomes the
		// last known action.
		sendRequest(1, new DPScene(value1, sceneAction));
	}

	protected int getMaxDataPointsForState() {
		return 3;
	}

	protected boolean needsDataPointForState(int enableFlag) {
		return true;
	}
}
