/*
 * Temperature status plugin: supplies a status component, takes a size-change listener, handles
 * clicks.
 */
package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;

public interface TemperaturePlugin {

	public KComponent getStatusComponent();
	
	public void setSizeChangeListener(KChangeListener listener);
	
	public void handleClick();
}
