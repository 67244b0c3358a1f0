package com.zennotec.cp.app.voicemsg;

/**
 * Manager updating the voice message views.
 * Some functions may be unused, if the theme does not implement certain features.
 */
public interface VoiceMessageListener {

	/**
	 * Each callback is fanned out by ListenersNotifier, which catches and logs anything a listener
	 * throws, so one failing view does not stop the others.
	 */
	public void recordingStarted(); // recording has started successfully
	public void recordingEnded(VoiceMessage recordedMessage); // message was recorded
	public void recordingFailed(); // recording couldn't start
	public void playbackStarted(); // playback has started successfully
	public void playbackEnded(); // playback has ended
	public void editAddressants(VoiceMessage message);
	public void editMessage(VoiceMessage message);
	public void showMessage(VoiceMessage message, int indexOfMessage);
	/**
	 * Called repeatedly while recording to update the elapsed time display.
	 */
	public void showRecordTime(long timeInMilliseconds);
	public void showPlaybackTime(long timeInMilliseconds);
	
}
