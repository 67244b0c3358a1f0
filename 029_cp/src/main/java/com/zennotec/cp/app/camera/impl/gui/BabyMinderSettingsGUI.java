package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.BabyMinder;
import com.zennotec.cp.app.camera.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPeakDisplay;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;

/**
 * <p>Title: BabyMinder: Settings GUI class</p>
 * <p>Description: Shows available clients and their state. Provides functionality to turn them on\off.
 * Displays and controls the microphone volume and state.</p>
 */

// TODO: add warning dialog when the application is loosing the focus
public class BabyMinderSettingsGUI implements KListActionListener, KActionListener{

	/**
	 * Resource property for title label
	 */
	private static final String RESOURCE_TITLE = "BabyMinder.Settings.Title";

	/**
	 * The list colum 1 header
	 */
	private static final String RESOURCE_LIST_PANEL = "BabyMinder.Settings.List.Header.Panel";

	/**
	 * The list colum 2 header
	 */
	private static final String RESOURCE_LIST_STATUS = "BabyMinder.Settings.List.Header.Status";

	/**
	 * The list colum 3 header
	 */
	private static final String RESOURCE_LIST_SELECT = "BabyMinder.Settings.List.Header.Select";

	/**
	 * The microphone peak label text resource property
	 */
	private static final String RESOURCE_PEAK = "BabyMinder.Settings.Label.Peak";

	/**
	 * The microphone label text resource property
	 */
	private static final String RESOURCE_MICROPHONE = "BabyMinder.Settings.Label.Michrophone";

	/**
	 * The volume label text resource property
	 */
	private static final String RESOURCE_VOLUME = "BabyMinder.Settings.Label.Volume";

	/**
	 * Button with start label
	 */
	private static final String RESOURCE_BUTTON_START = "BabyMinder.Settings.Button.Start";

	/**
	 * Button with stop label
	 */
	private static final String RESOURCE_BUTTON_STOP = "BabyMinder.Settings.Button.Stop";

	/**
	 * The list X coordinate
	 */
	private static final int LIST_X = 0;

	/**
	 * The list Y coordinate
	 */
	private static final int LIST_Y = 27;

	/**
	 * X coordinate for the third column
	 */
	private static final int COLUMN3_X = 398;

	/**
	 * X coordinate for the fourth column
	 */
	private static final int COLUMN4_X = 597;

	/**
	 * The meta info label height
	 */
	private static final int METAINF_HEIGHT = 22;

	/**
	 * Control height
	 */
	private static final int CONTROL_HEIGHT = 49;

	/**
	 * Line 1 Y coordinate
	 */
	private static final int LINE1_Y = 27;

	/**
	 * Line 2 Y coordinate
	 */
	private static final int LINE2_Y = LINE1_Y + METAINF_HEIGHT;

	/**
	 * Line 3 Y coordinate
	 */
	private static final int LINE3_Y = 106;

	/**
	 * Line 4 Y coordinate
	 */
	private static final int LINE4_Y = LINE3_Y + METAINF_HEIGHT;

	/**
	 * Line 5 Y coordinate
	 */
	private static final int LINE5_Y = 185;

	/**
	 * Line 6 Y coordinate
	 */
	private static final int LINE6_Y = LINE5_Y + METAINF_HEIGHT;

	/**
	 * Line 7 Y coordinate
	 */
	private static final int LINE7_Y = 297;

	/**
	 * Button width
	 */
	private static final int BUTTON_WIDTH = 191;

	/**
	 * Control width
	 */
	private static final int CONTROL_WIDTH = 390;

	/**
	 * Microphone player thread
	 */
	private MicrophonePlayer microphonePlayer;

	/**
	 * The client list
	 */
	private KSelectionList list;

	/**
	 * The microphone peak display
	 */
	private KPeakDisplay peakDisplay;

	/**
	 * The microphone slider
	 */
	private MicrophoneComponentWrapper microphoneSlider;

	/**
	 * The slider volume
	 */
	private MicrophoneComponentWrapper volumeSlider;

	/**
	 * Start button
	 */
	private KPushButton startButton;

	/**
	 * Application GUI component
	 */
	private KPanel applicationPanel;

	/**
	 * String with start label
	 */
	private String startText;

	/**
	 * String with stop label
	 */
	private String stopText;

	/**
	 * Reference to the BabyMinder application
	 */
	private BabyMinder babyMinder;

	/**
	 * GUI lock object
	 */
	private Object lock;

	/**
	 * Whether the GUI has been disposed
	 *
	 * GUI components are not immediately set to null because of not thread
	 * safe implementation
	 */
	private boolean isDisposed;

	/**
	 * Components constructor
	 */
	public BabyMinderSettingsGUI( BabyMinder babyMinder, Object lock){
		this.babyMinder = babyMinder;
		this.lock = lock;
		isDisposed = false;
	}

	/**
	 * This method initialize and build UI components
	 */
	public void init( int microphoneLevel){
		// Both labels are cached so that startServer(boolean) can swap the button text without
		// another resource lookup.
		startText = babyMinder.getLocalizedProperty( RESOURCE_BUTTON_START);
		stopText = babyMinder.getLocalizedProperty( RESOURCE_BUTTON_STOP);

		KPageTitle pageTitle = new KPageTitle( babyMinder.getLocalizedProperty( RESOURCE_TITLE));
		((PComponent) pageTitle).setLocation( 0, 0);

		list = new KSelectionList( 20); // TODO: number of rows
		list.setHeaders( new String[]{
				babyMinder.getLocalizedProperty( RESOURCE_LIST_PANEL),
				babyMinder.getLocalizedProperty( RESOURCE_LIST_STATUS),
				babyMinder.getLocalizedProperty( RESOURCE_LIST_SELECT)
		});
		list.setKListActionListener( this);
		((PComponent) list).setLocation( LIST_X, LIST_Y); // TODO: adjust

		KLabel peakLabel = new KLabel(
				babyMinder.getLocalizedProperty( RESOURCE_PEAK),
				null,
				2);
		((PComponent) peakLabel).setBounds( COLUMN3_X, LINE1_Y, CONTROL_WIDTH, METAINF_HEIGHT);

		peakDisplay = new KPeakDisplay(
				0,
				14, // TODO: remove hardcoded
				18); // TODO: remove hardcoded
		((PComponent) peakDisplay).setLocation( COLUMN3_X, LINE2_Y);
		((PComponent) peakDisplay).setSize( CONTROL_WIDTH, 33);

		KLabel microphoneLabel = new KLabel(
				babyMinder.getLocalizedProperty( RESOURCE_MICROPHONE),
				null,
				2);
		((PComponent) microphoneLabel).setBounds( COLUMN3_X, LINE3_Y, CONTROL_WIDTH, METAINF_HEIGHT);

		// The mute state is read from the mixer. When no mixer is available, isMicMute() reports
		// unmuted.
		microphoneSlider = new MicrophoneComponentWrapper(
				true,
				microphoneLevel,
				isMicMute());
		microphoneSlider.setLocation( COLUMN3_X, LINE4_Y);
		// When the mixer cannot be obtained, the slider is disabled and no listener is attached.
		// releasedShort also checks the mixer again on each action.
		boolean isMicEnable = getMixerControl() != null;
		if( isMicEnable){
			microphoneSlider.addKActionListener( this);
		}else{
			microphoneSlider.setEnable( false);
		}

		KLabel volumeLabel = new KLabel(
				babyMinder.getLocalizedProperty( RESOURCE_VOLUME),
				null,
				2);
		((PComponent) volumeLabel).setBounds( COLUMN3_X, LINE5_Y, CONTROL_WIDTH, METAINF_HEIGHT);

		volumeSlider = new MicrophoneComponentWrapper( false, 0, false);
		volumeSlider.setLocation( COLUMN3_X, LINE6_Y);
		volumeSlider.setEnable( false); // TODO: turn off not supported

		// The initial label reflects the current server state: "stop" when the server is already
		// running.
		startButton = new KPushButton(
			babyMinder.isServerStarted() ? stopText : startText,
			false,
			true);
		((PComponent) startButton).setBounds( COLUMN4_X, LINE7_Y, BUTTON_WIDTH, CONTROL_HEIGHT);
		startButton.addKActionListener( this);

		applicationPanel = new KPanel( null, "Camera - BabyMinder Settings Panel");

		((PComponent) applicationPanel).add( pageTitle);
		((PComponent) applicationPanel).add( list);
		((PComponent) applicationPanel).add( peakLabel);
		((PComponent) applicationPanel).add( peakDisplay);
		((PComponent) applicationPanel).add( microphoneLabel);
		((PComponent) applicationPanel).add( microphoneSlider.getUI());
		((PComponent) applicationPanel).add( volumeLabel);
		((PComponent) applicationPanel).add( volumeSlider.getUI());
		((PComponent) applicationPanel).add( startButton);

		// The player thread starts last, after every component exists. It calls setPeak, which
		// needs peakDisplay.
		microphonePlayer = new MicrophonePlayer( this, lock);
		Activator.exec( microphonePlayer, "Baby Minder Microphone Player Thread");
	}

	/**
	 * Gets the GUI component of the page
	 */
	public KPanel getUI(){
		return applicationPanel;
	}

	/**
	 * Disposes the GUI object
	 */
	public void dispose(){
		// This flag is set before disposal so that listener callbacks holding the lock return
		// early. The components are not nulled, because other threads may still reference them.
		isDisposed = true;

		// init() must have run before this is called, otherwise applicationPanel and
		// microphonePlayer are null.
		applicationPanel.dispose();
		microphonePlayer.stop();
		microphonePlayer = null;
	}

	public void highlightChanged( KSelectionList source, int row){
		// ignore
	}

	/**
	 * Inherits from super class
	 */
	public void selectionChanged( KSelectionList source, int row, int column, boolean isSelected){
		synchronized( lock){
			if( isDisposed){
				return;
			}

			// The row and column are ignored. Only one client row exists (see setReceiverClients),
			// so any selection change applies to that client.
			babyMinder.setClientSelected( isSelected);
		}
	}

	public void risingEdge( KAction action){
		// ignore
	}

	public void longPress( KAction action){
		// ignore
	}

	public void releasedLong( KAction action){
		releasedShort( action);
	}

	public void releasedShort( KAction action){
		PComponent source = action.getSource();
		// References are compared by identity against the wrapped slider component and the start
		// button. Other sources are ignored.
		if( source == microphoneSlider.getUI()){
			// The microphone slider has been moved
			AdvancedMixerControl mixerControl = getMixerControl();
			if( mixerControl == null){
				// The microphone slider must be disabled
				return;
			}

			switch( action.getActionType()){

				// Action types 0 and 1 are treated as level changes, and 2 and 3 as mute-button
				// presses.
				case 0:
				case 1:
					// The microphone slider has value changed
					int level;
					// The level is read under the lock with a disposal check. The save and the
					// mixer call run outside the lock.
					synchronized( lock){
						if( isDisposed){
							return;
						}

						level = microphoneSlider.getLevel();
					}
					babyMinder.saveMicrophoneLevel( level);

					// "Capture" is the mixer channel used for the microphone throughout this
					// class, for both volume and mute.
					mixerControl.setVolume(
							"Capture",
							level);
					break;

				case 2:
				case 3:
					// The microphone slider button has been pressed
					boolean isMute;
					synchronized( lock){
						if( isDisposed){
							return;
						}

						isMute = microphoneSlider.isMute();
					}
					mixerControl.setMute(
							"Capture",
							isMute);
					break;
			}

		}else if( source == startButton){
			// The start button has been pressed
			boolean isToStart;
			synchronized( lock){
				if( isDisposed){
					return;
				}

				// This toggles the server: the new state is the inverse of the current one. The
				// button label is updated separately, through startServer(boolean).
				isToStart = !babyMinder.isServerStarted();
			}

			babyMinder.startServer( isToStart);
		}
	}

	/**
	 * Gets the advance mixer control for the microphone
	 *
	 * @return
	 */
	private AdvancedMixerControl getMixerControl(){
		AdvancedMixerControl mixerControl = null;

		try{
			// Any Throwable, including errors from a missing media service, is swallowed. Callers
			// treat null as "no microphone mixer".
			mixerControl = MixerFactory.getMixerControl();
		}catch( Throwable t){
			// MBS Media service error
		}

		return mixerControl;
	}

	/**
	 * Returns the microphone mute state
	 *
	 * @return
	 */
	private boolean isMicMute(){
		AdvancedMixerControl mixerControl = getMixerControl();

		return mixerControl == null ? false :
				mixerControl.isMuted( "Capture");
	}

	/**
	 * Sets the microphone peak value when the microphone player thread
	 * is receiving data from the microphone
	 *
	 * @param peak
	 */
	public void setPeak( int peak){
		int max = ((KSlider)( peakDisplay)).getMaximum();
		int min = ((KSlider)( peakDisplay)).getMinimum();
		// The peak is a percentage mapped onto the display range. For example, min 0, max 14 and
		// peak 50 give round(14 * 50 / 100) = 7. The minimum is not added back, so this matches
		// the display only when the minimum is 0.
		int value = Math.round( ( max - min) * peak / 100f);

		peakDisplay.setValue( value);
	}

	/**
	 * Sets the receiver clients shown in the list
	 *
	 * @param clients the receiver clients
	 */
	public void setReceiverClients( String clients){
		// The list always holds at most one row. A null value just empties it.
		list.removeAllData();
		if( clients != null){
			list.addRow( new Object[]{
				clients,
				"todo",
				babyMinder.isClientSelected() ? Boolean.TRUE : Boolean.FALSE
			});
		}
	}

	/**
	 * Changes the label of the start button depeding on the flag
	 *
	 * @param isServerStarted
	 */
	public void startServer( boolean isServerStarted){
		((AbstractButton) startButton).setText( isServerStarted ? stopText : startText);
	}
}
