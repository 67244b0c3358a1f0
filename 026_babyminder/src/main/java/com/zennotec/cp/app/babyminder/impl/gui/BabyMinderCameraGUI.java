/*
 * Shows a client page that plays a selected camera's video and sound, with controls for the remote
 * microphone, the local microphone and the local speaker volume, a speak toggle and a list of up
 * to eight recent server names. init must run before any other method, since it builds every
 * widget and the CameraPlayer. showCamera hands a camera to the player; the player reports back
 * through cameraStartPerformed and cameraStopPerformed, which enable or disable the controls. User
 * actions arrive in releasedShort and are routed by source: remote microphone changes go to the
 * camera, and local microphone and volume changes go to the parent application. The lock shared
 * with the player guards the isDisposed checks made before widgets are read.
 */
package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.babyminder.BabyMinderCameraControl;
import com.zennotec.cp.app.babyminder.impl.Logger;
import com.zennotec.cp.app.gui.additional.camera.CameraError;
import com.zennotec.cp.app.gui.additional.camera.CameraListener;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KVolume1Control;
import com.zennotec.cp.app.gui.basic.list.KSimpleList;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

public class BabyMinderCameraGUI
				implements CameraListener, KActionListener { 

	/** Resource keys */
	private static final String RESOURCE_TITLE = "BabyMinder.Client.Title";
	private static final String RESOURCE_LIST_EVENTS = "BabyMinser.Client.List.Header.Events";
	
	private static final String RESOURCE_REMOTE_MIC = "BabyMinder.Client.Baby.Microphone";
	private static final String RESOURCE_LOCAL_MIC = "BabyMinder.Client.Local.Microphone";
	private static final String RESOURCE_LOCAL_VOLUME = "BabyMinder.Client.Local.Volume";
	
	private static final String RESOURCE_ERROR_START_VOICE = "BabyMinder.Client.Error.Start.Voice";
	
	private static final String RESOURCE_SPEAK_START = "BabyMinder.Client.Button.Start.Speak";
	private static final String RESOURCE_SPEAK_STOP = "BabyMinder.Client.Button.Stop.Speak";

	
	/**
	 * Cap on names kept by addServer; at this size the bottom row is dropped before a new name
	 * goes on top.
	 */
	private static final int MAXIMUM_SERVERS = 8;
	
	/** Layout parameters */
	private static final int COLUMN_WIDTH = 191;
    private static final int BUTTON_HEIGHT = 49;
    private static final int BUTTON_WIDTH = COLUMN_WIDTH;
    private static final int LINE_TEXT_HEIGHT = 25;
    /**
     * Each label row sits directly above its control row: LINE2_Y = 27 + 25 = 52, LINE3_Y = 189 -
     * 25 = 164, LINE5_Y = 297 - 25 = 272.
     */
    private static final int LINE1_Y = 27;
    private static final int LINE2_Y = LINE1_Y + LINE_TEXT_HEIGHT;
    private static final int LINE4_Y = 189;
    private static final int LINE3_Y = LINE4_Y - LINE_TEXT_HEIGHT;
    private static final int LINE6_Y = 297;
    private static final int LINE5_Y = LINE6_Y - LINE_TEXT_HEIGHT;
    private static final int COLUMN_1_X = 0;
    private static final int COLUMN_4_X = 597;
    private static final int VIDEO_X = 234;
    /**
     * VIDEO_Y = 27 + 25 + 14 = 66, which is also where the camera title ends (27 + 39), so the
     * video starts right under the title.
     */
    private static final int VIDEO_Y = LINE1_Y + LINE_TEXT_HEIGHT + 14;
    private static final int VIDEO_WIDTH = 320;
    private static final int VIDEO_HEIGHT = 240;
    private static final int VIDEO_TITLE_Y = LINE1_Y;
    private static final int VIDEO_TITLE_HEIGHT = 39;
	
	/** The parent application. */
	private BabyMinderFullScreenApp babyMinder;
	
	private CameraPlayer cameraPlayer;
	
	private KPanel babyPanel;
	
	private KPanel videoPanel;
	
	private KLabel cameraTitleLabel;
	
	private KSimpleList serversList;
	
	private KPushButton speakButton;
	
	private KVolume1Control microphoneControlRemote;
	private KVolume1Control microphoneControlLocal;
	private KVolume1Control volumeControl;
	
	/** The selected camera. */
	private BabyMinderCameraControl camera;
	
	/**
	 * Toggled by the speak button; cleared again by init and by cameraStopPerformed, so a new
	 * camera always starts in the not-speaking state.
	 */
	private boolean isSpeakingStarted;
	
	private String speakStartText;
	private String speakStopText;
	
	/**
	 * Once true, stop callbacks return early and action handling stops before touching widgets,
	 * which dispose has set to null.
	 */
	private boolean isDisposed;
	
	/**
	 * The same object is given to the CameraPlayer, so widget reads here and the player's own work
	 * can be kept apart.
	 */
	private Object lock;
	
	/**
	 * Only stores the parent and the lock; the widgets are built later by init.
	 */
	public BabyMinderCameraGUI(final BabyMinderFullScreenApp babyMinder, Object lock) {
		super();
		this.babyMinder = babyMinder;
        this.lock = lock;
        this.isDisposed = false;
	}

	/**
	 * Every control starts disabled and is enabled only when the player reports playback through
	 * cameraStartPerformed. The local microphone and volume controls are preset from the arguments
	 * so they show the parent's current settings.
	 */
	public void init(final boolean isLocalMicMuted, final int localMicLevel, final boolean isLocalVolumeMuted, final int localVolumeLevel) {
		speakStartText = ((KApplication) babyMinder).getLocalizedProperty(RESOURCE_SPEAK_START);
    	speakStopText = ((KApplication) babyMinder).getLocalizedProperty(RESOURCE_SPEAK_STOP);
    	
    	cameraPlayer = new CameraPlayer(this, VIDEO_WIDTH, VIDEO_HEIGHT, lock);
    	
		KPageTitle pageTitle = new KPageTitle(((KApplication) babyMinder).getLocalizedProperty(RESOURCE_TITLE));
		((PComponent) pageTitle).setLocation(0, 0);
		
		speakButton = new KPushButton(speakStartText, false, true);
		((PComponent) speakButton).setBounds(COLUMN_4_X, LINE6_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		
		speakButton.addKActionListener(this);
		speakButton.setEnabled(false);
		
		// text alignment 2
		KLabel remoteMicLabel = new KLabel(getLocalizedProperty(RESOURCE_REMOTE_MIC), null, 2);
		// Puts a 6-pixel text inset on the leading side, the right side in right-to-left layouts;
		// the same Insets object is reused for the other two labels.
		Insets insets;
		if (((PComponent) remoteMicLabel).isRightToLeft()) {
			insets = new Insets(0, 0, 0, 6);
		} else {
			insets = new Insets(0, 6, 0, 0);
		}
		remoteMicLabel.setTextInsets(insets);
		
		((PComponent) remoteMicLabel).setBounds(COLUMN_1_X, LINE1_Y, COLUMN_WIDTH, LINE_TEXT_HEIGHT);
		
		microphoneControlRemote = new KVolume1Control(true, true);
		((PComponent) microphoneControlRemote).setLocation(COLUMN_1_X, LINE2_Y);
		microphoneControlRemote.addKActionListener(this);
		microphoneControlRemote.setEnabled(false);
		
		KLabel localMicLabel = new KLabel(getLocalizedProperty(RESOURCE_LOCAL_MIC), insets, 2);
		((PComponent) localMicLabel).setBounds(COLUMN_1_X, LINE3_Y, COLUMN_WIDTH, LINE_TEXT_HEIGHT);
		
		microphoneControlLocal = new KVolume1Control(true, true);
		((PComponent) microphoneControlLocal).setLocation(COLUMN_1_X, LINE4_Y);
		microphoneControlLocal.setVolume(localMicLevel);
		microphoneControlLocal.setMute(isLocalMicMuted);
		microphoneControlLocal.addKActionListener(this);
		microphoneControlLocal.setEnabled(false);
		
		KLabel volumeLabel = new KLabel(getLocalizedProperty(RESOURCE_LOCAL_VOLUME), insets, 2);
		((PComponent) volumeLabel).setBounds(COLUMN_1_X, LINE5_Y, COLUMN_WIDTH, LINE_TEXT_HEIGHT);
		
		volumeControl = new KVolume1Control(false, true);
		((PComponent) volumeControl).setLocation(COLUMN_1_X, LINE6_Y);
		volumeControl.setVolume(localVolumeLevel);
		volumeControl.setMute(isLocalVolumeMuted);
		volumeControl.addKActionListener(this);
		volumeControl.setEnabled(false);
		
		cameraTitleLabel = new KLabel(null, null, 2);
        ((PComponent) cameraTitleLabel).setFont(LookAndFeel.getLFFont("Defaults", "Font"));
        ((PComponent) cameraTitleLabel).setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        ((PComponent) cameraTitleLabel).setBounds(VIDEO_X, VIDEO_TITLE_Y, VIDEO_WIDTH, VIDEO_TITLE_HEIGHT);
        
        // The video panel comes from the player, which draws into it; this class only places it.
        videoPanel = cameraPlayer.getVideoPanel();
        ((PComponent) videoPanel).setLocation(VIDEO_X, VIDEO_Y);
        
		babyPanel = new KPanel(null, "Camera - BabyMinder Client Panel");
		((PComponent) babyPanel).add(pageTitle);
		((PComponent) babyPanel).add(speakButton);
		((PComponent) babyPanel).add(remoteMicLabel);
		((PComponent) babyPanel).add(microphoneControlRemote);
		((PComponent) babyPanel).add(localMicLabel);
		((PComponent) babyPanel).add(microphoneControlLocal);
		((PComponent) babyPanel).add(volumeLabel);
		((PComponent) babyPanel).add(volumeControl);
		((PComponent) babyPanel).add(cameraTitleLabel);
		((PComponent) babyPanel).add(videoPanel);
		
		serversList = new KSimpleList(1);
		serversList.setHeader(((KApplication) babyMinder).getLocalizedProperty(RESOURCE_LIST_EVENTS));
		((PComponent) serversList).setLocation(COLUMN_4_X, LINE1_Y);
		serversList.setEnabled(false);
		((PComponent) babyPanel).add(serversList);
		
		this.isSpeakingStarted = false;
	}
	
	public void addServer(String serverName) {
		int size = serversList.size();
		for (int i = 0; i < size; i++) {
			Object server = serversList.elementAt(i);
			if (serverName.equals(server)) {
				serversList.removeRowAt(i);
				size--;
				break;
			}
		}
		if (size == MAXIMUM_SERVERS) {
			// remove last element
			serversList.removeRowAt(size-1);
		}
		// add server on first place
		serversList.insertRowAt(serverName, 0);
	}
	
	private void clearServers() {
		serversList.removeAllData();
	}

	public KPanel getUI() {
		return babyPanel;
	}

	/**
	 * Updates the level in both the control and the player; the mute state is left as it is.
	 */
	public void setVolumeLevelToGUI(int volumeLevel) {
		volumeControl.setVolume(volumeLevel);
		cameraPlayer.setLevel(volumeLevel);
	}
	
	/** Camera Selection **/
	
	public void showCamera(final BabyMinderCameraControl camera, final String cameraName) {
		// Stopping the previous camera destroys it and tells the parent it stopped before the new
		// one is taken over. The list of servers is also cleared for each camera.
		if (this.camera != null) {
			stopCurrent();
		}		
		
		clearServers();
		
		this.camera = camera;
		// Playback starts with the current speaker mute state and level from the volume control.
		this.cameraPlayer.showCamera(camera, cameraName, volumeControl.isMute(), volumeControl.getVolume());

		this.cameraTitleLabel.setText(cameraName);
		
		// The remote microphone control loads the camera's current values, but stays disabled
		// until playback starts.
		this.microphoneControlRemote.setMute(camera.isRemoteMicMuted());
		this.microphoneControlRemote.setVolume(camera.getRemoteMicLevel());		
	}
	
	/**
	 * stopCurrent runs while isDisposed is still false, so cameraStopPerformed can still disable
	 * the controls and destroy the camera; after the flag is set, later stop callbacks return at
	 * once.
	 */
	public void dispose() {
		stopCurrent();
		
		isDisposed = true;
		cameraPlayer.dispose();
		cameraPlayer = null;
		
		if (babyPanel != null) {
			babyPanel.dispose();
			babyPanel = null;
		}
		videoPanel = null;
		cameraTitleLabel = null;
		
		speakButton = null;
		
		microphoneControlRemote = null;
		microphoneControlLocal = null;
		volumeControl = null;
		
		serversList = null;
	}

	/**
	 * Calls cameraStopPerformed directly with no error, so the cleanup runs even if the player
	 * does not report the stop. With no camera it still disables the controls and notifies the
	 * parent.
	 */
	private void stopCurrent() {
        cameraPlayer.stopPlayer();
        cameraStopPerformed(null, null);
	}
	
	/**
	 * The volume control is enabled, and its mute state applied, only when the player reports that
	 * local volume is available; the level is applied in either case.
	 */
	public void cameraStartPerformed(CameraPlayer player, 
			boolean isLocalVolumeAvailable, boolean isMuted, int volumeLevel) {
		
		microphoneControlRemote.setEnabled(true);
		microphoneControlLocal.setEnabled(true);
		volumeControl.setEnabled(isLocalVolumeAvailable);
		if (isLocalVolumeAvailable) {			
			volumeControl.setMute(isMuted);
		}
		volumeControl.setVolume(volumeLevel);
		speakButton.setEnabled(true);		
	}
	
	/**
	 * A failure in camera.destroy is ignored, so the parent is still told the camera stopped. The
	 * error dialog is shown only when the player passes an error.
	 */
	public void cameraStopPerformed(CameraPlayer player, CameraError error) {
		if (isDisposed) {
			return;
		}
		
		// disable buttons, remove camera
		microphoneControlRemote.setEnabled(false);
		microphoneControlLocal.setEnabled(false);
		volumeControl.setEnabled(false);
		speakButton.setEnabled(false);
		
		if (camera != null) {
			try {
				camera.destroy();
			} catch (Throwable t) {}
			
			camera = null;
		}
		
		babyMinder.cameraStopped();
		
		isSpeakingStarted = false;
		
		if (error != null) {
			Logger.error(error.getLoggedMessage());
			babyMinder.showErrorDialog(error.localizeSystemMessage(((KApplication) babyMinder).getResourceProvider()));
		}
	}

	public void resumeSound() {		
		cameraPlayer.resumeSound();		
	}
	
	/** KActionListener **/
	
	public void risingEdge(KAction event) {	
	}

	public void longPress(KAction event) {		
	}

	/**
	 * A long release is handled the same way as a short one.
	 */
	public void releasedLong(KAction event) {
		releasedShort(event);
	}

	public void releasedShort(KAction event) {
		Object source = event.getSource();
		if (source == speakButton) {
			// The camera is copied into a local variable, so a stop that sets the field to null
			// does not affect the call in progress.
			final BabyMinderCameraControl camera = this.camera;
			if (camera != null) {
					// When stopping, the flag is cleared before stopSpeaking, so the button shows
					// the start text even if that call fails. When starting, the flag is set only
					// after startSpeaking returns, so a failure leaves it false and shows an error
					// dialog.
					if (isSpeakingStarted) {
					 // stop speaking
						isSpeakingStarted = false;
						
						synchronized (lock) {
							if (!isDisposed) {
								((AbstractButton) speakButton).setText(speakStartText);
							}
						}
						
						try {
							camera.stopSpeaking();
						} catch (Throwable t) {
							Logger.error(t.getMessage(), t);
						}
					} else {
						// start speaking
						try {
							camera.startSpeaking();
							
							isSpeakingStarted = true;
							
							synchronized (lock) {
								if (!isDisposed) {
									((AbstractButton) speakButton).setText(speakStopText);
								}
							}
						} catch (Exception e) {
							Logger.error(e.getMessage(), e);
							final BabyMinderFullScreenApp parent = babyMinder;
							if (parent != null) {
								parent.showErrorDialog(((KApplication) parent).getLocalizedProperty(RESOURCE_ERROR_START_VOICE));
							}
						}
					}
				}
		} else if (source == microphoneControlRemote) {
			final BabyMinderCameraControl camera = this.camera;
			if (camera != null) {
				// Types 0 and 1 are handled as level changes and types 2 and 3 as mute changes;
				// any other type is ignored. The value is read under the lock, but the camera is
				// called outside it.
				switch (event.getActionType()) {
					case 0:
					case 1:
						int volumeLevel;
						synchronized (lock) {
							if (isDisposed) {
								return;
							}
							
							volumeLevel = microphoneControlRemote.getVolume();
						}
						try {
							camera.setRemoteMicLevel(volumeLevel);
						} catch (Throwable t) {
							Logger.error(t.getMessage(), t);
						}
						break;
					case 2:
					case 3:
						boolean isMuted;
						synchronized (lock) {
							if (isDisposed) {
								return;
							}
							isMuted = microphoneControlRemote.isMute();
						}
						try {
							camera.setRemoteMicMuted(isMuted);
						} catch (Throwable t) {
							Logger.error(t.getMessage(), t);
						}
						break;
				}
			}
		} else if (source == microphoneControlLocal) {
			boolean isMuted;
			int volumeLevel;
			BabyMinderFullScreenApp parent;
			// The local microphone settings go to the parent, not to the camera.
			synchronized (lock) {
				if (isDisposed) {
					return;
				}
				
				isMuted = microphoneControlLocal.isMute();
				volumeLevel = microphoneControlLocal.getVolume();
				parent = babyMinder;
			}
			// perform action
			switch (event.getActionType()) {
				case 0:
				case 1:
					parent.setMicLevel(volumeLevel);
					break;
				case 2:
				case 3:
					parent.setMicMuted(isMuted);
					break;
			}
		} else if (source == volumeControl) {
			
			boolean isMuted;
			int volumeLevel;
			BabyMinderFullScreenApp parent;
			// The player is updated inside the lock. The parent then receives both the mute state
			// and the level for any action type, including types that the switch ignores.
			synchronized (lock) {
				if (isDisposed) {
					return;
				}
				
				isMuted = volumeControl.isMute();
				volumeLevel = volumeControl.getVolume();
				parent = babyMinder;
				// perform action
				switch (event.getActionType()) {
					case 0:
					case 1:
						cameraPlayer.setLevel(volumeLevel);
						break;
					case 2:
					case 3:
						// A mute change is also posted as a SPEAKER_CHANGED event through
						// ConfigDBUtils.
						fireSpeakerMutedEvent(isMuted);
						cameraPlayer.setMute(isMuted);
						break;
				}
			}
			parent.setVolumeLevel(isMuted, volumeLevel);
		}
	}

	/**
	 * The event carries the mute state as a Boolean under the key value.
	 */
	private void fireSpeakerMutedEvent(boolean isMuted) {
		Dictionary eventProps = new Hashtable();
        eventProps.put("value", isMuted ? Boolean.TRUE : Boolean.FALSE);
        Event event = new Event("SPEAKER_CHANGED", eventProps);
        ConfigDBUtils.postEvent(event);
	}		

	/**
	 * Only sets the remote microphone control to the given state; the camera itself is not called
	 * here.
	 */
	public void remoteMicLevelChanged(final boolean isMuted, final int volumeLevel) {
		microphoneControlRemote.setMute(isMuted);
		microphoneControlRemote.setVolume(volumeLevel);
	}

	/**
	 * Keys are resolved through the parent, which is expected to be a KApplication.
	 */
	protected String getLocalizedProperty(String key) {
		return ((KApplication) babyMinder).getLocalizedProperty(key);
	}
	
}
