/*
 * Read-only accessors for one message's addressants, timestamp, length and per-addressant read
 * state.
 */
package com.zennotec.cp.app.voicemsg;

/**
 * A single voice message.
 *
 */
public interface VoiceMessage {

	public int[] getaAdressants();
	public long getTimestamp();
	public long getLength();
	public boolean isRead(int addressantID);
	
}
