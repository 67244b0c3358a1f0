package com.zennotec.cp.sys.linphone;

	public interface VoipCall {
		/**
		 * The listener receives the CallStateListener STATE_xxx codes and any DTMF characters for
		 * this call.
		 */
		public void setCallStateListener(CallStateListener callStateListener);

		public VoipAccount getAccount();

		public String getCallerId();

		public void answer() throws Exception;

		public void terminate() throws Exception;

		/**
		 * Returns a boolean result from the toggle while still declaring Exception for failures,
		 * so callers must handle both.
		 */
		public boolean toggleVideo(boolean enable) throws Exception;

		public void makeSnapshot(String path) throws Exception;

		public boolean isVideoEnabled();

		public boolean toggleHold(boolean enable) throws Exception;

		public boolean isOnHold();

		public boolean toggleMute(boolean enable);

		public boolean isMuted();

		/**
		 * Transfers this call to the specified destination.
		 * 
		 * @return true on success.
		 * */
		public boolean transfer(String destination);

		/**
		 * Starts recording the call into the specified file.
		 * 
		 * Parameters: path – The path to the file to record the call into.
		 */
		public boolean record(String path);

		/**
		 * Plays an audio file while in communication.
		 */
		public boolean playAudioFile(String audiofile);

		/**
		 * Sends a DTMF sequence on this call
		 */
		public void sendDTMF(String dtmf) throws Exception;

	}
