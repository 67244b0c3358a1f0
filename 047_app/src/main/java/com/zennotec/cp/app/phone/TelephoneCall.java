/*
 * One call with a peer that can be answered, ended or toggled to video.
 */
package com.zennotec.cp.app.phone;

public interface TelephoneCall {

	TelephoneAddress getPeer();

	void answer() throws Exception;

	void terminate();

	/**
	 * Add or remove video
	 */
	boolean toggleVideo(boolean b);

}
