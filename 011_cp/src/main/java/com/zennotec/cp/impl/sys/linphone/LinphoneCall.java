/*
 * Handle for one call that forwards each operation to the Linphone backend, naming the call by its
 * callId (answer, terminate, hold) or by passing itself (video, snapshot, mute, DTMF). Every
 * method synchronizes on callSync, so operations on the same call run one at a time. The hold,
 * mute and video flags keep the last requested value locally. Transfer, record and audio playback
 * return false without contacting the backend, and getAccount returns null.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;

/**
 * encapsulate call operations API
 */
public class LinphoneCall implements VoipCall {
	private Linphone backend;
	/**
	 * internal unique call id
	 */
	String callId;
	/**
	 * caller id
	 */
	String callerId;
	private boolean onHold=false;
	private Object callSync=new Object();
	/**
	 * Written under callSync by setCallStateListener.
	 */
	CallStateListener listener;
	private boolean muted=false;
	private boolean video=false;
	
	public LinphoneCall(Linphone backend, String callerId, String callId){
		this.backend=backend;
		this.callId=callId;
		this.callerId=callerId;
	}

	public void setCallStateListener(CallStateListener csl) {
		synchronized(callSync){
			listener=csl;
		}
	}

	public VoipAccount getAccount() {
		return null;
	}

	public String getCallerId() {
		return callerId;
	}

	public void answer() throws Exception {
		synchronized(callSync){
			backend.answer(callId);
		}
	}

	public void terminate() throws Exception {
		synchronized(callSync){
			backend.terminate(callId);
		}
	}

	/**
	 * The flag is set before the backend call, and the requested value is returned whatever the
	 * backend does.
	 */
	public boolean toggleVideo(boolean enable) {
		synchronized(callSync){
			video=enable;
			backend.toggleVideo(this, enable);
		}
		return enable;
	}

	public void makeSnapshot(String fileName) throws Exception {
		synchronized(callSync){
			backend.makeSnapShot(this, fileName);
		}
	}
	public boolean isVideoEnabled() {
		synchronized(callSync){
			return video;
		}
	}

	/**
	 * Unlike toggleVideo and toggleMute, this returns the backend's result, yet onHold keeps the
	 * requested value even when that result is false.
	 */
	public boolean toggleHold(boolean enable) throws Exception {
		synchronized(callSync){
			onHold=enable;
			return backend.toggleHold(callId, enable);
		}
	}

	public boolean isOnHold() {
		synchronized(callSync){
			return onHold;
		}
	}

	public boolean transfer(String destinationUrl) {
		synchronized(callSync){
			return false;
		}
	}

	public boolean record(String audioFile) {
		synchronized(callSync){
			return false;
		}
	}

	public boolean playAudioFile(String audioFileToPlay) {
		synchronized(callSync){
			return false;
		}
	}

	public boolean toggleMute(boolean enable) {
		synchronized(callSync){
			muted=enable;
			backend.mute(this, enable);
		}
		return enable;
	}

	public boolean isMuted() {
		synchronized(callSync){
			return muted;
		}
	}

	public void sendDTMF(String tones) throws Exception {
		synchronized(callSync){
			backend.sendDTMF(this, tones);
		}
	}

}
