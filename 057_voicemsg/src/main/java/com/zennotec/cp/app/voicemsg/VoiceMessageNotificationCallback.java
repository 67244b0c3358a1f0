/*
 * Receives the addressant and message IDs when a message notification is clicked.
 */
package com.zennotec.cp.app.voicemsg;

public interface VoiceMessageNotificationCallback {
	public void onMessageClicked(int adressantID, int messageID);

}
