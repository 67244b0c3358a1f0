/*
 * Declares a recording component that builds a GUI panel from string arguments, reports the wave
 * file's name and location, takes an action listener, and reinitializes the panel.
 */
package com.zennotec.cp.app.voicemsg;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.PComponent;

public interface VoiceMessageApplication
{
	public PComponent getRecordingPanel(String[] args);
	
	public String getWaveFileName();
	
	public String getWaveFileLocation();
	
	public void setKActionListener(KActionListener actionListener);
	
	public void reinitRecordingPanel();
}
