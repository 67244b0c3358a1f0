/*
 * Notifications about touches, logout, pinned state and application-area obscuring.
 */
package com.zennotec.cp.app.guimodel.spi;

public interface ShellCallback {
	
	public void touchEvent();
	
	public void userLoggedOut();
	
	public void setPinnedOnTop(boolean pinned);
	
	public void applicationAreaObscured(boolean obscured);

}
