/*
 * Callback interface delivering a numeric request code with an arbitrary data object.
 */
package com.zennotec.cp.sys.dpe;

public interface DPListener {

	public void handleRequest(int request, Object data);	
	
}
