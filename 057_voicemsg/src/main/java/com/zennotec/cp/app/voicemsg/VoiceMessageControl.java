package com.zennotec.cp.app.voicemsg;

/**
 * Controlling the list of voice messages and their state.
 * Also controlling all functions of the voice message display.
 * Some functions may be unused, if the theme does not implement certain features.
 */
public interface VoiceMessageControl {

	/**
	 * Passed by VMNotificationCategory as the application key when it posts a notification for a
	 * new message.
	 */
	public static final String CP_VOICEMSG = "CP-VOICEMSG";

	// Basic manager control
	
	public void addListener(VoiceMessageListener listener);
	/**
	 * Listeners are held by ListenersNotifier, which ignores duplicate registrations, so one
	 * remove call unregisters a listener fully.
	 */
	public void removeListener(VoiceMessageListener listener);
	
	// Data access
	
	public String[] getAddresantNames();
	/**
	 * VMNotificationCategory passes this key to the notification center together with the
	 * addressantID minus one as its only parameter.
	 */
	public String getAddressantNameConfigKey(int adressantID);
	/**
	 * The messageID here is the one carried in MessageData, not a position in an addressant's
	 * list.
	 */
	public VoiceMessage getMessage(int messageID);
	public VoiceMessage[] getAddressantMessages(int addressantID); // addressantID starts with 0 like array indices.
	public int getUnreadMsgCount(int addressantID);
	public int getTotalMsgCount(int addressantID);
	public void readAddressantMessages(int addressantID);
	/**
	 * Unlike getMessage, this takes the position of the currently shown message rather than a
	 * messageID.
	 */
	public void deleteMessage(int index); // index of current message presumed.
	
	// Recording
	
	public void composeNew(); // start process of composing a new message (call this to change button states accordingly)
	public void composeNewVoiceMail(); // start process of composing a new message (call this to change button states accordingly)
	public void discardNewMessage(); // cancel composing a new message (call this to change button states accordingly)
	/**
	 * Playback is tied to an addressant, so the message to play is chosen by earlier navigation,
	 * not by this call.
	 */
	public void preparePlayback(int addressantID); // load message for playback (call this to change button states accordingly)
	public void startPlayback(); // initiate playback of message (call this to change button states accordingly)
	public void pausePlayback(); // stop to be able to resume (call this to change button states accordingly)
	public void resumePlayback(); // continue from pause (call this to change button states accordingly)
	public void stopPlayback(); // abort and discard playback (call this to change button states accordingly)
	public void editMessageAddressants(); // start process of changing addresssants
	public void startRecord(); // initiate recording of message (call this to change button states accordingly)
	public void stopRecord(); // abort and discard recording (call this to change button states accordingly)
	/**
	 * Takes effect only when assignMessage is called afterwards; rejectMessage drops the change.
	 */
	public void setMessageAddressants(int[] addressants); // store changed adresssants
	public void rejectMessage(); // stop the complete process without storing
	public void assignMessage(); // store message using the selected addressants
	public int getMicrophoneLevel(); // get the mic volume level
	public int getPlaybackLevel(); // get the speaker volume level
	public boolean getMicrophoneMute(); // get the "mute" status of the mic
	public boolean getPlaybackMute(); // get the "mute" status of the speaker
	public boolean isPaused(); // returns "true" when a playback is paused
	public boolean isPlaying(); // returns "true" when a playback is running
	public String getWaveFileName(); // get selected msg file name
	public int getMaxLength(); // get the maximum time of the chosen msg

	// Navigation branches
	
	public void toOverview();

	// Configuration control

	/**
	 * Returns the file name of the currently used WAV-File.
	 * @return the file name of the currently used WAV-File.
	 */
	public String getWaveFileLocation();

	/**
	 * Toggle sound muted or not.
	 * @param muted Mute flag
	 */
	public void changeSoundLevel(boolean muted);

}
