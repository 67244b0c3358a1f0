/*
 * Minimal account contract that a VoipService stores and a VoipCall reports.
 */
package com.zennotec.cp.sys.linphone;

public interface VoipAccount {
	public boolean isRegistered();
	public void register();
}
