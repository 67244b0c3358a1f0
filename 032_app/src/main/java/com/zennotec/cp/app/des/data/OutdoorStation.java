/*
 * Holds the fixed settings of an outdoor station, taken from the constructor, together with a
 * cursor over its cameras. Cursor position 0 stands for the station's own camera, and positions
 * 1..n pick entries from the additional-camera array. setAdditionalCameras and initCameraIndex
 * reset the cursor to 0. changeCamera moves it one step with wraparound and returns the chosen
 * Camera, or null for the station's own camera.
 */
package com.zennotec.cp.app.des.data;

import java.util.Arrays;

public class OutdoorStation {

	private final int stationNumber;
	private final String stationName;
	private final String stationIP;
	private final int stationType;
	private final boolean showBusyImage;
	private final boolean showOpenDoor;
	private final boolean showSwitchLight;
	private final boolean showRequestElevator;
	private final boolean immediateTakeCallNeeded;
	
	private final boolean fullScreenOnRinging;
	
	
	/**
	 * Ranges from 0 to additionalCameras.length.
	 */
	private int currentCamera = 0;
	private Camera[] additionalCameras;
	
	public OutdoorStation(int stationNumber, String stationName, String stationIP, int stationType, boolean showBusyImage, 
			boolean showOpenDoor, boolean showSwitchLight, boolean showRequestElevator, boolean immediateTakeCallNeeded, boolean fullScreenOnRinging) {
		this.stationNumber = stationNumber;
		this.stationName = stationName;
		this.stationIP = stationIP;
		this.stationType = stationType;
		this.showBusyImage = showBusyImage;
		this.showOpenDoor = showOpenDoor;
		this.showSwitchLight = showSwitchLight;
		this.showRequestElevator = showRequestElevator;
		this.immediateTakeCallNeeded = immediateTakeCallNeeded;
		this.fullScreenOnRinging = fullScreenOnRinging;
	}
	
	/**
	 * After dispose, hasAdditionalCameras returns false and changeCamera throws
	 * NullPointerException.
	 */
	public void dispose() {
		additionalCameras = null; 
	}

	public int getNumber() {
		return stationNumber;
	}

	public String getName() {
		return stationName;
	}

	public String getStationIP() {
		return stationIP;
	}

	public int getStationType() {
		return stationType;
	}

	public boolean isShowBusyImage() {
		return showBusyImage;
	}

	public boolean isShowOpenDoor() {
		return showOpenDoor;
	}

	public boolean isShowSwitchLight() {
		return showSwitchLight;
	}
	
	public boolean isShowRequestElevator() {
		return showRequestElevator;
	}
	
	public boolean isShowFullScreenOnRinging() {
		return fullScreenOnRinging;
	}

	/**
	 * The cursor is reset because the old index could point past the end of the new array.
	 */
	public void setAdditionalCameras(Camera[] additionalCameras) {
		this.currentCamera = 0;
		this.additionalCameras = additionalCameras;
	}
	
	public boolean hasAdditionalCameras() {
		return this.additionalCameras != null && this.additionalCameras.length > 0;
	}
	
	public boolean immediateTakeCallNeeded() {
		return this.immediateTakeCallNeeded;
	}
	
	public void initCameraIndex() {
		currentCamera = 0;
	}

	// Index 0 is the station's own camera, 1..n are the additional cameras
	public Camera changeCamera(int direction) {
		// A direction of 1 steps forward and 0 steps back. Any other value leaves the cursor
		// unchanged and returns the current camera again.
		int change = 0;
		if (direction == 1) {
			change = 1;
		}
		else if (direction == 0) {
			change = -1;
		}
		
		// Adding length+1 keeps the sum non-negative before the modulo. For example, with 2
		// additional cameras the modulus is 3, and stepping back from 0 gives (0-1+2+1)%3 = 2,
		// which returns additionalCameras[1]. The array must be non-null, so check
		// hasAdditionalCameras first.
		currentCamera = (currentCamera + change + additionalCameras.length + 1) % (additionalCameras.length + 1);
		
		if (currentCamera == 0) {
			// null means the station's own camera is selected.
			return null;
		}
		
		return additionalCameras[currentCamera - 1];
	}
	
	@Override
	public String toString() {
		// The text leaves out the station number, immediateTakeCallNeeded and fullScreenOnRinging.
		return "OutdoorStation [stationName=" + stationName + ", stationIP=" + stationIP
				+ ", stationType=" + stationType + ", showBusyImage=" + showBusyImage + ", showOpenDoor=" + showOpenDoor
				+ ", showSwitchLight=" + showSwitchLight + ", showRequestElevator=" + showRequestElevator 
				+ ", additionalCameras=" + (additionalCameras != null ? Arrays.asList(additionalCameras) : null) + "]"; // NOI18N
	}

}
