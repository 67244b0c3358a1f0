package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.BabyMinder;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KVolume1Control;
import com.zalnoren.mgui.PComponent;

/**
 * Client page for the BabyMinder camera. It reuses the base camera layout and adds a speak button
 * and a microphone control, both disabled until something else enables them.
 */
public class BabyMinderCameraGUI extends BaseCameraGUI {

	/**
	 * Resource property for title label
	 */
	private static final String RESOURCE_TITLE = "BabyMinder.Client.Title";

	/**
	 * Resource property for button
	 */
	private static final String RESOURCE_BUTTON_SPEAK = "BabyMinder.Client.Button.Speak";

	/**
	 * Camera panel X coordinate
	 */
	private static final int CAMERA_PANEL_X = 0;

	/**
	 * Camera panel Y coordinate
	 */
	private static final int CAMERA_PANEL_Y = 27;

	/**
	 * Camera panel width size
	 */
	private static final int CAMERA_PANEL_WIDTH = 788;

	/**
	 * Camera panel height size
	 */
	private static final int CAMERA_PANEL_HEIGHT = 319;

	/**
	 * Component's parent
	 */
	private KPanel babyPanel;

	/**
	 * Button to activate transmitting
	 */
	private KPushButton speakButton;

	/**
	 * Microphone control to activate transmitting and adjust volume
	 */
	private KVolume1Control microphoneControl;

	/**
	 * Reference to the BabyMinder application
	 */
	private BabyMinder babyMinder;

	/**
	 * Components constructor
	 */
	public BabyMinderCameraGUI( BabyMinder babyMinder, Object lock) {
		// The base constructor only stores the lock. The components are built by init() below, so
		// babyMinder must be assigned before init() runs, because init() reads it.
		super( lock);

		this.babyMinder = babyMinder;

		init();
	}
	
	/**
	 * This method initialize and build UI components
	 */
	protected void init(){
		// The basic control buttons, title, etc. are initilized in the parent
		// class
		super.init();
		
		// The title goes on babyPanel rather than applicationPanel, because applicationPanel is
		// moved down to CAMERA_PANEL_Y = 27 below it.
		KPageTitle pageTitle = new KPageTitle(
				babyMinder.getLocalizedProperty( RESOURCE_TITLE));
		((PComponent) pageTitle).setLocation( 0, 0);

		speakButton = new KPushButton(
				getLocalizedProperty( RESOURCE_BUTTON_SPEAK),
				false, true);
		((PComponent) speakButton).setBounds(
				COLUMN_4_X,
				LINE6_Y,
				BUTTON_WIDTH,
				BUTTON_HEIGHT);
		speakButton.setEnabled( false);

		// TODO: I18N
		microphoneControl = new KVolume1Control( true);
		((PComponent) microphoneControl).setLocation( 
				0,
				LINE4_Y);
		microphoneControl.setEnabled( false);

		((PComponent) applicationPanel).add( speakButton);
		((PComponent) applicationPanel).add( microphoneControl);
		((PComponent) applicationPanel).setBounds(
				CAMERA_PANEL_X,
				CAMERA_PANEL_Y,
				CAMERA_PANEL_WIDTH,
				CAMERA_PANEL_HEIGHT);

		// babyPanel is the root returned by getUI(), so it overrides the base class, which returns
		// applicationPanel.
		babyPanel = new KPanel( null, "Camera - BabyMinder Client Panel");
		((PComponent) babyPanel).add( pageTitle);
		((PComponent) babyPanel).add( applicationPanel);
	}

	/**
	 * Gets the GUI component of the page
	 */
	public KPanel getUI(){
		return babyPanel;
	}

	/**
	 * Disposes the GUI object
	 */
	public void dispose(){
		super.dispose();

		// These references are cleared after super.dispose(). The base dispose still calls
		// stopCurrent, which does not touch these fields.
		speakButton = null;
		microphoneControl = null;

		if( babyPanel != null){
			babyPanel.dispose();
			babyPanel = null;
		}
	}

	/**
	 * Stops the current selected camera and always destroys it
	 */
	protected void stopCurrent( boolean toDestroy){
		// The flag is ignored. Stopping a BabyMinder camera always destroys it, as well as
		// stopping its transmission.
		super.stopCurrent( true);
	}

	/**
	 * Inherits from super class; nothing is enabled on start.
	 * 
	 * @param hasVolumeControl
	 * @param isMuted
	 * @param volume
	 */
	protected void cameraStarted( 
			boolean hasVolumeControl, 
			boolean isMuted, 
			int volume){
	}

	/**
	 * Shows the error and deactivates the GUI
	 */
	protected void cameraErrorPerformed( String message){
		// The dialog is shown before deactivate(). deactivate() marks the GUI inactive and stops
		// the player, so a dialog-closed event will not restart it.
		babyMinder.showErrorDialog( message);

		deactivate();
	}

	/**
	 * Inherits from super class.
	 * 
	 * @param action
	 */
	public void releasedShort( KAction action){
		super.releasedShort( action);

		// This call's result is unused. Action handling here is the base navigator handling only.
		action.getSource();
	}

	protected String getLocalizedProperty( String key){
		return babyMinder.getLocalizedProperty( key);
	}
}
