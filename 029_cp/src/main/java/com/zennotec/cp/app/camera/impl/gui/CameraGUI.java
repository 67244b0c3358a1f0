package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.app.camera.impl.Logger;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KCameraNavigation;
import com.zennotec.cp.app.gui.additional.camera.CameraError;
import com.zennotec.cp.app.gui.additional.camera.CameraListener;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KVolume1Control;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mgui.LookAndFeel;

/**
 * Visual component that holds the visual elements of an activated camera
 */
public class CameraGUI implements 
		KActionListener, // register for KActions
		KSections,
		KFonts,
		KColors,
		CameraListener
{
	/**
	 * Camera archive image X location 0x0
	 */
	public static final int COLUMN_1_X = 0;
	
	/**
	 * Camera player x location 234x39
	 */
	public static final int VIDEO_X = 234;
	
	/**
	 * Camera player y location 234x39
	 */
	public static final int VIDEO_Y = 39;
	
	/**
	 * Camera player width 320
	 */
	public static final int VIDEO_WIDTH = 320;
	
	/**
	 * Camera player height 240
	 */
	public static final int VIDEO_HEIGHT = 240;
	
	/**
	 * Camera title location y:0
	 */
	public static final int TITLE_Y = 0;
	
	/**
	 * Camera title height 39
	 */
	public static final int TITLE_HEIGHT = 39;
	
	/**
	 * Column 4 x location 597
	 */
	public static final int COLUMN_4_X = 597;
	
	/**
	 * Button height 49
	 */
	public static final int BUTTON_HEIGHT = 49;
	
	/**
	 * Button width 191
	 */
	public static final int BUTTON_WIDTH = 191;
	
	/**
	 * Navigation and list line 1 y location 0
	 */
	public static final int LINE1_Y = 0;
	
	/**
	 * Navigation and list line 3 y location 108
	 */
	public static final int LINE3_Y = 108;
	
	/**
	 * Navigation and list line 4 y location 162
	 */
	public static final int LINE4_Y = 162;
	
	/**
	 * Navigation and list line 5 y location 216
	 */
	public static final int LINE5_Y = 216;
	
	/**
	 * Navigation and list line 6 y location 270
	 */
	public static final int LINE6_Y = 270;
	
	/**
	 * Camera GUI the camera panel will be started 
	 */
	private CameraApplicationGUI cameraApplication;
	
	/**
	 * Whether the application is R2 camera application  
	 */
	private boolean isR2;
	
	/**
	 * Camera player for viewing the activated camera
	 */
	private CameraPlayer cameraPlayer;
	
	/**
	 * Camera impl if available
	 */
	private CameraImpl camera;
	
	/**
	 * Application panel that contains the visual elements
	 */
	private KPanel applicationPanel;
	
	/**
	 * Video panel containing the video player
	 */
	private KPanel videoPanel;
		
	/**
	 * PTZ navigator of the activated camera
	 */
	private KCameraNavigation navigator;
	
	/**
	 * Title of the activated camera that is shown above video 
	 */
	private KLabel titleLabel;
	
	/**
	 * Volume control of the media player
	 */
	private KVolume1Control volumeControl;
	
	/**
	 * Archive button for changing archiving 
	 */
	private KPushButton archiveButton;
	
	/**
	 * Overview button for returning back to overview list
	 */
	private KPushButton overviewButton;
	
	/**
	 * Index of current camera
	 */
	private int cameraIndex;
	
	/**
	 * Whether the current displayed camera is internal 
	 */
	private boolean isInternalCamera;
	
	/**
	 * Object for synchronizing GUI operations
	 */
	private Object lock;
	
	/**
	 * Flag variable indicating whether the application is disposed
	 */
	private boolean isDisposed;
	
	/**
	 * Constructor
	 * @param cameraApplication the camera application GUI
	 * @param isR2            whether the application is R2
	 * @param lock object for synchronizing GUI operations
	 */
	public CameraGUI(CameraApplicationGUI cameraApplication, 
			Object lock, boolean isR2)
	{
		this.cameraApplication = cameraApplication;
		this.isR2 = isR2;
		this.lock = lock;
		this.isDisposed = false;
		// init runs from the constructor, so all components exist before any listener callback can
		// arrive.
		this.init();
	}
	
	/**
	 * Initializes the GUI components
	 */
	protected void init()
	{
		this.navigator = new KCameraNavigation();
		this.navigator.setLocation(CameraGUI.COLUMN_1_X, CameraGUI.LINE5_Y);
		this.navigator.addKActionListener(this);
		// The navigator and volume control stay disabled until cameraStartPerformed reports that
		// the player has started.
		this.navigator.setEnabled(false);
		
		this.titleLabel = new KLabel(null, null, 2);
		this.titleLabel.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
		this.titleLabel.setForeground(
				LookAndFeel.getLFColor("Defaults", "Foreground"));
		this.titleLabel.setBounds(
				CameraGUI.VIDEO_X, 
				CameraGUI.TITLE_Y, 
				CameraGUI.VIDEO_WIDTH, 
				CameraGUI.TITLE_HEIGHT);
		
		// The player shares the GUI lock and reports start and stop events back to this object.
		this.cameraPlayer = new CameraPlayer(
				this, CameraGUI.VIDEO_WIDTH, CameraGUI.VIDEO_HEIGHT, this.lock);
		this.videoPanel = this.cameraPlayer.getVideoPanel();
		this.videoPanel.setLocation(CameraGUI.VIDEO_X, CameraGUI.VIDEO_Y);
		
		this.volumeControl = new KVolume1Control();
		this.volumeControl.setLocation(CameraGUI.COLUMN_1_X, CameraGUI.LINE4_Y);
		this.volumeControl.addKActionListener(this);
		this.volumeControl.setEnabled(false);
		
		this.archiveButton = new KPushButton(
				this.getLocalizedProperty("Button.Camera.Archive"),
				false, true);
		this.archiveButton.setLinkButton();
		this.archiveButton.setBounds(
				CameraGUI.COLUMN_4_X,
				CameraGUI.LINE1_Y,
				CameraGUI.BUTTON_WIDTH,
				CameraGUI.BUTTON_HEIGHT);
		this.archiveButton.addKActionListener(this);
		
		this.overviewButton = new KPushButton(
				this.getLocalizedProperty("Button.Overview"), 
				false, 
				true);
		this.overviewButton.setBounds(
				CameraGUI.COLUMN_4_X,
				CameraGUI.LINE6_Y,
				CameraGUI.BUTTON_WIDTH,
				CameraGUI.BUTTON_HEIGHT);
		this.overviewButton.addKActionListener(this);
		
		this.applicationPanel = new KPanel(null, "Camera - CameraGUI Main Panel");
		this.applicationPanel.add(this.navigator);
		this.applicationPanel.add(this.titleLabel);
		this.applicationPanel.add(this.videoPanel);
		this.applicationPanel.add(this.archiveButton);
		this.applicationPanel.add(this.overviewButton);
		this.applicationPanel.add(this.volumeControl);
	}
	
	/**
	 * Returns the GUI component of this visual component
	 * @return the UI root component
	 */
	public KPanel getUI()
	{
		return this.applicationPanel;
	}

	/**
	 * Shows the given given camera in the given index
	 * @param camera the camera to show
	 * @param cameraIndex the index of the camera
	 * @param cameraName the name of the camera
	 * @param currentVolume the camera volume to set
	 */
	public void showCamera(CameraImpl camera, int cameraIndex, String cameraName, int currentVolume)
	{
		// enable and disable archive button
		this.archiveButton.setEnabled(this.isR2 && camera.hasShare());
		
		boolean hasPTZ;
		// Any failure while querying PTZ support, including an unchecked one, only hides the
		// navigator; the camera is still shown.
		try 
		{
			hasPTZ = camera.getNetworkCameraControl().hasPTZ();
		} 
		catch (Throwable t)
		{
			hasPTZ = false;
		}
		this.navigator.setVisible(hasPTZ);
		this.cameraIndex = cameraIndex;
		// camera type 3 is the internal camera
		this.isInternalCamera = camera.getCameraType() == 3;
		this.camera = camera;
		
		// set title attributes
		this.titleLabel.setText(cameraName);
		
		this.cameraPlayer.showCamera(
				camera.getNetworkCameraControl(), 
				cameraName, 
				currentVolume);
	}
	
	/**
	 * Camera start performed and registered camera listener is running
	 * @see CameraListener#cameraStartPerformed(CameraPlayer, boolean, boolean, int)
	 */
	public void cameraStartPerformed(CameraPlayer player, boolean hasVolumeControl, boolean isMuted, int volume)
	{
		this.volumeControl.setEnabled(hasVolumeControl);
		if (hasVolumeControl)
		{
			this.volumeControl.setMute(isMuted);
		}
		this.volumeControl.setVolume(volume);
		// The internal camera (type 3) never gets PTZ navigation, even when it reports PTZ
		// support.
		this.navigator.setEnabled(!this.isInternalCamera);
	}

	/**
	 * Deactivates the GUI and stops the player
	 */
	public void deactivate()
	{
		// stop the player not to play sound when not active
		this.stopCurrent();
	}
	
	/**
	 * Disposes the GUI component
	 */
	public void dispose()
	{
		// stop the player not to play sound when disposing
		this.stopCurrent();
		
		// stopCurrent runs before the player is disposed, because it still calls the player.
		this.cameraPlayer.dispose();
		this.cameraPlayer = null;
		// The flag is set before the component references are nulled; the volume and button
		// handlers check it under the lock.
		this.isDisposed = true;
		
		// delete references
		this.videoPanel = null;
		this.applicationPanel = null;
		this.navigator = null;
		this.titleLabel = null;
		this.archiveButton = null;
		this.overviewButton = null;
		this.volumeControl = null;		
	}
	
	/**
	 * Stops current displayed camera
	 */
	private void stopCurrent()
	{
		// stop current displayed camera
		this.cameraPlayer.stopPlayer();
		// The stop callback is invoked directly with a null error, so the controls are disabled
		// and the camera reference is cleared without showing a dialog.
		this.cameraStopPerformed(null, null);
	}	
		
	/**
	 * Invokes when the camera stops display by the player. Disables the PTZ navigator
	 * @see CameraListener#cameraStopPerformed(CameraPlayer, CameraError)
	 */
	public void cameraStopPerformed(CameraPlayer player, CameraError errorMessage)
	{		
		this.navigator.setEnabled(false);
		this.volumeControl.setEnabled(false);
		this.camera = null;
		// Only a stop with an error logs it, shows a dialog and returns to the overview; a normal
		// stop only disables the controls.
		if (errorMessage != null)
		{
			// log error message
			Logger.error(errorMessage.getLoggedMessage());
			
			// show error dialog
			this.cameraApplication.showErrorDialog(errorMessage.localizeSystemMessage(
					this.cameraApplication.getResourceProvider()));
			
			// return to overview list
			this.cameraApplication.showOverview();
		}
	}
	
	/**
	 * Resume sound
	 */
	public void resumeSound()
	{
		this.cameraPlayer.resumeSound();
	}
	
	/**
	 * Updates the volume level of the player. Shows the volume dialog
	 * @param level the volume level
	 */
	public void setVolumeLevel(int level)
	{
		// update the volume GUI component
		this.volumeControl.setVolume(level);
		
		// update player
		if (this.cameraPlayer != null)
		{
			this.cameraPlayer.setLevel(level);
		}		
	}	
	
	//////////////////// Camera Player Listener ////////////////////
	
	/**
	 * PTZ navigation rising edge
	 * @param action PTZ rising edge
	 */
	public void risingEdge(KAction action)
	{
	}

	/**
	 * PTZ navigation long action on zoom+, zoom-, stepleft, stepright, stepup, stepdown buttons
	 * @see KActionListener#longPress(KAction)
	 */
	public void longPress(KAction action)
	{
	}
	
	/**
	 * PTZ navigation zoom+, zoom-, stepleft, stepright, stepup, stepdown, volume+ and volume- actions
	 * @param action PTZ surveillance actions
	 */
	public void releasedLong(KAction action)
	{
		// same as short
		this.releasedShort(action);
	}
	
	/**
	 * PTZ navigation zoom+, zoom-, stepleft, stepright, stepup, stepdown, volume+ and volume- actions
	 * @param action PTZ surveillance actions
	 */
	public void releasedShort(KAction action)
	{
		Object component = action.getSource();
		if (component == this.navigator)
		{
			// The camera is copied to a local because a stop callback may clear the field while a
			// PTZ command is running.
			CameraImpl camera = this.camera;
			if (camera == null)
			{
				// no camera activated
				return;
			}
			NetworkCameraControl cameraControl = camera.getNetworkCameraControl();
			try
			{	
				// Navigator action codes: 0 zooms out, 1 zooms in, 11 steps up, 12 steps down, 6
				// steps left, 7 steps right; other codes are ignored.
				switch (action.getActionType())
				{				
					case 0:
						cameraControl.zoomOut();
						break;
						
					case 1:
						cameraControl.zoomIn();
						break;
						
					case 11:
						cameraControl.stepUp();
						break;
						
					case 12:
						cameraControl.stepDown();
						break;
						
					case 6:
						cameraControl.stepLeft();
						break;
						
					case 7:
						cameraControl.stepRight();
						break;
						
					default:
						
				}//switch
			}
			catch (NetworkCameraException ex)
			{
				String message = "Camera ";
				// description from LAF gui to prevent multithread problems
				synchronized (this.lock) 
				{
					// After dispose the title label is null, so the camera ID is used in the log
					// message instead.
					message += (this.isDisposed ? camera.getCameraID() : this.titleLabel.getText());
				}//lock
				message += " can not be managed";
				
				// log message and exception
				Logger.error(message, ex);
			}
		}
		else if (component == this.volumeControl)
		{
			int volume;
			synchronized (this.lock) 
			{
				// Volume actions are ignored once disposed, because the player and control
				// references are then null.
				if (this.isDisposed || this.cameraPlayer == null)
				{
					// no camera activated
					return;
				}
				
				switch (action.getActionType())
				{				
					// Codes 0 and 1 change the level and are the only ones that save it; codes 2
					// and 3 only toggle mute and return without saving.
					case 0:
					case 1:
						volume = this.volumeControl.getVolume();
						this.cameraPlayer.setLevel(volume);
						break;
					
					case 2:
					case 3:
						boolean isMute = this.volumeControl.isMute();
						this.cameraPlayer.setMute(isMute);
						return;
						
					default:
						return;
				}//switch
			}//lock
			
			// save volume
			CameraApplicationGUI cameraApplication = this.cameraApplication;
			// The volume is saved outside the lock, using a local copy of the application
			// reference.
			if (cameraApplication != null)
			{
				cameraApplication.saveVolume(volume);
			}
		}
		else if (component == this.overviewButton)
		{
			// return back to overview page
			synchronized (this.lock) 
			{
				if (!this.isDisposed)
				{
					this.cameraApplication.showOverview();
				}
			}//lock
		}
		else if (component == this.archiveButton)
		{
			// show archive page
			synchronized (this.lock) 
			{
				if (!this.isDisposed)
				{
					this.cameraApplication.showArchive(this.cameraIndex, this.titleLabel.getText());
				}
			}//lock
		}
	}

	/**
	 * Gets a localized property from the parent GUI
	 * @param property the property to localize
	 * @return the localized property
	 */
	protected String getLocalizedProperty(String property)
	{
		return this.cameraApplication.getLocalizedProperty(property);
	}
}
