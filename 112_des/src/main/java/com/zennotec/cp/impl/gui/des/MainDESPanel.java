/*
 * Drives the touch-screen page for a door entry station: a 4:3 video area with a status icon, two
 * copies of a four-slot call control bar (one for normal size, one for full screen), and side
 * buttons placed in the grid cells of the last column. Other code moves the page between states by
 * calling the switchTo methods. Each of these ends in adjustButtonsToState, which sets visibility,
 * enabled flags and the actions of the left and right slots from currentScreen, curStation,
 * isVideoShown and the microphone. Presses come back through the KActionListener callbacks, and
 * buttonClicked routes them to handlers that mostly forward to appGUI with iconLabel. Full screen
 * switching and camera player restarts are finished later on the Qt event loop, and deactivate
 * must be the last call because it clears the references every handler reads.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESCamera;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KPushButtonPanel;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.bubbles.KButtonsControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

/**
 * The CP main panel shown in the application frame. Contains a video window and
 * a set of control buttons.
 */
public class MainDESPanel extends KPanel implements KActionListener, KChangeListener, SoundChannel.SoundChannelListener {

	/**
	 * Key for the selected station in the application context; the constructor reads it back so a
	 * rebuilt panel keeps the previous selection.
	 */
	private static final String SELECTED_STATION = "SELECTED_STATION";

	/**
	 * Screen state codes; currentScreen holds one of them and adjustButtonsToState branches on it.
	 */
	private final static int IDLE_SCREEN = 1;

	private final static int RINGING_SCREEN = 2;

	private final static int DIALING_SCREEN = 3;

	private final static int TALKING_SCREEN = 4;

	private final static int LEVEL_PUSHBUTTON_SCREEN = 5;

	/**
	 * Codes for what the left control slot does; adjustButtonsToState picks one per state and
	 * handleLeftControlButton switches on it.
	 */
	private final static int DIAL_ACTION = 1;

	private final static int TAKE_CALL_ACTION = 2;

	private final static int END_CALL_ACTION = 3;

	/**
	 * Starts as DIAL_ACTION to match the idle screen the constructor sets up. The level push
	 * button state does not change it, but it disables the left slot.
	 */
	private int leftButtonAction = DIAL_ACTION;

	/**
	 * Codes for the right control slot, read by handleRightControlButton.
	 */
	private final static int DISMISS_CALL_ACTION = 4;

	private final static int MUTE_ACTION = 5;

	/**
	 * MUTE_ACTION is the value in idle, dialing and talking states; only ringing sets
	 * DISMISS_CALL_ACTION.
	 */
	private int rightButtonAction = MUTE_ACTION;

	/**
	 * Slot indexes in both KButtonsControl bars; the same numbers come back as the action type of
	 * a click, so buttonClicked and risingEdge switch on them directly.
	 */
	private final static int LEFT_BUTTON_POS = 0;

	private final static int DOOR_OPEN_POS = 1;

	private final static int SWITCH_LIGHT_POS = 2;

	private final static int RIGHT_BUTTON_POS = 3;

	/**
	 * Directions for handleCameraSwitch; the camera rocker's left push maps to PREV_CAMERA,
	 * anything else to NEXT_CAMERA.
	 */
	public final static int PREV_CAMERA = 1;

	public final static int NEXT_CAMERA = 2;

	/**
	 * Last state passed to adjustButtonsToState; setSelectedStation reapplies it after a station
	 * change.
	 */
	int currentScreen = IDLE_SCREEN;

	/**
	 * Pixel distance of the status icon from the top of the label, and gap between the control bar
	 * and the bottom of the video; both are smaller on 9-inch screens.
	 */
	static final int TOP_ICON = KUtils.is9Inch() ? 40 : 56;
	static final int BOTTOM_VIDEO = KUtils.is9Inch() ? 20 : 40;

	// rotate the lamp icon in 3/10th of a second
	static final int ANIM_DURATION = Integer.getInteger("bje.cp.cf.activation.duration", 300);

	// idle
	private QPixmap idleIcon = KSkinManager.getImage("06", "018").getFrame(0);

	// ringing
	private QPixmap ringingIcon = KSkinManager.getImage("06", "016").getFrame(0);

	// connecting
	private QPixmap connectingIcon = KSkinManager.getImage("06", "015").getFrame(0);

	// ringing apart
	private QPixmap ringApartIcon = KSkinManager.getImage("06", "017").getFrame(0);

	// unblock button
	private KMultipartImage unblockIcon = KSkinManager.getImage("06", "011");

	// block button
	private KMultipartImage blockIcon = KSkinManager.getImage("06", "010");

	// camera buttons
	private KMultipartImage cameraPrevIcon = KSkinManager.getImage("06", "100");

	/**
	 * Previous and next camera images go on parts 0 and 1 of cameraBtn.
	 */
	private KMultipartImage cameraNextIcon = KSkinManager.getImage("06", "101");

	// Snapshot Button
	private KMultipartImage snapShotIcon = KSkinManager.getImage("06", "012");

	// SOS Button
	private KMultipartImage sosIcon = KSkinManager.getImage("06", "013");

	// GuardUnit Button
	private KMultipartImage guardIcon = KSkinManager.getImage("06", "014");

	// DES control left button with multiple states (right button has modifiable
	// look)
	private QPixmap dialIcon = KSkinManager.getImage("06", "024").getFrame(0);

	// DES control buttons - always active icon/icon disabled
	private QPixmap doorIcon = KSkinManager.getImage("06", "023").getFrame(2);

	/**
	 * Door slot uses frame 2 at rest, frame 0 while pressed (set in risingEdge) and frame 1 when
	 * disabled.
	 */
	private QPixmap doorOnIcon = KSkinManager.getImage("06", "023").getFrame(0);

	private QPixmap doorDisabledIcon = KSkinManager.getImage("06", "023").getFrame(1);

	/**
	 * Light slot frames follow the same scheme as the door: 2 at rest, 0 pressed, 1 disabled.
	 */
	private QPixmap lightIcon = KSkinManager.getImage("05", "001").getFrame(2);

	private QPixmap lightOnIcon = KSkinManager.getImage("05", "001").getFrame(0);

	private QPixmap lightDisabledIcon = KSkinManager.getImage("05", "001").getFrame(1);

	/**
	 * Second image of the light animation, paired with lightOnIcon in both KIconAnimation objects.
	 */
	private QPixmap glowIcon = KSkinManager.getImage("05", "005").getFrame(0);

	/**
	 * Right slot image when there is nothing to mute: in idle, and whenever no microphone channel
	 * exists.
	 */
	private QPixmap unmutedDisabled = KSkinManager.getImage("06", "037").getFrame(2);

	// OneStroke button
	private QPixmap oneIcon = KSkinManager.getImage("06", "200").getFrame(2);

	/**
	 * Pressed image for the OneStroke slot, used instead of the light animation when the station
	 * type is 2.
	 */
	private QPixmap oneOnIcon = KSkinManager.getImage("06", "200").getFrame(0);

	private QPixmap oneDisabledIcon = KSkinManager.getImage("06", "200").getFrame(1);

	// these are the possible icons for a single control button
	private QPixmap takeCallIcon = KSkinManager.getImage("06", "024").getFrame(0);

	/**
	 * Left slot image for the level push button screen, where the slot is disabled.
	 */
	private QPixmap takeCallDisabledIcon = KSkinManager.getImage("06", "024").getFrame(1);

	private QPixmap endCallIcon = KSkinManager.getImage("06", "024").getFrame(2);

	/**
	 * Right slot images for dismissing a ringing call, enabled and disabled.
	 */
	private QPixmap dismissIcon = KSkinManager.getImage("06", "026").getFrame(1);

	private QPixmap dismissDisabledIcon = KSkinManager.getImage("06", "026").getFrame(2);

	/**
	 * updateMicButton chooses between these two by the microphone's current mute flag.
	 */
	private QPixmap mutedEnabled = KSkinManager.getImage("06", "025").getFrame(1);

	private QPixmap unmutedEnabled = KSkinManager.getImage("06", "037").getFrame(1);

	/**
	 * setFullScreen2 swaps these on fullScreenBtn: fullScreenIcon in normal size, minimizeIcon in
	 * full screen.
	 */
	private QPixmap fullScreenIcon = KSkinManager.getImage("06", "129").getFrame(1);

	private QPixmap minimizeIcon = KSkinManager.getImage("06", "175").getFrame(1);

	// the numbers for timer
	private QPixmap[] numberIcons = { KSkinManager.getImage("06", "027").getFrame(0),
			KSkinManager.getImage("06", "028").getFrame(0), KSkinManager.getImage("06", "029").getFrame(0),
			KSkinManager.getImage("06", "030").getFrame(0), KSkinManager.getImage("06", "031").getFrame(0),
			KSkinManager.getImage("06", "032").getFrame(0), KSkinManager.getImage("06", "033").getFrame(0),
			KSkinManager.getImage("06", "034").getFrame(0), KSkinManager.getImage("06", "035").getFrame(0),
			KSkinManager.getImage("06", "036").getFrame(0), };

	/**
	 * Painted behind iconLabel while it covers the whole scene, so the area around the icon is not
	 * transparent.
	 */
	private QBrush sceneBrush = new QBrush(KSkinManager.getColor("Scene", "Background"));

	// GUI objects
	VideoPanel vp;

	/**
	 * Fixed-size parent of iconLabel in normal mode; setFullScreen2 detaches iconLabel from it for
	 * full screen and adds it back afterwards.
	 */
	KControlPanel videoArea;

	/**
	 * Holds the status icon or a scaled static image and is the parent of both control bars, the
	 * full screen button, the timer and the title panel, so they all move with it into full
	 * screen. It is also passed to every appGUI call.
	 */
	KLabel iconLabel;

	/**
	 * Two-part rocker: part 0 means incoming calls allowed and part 1 means blocked; exactly one
	 * part is highlighted at a time.
	 */
	KPushButtonPanel blockBtn;

	KPushButton historyBtn;

	/**
	 * Entries are added in the order of stations, so a selection index is also an index into that
	 * array; stateChanged relies on this.
	 */
	KSelectbox stationBox;

	/**
	 * Shares row 2 with historyBtn; adjustButtonsToState shows one or the other depending on
	 * whether the screen is idle.
	 */
	KPushButtonPanel cameraBtn;

	KPushButton snapshotBtn;

	/**
	 * Normal-size bar; desControlFull is its full screen twin. Every icon and enabled change is
	 * applied to both so the hidden one is already correct when setFullScreen swaps them.
	 */
	KButtonsControl desControl;

	KButtonsControl desControlFull;

	KPushButton fullScreenBtn;

	KPushButton requestElevBtn;

	KPushButton guardUnitBtn;

	KPushButton sosBtn;

	/**
	 * Kept in fields because adjustButtonsToState and switchLightCompleted drive them, and
	 * adjustButtonsToStation reattaches them after a type 2 station removed them.
	 */
	KIconAnimation desControlAnim;

	KIconAnimation desControlFullAnim;

	/**
	 * Shows one digit image from numberIcons over the video; setRemainingTimer sets and hides it.
	 */
	KLabel timerLabel;

	// other objects
	ApplicationContext ctx;

	DESApplication realApp;

	/**
	 * Filled once from realApp; the constructor falls back to stations[0], so it needs at least
	 * one entry.
	 */
	DESStation stations[];

	/**
	 * Station whose features and cameras every state and button decision is based on.
	 */
	DESStation curStation;

	GUIImpl appGUI;

	KPageTitle pageTitle;

	KPageTitle fullPageTitle;

	KPanel fullPageTitlePanel;

	/**
	 * Page title text at construction; updatePageTitle0 resets each title to it before appending,
	 * so parts never accumulate.
	 */
	String rootTitle;

	String guardUnitTitle;

	/**
	 * True while iconLabel covers the whole scene; setFullScreen compares against it to ignore
	 * repeated requests.
	 */
	boolean isFullScreen;

	/**
	 * Set by switchToRingingScreen and cleared by switchToIdleScreen; showVideoWindow uses it to
	 * decide on full screen.
	 */
	boolean isRinging;

	/**
	 * Gates the camera and full screen buttons and stops showVideoWindow from running twice before
	 * the next idle screen.
	 */
	boolean isVideoShown;

	/**
	 * Normal video size; width is derived from height at 4:3.
	 */
	int normWidth, normHeight;

	/**
	 * Selected camera: 0 is the main camera, -1 the station's second camera, and 1..n means
	 * getAdditionalCameras()[n - 1]. With two additional cameras and a second camera id,
	 * NEXT_CAMERA cycles 0, 1, 2, -1, 0.
	 */
	int currentCamera = 0;

	public MainDESPanel(GUIImpl appGUI, KPageTitle pageTitle) {
		super("Main DES Panel");
		vp = VideoPanel.getInstance();
		this.appGUI = appGUI;
		this.ctx = appGUI.ctx;
		this.pageTitle = pageTitle;

		// The cast requires the application service to be a DESApplication; any other type throws
		// ClassCastException here.
		this.realApp = (DESApplication) ctx.getApplicationService();
		stations = realApp.getStations();

		rootTitle = ((KLabel) pageTitle).getText();
		isFullScreen = false;

		// videoArea to hold the video or icon
		videoArea = new KControlPanel("DES Video Area");
		// Height comes from the GUIConstants cell size; width is height * 4 / 3, multiplied first
		// so integer division loses least: height 480 gives 1920 / 3 = 640.
		QSizeF vidSize = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, GUIConstants
				.getLastCellColumn());
		normHeight = (int) vidSize.height();
		normWidth = normHeight * 4 / 3;
		videoArea.setBounds(0.0, 0.0, normWidth, normHeight);
		// Z order used throughout: video area 15, control bars and timer 16, full screen title and
		// button 17, so later items stay on top.
		videoArea.setZValue(15.0);

		// iconLabel is video area with idle icon
		iconLabel = new KLabel(idleIcon);
		iconLabel.setBounds(videoArea.getBounds());
		// Centres the icon horizontally and puts it TOP_ICON pixels from the top; setFullScreen2
		// and switchToIdleScreen use the same formula after resizing.
		iconLabel.setIconPosition(iconLabel.getWidth() / 2.0 - idleIcon.width() / 2, TOP_ICON);
		videoArea.add(iconLabel);

		// control buttons on top of iconLabel
		desControl = new KButtonsControl(4);
		// Only the door and light slots are set here; the left and right slots get their icons
		// from adjustButtonsToState at the end of the constructor.
		desControl.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
		desControl.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);

		desControl.setZValue(16.0);
		// animation for rotating light
		desControl.setButtonAnimation(SWITCH_LIGHT_POS, desControlAnim = new KIconAnimation(lightOnIcon, glowIcon, 0,
				100));
		desControl.addKActionListener(this);
		// set the control location to bottom of video area
		QSizeF size = desControl.getSize();
		// Centres the bar horizontally and leaves BOTTOM_VIDEO pixels below it: label 640x480, bar
		// 400x80 and gap 40 give location (120, 360).
		desControl.setLocation((iconLabel.getWidth() - size.width()) / 2.0, iconLabel.getHeight() - size.height()
				- BOTTOM_VIDEO);
		iconLabel.add(desControl);

		// pageTile in full screen mode
		fullPageTitle = new KPageTitle(rootTitle);
		fullPageTitle.setZValue(17);
		fullPageTitle.setLocation(GUIConstants.getFullPageTitleLocation());

		// panel holding the page title in full screen mode
		fullPageTitlePanel = new KPanel("fullPageTitlePanel", false);
		fullPageTitlePanel.setZValue(17);
		fullPageTitlePanel.add(fullPageTitle);
		fullPageTitlePanel.setSize(GUIConstants.getFullPageTitleSize());
		fullPageTitlePanel.setOpacity(0.8);
		fullPageTitlePanel.setBackgroundBrush(new QBrush(KSkinManager.getColor("Scene", "Background")));

		// Child of iconLabel so it travels into full screen with it; it stays hidden until
		// setFullScreen2 shows it in full screen mode.
		iconLabel.add(fullPageTitlePanel);
		fullPageTitlePanel.setVisible(false);

		// control buttons on full screen
		desControlFull = new KButtonsControl(4);
		desControlFull.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
		desControlFull.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);

		desControlFull.setZValue(16.0);
		desControlFull.setButtonAnimation(SWITCH_LIGHT_POS, desControlFullAnim = new KIconAnimation(lightOnIcon,
				glowIcon, 0, 100));
		desControlFull.addKActionListener(this);
		// set the control location to bottom of video area
		QSizeF fullSize = GUIConstants.getSceneBounds().size();
		// Positioned against the whole scene size, because iconLabel is resized to the scene in
		// full screen; it reuses the normal bar's size for centring.
		desControlFull.setLocation((fullSize.width() - size.width()) / 2.0, fullSize.height() - size.height()
				- BOTTOM_VIDEO);
		iconLabel.add(desControlFull);
		// Hidden until full screen; setFullScreen and setFullScreen2 keep only one of the two bars
		// visible.
		desControlFull.setVisible(false);

		// full screen button over the video
		fullScreenBtn = new KPushButton(fullScreenIcon, true);
		// Touch area is three times the icon size, flush with the label's right edge; the
		// alignments and insets keep the visible icon in the top-right corner of that area.
		fullScreenBtn.setSize(fullScreenIcon.width() * 3, fullScreenIcon.height() * 3);
		fullScreenBtn.setLocation(iconLabel.getWidth() - fullScreenIcon.width() * 3, 0);
		fullScreenBtn.setHorizontalAlignment(ALIGNMENT_RIGHT);
		fullScreenBtn.setVerticalAlignment(ALIGNMENT_TOP);
		// adjust on 9-inch
		if (KUtils.is9Inch())
			fullScreenBtn.setInsets(new KInsets(5, 0, 0, 12));
		else
			fullScreenBtn.setInsets(new KInsets(9, 0, 0, 15));
		fullScreenBtn.setZValue(17);
		fullScreenBtn.addKActionListener(this);
		iconLabel.add(fullScreenBtn);

		// timer label for ringing station's remaining time
		timerLabel = new KLabel();
		timerLabel.setFontSize(KUtils.is9Inch() ? 160 : 256);
		timerLabel.setZValue(16);
		timerLabel.setHorizontalAlignment(ALIGNMENT_HCENTER);
		timerLabel.setVerticalAlignment(ALIGNMENT_VCENTER);
		// Covers the same area as iconLabel so the digit is centred over the video; setFullScreen2
		// resizes it with the label.
		timerLabel.setBounds(iconLabel.getBounds());
		iconLabel.add(timerLabel);

		// add the video area to this GUI
		add(videoArea);

		// add the incoming call button
		blockBtn = new KPushButtonPanel(2);
		blockBtn.setRocker(true);
		blockBtn.setPushButtonIcon(0, unblockIcon);
		blockBtn.setPushButtonIcon(1, blockIcon);
		// Highlights the part matching the current blocking state; setIncomingCallsBlocked keeps
		// the same rule later.
		blockBtn.setPushButtonHighlighted(0, !realApp.areIncomingCallsBlocked());
		blockBtn.setPushButtonHighlighted(1, realApp.areIncomingCallsBlocked());
		blockBtn.setSeparator(true);
		blockBtn.setSizeInCells(1, 1);
		blockBtn.addKActionListener(this);
		// Row numbers are 1-based here; setProperButtonLocation converts them to the zero-based
		// cell row of the last column.
		setProperButtonLocation(blockBtn, 1);
		add(blockBtn);

		// add the history button
		historyBtn = new KPushButton(GUIImpl.localizer.getLocalizedProperty("Button.History"), false, true);
		historyBtn.setSizeInCells(1, 1);
		historyBtn.addKActionListener(this);
		// Enabled only when a history exists and is non-empty; the null test comes first so length
		// is never read on null.
		historyBtn.setEnabled(realApp.getHistory() != null && realApp.getHistory().length > 0);
		historyBtn.setHighlighted(true);
		setProperButtonLocation(historyBtn, 2);
		add(historyBtn);

		// get the initial station from the context, or set it to the first
		// station
		curStation = (DESStation) ctx.getAttribute(SELECTED_STATION);
		if (curStation == null)
			curStation = stations[0];

		// station selection box
		stationBox = new KSelectbox();
		stationBox.setSizeInCells(1, 1);
		stationBox.addKChangeListener(this);
		stationBox.setHighlighted(true);
		setProperButtonLocation(stationBox, 3);
		// Index i in the box is stations[i]; setSelectedStation(int) depends on this ordering.
		for (int i = 0; i < stations.length; i++)
			stationBox.addElement(stations[i].getName());
		add(stationBox);

		// camera buttons.
		cameraBtn = new KPushButtonPanel(2);
		cameraBtn.setPushButtonIcon(0, cameraPrevIcon);
		cameraBtn.setPushButtonIcon(1, cameraNextIcon);
		cameraBtn.setSizeInCells(1, 1);
		cameraBtn.setHighlighted(true);
		cameraBtn.addKActionListener(this);
		// Same cell as historyBtn, and snapshotBtn shares row 3 with stationBox;
		// adjustButtonsToState shows history and station box only when idle and camera and
		// snapshot only otherwise.
		setProperButtonLocation(cameraBtn, 2);
		add(cameraBtn);

		// snapshot button
		snapshotBtn = new KPushButton((String) null, false, true);
		snapshotBtn.setIcon(snapShotIcon);
		snapshotBtn.setSizeInCells(1, 1);
		snapshotBtn.setHighlighted(true);
		snapshotBtn.addKActionListener(this);
		setProperButtonLocation(snapshotBtn, 3);
		add(snapshotBtn);

		// request elevator button
		requestElevBtn = new KPushButton(GUIImpl.localizer.getLocalizedProperty("Button.RequestElevator"), false, true);
		requestElevBtn.setSizeInCells(1, 1);
		requestElevBtn.addKActionListener(this);
		requestElevBtn.setHighlighted(true);
		// Elevator, guard unit and SOS buttons are not placed here; adjustButtonsToStation places
		// them in rows 4 to 6 depending on which ones the station has.
		add(requestElevBtn);

		// guard unit button
		guardUnitBtn = new KPushButton((String) null, false, true);
		guardUnitBtn.setIcon(guardIcon);
		guardUnitBtn.setSizeInCells(1, 1);
		guardUnitBtn.addKActionListener(this);
		guardUnitBtn.setHighlighted(true);
		// Appended to the page title instead of the station name while the active session is a
		// guard unit session.
		guardUnitTitle = GUIImpl.localizer.getLocalizedProperty("Title.GuardUnit");
		add(guardUnitBtn);

		// SOS button
		sosBtn = new KPushButton((String) null, false, true);
		sosBtn.setIcon(sosIcon);
		sosBtn.setSizeInCells(1, 1);
		sosBtn.addKActionListener(this);
		sosBtn.setHighlighted(true);
		add(sosBtn);

		// initially, we're in idle state
		adjustButtonsToState(IDLE_SCREEN);

		// set the selected station
		setSelectedStation(curStation);

		// listen for microphone changes to keep the mute button up to date
		SoundChannel mic = Activator.getMicrophoneChannel();
		// Registration lets external mute changes refresh the right slot through
		// channelPropertiesChanged; deactivate removes it.
		if (mic != null)
			mic.addSoundChannelListener(this);
	}

	//
	// public interface
	//

	/**
	 * Sets history button enabled/disabled.
	 * 
	 * @param b
	 *            true means enable button
	 */
	public void setHistoryEnabled(boolean b) {
		historyBtn.setEnabled(b);
	}

	/**
	 * Shows video window.
	 */
	public void showVideoWindow() {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received showVideoWindow.");
		// Repeated calls are ignored until switchToIdleScreen clears isVideoShown.
		if (isVideoShown) return;

		isVideoShown = true;
		// If the GUI is in ring state when the video is shown, show the
		// video in full screen (if allowed)
		if (isRinging) {
			// Video arriving while already ringing: go full screen now if the station wants it,
			// synchronously so the layout is final before the video is shown.
			setFullScreen(curStation.hasFullScreenOnRinging(), true);
		}
		fullScreenBtn.setVisible(true);
		// Enabled when the station has any camera besides the main one, since the main camera
		// alone gives nothing to switch to.
		cameraBtn.setEnabled(curStation.getAdditionalCameras().length > 0 || curStation.get2ndCameraId() != null);
		iconLabel.setIcon(idleIcon);
		// Mode 1 shows live video, mode 2 shows the station's static image scaled to the label at
		// its top-left corner, mode 3 moves to the next camera. Any other value leaves the idle
		// icon.
		switch (curStation.getIncomingVideoMode()) {
		case 1:
			vp.show(1);
			break;
		case 2:
			iconLabel.setIcon(getImage(curStation.getStaticImage()));
			iconLabel.setIconPosition(0, 0);
			break;
		case 3:
			// switch to the next camera
			handleCameraSwitch(NEXT_CAMERA);
			break;
		}
	}

	/**
	 * Switches the GUI to the ringing state.
	 */
	public void switchToRingingScreen(DESStation station) {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received switchToRingingScreen: " + station.getName());
		this.isRinging = true;
		// Marks the application active before the station change, so the ringing page counts as
		// activity.
		ctx.setActivityState(true, appGUI);

		// set the selected station
		setSelectedStation(station);

		// Runs after the station is selected so door, light and camera rules use the ringing
		// station's features.
		adjustButtonsToState(RINGING_SCREEN);
		iconLabel.setIcon(ringingIcon);
		// show the video full screen if the station asks for it on ringing
		if (isVideoShown) setFullScreen(curStation.hasFullScreenOnRinging(), true);
	}

	/**
	 * Switches the GUI to the level push button state.
	 */
	public void switchToLevelPushButtonScreen(DESStation station) {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received switchToLevelPushButtonScreen for station="
				+ station);
		// Same sequence as the ringing screen, but isRinging stays false, so arriving video does
		// not trigger full screen here.
		ctx.setActivityState(true, appGUI);

		// set the selected station
		setSelectedStation(station);

		// In this state both the left and right slots are disabled and only the ring-apart icon
		// shows.
		adjustButtonsToState(LEVEL_PUSHBUTTON_SCREEN);
		iconLabel.setIcon(ringApartIcon);
	}

	/**
	 * Switches the GUI to the idle state.
	 */
	public void switchToIdleScreen() {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received switchToIdleScreen.");
		// Resets to the main camera before adjustButtonsToState rebuilds the title, so no camera
		// name stays in it.
		currentCamera = 0;

		CameraPlayerManager.stopPlayer();
		vp.hide();
		iconLabel.setIcon(idleIcon);
		iconLabel.setIconPosition(iconLabel.getWidth() / 2.0 - idleIcon.width() / 2, TOP_ICON);
		// Unmutes the microphone so the next call starts audible; this also refreshes the right
		// slot.
		setMuted(false);
		adjustButtonsToState(IDLE_SCREEN);
		timerLabel.setVisible(false);
		// Leaves full screen through the deferred path; nothing happens if the panel is already in
		// normal size.
		setFullScreen(false, false);
		// Flags are cleared only after the buttons are adjusted, so fullScreenBtn and cameraBtn
		// are computed with the old isVideoShown value.
		this.isRinging = false;
		this.isVideoShown = false;
		ctx.setActivityState(false, appGUI);
	}

	/**
	 * Switches the GUI to the dialing state.
	 */
	public void switchToDialingScreen(DESStation station) {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received switchToDialingScreen.");
		ctx.setActivityState(true, appGUI);

		adjustButtonsToState(DIALING_SCREEN);
		// The connecting icon appears only for stations with a busy image; otherwise the current
		// icon stays.
		if (station.hasBusyImage()) iconLabel.setIcon(connectingIcon);
	}

	/**
	 * Switches the GUI to the call state.
	 */
	public void switchToCallScreen() {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: Received switchToCallScreen.");
		// Only the buttons change; the icon, video and full screen state are left as they are.
		adjustButtonsToState(TALKING_SCREEN);
	}

	public void setRemainingTimer(int val) {
		// Only single digits are shown: 7 picks numberIcons[7], while -1 or 10 hides the label.
		if (val >= 0 && val <= 9) {
			timerLabel.setIcon(numberIcons[val]);
			timerLabel.setVisible(true);
		} else
			timerLabel.setVisible(false);
	}

	//
	// other (private) methods
	//

	private void adjustButtonsToState(int state) {
		// Default path also shows or hides the station box.
		adjustButtonsToState(state, true);
	}

	/**
	 * touchStationBox is false when the call comes from the station box's own change event, so the
	 * box is not shown or hidden while it is being used.
	 */
	private void adjustButtonsToState(int state, boolean touchStationBox) {
		if (Logger.isDebugOn()) Logger.debug("MainDESPanel: adjustButtonsToState state=" + state);
		// Refreshes the page title first, from the current station and camera.
		updatePageTitle();
		boolean operationsEnabled;

		// stop the light animation unless the station uses the OneStroke button
		if (curStation.getType() != 2) {
			// Stops a running light animation on every state change; for type 2 stations
			// adjustButtonsToStation removed the animation, so the stop is skipped.
			desControl.getButtonAnimation(SWITCH_LIGHT_POS).stop();
			desControlFull.getButtonAnimation(SWITCH_LIGHT_POS).stop();
		}

		currentScreen = state;
		// Idle shows history and the station box; every other state shows the camera and snapshot
		// buttons instead in the same cells.
		historyBtn.setVisible(currentScreen == IDLE_SCREEN);
		if (touchStationBox) stationBox.setVisible(currentScreen == IDLE_SCREEN);
		cameraBtn.setVisible(currentScreen != IDLE_SCREEN);
		// Camera switching needs another camera and visible video: a station with one additional
		// camera but no video yet stays disabled.
		cameraBtn
				.setEnabled((curStation.getAdditionalCameras().length > 0 || curStation.get2ndCameraId() != null)
						&& isVideoShown);
		fullScreenBtn.setVisible(currentScreen != IDLE_SCREEN && isVideoShown);
		snapshotBtn.setVisible(currentScreen != IDLE_SCREEN);
		// Snapshots are possible only during a call.
		snapshotBtn.setEnabled(currentScreen == TALKING_SCREEN);

		// Analog stations allow door and light in every state; others only in idle and talking, so
		// a ringing non-analog station gets both disabled even if it has a door opener.
		operationsEnabled = curStation.isAnalog() || currentScreen == IDLE_SCREEN
				|| currentScreen == TALKING_SCREEN;

		desControl.setButtonEnabled(DOOR_OPEN_POS, operationsEnabled && curStation.hasOpenDoor());
		desControlFull.setButtonEnabled(DOOR_OPEN_POS, operationsEnabled && curStation.hasOpenDoor());

		desControl.setButtonEnabled(SWITCH_LIGHT_POS, operationsEnabled && curStation.hasSwitchLight());
		desControlFull.setButtonEnabled(SWITCH_LIGHT_POS, operationsEnabled && curStation.hasSwitchLight());
		// Guard unit calls can start only from idle.
		guardUnitBtn.setEnabled(currentScreen == IDLE_SCREEN);
		// Left slot is disabled only on the level push button screen.
		desControl.setButtonEnabled(LEFT_BUTTON_POS, currentScreen != LEVEL_PUSHBUTTON_SCREEN);
		desControlFull.setButtonEnabled(LEFT_BUTTON_POS, currentScreen != LEVEL_PUSHBUTTON_SCREEN);

		switch (state) {
		case IDLE_SCREEN:
			desControl.setButton(LEFT_BUTTON_POS, dialIcon, 0);
			desControlFull.setButton(LEFT_BUTTON_POS, dialIcon, 0);
			leftButtonAction = DIAL_ACTION;
			desControl.setButton(RIGHT_BUTTON_POS, unmutedDisabled);
			desControlFull.setButton(RIGHT_BUTTON_POS, unmutedDisabled);
			// In idle the right slot shows the disabled unmuted icon and is disabled;
			// handleRightControlButton also ignores MUTE_ACTION outside calls.
			desControl.setButtonEnabled(RIGHT_BUTTON_POS, false);
			desControlFull.setButtonEnabled(RIGHT_BUTTON_POS, false);
			rightButtonAction = MUTE_ACTION;
			break;
		// leftButtonAction keeps its previous value in this branch; the left slot is disabled by
		// the line above.
		case LEVEL_PUSHBUTTON_SCREEN:
			desControl.setButton(LEFT_BUTTON_POS, takeCallDisabledIcon, 0);
			desControlFull.setButton(LEFT_BUTTON_POS, takeCallDisabledIcon, 0);
			desControl.setButton(RIGHT_BUTTON_POS, dismissDisabledIcon);
			desControlFull.setButton(RIGHT_BUTTON_POS, dismissDisabledIcon);
			desControl.setButtonEnabled(RIGHT_BUTTON_POS, false);
			desControlFull.setButtonEnabled(RIGHT_BUTTON_POS, false);
			break;
		// Ringing: left slot answers, right slot dismisses, and both are enabled.
		case RINGING_SCREEN:
			desControl.setButton(LEFT_BUTTON_POS, takeCallIcon, 4);
			desControlFull.setButton(LEFT_BUTTON_POS, takeCallIcon, 4);
			leftButtonAction = TAKE_CALL_ACTION;
			desControl.setButton(RIGHT_BUTTON_POS, dismissIcon);
			desControlFull.setButton(RIGHT_BUTTON_POS, dismissIcon);
			desControl.setButtonEnabled(RIGHT_BUTTON_POS, true);
			desControlFull.setButtonEnabled(RIGHT_BUTTON_POS, true);
			rightButtonAction = DISMISS_CALL_ACTION;
			break;
		case DIALING_SCREEN:
		case TALKING_SCREEN:
			desControl.setButton(LEFT_BUTTON_POS, endCallIcon, 2);
			desControlFull.setButton(LEFT_BUTTON_POS, endCallIcon, 2);
			leftButtonAction = END_CALL_ACTION;
			rightButtonAction = MUTE_ACTION;
			// Dialing and talking share one layout; the right slot's icon and enabled flag come
			// from the microphone state.
			updateMicButton();
			break;
		}

	}

	/**
	 * No microphone gives the disabled unmuted icon with the slot disabled; otherwise the muted or
	 * unmuted icon with the slot enabled. It is also called through MainDESPanelUpdateMicButton on
	 * the event loop.
	 */
	final void updateMicButton() {
		SoundChannel mic = Activator.getMicrophoneChannel();
		QPixmap icon = (mic == null ? unmutedDisabled : (mic.isMuted() ? mutedEnabled : unmutedEnabled));
		desControl.setButton(RIGHT_BUTTON_POS, icon);
		desControlFull.setButton(RIGHT_BUTTON_POS, icon);
		desControl.setButtonEnabled(RIGHT_BUTTON_POS, (mic != null));
		desControlFull.setButtonEnabled(RIGHT_BUTTON_POS, (mic != null));
	}

	/**
	 * Matches by reference; if the station is not in stations, curStation and the box selection
	 * stay unchanged, but buttons, context and title are still refreshed.
	 */
	void setSelectedStation(DESStation station) {
		for (int i = 0; i < stations.length; i++) {
			if (stations[i] == station) {
				stationBox.setSelection(i);
				curStation = station;
				break;
			}
		}
		adjustButtonsToStation();
		adjustButtonsToState(currentScreen);
		// Stored so the next instance of this panel restores the same station.
		ctx.setAttribute(SELECTED_STATION, curStation);
		updatePageTitle();
	}

	/**
	 * Called from the station box with the chosen index, which maps straight into stations because
	 * of the order used in the constructor.
	 */
	private void setSelectedStation(int id) {
		curStation = stations[id];
		stationBox.setSelection(id);
		adjustButtonsToStation();
		adjustButtonsToState(currentScreen, false);
		ctx.setAttribute(SELECTED_STATION, curStation);
		updatePageTitle();
	}

	void updatePageTitle() {
		// Guard unit mode applies only when an active session exists and reports itself as a guard
		// unit session.
		updatePageTitle((realApp.getActiveSession() != null && realApp.getActiveSession().isGuardUnit()));
	}

	void updatePageTitle(boolean isGuardUnit) {
		// Both titles get the same text so the full screen overlay matches the normal page title.
		updatePageTitle0(pageTitle, isGuardUnit);
		updatePageTitle0(fullPageTitle, isGuardUnit);
	}

	/**
	 * Result is root title, then guard unit title or station name, then a camera part:
	 * currentCamera 2 appends the name of getAdditionalCameras()[1], -1 appends the localized
	 * second camera label, and 0 adds nothing.
	 */
	void updatePageTitle0(KPageTitle title, boolean isGuardUnit) {
		title.setText(rootTitle);
		if (isGuardUnit)
			title.appendTitle(guardUnitTitle);
		else
			title.appendTitle(curStation.getName());
		if (currentCamera > 0) {
			DESCamera cam = curStation.getAdditionalCameras()[currentCamera - 1];
			title.appendTitle(cam.getCameraName());
		} else if (currentCamera == -1)
			title.appendTitle(GUIImpl.localizer.getLocalizedProperty("Label.SecondCamera"));
	}

	private void adjustButtonsToStation() {
		// show and place the optional buttons for the station
		requestElevBtn.setVisible(curStation.hasRequestElevator());
		guardUnitBtn.setVisible(curStation.getGuardUnitID() != null);
		sosBtn.setVisible(curStation.hasSOS());
		// With the elevator button the rows are 4, 5 and 6; without it guard unit and SOS move up
		// to rows 4 and 5.
		if (requestElevBtn.isVisible()) {
			setProperButtonLocation(requestElevBtn, 4);
			setProperButtonLocation(guardUnitBtn, 5);
			setProperButtonLocation(sosBtn, 6);
		} else {
			setProperButtonLocation(guardUnitBtn, 4);
			setProperButtonLocation(sosBtn, 5);
		}

		// Type 2 stations put the OneStroke images in the light slot and remove its animation;
		// other types restore the light images and the stored animations.
		if (curStation.getType() == 2) {
			desControl.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControl.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControl.setButtonAnimation(SWITCH_LIGHT_POS, null);
			desControlFull.setButtonAnimation(SWITCH_LIGHT_POS, null);
		} else {
			desControl.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);
			desControl.setButtonAnimation(SWITCH_LIGHT_POS, desControlAnim);
			desControlFull.setButtonAnimation(SWITCH_LIGHT_POS, desControlFullAnim);
		}
	}

	private void setProperButtonLocation(KComponent comp, int row) {
		// Converts a 1-based row into the cell of the last grid column: row 1 is cell row 0.
		comp.setLocation(GUIConstants.getCellLocation(row - 1, GUIConstants.getLastCellColumn()));
	}

	private void setVideoControlLocation() {
		QSizeF size = desControl.getSize();
		desControl.setLocation((iconLabel.getWidth() - size.width()) / 2.0, iconLabel.getHeight() - size.height()
				- BOTTOM_VIDEO);
	}

	/**
	 * Routes a released press by which component sent it; sources without a branch, such as sosBtn
	 * and stationBox, are ignored here.
	 */
	private void buttonClicked(KAction action) {
		if (action.getSource() == blockBtn)
			handleBlockIncomingCalls();
		else if (action.getSource() == desControl || action.getSource() == desControlFull) {
			// not processing invisible control buttons
			if (!((QGraphicsItem) action.getSource()).isVisible()) return;

			// For the control bars the action type is the slot index.
			final int buttonIndex = action.getActionType();
			switch (buttonIndex) {
			case LEFT_BUTTON_POS:
				handleLeftControlButton();
				break;
			case RIGHT_BUTTON_POS:
				handleRightControlButton();
				break;
			case DOOR_OPEN_POS:
				// The pressed look set in risingEdge is reset by doorOpenCompleted and
				// switchLightCompleted.
				appGUI.openDoor(curStation, iconLabel);
				break;
			case SWITCH_LIGHT_POS:
				appGUI.switchLight(curStation, iconLabel);
				break;
			}
		} else if (action.getSource() == snapshotBtn) {
			appGUI.snapshot(iconLabel);
		} else if (action.getSource() == requestElevBtn) {
			appGUI.requestElevator(curStation, iconLabel);
		} else if (action.getSource() == guardUnitBtn) {
			// Same dial call as the left slot, but with the flag set to true.
			appGUI.dial(curStation, true, iconLabel);
		} else if (action.getSource() == fullScreenBtn) {
			toggleFullScreen();
		} else if (action.getSource() == historyBtn) {
			appGUI.showHistoryPanel(null);
		} else if (action.getSource() == cameraBtn) {
			// The left push of the rocker goes back, any other push goes forward.
			handleCameraSwitch(action.getActionType() == KAction.ACTION_PUSH_LEFT ? PREV_CAMERA : NEXT_CAMERA);
		}
	}

	// KChangeListener methods
	public void stateChanged(KChangeEvent event) {
		// The event value is the selected box index, which equals the stations index.
		setSelectedStation(event.getValue());
	}

	// these methods handle the control buttons
	void handleBlockIncomingCalls() {
		// Toggles the blocking state and updates the rocker highlight before passing the change to
		// appGUI.
		boolean newState = !realApp.areIncomingCallsBlocked();
		setIncomingCallsBlocked(newState);

		// last: storing it builds the screen again, which releases this panel
		appGUI.setIncomingCallsBlocked(newState);
	}

	void setIncomingCallsBlocked(boolean newState) {
		// Part 0 is highlighted when calls are allowed and part 1 when they are blocked.
		blockBtn.setPushButtonHighlighted(0, !newState);
		blockBtn.setPushButtonHighlighted(1, newState);
	}

	void handleLeftControlButton() {
		switch (leftButtonAction) {
		case DIAL_ACTION:
			// dialing the current station
			appGUI.dial(curStation, false, iconLabel);
			break;

		// Answering needs an active session with a peer; if either is missing the panel logs an
		// error and returns to idle instead of answering.
		case TAKE_CALL_ACTION:
			if (realApp.getActiveSession() == null) {
				Logger.error("No active session in DESApplicationImpl.");
				// attempt to reset state to idle
				switchToIdleScreen();
				break;
			}

			if (realApp.getActiveSession().getPeer() == null) {
				Logger.error("No peer in active session in DESApplicationImpl.");
				// attempt to reset state to idle
				switchToIdleScreen();
				break;
			}

			// Shows the connecting icon before answering, only if the calling peer has a busy
			// image.
			if (realApp.getActiveSession().getPeer().hasBusyImage()) iconLabel.setIcon(connectingIcon);
			appGUI.answer();
			break;

		case END_CALL_ACTION:
			// Ends the call in both the dialing and the talking state.
			appGUI.terminate(iconLabel);
		}
	}

	void handleRightControlButton() {
		switch (rightButtonAction) {
		case DISMISS_CALL_ACTION:
			appGUI.terminate(iconLabel);
			break;

		case MUTE_ACTION:
			// Mute works only while dialing or talking; in other states the press does nothing.
			if (currentScreen != TALKING_SCREEN && currentScreen != DIALING_SCREEN) return;
			SoundChannel mic = Activator.getMicrophoneChannel();
			// toggle the current microphone mute state
			if (mic != null) setMuted(!mic.isMuted());
			break;
		}
	}

	/**
	 * Notifies the channel's listeners, passing this panel as the argument, then redraws the right
	 * slot at once instead of waiting for the queued update.
	 */
	void setMuted(boolean b) {
		SoundChannel mic = Activator.getMicrophoneChannel();
		if (mic != null) {
			mic.setMuted(b);
			mic.notifyListeners(this);
		}
		updateMicButton();
	}

	void setFullScreen(boolean fulls, boolean sync) {
		// Returns at once when the mode is unchanged; otherwise hides the bar being left, while
		// the other one is shown in setFullScreen2.
		if (isFullScreen == fulls) return;

		isFullScreen = fulls;
		if (isFullScreen)
			desControl.setVisible(false);
		else
			desControlFull.setVisible(false);
		// reset the control button icons
		resetDESControlButtons();
		// Keeps the current icon and blanks the label, so nothing is drawn at the wrong size until
		// setFullScreen2 restores it.
		QPixmap curIcon = iconLabel.getIcon();
		iconLabel.setIcon((QPixmap) null);
		if (sync)
			setFullScreen2(curIcon);
		else
			// finish the switch later on the event loop
			QCoreApplication.invokeLater(new MainDESPanelFinishFullScreenToggle(this, curIcon));
	}

	void setFullScreen2(QPixmap icon) {
		// Full screen detaches iconLabel from videoArea, sizes it to the scene and gives it an
		// opaque background; normal mode restores the 4:3 size and puts it back into videoArea.
		if (isFullScreen) {
			iconLabel.setSize(GUIConstants.getSceneBounds().size());
			iconLabel.setParentItemCP(null);
			iconLabel.setZValue(15);
			iconLabel.setBackgroundBrush(sceneBrush);
			desControlFull.setVisible(true);
			fullScreenBtn.setIcon(minimizeIcon);
		} else {
			iconLabel.setSize(normWidth, normHeight);
			iconLabel.setBackgroundBrush(null);
			videoArea.add(iconLabel);
			desControl.setVisible(true);
			fullScreenBtn.setIcon(fullScreenIcon);
		}
		// Called again after the resize, so both bars show the resting door and light images.
		resetDESControlButtons();
		// Video, timer and full screen button follow the label's new size, and the button stays
		// flush with the right edge.
		vp.setBounds(iconLabel.getBounds().toRect());
		timerLabel.setBounds(iconLabel.getBounds());
		fullScreenBtn.setLocation(iconLabel.getWidth() - fullScreenIcon.width() * 3, 0);
		// A static image is reloaded and scaled to the new size; otherwise the saved icon is
		// restored and centred with the idle icon's width.
		if (curStation.getStaticImage() != null) {
			iconLabel.setIcon(getImage(curStation.getStaticImage()));
			iconLabel.setIconPosition(0, 0);
		} else {
			iconLabel.setIcon(icon);
			iconLabel.setIconPosition(iconLabel.getWidth() / 2.0 - idleIcon.width() / 2, TOP_ICON);
		}
		// the page title panel is only shown in full screen mode
		fullPageTitlePanel.setVisible(isFullScreen);
	}

	/**
	 * Door slot and light or OneStroke slot go back to their resting images, which clears any
	 * pressed look.
	 */
	void resetDESControlButtons() {
		desControl.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
		desControlFull.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
		if (curStation.getType() == 2) {
			desControl.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
		} else {
			desControl.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, lightIcon, lightDisabledIcon);
		}
	}

	void toggleFullScreen() {
		// Button toggles use the deferred path, so the switch finishes on the event loop after the
		// press is handled.
		setFullScreen(!isFullScreen, false);
	}

	void doorOpenCompleted() {
		// Restores the resting door image after the pressed image set in risingEdge.
		desControl.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
		desControlFull.setButton(DOOR_OPEN_POS, doorIcon, doorDisabledIcon);
	}

	void switchLightCompleted() {
		// Type 2 restores the resting OneStroke image; other types restart the light animation,
		// passing an extra true flag that risingEdge does not pass.
		if (curStation.getType() == 2) {
			desControl.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
			desControlFull.setButton(SWITCH_LIGHT_POS, oneIcon, oneDisabledIcon);
		} else {
			desControl.getButtonAnimation(SWITCH_LIGHT_POS).start(ANIM_DURATION, true);
			desControlFull.getButtonAnimation(SWITCH_LIGHT_POS).start(ANIM_DURATION, true);
		}
	}

	//
	// SoundChannelListener implementation
	//

	public void channelPropertiesChanged(SoundChannel source) {
		// refresh the mute button when the microphone channel changes
		if ("mic".equals(source.getID())) QCoreApplication.invokeLater(new MainDESPanelUpdateMicButton(this));
	}

	//
	// KActionListener methods
	//

	public void risingEdge(KAction action) {
		// Only gives visual feedback on press: the pressed door image, the pressed OneStroke
		// image, or the light animation. The action itself runs on release through buttonClicked.
		if (action.getSource() == desControl || action.getSource() == desControlFull) {
			final int buttonIndex = action.getActionType();
			switch (buttonIndex) {
			case DOOR_OPEN_POS:
				desControl.setButton(DOOR_OPEN_POS, doorOnIcon, doorDisabledIcon);
				desControlFull.setButton(DOOR_OPEN_POS, doorOnIcon, doorDisabledIcon);
				break;
			case SWITCH_LIGHT_POS:
				if (curStation.getType() == 2) {
					desControl.setButton(SWITCH_LIGHT_POS, oneOnIcon, oneDisabledIcon);
					desControlFull.setButton(SWITCH_LIGHT_POS, oneOnIcon, oneDisabledIcon);
				} else {
					desControl.getButtonAnimation(SWITCH_LIGHT_POS).start(ANIM_DURATION);
					desControlFull.getButtonAnimation(SWITCH_LIGHT_POS).start(ANIM_DURATION);
				}
				break;
			}
		}
	}

	public void longPress(KAction action) {
		// SOS is sent only on a long press.
		if (action.getSource() == sosBtn) appGUI.sendSOS(curStation, iconLabel);
	}

	public void releasedLong(KAction action) {
		// Long and short releases are handled the same way.
		buttonClicked(action);
	}

	public void releasedShort(KAction action) {
		buttonClicked(action);
	}

	NetworkCameraControl getActiveCamera() {
		// The main and second cameras have no NetworkCameraControl here, so both return null;
		// index n maps to getAdditionalCameras()[n - 1].
		if (currentCamera == 0 || currentCamera == -1)
			return null;
		else
			return curStation.getAdditionalCameras()[currentCamera - 1].getNetworkCameraControl();
	}

	void handleCameraSwitch(int direction) {
		// Does nothing while the camera button is disabled, which also makes video mode 3 do
		// nothing for stations with only a main camera.
		if (!cameraBtn.isEnabled()) return;

		if (direction == PREV_CAMERA)
			switchPreviousCamera();
		else
			switchNextCamera();

		// The title is rebuilt after the index moves, so it names the new camera.
		updatePageTitle();

		// Main camera: stop any network player and show the static image if the station has one,
		// otherwise live video with camera id "1".
		if (currentCamera == 0) {
			CameraPlayerManager.stopPlayer();
			vp.hide();
			appGUI.showVWindow(true, iconLabel);
			if (curStation.getStaticImage() != null) {
				iconLabel.setIcon(getImage(curStation.getStaticImage()));
				iconLabel.setIconPosition(0, 0);
			} else {
				vp.show(1);
				appGUI.setActiveCamera("1", iconLabel);
			}
		} else if (currentCamera == -1) {
			// Second camera: live video using the station's second camera id.
			CameraPlayerManager.stopPlayer();
			vp.hide();
			appGUI.showVWindow(true, iconLabel);
			vp.show(1);
			appGUI.setActiveCamera(curStation.get2ndCameraId(), iconLabel);
		} else {
			// Additional camera: video is hidden and the player restart is queued on the event
			// loop through MainDESPanelShowCameraSwitchWait.
			vp.hide();
			appGUI.showVWindow(false, iconLabel);
			InterruptableJob job = new InterruptableJob() {
				public void run() {
					// we need to stop the player
					CameraPlayerManager.stopPlayer();
					// currentCamera is read when the job runs, not when it is created, so a later
					// switch before it runs changes which camera starts.
					DESCamera cam = curStation.getAdditionalCameras()[currentCamera - 1];
					CameraPlayerManager.startPlayer(cam.getNetworkCameraControl());
				}

				public void interrupt() {
				}
			};
			QCoreApplication.invokeLater(new MainDESPanelShowCameraSwitchWait(this, job));
		}
	}

	private void switchNextCamera() {
		// Going past the last additional camera wraps to the second camera if there is one,
		// otherwise to the main camera.
		currentCamera++;
		if (currentCamera > curStation.getAdditionalCameras().length)
			currentCamera = (curStation.get2ndCameraId() == null ? 0 : -1);
	}

	private void switchPreviousCamera() {
		currentCamera--;
		// Going below the lowest index wraps to the last additional camera: with no second camera,
		// 0 goes to -1 and then to length.
		int camMinIndex = (curStation.get2ndCameraId() == null ? 0 : -1);
		if (currentCamera < camMinIndex) currentCamera = curStation.getAdditionalCameras().length;
	}

	void showVideoControl() {
		// Attaches the video's transparent pane to iconLabel so it moves with it, and fits the
		// video to the label.
		vp.getTransparentPane().setParentItem(iconLabel);
		vp.setBounds(iconLabel.getBounds().toRect());
	}

	void hideVideoControl() {
		// Detaches the pane from iconLabel and hides the video.
		vp.getTransparentPane().setParentItem(null);
		vp.hide();
	}

	/**
	 * Returns the user image scaled to the label's current size, or null if loading fails.
	 */
	private QPixmap getImage(String imageFile) {
		// try to load the image
		QPixmap image = KSkinManager.loadUserImage(imageFile);

		if (image != null) {
			// scale it to the label
			QPixmap scaled = image.scaled((int) iconLabel.getWidth(), (int) iconLabel.getHeight());
			// Disposes the unscaled original once the scaled copy exists, so only the copy is
			// kept.
			image.dispose();
			image = scaled;
		}
		return image;
	}

	void deactivate() {
		SoundChannel mic = Activator.getMicrophoneChannel();
		// Stops microphone updates before the references are cleared; any method that reads
		// curStation or appGUI after this would hit a null reference.
		if (mic != null) mic.removeSoundChannelListener(this);
		ctx = null;
		realApp = null;
		stations = null;
		curStation = null;
		appGUI = null;
	}
}
