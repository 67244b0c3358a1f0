package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.Camera;
import com.zennotec.cp.app.camera.impl.Logger;
import com.zennotec.cp.app.camera.impl.activator.Activator;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KCameraNavigation;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.dialogs.DialogListener;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;

/**
 * <p>Title: Abstract Camera GUI class</p>
 * <p>Description: Displays camera list and video</p>
 */
public abstract class BaseCameraGUI implements
				KActionListener,
				KSections,
				KFonts,
				KColors,
				DialogListener{

	public static final int COLUMN_1_X = 0;

	public static final int VIDEO_X = 234;

	public static final int VIDEO_Y = 39;

	public static final int VIDEO_WIDTH = 320;

	public static final int VIDEO_HEIGHT = 240;

	public static final int TITLE_Y = 0;

	public static final int TITLE_HEIGHT = 39;

	public static final int COLUMN_4_X = 597;

	public static final int BUTTON_HEIGHT = 49;

	public static final int BUTTON_WIDTH = 191;

	public static final int LINE1_Y = 0;

	public static final int LINE3_Y = 108;

	public static final int LINE4_Y = 162;

	public static final int LINE5_Y = 216;

	public static final int LINE6_Y = 270;

	/**
	 * Whether RTSP camera URLs are replaced with HTTP MJPEG ones
	 */
	private final boolean NO_RTSP =
			System.getProperty( "bje.cp.cam.rtsp", "true").equalsIgnoreCase( "false");

	/**
	 * Application GUI component
	 */
	protected KPanel applicationPanel;

	/**
	 * Video panel
	 */
	private KPanel videoPanel;

	/**
	 * Camera technical navigation component
	 */
	protected KCameraNavigation navigator;

	/**
	 * Current selected Camera title
	 */
	protected KLabel titleLabel;

	/**
	 * Current started Camera video player
	 */
	protected CameraPlayer cameraPlayer;

	/**
	 * GUI lock object
	 */
	protected Object lock;

	/**
	 * Current selected camera object
	 */
	private Camera camera;

	/**
	 * Camera object of the started player
	 */
	private Camera cameraTransmitting;

	/**
	 * Whether a dialog is in progress
	 */
	private boolean isDialogVisible;

	/**
	 * Camera volume
	 */
	protected int volume;

	/**
	 * Whether the GUI has been disposed
	 *
	 * GUI components are not immediately set to null because of not thread
	 * safe implementation
	 */
	protected boolean isDisposed;

	/**
	 * Whether the GUI is active in running application context
	 */
	private boolean isGUIActive;

	/**
	 * Components constructor
	 */
	public BaseCameraGUI( Object lock){
		this.lock = lock;
		isDisposed = false;
	}

	/**
	 * This method initialize and build UI components
	 */
	protected void init(){
		navigator = new KCameraNavigation();
		((PComponent) navigator).setLocation( COLUMN_1_X, LINE5_Y);
		navigator.addKActionListener( this);

		navigator.setEnabled( false);

		titleLabel = new KLabel( null, null, 2);
		((PComponent) titleLabel).setFont( LookAndFeel.getLFFont( "Defaults", "Font"));
		((PComponent) titleLabel).setForeground( LookAndFeel.getLFColor(
				"Defaults",
				"Foreground"));
		((PComponent) titleLabel).setBounds( VIDEO_X, TITLE_Y, VIDEO_WIDTH, TITLE_HEIGHT);

		videoPanel = new KPanel( null, "Camera - CameraGUI Video Panel");
		((PComponent) videoPanel).setBounds( VIDEO_X, VIDEO_Y, VIDEO_WIDTH, VIDEO_HEIGHT);

		applicationPanel = new KPanel( null, "Camera - CameraGUI Main Panel");

		((PComponent) applicationPanel).add( navigator);
		((PComponent) applicationPanel).add( titleLabel);
		((PComponent) applicationPanel).add( videoPanel);

		isDialogVisible = false;
		isGUIActive = false;

		DialogManager.addDialogListener( this);
	}

	/**
	 * Gets the GUI component of the page
	 */
	public KPanel getUI(){
		return applicationPanel;
	}

	/**
	 * Sets the camera for displaying
	 *
	 * @param camera
	 * @param cameraTitle
	 * @param defaultVolume
	 */
	public void showCamera(
			Camera camera,
			String cameraTitle,
			int defaultVolume){
		// The GUI is marked active even if a dialog blocks the start. The dialog-closed handler
		// then starts the camera.
		isGUIActive = true;

		titleLabel.setText( cameraTitle);

		this.camera = camera;
		this.volume = defaultVolume;

		if( !isDialogVisible){
			startCurrent();
		}
	}

	/**
	 * Starts the currently selected camera
	 */
	private void startCurrent(){
		// Any running player is stopped before a new one is created, so only one player runs at a
		// time.
		if( cameraPlayer != null){
			stopCurrent();
		}

		String cameraName = ((PLabel) titleLabel).getText();

		String url;
		try{
			url = camera.getVideoURL();
		}catch( NetworkCameraException t){
			Logger.error(
					"Can not get camera URL, camera: " + cameraName,
					t);

			// stopCurrent runs before the error callback, because subclasses may deactivate in it.
			// cameraTransmitting is not yet set here, so only the old state is cleaned up.
			stopCurrent();

			cameraErrorPerformed( ((Throwable) t).getMessage());

			return;
		}
		// This is assigned before URL validation, so that the stopCurrent below also stops the
		// camera's transmission.
		cameraTransmitting = camera;

		if( url == null || url.length() == 0){
			String err = "Invalid URL: " +
				( url == null ? "null" : "the length is 0");
			err += ", camera: " + cameraName;

			// stop player and camera transmitting
			stopCurrent();

			cameraErrorPerformed( err);

			return;
		}

		if( NO_RTSP && url.startsWith( "rtsp://")){
			String domainPort;

			String domainAddress = url.substring( "rtsp://".length());

			int portIx = domainAddress.indexOf( ":");
			if( portIx != -1){
				domainPort = domainAddress.substring( 0, portIx);
			}else{
				int slashIx = domainAddress.indexOf( "/");
				domainPort = slashIx != -1 ?
						domainAddress.substring( 0, slashIx) : domainAddress;
			}

			url = "http://" + domainPort +
					"/mjpg/video.mjpg -demuxer lavf"; // MPlayer directive
		}

		cameraPlayer = new CameraPlayer(
				this,
				url,
				videoPanel,
				volume,
				lock);

		// Sound level 4 is entered for each started player and left in stopCurrent. resumeSound
		// re-enters it only while a player exists.
		SoundManager.enterLevel( 4);

		Activator.exec( cameraPlayer, "CameraPlayer Thread");
	}

	/**
	 * Started notification
	 *
	 * @param hasVolumeControl
	 * @param isMuted
	 * @param volume
	 */
	protected void cameraStarted( boolean hasVolumeControl, boolean isMuted, int volume){
		navigator.setEnabled( true);
	}

	/**
	 * Standby notification
	 */
	public void deactivate(){
		isGUIActive = false;
		
		stopCurrent();
	}

	/**
	 * Disposes the GUI object
	 */
	public void dispose(){
		// The camera is stopped while the components still exist. isDisposed is set afterwards, so
		// stopCurrent can still disable the navigator.
		stopCurrent();

		DialogManager.removeDialogListener( this);

		isDisposed = true;

		camera = null;
		videoPanel = null;
		applicationPanel = null;
		navigator = null;
		titleLabel = null;
	}

	/**
	 * For inheriting
	 */
	protected void stopCurrent(){
		stopCurrent( false);
	}

	/**
	 * Stops the current selected camera
	 */
	protected void stopCurrent( boolean destroy){
		if( cameraPlayer != null){
			cameraPlayer.stopPlayer();
			cameraPlayer = null;
		}

		if( cameraTransmitting != null){
			try{
				cameraTransmitting.stopTransmitting();
			}catch( NetworkCameraException t){
				Logger.error( ((Throwable) t).getMessage(), t);
			}
			if( destroy){
				cameraTransmitting.destroyCamera();
			}
			cameraTransmitting = null;
		}

		// exitLevel(4) is called on every stop, even when no player was running.
		SoundManager.exitLevel( 4);

		// After disposal the navigator may be null, so the UI update is skipped.
		if( isDisposed){
			return;
		}

		navigator.setEnabled( false);
	}

	/**
	 * Display error that player (camera start) failed
	 */
	protected void cameraErrorPerformed(){
		cameraErrorPerformed( getLocalizedProperty( "Error.Dialog.Message"));
	}

	/**
	 * Displays error with custom message
	 *
	 * @param message
	 */
	protected abstract void cameraErrorPerformed( String message);

	/**
	 * Resumes sound by the current player
	 */
	public void resumeSound(){
		if( cameraPlayer != null){
			SoundManager.enterLevel( 4);
		}
	}

	// ignore
	public void risingEdge( KAction action){
	}

	// ignore
	public void longPress( KAction action){
	}

	public void releasedLong( KAction action){
		releasedShort( action);
	}

	/**
	 * When navigator buttons are pressed
	 */
	public void releasedShort( KAction action){
		Object component = action.getSource();

		if( component == navigator){
			// A local copy guards against dispose nulling the field while a command runs.
			Camera camera = this.camera;
			if( camera == null){
				// no camera selected
				return;
			}

			try{
				// Action codes map to camera moves: 11 and 12 for up and down, 6 and 7 for left
				// and right, 1 for zoom in and 0 for zoom out. Other codes are ignored.
				switch( action.getActionType()){
	
					case 11:
						camera.stepUp();
						break;
	
					case 12:
						camera.stepDown();
						break;
	
					case 6:
						camera.stepLeft();
						break;
	
					case 7:
						camera.stepRight();
						break;
	
					case 1:
						camera.zoomIn();
						break;
	
					case 0:
						camera.zoomOut();
						break;
				}
			}catch( NetworkCameraException t){
				String log = "Camera ";

				synchronized( lock){
					// After disposal titleLabel may be null, so the camera ID is logged instead.
					log += isDisposed ?
							camera.getCameraID() : ((PLabel) titleLabel).getText();
				}

				log += " can not be managed";

				Logger.error( log, t);
			}
		}
	}

	// DialogListener
	public void dialogAction( int action){
		synchronized( lock){
			if( isDisposed){
				return;
			}

			switch( action){

				// dialog opened
				case 1:
					isDialogVisible = true;
					((PComponent) videoPanel).setVisible( false);
					break;

				// dialog closed
				case 2:
					isDialogVisible = false;
					((PComponent) videoPanel).setVisible( true);
	
					// The player restarts only if a camera was shown and not deactivated, and no
					// player is running.
					if( isGUIActive && cameraPlayer == null){
						startCurrent();
					}
					break;
			}
		}
	}

	/**
	 * Returns the localized text of the given resource property
	 */
	protected abstract String getLocalizedProperty( String key);
}
