package com.zennotec.cp.app.rtc.impl;

/**
 * Callbacks the full screen view raises when the user changes settings. The constants come in
 * through RTCConstants.
 */
public interface RTCActionListener extends RTCConstants {

	/*
	 * called when the fan level has been modified.
	 */
	public void updatedFanLevel(int fanLevel);

	/*
	 * called when the heating preset has been modified.
	 * @param heatingPreset in degrees celsius
	 */
	public void updatedHeatingPreset(float heatingPreset);

	/*
	 * called when the cooling preset has been modified.
	 * @param coolingPreset in degrees celsius
	 */
	public void updatedCoolingPreset(float coolingPreset);

	/*
	 * called when mode changed
	 */
	public void updatedOperationMode(int operationMode);

	/*
	 * called once party mode is entered/left
	 */
	public void updatedPartyMode(boolean partyMode);

	/*
	 * the user clicked on OK button
	 */
	public void okButton();
}
