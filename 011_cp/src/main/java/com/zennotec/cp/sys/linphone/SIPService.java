package com.zennotec.cp.sys.linphone;

/**
 * Extensions to the VoipService interface that relate only to SIP
 */
public interface SIPService extends VoipService {
	/**
	 * Declared to throw Exception, so callers must handle failure even when only reading the port.
	 */
	public void setSIPPort(int port) throws Exception;
	public int getSIPPort() throws Exception;
}
