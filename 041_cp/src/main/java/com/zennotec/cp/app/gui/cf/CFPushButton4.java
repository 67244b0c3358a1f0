package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KPushButton4;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Class CFPushButton4 Control Frame for PushButton 4-state coupler:
 * <ul>
 * <li>DP0 -- scene</li>
 * <li>DP1 - extended mode</li>
 * <li>DP2 - enabled state</li>
 * </ul>
 */
public class CFPushButton4 extends CFPushButton {

	/*
	 * XML property ID
	 */
	/** String key of text for 'Start' state */
	private static final String TEXT_START = "BUTTON_TEXT_START";

	/** String key of text for 'Save' state */
	private static final String TEXT_SAVE = "BUTTON_TEXT_SAVE";

	/** String key of text for 'Pause' state */
	private static final String TEXT_PAUSE = "BUTTON_TEXT_PAUSE";

	/** String key of text for 'Stop' state */
	private static final String TEXT_STOP = "BUTTON_TEXT_STOP";

	/** String key of path to icon for 'Start' state resource */
	private static final String ICON_START = "BUTTON_ICON_START";

	/** String key of path to icon for 'Save' state resource */
	private static final String ICON_SAVE = "BUTTON_ICON_SAVE";

	/** String key of path to icon for 'Pause' state resource */
	private static final String ICON_PAUSE = "BUTTON_ICON_PAUSE";

	/** String key of path to icon for 'Stop' state resource */
	private static final String ICON_STOP = "BUTTON_ICON_STOP";

	/** String key of first button position */
	private static final String BUTTON_POSITION = "BUTTON_POSITION";

	/** String key of text for 'Start' state for state with value 1 */
	private static final String STATE1_TEXT_START = "STATE1_TEXT_START";

	/** String key of text for 'Save' state for state with value 1 */
	private static final String STATE1_TEXT_SAVE = "STATE1_TEXT_SAVE";

	/** String key of text for 'Pause' state for state with value 1 */
	private static final String STATE1_TEXT_PAUSE = "STATE1_TEXT_PAUSE";

	/** String key of text for 'Stop' state for state with value 1 */
	private static final String STATE1_TEXT_STOP = "STATE1_TEXT_STOP";

	/** String key of path to icon for 'Start' state for state with value 1 */
	private static final String STATE1_ICON_START = "STATE1_ICON_START";

	/** String key of path to icon for 'Save' state for state with value 1 */
	private static final String STATE1_ICON_SAVE = "STATE1_ICON_SAVE";

	/** String key of path to icon for 'Pause' state for state with value 1 */
	private static final String STATE1_ICON_PAUSE = "STATE1_ICON_PAUSE";

	/** String key of path to icon for 'Stop' state for state with value 1 */
	private static final String STATE1_ICON_STOP = "STATE1_ICON_STOP";

	/** String key of state type for states with value 2 */
	private static final String STATE2_TYPE = "STATE2_TYPE";

	/** Constant of value for state type  */
	private static final byte STATE2_HIDE = 1;

	/** Constant of value for state type  */
	private static final byte STATE2_SHOW= 2;

	/** String key of remaining time format */
	private static final String FORMAT_REMAININGTIME = "FORMAT_REMAININGTIME";

	/** Constant of remaining time format value ("hh:mm") */
	private static final byte FORMAT_HH_MM = 1;

	/** Constant of remaining time format value ("mm'ss") */
	private static final byte FORMAT_MM_SS = 2;

	/** Constant of remaining time format value (automatic) */
	private static final byte FORMAT_AUTO = 3;

	/** String key of storeable state */
	final static String STOREABLE = "SEQUENCE_IS_STOREABLE";

	/** String key of resumable state */
	final static String RESUMABLE = "SEQUENCE_IS_RESUMEABLE";

	/** String key of mode */
	final static String MODE = "MODE";

	/** String key of save delay time */
	private static final String DELAY = "SAVE_DELAY_TIME";

	/** String key of group address */
	private static final String GA_PROP = "$ADDR0";

	/** Delay timer interval for 'remaining time' counting */
	private static final int REMAINING_DELAY = 1000;

	/*
	 * CONSTANTS
	 */
	/** Separator for hours and minutes */
	private static final char SEPARATOR_HM = ':';

	/** Separator for minutes and seconds */
	private static final char SEPARATOR_MS = '\'';

	/** Data point index for scene data point */
	private static final int DP0 = 0;

	/** Data point index for extended control data point */
	private static final int DP1 = 1;

	/** Data point index for enabled state */
	private static final int DP2 = 2;

	/** State start */
	private static final byte STATE_START = 1;

	/** State stop */
	private static final byte STATE_STOP = 2;

	/** State pause */
	private static final byte STATE_PAUSE = 3;

	/** Possible mode: Extended Mode */
	final static byte MODE_EXT = 1;

	/** Possible mode: Scene Mode */
	final static byte MODE_SCENE = 2;

	/*
	 * fields
	 */
	// buttons captions

	/** Text to display on 'Start' button */
	private static final String START = "Start";

	/** Text to display on 'Stop' button */
	private static final String STOP = "Stop";

	/** Text to display on 'Pause' button */
	private static final String PAUSE = "Pause";

	/** Text to display on 'Save' button */
	private static final String SAVE = "Save";

	private static final int DELAY_DEF = 3;

	// text
	private String textStart;
	private String textSave;
	private String textPause;
	private String textStop;

	// icons
	private Image iconStart;
	private Image iconSave;
	private Image iconPause;
	private Image iconStop;

	// disabled icons
	private Image iconStartDisabled;
	private Image iconSaveDisabled;
	private Image iconPauseDisabled;
	private Image iconStopDisabled;

	// states text
	private String stateStart;
	private String stateSave;
	private String statePause;
	private String stateStop;

	// state icons
	private Image stateStartIcon;
	private Image stateSaveIcon;
	private Image statePauseIcon;
	private Image stateStopIcon;

	private boolean storeable;
	private boolean resumable;

	/** First button position */
	private byte buttPos;

	/** control Frame mode */
	private byte mode;

	/** second state type (hide/show) */
	private byte state2Type;

	/** type of remaining time format */
	private byte timeFormat;

	/** delay in [ms] after a save before the stop is sent */
	private int saveDelay;

	/** Timer for message delay */
	private Timer timer;

	/** Listener of timer */
	private TimerListener timerListener;

	/** Listener of timer for 'remaining' time counting */
	private TimerListener remainingTimer;

	/** byte representation of scene */
	private Byte value1;

	/** number of scene */
	private int sceneNumber;

	/** Scene Id to retrieve remaining time */
	private String seqId;

	/** Group address of the scene data point */
	private String sceneAddress;

	private StringBuffer timeBuffer;

	private byte lastSceneAction;

	private SequenceCommandProvider sequenceProvider;

	private ApplicationManager shell;

	private final WrapperPB4 pb4wrapper;

	public CFPushButton4(String appType, int appId, Timer timer, SequenceCommandProvider sequenceProvider, ApplicationManager shell, WrapperPB4 pb4wrapper) {
		super(appType, appId);
		this.timer = timer;
		this.sequenceProvider = sequenceProvider;
		this.shell = shell;
		this.pb4wrapper = pb4wrapper;
		timeBuffer = new StringBuffer();
		timerListener = new TimerListener() {

			public void timer(int timerId) {
				debug("Stop Saving");
				// Fires once the save delay has elapsed after a save. It sends a stop (-64) on the
				// data point used by the current mode, then shows the stopped state locally.
				DPScene scene = new DPScene(value1, (byte) -64);
				int dpId = mode == CFPushButton4.MODE_SCENE ? DP0 : DP1;
				pb4wrapper.setRequest(dpId, scene);
				updateState((byte) -64);
			}
		};

		remainingTimer = new TimerListener() {

			public void timer(int timerId) {
				// Counts down only while the last action is start (0). Ticks that arrive after
				// pause, stop or save are ignored.
				if (lastSceneAction == 0) {
					updateRemainingTime(false);
				}
			}
		};
	}

	public void init() {
		super.init();
	}

	public PComponent createUIInstance() {

		buttPos = getByte(BUTTON_POSITION, (byte) 1);
		KPushButton4 control = new KPushButton4(frameSize, buttPos);
		uiCrossRefs.addElement(control);
		control.addActionListener(this);
		applyGeneralParams(control);

		// Load states
		if (stateType == 2) {
			stateStart = getLocalizedConfigProperty(STATE1_TEXT_START);
			debug("  stateStart: " + stateStart);
			stateSave = getLocalizedConfigProperty(STATE1_TEXT_SAVE);
			debug("  stateSave: " + stateSave);
			statePause = getLocalizedConfigProperty(STATE1_TEXT_PAUSE);
			debug("  statePause: " + statePause);
			stateStop = getLocalizedConfigProperty(STATE1_TEXT_STOP);
			debug("  statePause: " + statePause);
		} else if (stateType == 3) {
			stateStartIcon = getStateImage(STATE1_ICON_START, "CP_SD2_sequ-act");
			stateSaveIcon = getStateImage(STATE1_ICON_SAVE, "CP_SD2_save");
			statePauseIcon = getStateImage(STATE1_ICON_PAUSE, "CP_SD2_sequ-pause");
			stateStopIcon = getStateImage(STATE1_ICON_STOP, "CP_SD2_sequ-inact");
		}
		if (textIcon == 1) {
			textSave = getLocalizedConfigProperty(TEXT_SAVE);
			debug("  textSave: " + textSave);
			textStart = getLocalizedConfigProperty(TEXT_START);
			debug("  textStart: " + textStart);
			textPause = getLocalizedConfigProperty(TEXT_PAUSE);
			debug("  textPause: " + textPause);
			textStop = getLocalizedConfigProperty(TEXT_STOP);
			debug("  textStop: " + textStop);
		} else if (textIcon == 2) {
			iconSave = getButtonImage(ICON_SAVE, "CP_CF_HCF_save");
			iconStart = getButtonImage(ICON_START, "CP_CF_HCF_play");
			iconPause = getButtonImage(ICON_PAUSE, "CP_CF_HCF_pause");
			iconStop = getButtonImage(ICON_STOP, "CP_CF_HCF_stop");
			iconSaveDisabled = getButtonImageDisabled(ICON_SAVE, "CP_CF_HCF_save");
			iconStartDisabled = getButtonImageDisabled(ICON_START, "CP_CF_HCF_play");
			iconPauseDisabled = getButtonImageDisabled(ICON_PAUSE, "CP_CF_HCF_pause");
			iconStopDisabled = getButtonImageDisabled(ICON_STOP, "CP_CF_HCF_stop");
		}

			// load mode
		mode = getByte(MODE, MODE_EXT);

		// The configuration counts scenes from 1 (range 1-64), but the data point sends them from
		// 0. Subtracting one lets handleRequest compare the result directly with
		// DPScene.getSceneNumber().
		sceneNumber = getInt("VALUE1", 1) - 1;
		if (sceneNumber < 0 || sceneNumber > 63) {
			throw new IllegalArgumentException("Incorrect scene number, 'VALUE1' must be in range [1-64]");
		}

		value1 = new Byte((byte) sceneNumber);

		// Must run after mode is loaded, because the address is taken from DP1 in extended mode
		// and from DP0 otherwise. checkDefaultSequence then depends on this address.
		sceneAddress = getSceneAddress();

		// Check if sequence is default or not
		checkDefaultSequence();

		debug("  value1: " + value1.byteValue());

			/* check if frame storable */
		storeable = getBoolean(STOREABLE, false);

			/* check if frame resumable */
		resumable = getBoolean(RESUMABLE, false);

			/* check type of second state */
		state2Type = getByte(STATE2_TYPE, STATE2_HIDE);

			/* check delay */
		saveDelay = getByte(DELAY, 0, 30, (byte) DELAY_DEF) * 1000;

			/* check remaining time format */
		timeFormat = getByte(FORMAT_REMAININGTIME, FORMAT_AUTO);

		if (textIcon == 1) {
			control.setText(textStop);
		} else if (textIcon == 2) {
			control.setIcon(iconStop, iconStopDisabled);
		}

		// Get last sequence status
		DPScene lastSeqDP = pb4wrapper.getLastSequenceDP();
		// Replays the last known sequence status through the normal request path, so the initial
		// display matches the bus.
		if (mode == MODE_EXT) {
			handleRequest(DP1, lastSeqDP);
		} else {
			handleRequest(DP0, lastSeqDP);
		}

		control.setWatermark(watermark);

		// Initially enabled
		boolean enabled = ((Boolean) getDataPointValue(DP2, Boolean.TRUE)).booleanValue();
		// A missing DP2 value defaults to enabled.
		if (!enabled) {
			control.setEnabled(enabled);
		}

		return control;
	}

	/**
	 * The countdown listener is removed before the parent disposes, so no tick reaches a disposed
	 * frame.
	 */
	public void dispose() {
		if (timer != null) {
			stopRemainingTimer();
		}
		super.dispose();
		this.sequenceProvider = null;
		this.shell = null;
	}

	public void risingEdge(KAction action) {
		// No actions
	}

	public void releasedShort(KAction action) {
		debug("Released Short");
		int actionType = action.getActionType();
		debug("  Action type: " + actionType);

		if (this.mode == MODE_SCENE && actionType == 6) {
			debug("  Mode scene");
			// In scene mode the button only ever sends start (0) on DP0. Pause and stop exist only
			// in extended mode.
			updateState((byte) 0);
			this.pb4wrapper.sendRequest(DP0, new DPScene(this.value1, (byte) 0));
		} else if (this.mode == MODE_EXT) {
			// in Extended Mode
			debug("  Mode extended");
			switch (actionType) {
				case 6: {
					// Toggles between pause and start: pause (64) while running, start (0) from
					// any other state. The local display is updated before the request is sent.
					if (lastSceneAction == 0) {
						debug("  Sending pause: " + this.value1);
						updateState((byte) 64);
						this.pb4wrapper.sendRequest(DP1, new DPScene(this.value1, (byte) 64));
					} else {
						debug("  Sending start: " + this.value1);
						updateState((byte) 0);
						this.pb4wrapper.sendRequest(DP1, new DPScene(this.value1, (byte) 0));
					}
					break;
				}
				case 7: {
					debug("  Sending stop: " + this.value1);
					updateState((byte) -64);
					this.pb4wrapper.sendRequest(DP1, new DPScene(this.value1, (byte) -64));
					break;
				}
				default:
					break;
			}
		}
	}

	public void releasedLong(KAction action) {
		debug("Released Long");
		startSaveTimer();
	}

	/**
	 * Method call timer for delay
	 */
	private void startSaveTimer() {
		debug("Starting timer");
		if (this.saveDelay > 0) {
			// Defers the stop by saveDelay ms. With a delay of 0 the listener is run directly on
			// the calling thread, so the stop is sent immediately.
			this.timer.addNotifyListener(timerListener, 5, 0, this.saveDelay, 0);
		} else {
			timerListener.timer(0);
		}
	}

	/**
	 * Stops the timer for remaining time
	 */
	private void stopRemainingTimer() {
		this.timer.removeListener(this.remainingTimer, 0);
	}

	/**
	 * Restarts the timer for remaining time
	 */
	private void startRemainigTimer() {
		// Removes any earlier registration first, so repeated starts never leave two countdown
		// listeners running.
		stopRemainingTimer();
		this.timer.addNotifyListener(this.remainingTimer, 5, 1, REMAINING_DELAY, 0);
	}

	public void longPress(KAction action) {
		debug("Long Pressed");
		int actionType = action.getActionType();
		debug("  Action type: " + actionType);
		debug("  Storeable: " + this.storeable);

		if (actionType == 6 && this.storeable) {
			// if frame storeable send save request
			updateState((byte) -128);
			if (this.mode == MODE_EXT) {
				this.pb4wrapper.sendRequest(DP1, new DPScene(this.value1, (byte) -128));
			} else {
				this.pb4wrapper.sendRequest(DP0, new DPScene(this.value1, (byte) -128));
			}
		} else {
			debug("  Will not save");
		}
	}
	
	public void handleRequest(int dpId, Object data) {
		try {
			// Enabled/disabled logic
			if (isDebugOn()) {
				debug("Handle request DP: " + dpId + "=" + data);
			}
			// DP2 carries a Boolean enabled flag, not a DPScene. On re-enable the last known state
			// is replayed so the labels and the countdown match again.
			if (dpId == DP2) {
				boolean enabled = ((Boolean) data).booleanValue();
				for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
					KPushButton4 control = (KPushButton4) uiCrossRefs.elementAt(i);
					control.setEnabled(enabled);
				}
				if (enabled) {
					updateState(lastSceneAction);
				}
				return;
			}
			DPScene scene = (DPScene) data;
			// Requests that arrive before createUIInstance has set the scene are dropped.
			if (this.value1 == null) {
				return;
			}
			if (scene.getSceneNumber() == this.value1.byteValue()) {
				/* select data point to use */
				if ((mode == MODE_SCENE && dpId == DP0)
						|| (mode == MODE_EXT && dpId == DP1)) {
					// get action type
					byte sceneAction = scene.getActionType();
	
					// Check to value for scene and extended mode
					// Scene mode: ignore Pause/Stop from extended mode
					if (mode == MODE_SCENE) {
						// The bit-6 actions, pause (64) and stop (-64), belong to extended mode
						// only.
						if (sceneAction == 64 || sceneAction == -64) {
							debug(" in Simple Mode ignore Extended Mode frames (bit6=1)");
							return;
						}
					}
	
					// Ignore save frames for not storable sequeences
					if (sceneAction == -128) {
						if (!this.storeable) {
							debug("ignore SAVE command for not storable sequences");
							return;
						}
					}
	
					// Ignore pause frames for not resumable sequences
					if (sceneAction == 64) {
						if (!this.resumable) {
							debug("ignore PAUSE command for not resumable sequences");
							return;
						}
					}
	
					updateState(sceneAction);
					// A save received from the bus also schedules the delayed stop, just like a
					// local long press.
					if (sceneAction == -128) {
						startSaveTimer();
					}
				} else {
					return;
				}
			} else {
				debug("PB4 scene" + value1 + ", ignore status of another scene: "
						+ scene.getSceneNumber());
			}
		} catch (Exception e) {
			error(e);
		}
	}


	/**
	 * Update all cross references based on new state
	 * for specific GUI
	 * 
	 * @param sceneAction
	 *            scene action
	 */
	private void updateState(byte sceneAction) {
		try {
			// Recorded first because the countdown tick, the start/pause toggle in releasedShort
			// and the re-enable in handleRequest all read lastSceneAction.
			lastSceneAction = sceneAction;
			final boolean started = (sceneAction == 0);
			final boolean saved = (sceneAction == -128);
			final boolean stopped = (sceneAction == -64);
	
			debug("  scene " + this.value1 + ", action : " + sceneAction);
	
			// The countdown is halted and the time text refreshed on every change. A stop shows
			// the execution time instead of what remains, and the countdown is restarted only for
			// a start.
			stopRemainingTimer();
			updateRemainingTime(stopped);
	
			if (started && isVisibleTime()) {
				startRemainigTimer();
			}
			for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
				KPushButton4 control = (KPushButton4) uiCrossRefs.elementAt(i);
	
				if (started) {
	
					// lighten start
					debug("  Start");
					control.enableStop(mode == MODE_EXT);
	
					// Set state text/icon
					if (stateType == 2) {
						control.setStateIcon(this.stateStart);
					} else if (stateType == 3) {
						control.setStateIcon(this.stateStartIcon);
					}
					// Set left button text/icon
					if (this.mode == MODE_EXT) {
						if (this.resumable) {
							if (textIcon == 1) {
								control.setLeftText(this.textPause);
							} else if (textIcon == 2) {
								control.setLeftIcon(this.iconPause, this.iconPauseDisabled);
							}
						} else {
							control.enableStart(false);
						}
					}
				} else if (saved) {
					// lighten save
					debug("  Save ");
					control.enableStop(false);
	
					// Set state text/icon
					if (stateType == 2) {
						control.setStateIcon(this.stateSave);
					} else if (stateType == 3) {
						control.setStateIcon(this.stateSaveIcon);
					}
					// Set left button text/icon
					if (textIcon == 1) {
						control.setLeftText(textSave);
					} else if (textIcon == 2) {
						control.setLeftIcon(this.iconSave, this.iconSaveDisabled);
					}
	
				} else if (sceneAction == 64) {
					// lighten pause
					debug("  Pause");
					control.enableStop(true);
					// Set state text/icon
					if (stateType == 2) {
						control.setStateIcon(this.statePause);
					} else if (stateType == 3) {
						control.setStateIcon(this.statePauseIcon);
					}
					// Set left button text/icon
					if (textIcon == 1) {
						control.setLeftText(this.textStart);
					} else if (textIcon == 2) {
						control.setLeftIcon(this.iconStart, this.iconStartDisabled);
					}
				} else if (sceneAction == -64) {
					// lighten stop
					control.enableStop(false);
					debug("  Stop");
					// Set state text/icon
					if (stateType == 2) {
						control.setStateIcon(this.stateStop);
					} else if (stateType == 3) {
						control.setStateIcon(this.stateStopIcon);
					}
					// Set left button text/icon
					if (textIcon == 1) {
						control.setLeftText(this.textStart);
					} else if (textIcon == 2) {
						control.setLeftIcon(this.iconStart, this.iconStartDisabled);
					}
					// After a stop the left button becomes start again and is re-enabled, which
					// undoes the disable applied for non-resumable sequences.
					control.enableStart(true);
				}
			}
		} catch (Exception e) {
			error(e);
		}
	}

	public StateNode getState() {
		int i;
		// Reads the first registered control, so at least one UI instance must exist before this
		// is called.
		KPushButton4 control = (KPushButton4) uiCrossRefs.elementAt(0);

		StateNode pbNode = new StateNode();
		pbNode.setName("CP-PB4");

		pbNode.setProperty("@DS_HEADLINE_TEXT", control.getHeadlineText());
		if (textIcon == 1) {
			pbNode.setProperty("@DS_BUTTON1_TEXT", control.getLeftText());
			pbNode.setProperty("@DS_BUTTON2_TEXT", control.getText());
		} else {
			pbNode.setProperty("@DS_BUTTON1_ICON", getImagePath(control
							.getLeftIcon()));
			pbNode.setProperty("@DS_BUTTON2_ICON", getImagePath(control
							.getIcon()));
		}
		Rectangle bounds = control.getLeftButtonBounds();
		Point p = getButtonCenter(control, bounds);
		pbNode.setProperty("@DS_X1", new Integer(p.x));
		pbNode.setProperty("@DS_Y1", new Integer(p.y));
		bounds = control.getButtonBounds();
		p = getButtonCenter(control, bounds);
		pbNode.setProperty("@DS_X2", new Integer(p.x));
		pbNode.setProperty("@DS_Y2", new Integer(p.y));

		if (stateType == 2) {
			pbNode.setProperty("@DS_STATE1_TEXT", control.getState1());
		} else {
			pbNode.setProperty("@DS_STATE1_ICON", getImagePath(control
							.getStateIcon()));
		}
		if (state2Type == STATE2_SHOW) {
			pbNode.setProperty("@DS_STATE2_TEXT", control.getState());
		}

		// process data points
		StateNode dp = new StateNode();
		pbNode.addChild(dp);
		dp.setName("DATA_POINTS");
		// Covers DP0 to DP2. Data points without a raw value are left out of the state node.
		for (i = 0; i < 3; ++i) {
			byte[] dpValue = getDataPointRawValue(i);
			if (dpValue != null) {
				dp.setProperty("@DS_VALUE" + i, dpValue);
			}
		}

		return pbNode;
	}

	
	/**
	 * Method get group address of the data point used by the current mode
	 * 
	 * @return scene adress
	 */
	private String getSceneAddress() {
		// Stays empty when there is no DATA_POINTS node or no node for the data point of the
		// current mode.
		String address = "";
		ConfigNode datapoints = this.root.getChild("DATA_POINTS");
		if (datapoints != null) {
			// using DP0 for Mode1='Scene' frame, otherwise DP1=ext.mode
			ConfigNode dpNode = datapoints.getChild(this.mode == MODE_EXT ? "DP1"
					: "DP0");
			if (dpNode != null) {
				address = (String) dpNode.getProperty(GA_PROP); // $NON-NLS-1$
			}
		}
		return address;
	}

	/**
	 * Check if new sequence default
	 */
	private void checkDefaultSequence() {
		if (isDefaultSequence()) {
			// The id is built from the zero-based scene number.
			this.seqId = "CP-SCN$SEQUENCE" + sceneNumber;
		} else {
			this.seqId = null;
		}
	}

	/**
	 * Method check if default for sequence
	 */
	private boolean isDefaultSequence() {
		boolean result = false;

		KApplication sceneEditor = this.shell.getApplication("CP-SCN", -1);
		if (sceneEditor == null) {
			return false;
		}
		ConfigNode sceneConfig = ((DefaultCPConfigurable) sceneEditor).getConfig();
		if (sceneConfig == null) {
			return false;
		}

		ConfigNode datapoints = sceneConfig.getChild("DATA_POINTS");
		if (datapoints == null) {
			return false;
		}
		ConfigNode dp0 = datapoints.getChild("DP0"); // $NON-NLS-1$
		if (dp0 != null) {
			// The sequence counts as a default one only when the scene editor's DP0 group address
			// equals this frame's scene address. Only then is a sequence id set, and the remaining
			// time can be shown.
			if (dp0.getProperty(GA_PROP).equals(this.sceneAddress)) {// $NON-NLS-1$
				result = true;
			}
		}

		return result;
	}

	/**
	 * Method get status if need set remaining time
	 * 
	 * @return true if the remaining time is shown
	 */
	private boolean isVisibleTime() {
		// Remaining time is shown only when the second state is configured as visible and a
		// default sequence was found.
		return this.state2Type == STATE2_SHOW && this.seqId != null;
	}

	/**
	 * Updates counting of remaining time
	 * 
	 * @param isStopAction
	 *            - set this value to 'true' when sequence is stopped
	 */
	private void updateRemainingTime(boolean isStopAction) {

		if (isVisibleTime()) {
			long time = getRemainingTimeLong(isStopAction);
			String timeText = ""; //$NON-NLS-1$
			// The shared buffer is cleared after each use, so the next format call starts from
			// empty.
			synchronized (this.timeBuffer) {
				getRelativeTimeHM(time, this.timeBuffer,
						this.timeFormat == FORMAT_HH_MM || this.timeFormat == FORMAT_AUTO,
						this.timeFormat == FORMAT_AUTO);
				timeText = this.timeBuffer.toString();
				this.timeBuffer.setLength(0);
			}

			// Change texts
			for (int i = uiCrossRefs.size() - 1; i >= 0; --i) {
				KPushButton4 control = (KPushButton4) uiCrossRefs.elementAt(i);
				control.setState(timeText);
			}
		}
	}

	/**
	 * Get remaining time of sequence/scene
	 * 
	 * @param isStopAction
	 *            stopAction
	 */
	private long getRemainingTimeLong(boolean isStopAction) {
		try {
			// An unknown sequence yields 0, which prints as "00'00" or "00:00".
			if (this.sequenceProvider.getSequenceInfo(this.seqId) == null) {
				debug("Cannot find configured sequence: " + this.seqId);
				return 0;
			}
			// When stopped, or when the provider reports state 2, the full execution time is
			// returned instead of the remaining time.
			if (isStopAction
					|| sequenceProvider.getState(this.seqId) == 2) {
				// return execution time
				return ((CommandProvider) this.sequenceProvider).getExecutionTime(this.seqId);
			} else {
				// return remaining time
				return this.sequenceProvider.getRemainingTime(this.seqId);
			}
		} catch (Exception ex) {
			error("Exception getting remaining time for scene: " + this.seqId, ex);
		}
		return 0;
	}

	/**
	 * Appends the time in milliseconds as "hh:mm" or "mm'ss" text
	 * 
	 * @param time
	 *            time in milliseconds
	 */
	private static void getRelativeTimeHM(long time, StringBuffer buffer, boolean isHM, boolean isAuto) {

		// Rounds up to whole seconds, so any partial second counts as a full one. For example,
		// 125400 ms becomes 126 s and 125000 ms stays 125 s.
		time = (time / 1000)
				+ ((time % 1000 == 0) ? 0 : 1); // round to seconds

		// In hour/minute mode the seconds are rounded up to whole minutes, so a running sequence
		// never shows 00:00 while time remains. For example, 126 s becomes 3 min and prints
		// "00:03". When isAuto is also set, values under 60 s stay in seconds and use the
		// minute/second layout instead.
		if (isHM) {
			if (isAuto && time < 60) {
				isHM = false;
			} else {
				time = (time % 60 != 0) ? time / 60 + 1 : time / 60;
			}
		}

		// h holds hours in "hh:mm" mode and minutes in "mm'ss" mode. Both fields are capped at 99
		// so the text stays five characters long. For example, 6000 s in "mm'ss" gives h = 100 and
		// prints "99'99".
		int h = (int) (time / 60);
		boolean isMore99 = h > 99;
		h = isMore99 ? 99 : h;
		if (h < 10) {
			buffer.append('0');
		}
		buffer.append(String.valueOf(h)); // $NON-NLS-1$

		if (isHM) {
			buffer.append(SEPARATOR_HM);
		} else {
			buffer.append(SEPARATOR_MS);
		}

		// Once the first field overflows, the second field is forced to 99 rather than taking the
		// real remainder, so the text shows a saturated maximum.
		if (isMore99) {
			time = 99;
		} else {
			time %= 60;
			if (time < 10) {
				buffer.append('0');
			}
		}

		// For example, 126 s in "mm'ss" mode prints "02'06".
		buffer.append(String.valueOf(time)); // $NON-NLS-1$
	}
}
