/*
 * Drives a scene push-button bubble: it builds a KSequenceControl from configuration, sends start,
 * stop, pause and save commands to the CFPushButton4 service, and mirrors scene state back onto
 * the control. Every state change passes through stateUpdated, whether it comes from a user action
 * here or from the service. stateUpdated moves the work onto the Qt thread, where stateUpdated0
 * maps a signed byte code (0 start, 64 pause, -64 stop, -128 save) to a control state. When the
 * remaining time is visible, a periodic timer refreshes the text while the last action is a start.
 * The times are read from the SequenceCommandProvider under seqId. initConfigProperties must run
 * before createBubble, because checkDefaultSequence reads button.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFPushButton;
import com.zennotec.cp.app.cf.CFPushButton4;
import com.zennotec.cp.app.cf.CFPushButtonListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KSequenceControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFPushButton4GUI;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

public class CFPushButton4Bubble extends CFControlFrameBubble implements CFPushButtonListener, KActionListener {

	private boolean storeable;

	private static final String TIME_UNKNOWN = "---:---";

	/**
	 * Format of the remaining time display.
	 */
	private byte timeFormat;

	/**
	 * Fires on each timer tick but refreshes only while the last action was a start
	 * (lastSceneAction 0). The refresh is posted with invokeLater so the control is only touched
	 * on the Qt thread.
	 */
	private TimerListener remainingTimer = new TimerListener() {
		public void timer(int id) {
			if (lastSceneAction == 0) {
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						updateRemainingTime(false);
					}
				});
			}
		}
	};
	
	/**
	 * zero-based number of the scene to execute (configured as 1-64)
	 */
	private int sceneNumber;
	private String seqId;
	private StringBuffer timeBuffer;
	/**
	 * Last state code handled by stateUpdated0; the timer listener reads it to decide whether to
	 * refresh.
	 */
	byte lastSceneAction;
	protected CFPushButton4 button;
	protected KSequenceControl seqControl;

	public CFPushButton4Bubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}

	protected void initConfigProperties() {
		super.initConfigProperties();
		button = (CFPushButton4)appService;
	}

	protected KAbstractSwitch createBubble() {
		seqControl = new KSequenceControl();
		seqControl.setManualMode(true);
		
		applyGeneralParams(seqControl);
		
		// Converts the configured 1-64 to 0-63. For example, VALUE1 = 5 gives sceneNumber 4 and,
		// for a default sequence, seqId "CP-SCN$SEQUENCE4".
		sceneNumber = getInt("VALUE1", 1)-1;
		if(sceneNumber < 0 || sceneNumber > 63){
			throw new IllegalArgumentException("Incorrect scene number, 'VALUE1' must be in range [1-64]");
		}

		// Must follow the sceneNumber assignment, because seqId embeds it.
		checkDefaultSequence();
		
		storeable = getBoolean("SEQUENCE_IS_STOREABLE", false);
		seqControl.setPauseEnabled(getBoolean("SEQUENCE_IS_RESUMEABLE", false));
		if(storeable){
			// Configured values are in seconds and are multiplied into milliseconds; for example,
			// the save default of 3 becomes 3000.
			seqControl.setSaveDelayTime(1000*getByte("SAVE_DELAY_TIME", 0,30,(byte)3)); //seconds
			seqControl.setConfDelayTime(1000*getByte("CONF_DELAY_TIME", 0,30,(byte)1)); //seconds
		}

		// With buttonIconType 1 none of these icons are set and the control keeps its own.
		if(buttonIconType != 1){
			seqControl.setPlayIcon(getButtonImage("BUTTON_ICON_RESUME", 0));
			seqControl.setPauseIcon(getButtonImage("BUTTON_ICON_PAUSE", 0));

			seqControl.setPauseDisabledIcon(getButtonImage("BUTTON_ICON_PAUSE", 2));

			seqControl.setInactiveIcon(getButtonImage("BUTTON_ICON_START", 0));
			seqControl.setActiveIcon(getButtonImage("BUTTON_ICON_STOP", 0));

			seqControl.setActivePausedIcon(getButtonImage("BUTTON_ICON_STOP", 0));
			seqControl.setConfirmIcon(getButtonImage("BUTTON_ICON_SAVE", 1));
		}
		timeFormat = getByte("FORMAT_REMAININGTIME", (byte)3);
		// stateType 2 enables text feedback, and with a non-null seqId it also enables the
		// remaining-time display.
		seqControl.setShowTextFeedback(stateType == 2);

		return seqControl;
	}

	/**
	 * seqId is set only when the service has a scene address that belongs to a default sequence of
	 * the CP-SCN application. A null seqId turns off the time display and every provider lookup.
	 */
	private void checkDefaultSequence(){
		String sceneAddress = CFPushButton4GUI.getSceneAddress((ApplicationService) button);
		if(sceneAddress != null && CFPushButton4GUI.isDefaultSequence(sceneAddress, getApplication("CP-SCN", -1))){
			seqId = "CP-SCN$SEQUENCE"+sceneNumber;
		}else{
			seqId = null;
		}
	}
	
	protected void initBubble() {
		// Pushes the service's current state into the control before the base initialisation runs.
		stateUpdated(button, ((CFPushButton)button).getPushButtonState());
		super.initBubble();
	}

	public void setEnabled(CFControlFrame cf, boolean enabled) {
		seqControl.setEnabled(enabled);
	}
	public StateNode getState() {
		return null;
	}

	public void risingEdge(KAction action) {
	}

	/**
	 * Saving happens only for storeable sequences, and the control enters its saving state before
	 * the save command is sent.
	 */
	public void longPress(KAction action) {
		if(storeable){
			stateUpdated(button, -128);
			button.saveScene();
		}
	}
	
	public void releasedLong(KAction action) {
		
	}

	/**
	 * Each action updates the control locally with the same code the service would report, then
	 * sends the command. Other action types are ignored.
	 */
	public void releasedShort(KAction action) {
		switch(action.getActionType()){
		case KAction.ACTION_ON:
			debug("  Sending start");
			stateUpdated(button, 0);
			button.startScene();
			break;
		case KAction.ACTION_OFF:
			debug("  Sending stop ");
			stateUpdated(button, -64);
			button.stopScene();
			break;
		case KAction.ACTION_PUSH:
			debug("  Sending pause");
			stateUpdated(button, 64);
			button.pauseScene();
			break;
		}		
		
	}

	/**
	 * Codes other than the four known ones only stop the timer and refresh the text. Exceptions
	 * are logged rather than propagated.
	 */
	protected void stateUpdated0(CFPushButton pb, int stateData) {
		byte state = (byte)stateData;
		try{
			lastSceneAction = state;
			boolean isStartAction = state == 0;
			boolean isSaveAction = state == -128;
			boolean isStopAction = state == -64;

			// The timer is always stopped first and only a start restarts it, so pause and stop
			// leave the shown time frozen.
			stopRemainingTimer();
			// On stop, the total execution time is shown instead of the remaining time.
			updateRemainingTime(isStopAction);

			if(isStartAction){
				debug("  Start");
				seqControl.setState(2);
				if(isVisibleTime()){
					startRemainingTimer();
				}
			}else if(isSaveAction){
				debug("  Save");
				seqControl.setSavingState(true);
			}else if(state == 64){
				debug("  Pause");
				seqControl.setState(8);
			}else if(state == -64){
				debug("  Stop");
				seqControl.setState(4);
			}
		}catch(Exception e) {error(e);}
	}
	
	public void stateUpdated(final CFPushButton pb, final int state) {
		if(AbstractControlFrameGUI.isQApplicationThread()){
			stateUpdated0(pb, state);
		}else{
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					stateUpdated0(pb, state);
				}}
			);
		}
	}

	private boolean isVisibleTime(){
		return stateType == 2 && seqId != null;
	}
	
	/**
	 * Shows TIME_UNKNOWN unless the time is visible. The shared timeBuffer is created once and
	 * cleared after each use. timeFormat 1 or 3 sets the first flag, and only 3 sets the second.
	 */
	final void updateRemainingTime(boolean isStopAction) {
		String timeStr = TIME_UNKNOWN;
		if(isVisibleTime()){
			long remainingTime = getRemainingTimeLong(isStopAction);

			StringBuffer buf = timeBuffer;
			if(buf == null){
				timeBuffer = buf = new StringBuffer();
			}
			timeStr = "";
			CFPushButton4GUI.getRelativeTimeHM(remainingTime, buf, timeFormat == 1 || timeFormat == 3, timeFormat == 3);
			timeStr = buf.toString();
			buf.setLength(0);
		}
		seqControl.setText(timeStr);
	}

	/**
	 * Returns 0 when the provider or the sequence is missing, or on any exception. When stopping,
	 * or while the provider reports state 2, the total execution time is used; otherwise the
	 * remaining time is used.
	 */
	private long getRemainingTimeLong(boolean isStopAction) {
		try{
			SequenceCommandProvider provider = (SequenceCommandProvider)factory.getService(SequenceCommandProvider.class);
			if(provider == null || provider.getSequenceInfo(seqId) == null){  // seq does not exist on this device
				debug("Cannot find configured sequence: "+seqId);
				return 0;
			}
			if(isStopAction || provider.getState(seqId) == 2){
				return ((CommandProvider)provider).getExecutionTime(seqId);  // total execution time
			}else {
				return provider.getRemainingTime(seqId);  //remaining time
			}
		}catch (Exception e) {
			error("Exception getting remaining time for scene: "+seqId, e);
		}
		return 0;
	}

	private void stopRemainingTimer(){
		Timer timer = getTimer();
		if(timer!= null && remainingTimer != null){
			timer.removeListener(remainingTimer, 0);
		}
	}
	
	private void startRemainingTimer(){
		Timer timer = getTimer();
		if(timer!= null && remainingTimer != null){
			// Removing the listener first keeps it from being registered twice.
			timer.removeListener(remainingTimer, 0); // safety to be not registered more than once
			int time = 1000;
			// The interval is 1000 ms for format 1 and 500 ms for every other format, including
			// the default of 3.
			if(timeFormat != 1){
				time /= 2;
			}
			timer.addNotifyListener(remainingTimer, 5, 1, time, 0);
		}
	}
}
