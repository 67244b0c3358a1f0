package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.babyminder.impl.ReceiverClient;
import com.zennotec.cp.app.babyminder.impl.activator.Activator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPeakDisplay;
import com.zennotec.cp.app.gui.basic.KPeakDisplayR2;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;

/**
 * The GUI responsible for server side levels.
 */
public class BabyMinderSettingsGUI implements
		KListActionListener, KActionListener {

	private static final String RESOURCE_TITLE = "BabyMinder.Settings.Title";
	private static final String RESOURCE_LIST_PANEL = "BabyMinder.Settings.List.Header.Panel";
	private static final String RESOURCE_LIST_AVAILABLE = "BabyMinder.Settings.List.Header.Available";
	private static final String RESOURCE_LIST_SELECT = "BabyMinder.Settings.List.Header.Select";
	private static final String RESOURCE_PEAK = "BabyMinder.Settings.Label.Peak";
	private static final String RESOURCE_MICROPHONE = "BabyMinder.Settings.Label.Michrophone";
	private static final String RESOURCE_VOLUME = "BabyMinder.Settings.Label.Volume";
	private static final String RESOURCE_BUTTON_START = "BabyMinder.Settings.Button.Start";
	private static final String RESOURCE_BUTTON_STOP = "BabyMinder.Settings.Button.Stop";
	private static final String RESOURCE_AVAILABLE_YES = "BabyMinder.Settings.Available.Yes";
	private static final String RESOURCE_AVAILABLE_NO = "BabyMinder.Settings.Available.No";
	
	/** The x location of the available device list. */
	private static final int LIST_X = 0;

	/** The y location of the available device list. */
	private static final int LIST_Y = 27;

	/** The x location of the peak level display and microphone and volume levels sliders. */
	private static final int COLUMN3_X = 398;

	/** The x location of the start button. */
	private static final int COLUMN4_X = 597;

	/** The metainf height - hardcode due to absense of metainfo text object. */
	private static final int METAINF_HEIGHT = 22;

	/** The height of the text (metainfo) or button. */
	private static final int CONTROL_HEIGHT = 49;

	/** The line 1 y location - the peak level. */
	private static final int LINE1_Y = LIST_Y;

	/** The line 2 y location - the peak level. */
	private static final int LINE2_Y = LINE1_Y + METAINF_HEIGHT;

	/** The line 3 y location - the microphone level. */
	private static final int LINE3_Y = LINE2_Y + CONTROL_HEIGHT + 8;

	/** The line 4 y location - the microphone level. */
	private static final int LINE4_Y = LINE3_Y + METAINF_HEIGHT;

	/** The line 5 y location - the volume level. */
	private static final int LINE5_Y = LINE4_Y + CONTROL_HEIGHT + 8;

	/** The line 6 y location - the volume level. */
	private static final int LINE6_Y = LINE5_Y + METAINF_HEIGHT;

	/** The line 7 y location - the start stop server button. */
	private static final int LINE7_Y = LINE6_Y + CONTROL_HEIGHT + 41;

	/** The button width. */
	private static final int BUTTON_WIDTH = 191;
	
	/** The single control width. */
	private static final int CONTROL_WIDTH = BUTTON_WIDTH * 2 + 8;

	/** The Baby Minder reference. */
	private BabyMinderFullScreenApp babyMinder;
	
	/** The audio playback object. */
	private MicrophonePlayer microphonePlayer;
	
	/** The GUI components. */
	private KSelectionList list;
	private KPanel applicationPanel;
	private KPeakDisplayR2 peakDisplay;
	private MicrophoneComponentWrapper microphoneSlider;
	private MicrophoneComponentWrapper volumeSlider;
	private KPushButton startButton;

	/** The receiving clients shown in the list. */
	private ReceiverClient[] receivers;

	/** The localized server Start and Stop and availability texts. */
	private String startText;
	private String stopText;
	private String availableYesText;
	private String availableNoText;

	/** The object for synchronizing access to the object data structures. */
	private Object lock;

	/** Disposal indication flag. */
	private boolean isDisposed;
	
	/**
	 * Complete constructor.
	 * 
	 * @param babyMinder reference to the Baby Minder full screen application.
	 * @param lock object to acquire lock to.
	 */
	public BabyMinderSettingsGUI(BabyMinderFullScreenApp babyMinder, Object lock) {
		// The lock is normally the wrapper, shared with the full screen app, so GUI state changes
		// and callbacks from the app do not interleave.
		this.babyMinder = babyMinder;
		this.lock = lock;
		isDisposed = false;
	}

	/**
	 * Creates the GUI.
	 * 
	 * @param thresholdLevel the peak level detection threshold level.
	 * @param isMicMuted indication of mirophone muted.
	 * @param micLevel mirophone level.
	 * @param isVolumeMuted indication of volume muted.
	 * @param volumeLevel volume level.
	 */
	public void init(int thresholdLevel, boolean isMicMuted, int micLevel, boolean isVolumeMuted, int volumeLevel) {
	    // Initializes reusable text.
	    KApplication app = (KApplication)babyMinder;
	    // The texts are cached because setServerStarted and the availability column switch between
	    // them repeatedly.
	    startText = app.getLocalizedProperty(RESOURCE_BUTTON_START);
	    stopText = app.getLocalizedProperty(RESOURCE_BUTTON_STOP);
	    availableYesText = app.getLocalizedProperty(RESOURCE_AVAILABLE_YES);
	    availableNoText = app.getLocalizedProperty(RESOURCE_AVAILABLE_NO);

	    // Create the first Line of the screen.
	    KPageTitle pageTitle = new KPageTitle(app.getLocalizedProperty(RESOURCE_TITLE));
	    pageTitle.setLocation(0, 0);

	    // Create the second line of the screen - the key selection list.
	    list = new KSelectionList(20);
	    list.setHeaders(new String[] {app.getLocalizedProperty(RESOURCE_LIST_PANEL), app.getLocalizedProperty(RESOURCE_LIST_AVAILABLE), app.getLocalizedProperty(RESOURCE_LIST_SELECT)});
	    list.setKListActionListener(this);
	    list.setLocation(LIST_X, LIST_Y);
	
	    // Create the second column of the second line of the screen - the peak level.
	    KLabel peakLabel = new KLabel(app.getLocalizedProperty(RESOURCE_PEAK), null, 2);
	    peakLabel.setBounds(COLUMN3_X, LINE1_Y, CONTROL_WIDTH, METAINF_HEIGHT);
	
	    peakDisplay = (KPeakDisplayR2)KPeakDisplay.createPeakDisplay(0);
	    // Layout direction follows the system property bje.cp.rtl.user; it is false when the
	    // property is missing.
	    peakDisplay.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
	    peakDisplay.setLocation(COLUMN3_X, LINE2_Y);
		// Example: a config threshold of 50 becomes 1 + 800/100 = 9; 0 becomes 1 and 100 becomes
		// 17.
		thresholdLevel = convertThreashold(thresholdLevel);
		peakDisplay.setThreshold(thresholdLevel);
		
	    // Create the third line  of the second column of the second line of the screen - the microphone level.
	    KLabel microphoneLabel = new KLabel(app.getLocalizedProperty(RESOURCE_MICROPHONE), null, 2);
	    microphoneLabel.setBounds(COLUMN3_X, LINE3_Y, CONTROL_WIDTH, METAINF_HEIGHT);
	
	    // Create the fourth line  of the second column of the second line of the screen - the microphone level.
	    microphoneSlider = new MicrophoneComponentWrapper(true, micLevel, isMicMuted);
	    microphoneSlider.setLocation(COLUMN3_X, LINE4_Y);
	    microphoneSlider.addKActionListener(this);
	    
	    // Create the fifth line of the second column of the second line of the screen - the volume level.
	    KLabel volumeLabel = new KLabel(app.getLocalizedProperty(RESOURCE_VOLUME), null, 2);
	    volumeLabel.setBounds(COLUMN3_X, LINE5_Y, CONTROL_WIDTH, METAINF_HEIGHT);
	
	    // Create the sixth line of the second column of the second line of the screen - the volume level.
	    volumeSlider = new MicrophoneComponentWrapper(false, volumeLevel, isVolumeMuted);
	    volumeSlider.setLocation(COLUMN3_X, LINE6_Y);
	    volumeSlider.addKActionListener(this);

	    // Create 7th line of the second column - the start Baby Minder server push button.
	    startButton = new KPushButton(babyMinder.isServerStarted() ? stopText : startText,
	    						      false, true);
	    ((PComponent)startButton).setBounds(COLUMN4_X, LINE7_Y, BUTTON_WIDTH, CONTROL_HEIGHT);
	    startButton.addKActionListener(this);
	
	    // Add all labels and lists to the application panel.
	    applicationPanel = new KPanel(null, "Camera - BabyMinder Settings Panel");
	    applicationPanel.add(pageTitle);
	    applicationPanel.add(list);
	    applicationPanel.add(peakLabel);
	    applicationPanel.add(peakDisplay);
	    applicationPanel.add(microphoneLabel);
	    applicationPanel.add(microphoneSlider.getUI());
	    applicationPanel.add(volumeLabel);
	    applicationPanel.add(volumeSlider.getUI());
	    applicationPanel.add(startButton);

	    // Create and start the microphone player.
		microphonePlayer = new MicrophonePlayer(this, lock);
		Activator.exec(microphonePlayer, "Baby Minder Microphone Player Thread");	    
	}

	/**
	 * Returns the Settings GUI is called panel.
	 * 
	 * @return the UI.
	 */
	public KPanel getUI() {
		return applicationPanel;
	}

	/**
	 * Disposes the server panel.
	 */
	public void dispose() {
		// Set first, so slider and button handlers that check the flag under the lock stop
		// forwarding actions.
		isDisposed = true;
		
		applicationPanel.dispose();

		// Stop and dispose the Player thread.
		microphonePlayer.stop();
		microphonePlayer = null;
		
		receivers = null;
	}

	/**
	 * Sets GUI volume level.
	 */
	public void setVolumeLevelToGUI(int volumeLevel) {
		volumeSlider.setLevel(volumeLevel);
	}

	// Implementation of KListActionListener interface.
	public void highlightChanged(KSelectionList source, int activeRow) {
	}

	/**
	 * The list row index is passed on as the client id, so rows must stay in the same order as the
	 * receivers array.
	 */
	public void selectionChanged(KSelectionList source, int row, int column, boolean selected) {
		BabyMinderFullScreenApp babyMinder = this.babyMinder;
		if (babyMinder != null) {
			babyMinder.setClientSubscribed(row, selected);
		}
	}

	// Implementation of KActionListener interface.
	public void risingEdge(KAction action) {
	}
	
	public void longPress(KAction action) {
	}
	
	/**
	 * A long release is handled the same way as a short one.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}
	
	public void releasedShort(KAction action) {
		PComponent source = action.getSource();
		
		if (source == microphoneSlider.getUI()) {
			boolean isMuted;
			int micLevel;
			BabyMinderFullScreenApp babyMinder;
			// The state is read under the lock, but the call into the app happens outside it. The
			// app takes the same lock in several methods, so the wrapper call is kept out of this
			// critical section.
			synchronized (lock) {
				if (isDisposed) {
				    return;
				}
				isMuted = microphoneSlider.isMuted();
				micLevel = microphoneSlider.getLevel();
				babyMinder = this.babyMinder;
			}
			// 0 and 1 are level changes, 2 and 3 are mute changes.
			switch (action.getActionType()) {
			case 0:
			case 1:
				babyMinder.setMicLevel(micLevel);
				break;
			case 2:
			case 3:
				babyMinder.setMicMuted(isMuted);
				break;
			}
		} else if (source == volumeSlider.getUI()) {
			boolean isMuted;
			int volumeLevel;
			BabyMinderFullScreenApp babyMinder;
			synchronized (lock) {
				if (isDisposed) {
				    return;
				}
				isMuted = volumeSlider.isMuted();
				volumeLevel = volumeSlider.getLevel();
				babyMinder = this.babyMinder;
			}
			babyMinder.setVolumeLevel(isMuted, volumeLevel);
		} else if (source == startButton) {
			BabyMinderFullScreenApp babyMinder;
			boolean toStart;
			synchronized (lock) {
				if (isDisposed) {
				    return;
				}
				babyMinder = this.babyMinder;
				// Toggles the server: start if it is stopped, stop if it is running.
				toStart = !babyMinder.isServerStarted();
			}
			babyMinder.startServer(toStart);
		}
	}

	/**
	 * Sets peak level value on the GUI server tab.
	 * 
	 * @param peakLevel the peak level.
	 */
	public void setPeak(int peakLevel) {
		// Scales a 0-100 percent onto the display's span. Example: a span of 16 and a peak of 50
		// gives round(16*50/100f) = 8. The minimum is not added as an offset, so the result is the
		// span alone.
		int microphoneLevel = Math.round((((KSlider)peakDisplay).getMaximum() -
				                          ((KSlider)peakDisplay).getMinimum()) * peakLevel / 100f);
		peakDisplay.setValue(microphoneLevel);
	}

	/**
	 * Updates the BabyMinder server list of available receiving clients.
	 * 
	 * @param receivers the list of active clients on the same subnet.
	 */
	public void setReceiverClients(ReceiverClient[] receivers) {
		// Clears the old rows even when null is passed, leaving an empty list.
		list.removeAllData();
		this.receivers = receivers;
		if (receivers == null) {
			return;
		}
		for (int i = 0; i < receivers.length; i++) {
			int count = receivers[i].getCount();
			String availableText = getAvailableText(count);
			String name = getReceiverName(count, receivers[i].getName());
			// Rows are appended in array order, so row i corresponds to receivers[i].
			list.addRow(new Object[] {name,
					                  availableText,
					                  receivers[i].isSubscribed() ? Boolean.TRUE : Boolean.FALSE});
		}
	}

	private String getReceiverName(int count, String name) {
		// A count above one is shown as a prefix. Example: a count of 3 for "Kitchen" gives "(3)
		// Kitchen".
		if (count > 1) {
			return new StringBuffer().append("(").append(count).append(") ").append(name).toString();
		}
		return name;
	}

	private String getAvailableText(int count) {
		return count > 0 ? availableYesText : availableNoText;
	}
	
	/**
	 * Sets active panels that are subscribed to Baby Minder server and are currently active.
	 * 
	 * @param activePanels the list of the active remote control panels.
	 */
	public void setActivePanels(RemoteCP[] activePanels) {
		// Receivers are matched to active panels by name equality with the friendly name;
		// duplicates add to the count.
		if ((receivers == null) || (activePanels == null)) {
			return;
		}
		for (int rec = 0; rec < receivers.length; rec++) {
			String name = receivers[rec].getName();
			int activeCount = 0;
			for (int client = 0; client < activePanels.length; client++) {
				if (name.equals(activePanels[client].getFriendlyName())) {
					activeCount++;
				}
			}
			// Only rows whose count changed are rewritten, and the new count is stored back into
			// the receiver.
			if (receivers[rec].getCount() != activeCount) {
				receivers[rec].setCount(activeCount);
				name = getReceiverName(activeCount, name);
				list.updateRow(new Object[] {name,
											 getAvailableText(activeCount),
											 (receivers[rec].isSubscribed() ? Boolean.TRUE : Boolean.FALSE)},
							   rec);
			}
		}
	}

	/**
	 * Sets server started value to GUI.
	 * 
	 * @param isServerStarted indication of server started.
	 */
	public void setServerStarted(boolean isServerStarted) {
		((AbstractButton)startButton).setText(isServerStarted ? stopText : startText);
	}

	/**
	 * Sets server mic level to server side GUI.
	 * 
	 * @param isMuted indication of mic is muted.
	 * @param micLevel mic level to set.
	 */
	public void setServerMicLevelToGUI(boolean isMuted, int micLevel) {
		microphoneSlider.setMuted(isMuted);
		microphoneSlider.setLevel(micLevel);
	}

	/**
	 * Convert the config threashold (0 - 100) to integer in range (1 - 17) that
	 * is used by the peak bar graph.
	 *
	 * @param value the value to convert.
	 * @return the coverted integer.
	 */
	private static int convertThreashold(int value) {
		// Integer division truncates. Example: 99 maps to 1 + 1584/100 = 16.
		return 1 + (value * 16)/100;
	}
	
}
