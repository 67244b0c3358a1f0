/*
 * Declares what a remote control offers callers: listing functions, attaching listeners, resetting
 * or learning a function and localizing scene names.
 */
package com.zennotec.cp.app.irda;

public interface IRRemoteControl {

	String CP_CONTROL = "CP-CONTROL";
	
	IRFunction[] listFunctions();
	
	void setListener(IRRemoteControlListener screen);
	
	void setStatusbarListener(IRRemoteControlStatusbarListener listener);
	
	void reset(IRFunction function);
	
	String localizeSceneName(String sceneName);
	
	void learn(int id);
}
