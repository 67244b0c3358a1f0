/*
 * Connects a scene push button control to its button service and keeps the control's icon state
 * and remaining-time text in step with the scene. Short releases send start, stop or pause, and a
 * long press sends save when storing is enabled; each is first mirrored through stateUpdated with
 * code 0, -64, 64 or -128. stateUpdated0 runs on the Qt thread, records the code and switches the
 * control state. On a start with visible time it registers a timer listener that keeps reposting
 * updateRemainingTime while the last code is still 0. The time comes from a
 * SequenceCommandProvider and is formatted by getRelativeTimeHM.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButton4;
import com.zennotec.cp.app.cf.CFPushButtonListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KPushButton4;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class CFPushButton4GUI extends CFPushButtonGUI implements CFPushButtonListener {
	// ----------------------------------------------------------------------
	// Config properties

	/** if scene values (button states) are storable for the current Sequence */
	private boolean storeable;

	/** if the running sequence can be paused and resumed */
	private boolean resumable;

	/** buttton1 or button2 */
	private byte buttPos;

    /** 1 = h:m, 3 = auto, otherwise m's */
    private byte timeFormat;

    /**
     * One listener instance, so start and stop remove exactly the registration they added; it
     * calls back into this object through its gui field.
     */
    private TimerListener remainingTimer = new RemainingTimerListener(this);

    /** 0-based scene index (0-63) */
	private int sceneNumber;

	/** scene SequenceID (eg CP-SCN$SEQUENCE3) or  null if custom sequence */
	private String seqId;

    /**
     * Created lazily in updateRemainingTime and emptied after every use, so formatted text never
     * piles up across refreshes.
     */
    private StringBuffer timeBuffer;

	// ----------------------------------------------------------------------

    byte lastSceneAction;

    /**
     * Same object as appService, cast in initConfigProperties; it stays null until that runs.
     */
    protected CFPushButton4 button;

    /**
     * Created in createKControlFrame; every state, icon and time update in this class goes to it.
     */
    protected KPushButton4 buttonControl;

	public CFPushButton4GUI(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	/**
	 * Must run before createKControlFrame, because checkDefaultSequence reads button;
	 * BUTTON_POSITION defaults to 1.
	 */
	protected void initConfigProperties(){
		super.initConfigProperties();

		button = (CFPushButton4) appService;

		buttPos = getByte("BUTTON_POSITION", (byte)1);
	}

	/**
	 * Order matters: sceneNumber is set before checkDefaultSequence, which embeds it in seqId.
	 * State icons are set only when buttonIconType is not 1, which is also the only case that
	 * builds an animated control.
	 */
	protected KControlFrame createKControlFrame(){
        boolean iconAnimation = (buttonIconType == 1);

        buttonControl = new KPushButton4(frameSize, iconAnimation, buttPos);

        applyGeneralParams(buttonControl);

		// VALUE1 is 1-based in the configuration: VALUE1 = 1 gives index 0 and 64 gives 63, while
		// 0 or 65 fall outside and are rejected below.
		sceneNumber = getInt("VALUE1", 1) - 1; // -1

		if (sceneNumber < 0 || sceneNumber > 63){
			throw new IllegalArgumentException("Incorrect scene number, 'VALUE1' must be in range [1-64]");
		}
        checkDefaultSequence();

		storeable = getBoolean("SEQUENCE_IS_STOREABLE", false);
		resumable = getBoolean("SEQUENCE_IS_RESUMEABLE", false);

		// Both delays are configured in whole seconds, limited to 0..30 and turned into
		// milliseconds; the defaults give 3000 ms before saving and 1000 ms before the
		// confirmation.
		if (storeable){
            // the delay time for saving the current color value
            buttonControl.setSaveDelayTime(  1000 * getByte("SAVE_DELAY_TIME", 0, 30, (byte)3) );
            // the delay time for showing a confirm right after saving has been performed
            buttonControl.setConfDelayTime( 1000 * getByte("CONF_DELAY_TIME", 0, 30, (byte)1) );
		}

		//icons for pause and resume states
		if (this.buttonIconType != 1){
            buttonControl.setPlayIcon(getButtonImage("BUTTON_ICON_RESUME"));
            buttonControl.setPauseIcon(getButtonImage("BUTTON_ICON_PAUSE"));

            buttonControl.setInactiveStateIcon(getButtonImage("BUTTON_ICON_START"));
            buttonControl.setRunningStateIcon(getButtonImage("BUTTON_ICON_STOP"));
            buttonControl.setPausedStateIcon(getButtonImage("BUTTON_ICON_STOP"));
            buttonControl.setSavedStateIcon(getButtonImage("BUTTON_ICON_SAVE"));
		}

		// Read last but used later by updateRemainingTime and startRemainingTimer; the default 3
		// selects auto h:m that falls back to m's under one minute.
		timeFormat = getByte("FORMAT_REMAININGTIME", (byte)3);

		return buttonControl;
	}

    /**
     * @return Address of Datapoint 1 of the given appService (button) or null if does not exist
     */
    public static String getSceneAddress(ApplicationService appService){
        // Follows DATA_POINTS, then DP1, then $ADDR0; a missing node at either level gives null,
        // and a service that is not a DefaultCPConfigurable fails the cast.
        ConfigNode datapoints = ((DefaultCPConfigurable)appService).getConfig().getChild("DATA_POINTS");

        if (datapoints != null) {
            ConfigNode dpNode = datapoints.getChild("DP1");

            if (dpNode != null) {
                return (String) dpNode.getProperty("$ADDR0");
            }
        }

        return null;
    }

    //----------------------------------------------------------------------------

    private void checkDefaultSequence(){
        // A scene is a default one when its address is listed in the CP-SCN application's DP0
        // addresses; sceneNumber 2 then gives CP-SCN$SEQUENCE2. A null seqId keeps the remaining
        // time hidden.
        String sceneAddress = getSceneAddress((ApplicationService) button);

        if (sceneAddress!=null && isDefaultSequence(sceneAddress, getApplication("CP-SCN", -1))){
            seqId = "CP-SCN$SEQUENCE"+sceneNumber; // default scene
        }else{
            seqId = null; // configurable scene
        }
    }

    /**
     * Returns false when the scene editor, its config, DATA_POINTS or DP0 is missing.
     */
    public static boolean isDefaultSequence(String sceneAddress, ApplicationService sceneEditor){
        if (sceneEditor == null){
            return false;
        }

        ConfigNode sceneConfig = ((DefaultCPConfigurable)sceneEditor).getConfig();
        if (sceneConfig == null){
            return false;
        }

        ConfigNode datapoints = sceneConfig.getChild("DATA_POINTS");
        if (datapoints == null){
            return false;
        }

        ConfigNode dp0 = datapoints.getChild("DP0");
        if (dp0 != null){
            // Scans $ADDR0, $ADDR1 and so on in order: the first missing index ends the list with
            // false, and the first entry equal to sceneAddress gives true.
            for(int i=0; i>=0; i++){
                Object prop = dp0.getProperty("$ADDR"+i);

                if (prop == null) return false;
                else if (prop.equals(sceneAddress)) return true;
            }
        }

        return false;
    }

	// ----------------------------------------------------------------------
	// CFControlFrameListener

    protected void initKControlFrame() {
        // Pushes the button's current state into the control before the superclass initialisation,
        // so the icon and time match the scene from the start.
        stateUpdated(button, button.getPushButtonState());

        super.initKControlFrame();
    }

    /**
     * The frame argument is ignored; only this GUI's control is enabled or disabled.
     */
    public void setEnabled(CFControlFrame cf, boolean enabled){
        buttonControl.setEnabled(enabled);
    }

	/**
	 * Builds the snapshot from the headline text and activation, then each button's icon path and
	 * bounds, with suffix 1 for the left button and 2 for the right.
	 */
	public StateNode getState(){
		StateNode pbNode = new StateNode();
		pbNode.setName(getType());

		pbNode.setProperty("@DS_HEADLINE_TEXT", buttonControl.getHeadlineText());
		pbNode.setProperty("@DS_HEADLINE_ACTIVATED", new Boolean(buttonControl.isActivated()));

		pbNode.setProperty("@DS_BUTTON1_ICON", AbstractControlFrameGUI.getIconPath(buttonControl.getLeftButtonIcon()));
		setStateXY(pbNode, buttonControl.getLeftButtonBounds(), "@DS_", "1");

		pbNode.setProperty("@DS_BUTTON2_ICON", AbstractControlFrameGUI.getIconPath(buttonControl.getRightButtonIcon()));
		setStateXY(pbNode, buttonControl.getRightButtonBounds(), "@DS_", "2");

		return pbNode;
	}

    public void risingEdge(KAction action){
    }

	/**
	 * Saving is possible only when the sequence is storable; the control enters its saving state
	 * (-128) before the save request goes to the button.
	 */
	public void longPress(KAction action){
		if (storeable){
            stateUpdated(button, -128); // save

            button.saveScene();
		}
	}

    public void releasedLong(KAction action){
    }

	/**
	 * Each case first mirrors the expected state into the control and then sends the command;
	 * other action types are ignored.
	 */
	public void releasedShort(KAction action){
		int actionType = action.getActionType();

		switch(actionType){
			case KAction.ACTION_ON: // start button
				debug("  Sending start");
                stateUpdated(button, 0);
                button.startScene();
				break;
			case KAction.ACTION_OFF: // stop button
				debug("  Sending stop ");
                stateUpdated(button, -64);
                button.stopScene();
				break;
			case KAction.ACTION_PUSH: // pause button
				debug("  Sending pause");
                stateUpdated(button, 64);
                button.pauseScene();
				break;
		}
	}

    /**
     * Any code other than 0, 64, -64 and -128 only records the code and refreshes the time. The
     * timer is stopped first and restarted only on a start, so after pause, stop or save no
     * refresh listener stays registered.
     */
    protected void stateUpdated0(CFPushButton pb, int state){
        final byte sceneAction = (byte)state;

        try{
            // Stored before the state change because RemainingTimerListener posts refreshes only
            // while this is 0.
            this.lastSceneAction = sceneAction;

            boolean started = (sceneAction == 0);
            boolean saved = (sceneAction == -128);
            boolean stopped = (sceneAction == -64);

            stopRemainingTimer(); // stop timer: will start again on state update
            // On stop the full execution time is shown instead of what remained.
            updateRemainingTime(stopped);

            if (started) {
                debug("  Start");
                buttonControl.setRunningState(resumable); // button icon updated

                if (isVisibleTime()) {
                    startRemainingTimer();
                }
            } else if (saved) {
                debug("  Save");
                buttonControl.setSavingState();
            } else if (sceneAction == 64) {
                debug("  Pause");
                buttonControl.setPausedState();
            } else if (stopped) {
                debug("  Stop");
                buttonControl.setInactiveState();
            }
        } catch (Exception e) {
            error(e);
        }
    }

    private boolean isVisibleTime() {
        // Time shows only for stateType 2 and a default sequence, that is when
        // checkDefaultSequence set seqId.
        return (stateType == 2) && (seqId != null);
    }

    /**
     * Called from stateUpdated0 and from each timer tick through RemainingTimeRunnable; it does
     * nothing while the time is not visible.
     */
    final void updateRemainingTime(boolean isStopAction){
        if (isVisibleTime()) { // if ext sequence
            long time  = getRemainingTimeLong(isStopAction);
            // timeFormat picks the layout passed below: 1 gives h:m, 3 gives h:m that drops to m's
            // under 60 s, and any other value gives m's.
            String timeText = "";

            if (timeBuffer == null) {
                timeBuffer = new StringBuffer();
            }

            //only in auto format, -> isHM==false if time < 60 sec
            getRelativeTimeHM(time, timeBuffer, timeFormat==1 || timeFormat==3, timeFormat==3);

            // Copy the text out before the shared buffer is cleared for the next refresh.
            timeText = timeBuffer.toString();
            timeBuffer.setLength(0);

            buttonControl.setState(timeText);
        }
    }

    /**
     * Returns 0 when the provider or the sequence info is missing or any call throws; a 0 then
     * shows as 00'00 or 00:00.
     */
    private long getRemainingTimeLong(boolean isStopAction){
        try
        {
            SequenceCommandProvider sequenceProvider = (SequenceCommandProvider) factory.getService(SequenceCommandProvider.class);
            if (sequenceProvider == null || sequenceProvider.getSequenceInfo(seqId) == null) {
                debug("Cannot find configured sequence: "+seqId);
                return 0;
            }

            // stopped sequence (state 2): show the full execution time
            if (isStopAction || sequenceProvider.getState(seqId) == 2) {
                return sequenceProvider.getExecutionTime(seqId);
            }

            return sequenceProvider.getRemainingTime(seqId);
        }
        catch (Exception ex)
        {
            error("Exception getting remaining time for scene: "+seqId, ex);
            return 0;
        }
    }



	/**
	 * Fields are zero-padded to two digits. Milliseconds round up to seconds and, for h:m, seconds
	 * round up to minutes. For example 3725000 ms gives 3725 s, then 63 min, so 01:03; 62000 ms
	 * without h:m gives 01'02.
	 */
	public static void getRelativeTimeHM(long time, StringBuffer buffer, boolean isHM, boolean isAuto){
		// A partial second counts as a whole one: 61500 ms becomes 62 s.
		time = time / 1000 + (time % 1000 == 0 ? 0 : 1);

		// auto format: below 60 sec fall back to minutes'seconds
		if (isHM) {
			if (isAuto && time < 60) {
				isHM = false;
			} else {
				// Round up to whole minutes: 62 s becomes 2 min, while 120 s stays 2 min.
				time = time % 60 != 0 ? time / 60 + 1 : time / 60;
			}
		}

		int h = (int)(time / 60);

		// The first field is capped at 99, and once it overflows the second field also shows 99,
		// so 100 or more gives 99:99 or 99'99.
		boolean isMore99 = h > 99;

		h = isMore99 ? 99 : h;

		if (h < 10)
			buffer.append('0');

		buffer.append(String.valueOf(h));

        if (isHM) {
            buffer.append(':');
        } else {
            buffer.append('\'');
        }
        if (isMore99) {
            time = 99;
        } else {
            time = time % 60;

            if (time < 10) {
                buffer.append('0');
            }
        }
        buffer.append(String.valueOf(time));
	}

    /** in Qt app context!!! */
    private void stopRemainingTimer(){
        // Nothing happens when no timer is available.
        Timer timer = getTimer();

        if(timer != null && remainingTimer != null){
            timer.removeListener(remainingTimer, 0);
        }
    }

    /** in Qt app context!!! */
    private void startRemainingTimer(){
        // Removes any earlier registration first, so repeated starts do not add duplicate ticks;
        // ticks come every 1000 ms for format 1 and every 500 ms otherwise.
        Timer timer = getTimer();

        if(timer != null && remainingTimer != null){
            timer.removeListener(remainingTimer, 0);

            int delay = 1000;
            if (timeFormat != 1){
                delay /= 2;
            }

            timer.addNotifyListener(remainingTimer, 5, 1, delay, 0);
        }
    }
}
