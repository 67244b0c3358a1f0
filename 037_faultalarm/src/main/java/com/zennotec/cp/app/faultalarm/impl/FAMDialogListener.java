/*
 * Callback contract for showing and hiding alarm dialogs for FAMMessage objects, after being given
 * a FAMWrapper.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.faultalarm.impl.logic.FAMWrapper;

public interface FAMDialogListener {

	public abstract void setWrapper(FAMWrapper wrapper);

	public abstract void showDialog(FAMMessage message, String caption, int time,
			int messageType);
	
	public void destroy();

	public abstract void hideDialogs();

}
