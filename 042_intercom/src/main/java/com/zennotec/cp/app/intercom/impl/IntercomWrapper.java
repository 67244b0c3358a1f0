/*
 * Declares the operations that the full-screen intercom GUI uses on the intercom: panel groups and
 * receiver configuration, finding active panels, dialing one panel or several, answering and
 * ending calls, file and live broadcasts, volume and sound level, availability, video suppression
 * and configuration lookup. setGUIApp links the GUI application to the implementation. The
 * direct-call and broadcast actions report success as a boolean, and answering returns the camera
 * control for the peer.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.io.File;

public interface IntercomWrapper {
	public void setGUIApp(IntercomFullScreenApp app);
	public ReceiverClient[] getConfigurationPanels();
	public PanelsGroup[] getPanelsGroup();
	public String[] getRecipientList();
	public void searchActivePanels();
	/**
	 * There are two overloads, one for a single selected panel and one for an array of panels.
	 */
	public boolean directPerformed(RemoteCP selectedPanel);
	public boolean directPerformed(RemoteCP[] panels);
	public void terminateOutgoingCall();
	public void terminateIncommingCall();
	public NetworkCameraControl answerIncommingCall();
	public NetworkCameraControl answerIncommingCall(RemoteCP panel);
	public boolean broadCastFilePerformed(RemoteCP[] panels, File input);
	public void broadCastOutgoingFinished();
	public void broadCastIncomingFinished();
	public boolean broadCastLivePerformed(RemoteCP[] panels);
	public void prepareLiveBroadcast();
	public void cancelPreparedLiveBroadcast();
	public NetworkCameraControl getLiveCamera();
	public int getVolume();
	public void setVolume(int value);
	public boolean enterSoundLevel();
	public void exitSoundLevel();
	public KApplication getVoiceMessageApplication();
	public boolean isCameraInstalled();
	public boolean isAvailable();
	public void setAvailable(boolean available);
	public void suppressVideo(boolean suppress);
    public byte getByte(String key, byte defaultByte);
    public String getString(String key, String def);
    public String getLocalizedProperty(String key);
    public void setConfig(ConfigNode config);
    public ConfigNode getConfig();
}
