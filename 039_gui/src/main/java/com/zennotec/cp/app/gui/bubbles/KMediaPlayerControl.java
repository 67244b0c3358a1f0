/*
 * Runs a homescreen media-player control that turns presses in four hit regions into play, pause
 * and stop requests, and into opening, adjusting and closing one slider shared by a volume view
 * and a timeline view. mousePressEvent records which regions a press hit. The action listener set
 * in the constructor then calls performAction, which chooses a step from those flags and the two
 * view flags. setMainAreaBounds must run before any view opens, because it creates the slider, and
 * the region bounds must be set before the first press. A single-shot timer hides the slider once
 * slider activity stops, and each slider interaction restarts it.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KMediaPlayerControlUI;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

/**
 * "KMediaPlayerControl" - this is the implementation of the Control on the 
 * homescreen for the MediaPlayer.<BR>
 * 
 */
public class KMediaPlayerControl extends KAbstractSwitch {
	
	//playerState
	public static final int STATE_STOPPED     = 0x02;

	/**
	 * The state codes are distinct bits, but this class only ever assigns one whole value to
	 * playerState, never a combination.
	 */
	public static final int STATE_STARTED     = 0x04;

	public static final int STATE_PAUSED      = 0x08;

	public static final int STATE_MUTE        = 0x10;

	public static final int STATE_UNMUTE      = 0x20;

	public static final int STATE_TIMELINE    = 0x40;

	public static final int STATE_VOLUME      = 0x80;

	// kChange types
	public static final int VOLUME_CHANGED = 1;
	/**
	 * Passed as the type argument to fireKChangeListeners and fireRisingEdgeListeners by the
	 * slider listener.
	 */
	public static final int TIMELINE_CHANGED = 2;

	// debuging
	public static final boolean DEBUG = Boolean.getBoolean("bje.cp.bubbles.mediaplayer.debug");
	/**
	 * Unlike DEBUG, this property is read again on every debug call.
	 */
	public static final String TRACE_PROP = "bje.cp.bubbles.mediaplayer.trace";

	//media state
	private KMediaPlayerControlUI uiComp;
	/**
	 * Hit regions in the same coordinates as event.pos(); if one is still null on a press, the
	 * resulting exception is caught and logged by mousePressEvent.
	 */
	private QRectF leftAreaBounds; 
	private QRectF rightAreaBounds;
	private QRectF button1Bounds;
	private QRectF button2Bounds;
	/**
	 * Overwritten on every press and read later by performAction, once the rising edge or release
	 * is reported.
	 */
	private boolean isLeftAreaClick;
	private boolean isRightAreaClick;
	private boolean isButton1Click;
	private boolean isButton2Click;
	/**
	 * At most one of the two view flags is true: every path that sets one clears the other.
	 */
	private boolean isTimelineOpened;
	private boolean isVolumeOpened;
	private int playerState = STATE_STOPPED;
	//slider
	private KSlider slider;
	private QTimer sliderTimer;
	
	private int volume;
	private boolean isMute;
	private int currentTimeInSec;
	private int totalTimeInSec;
	/**
	 * Reset to false when a view opens; set to true by a slider press or a mute toggle.
	 */
	private boolean isSliderChanged;
	/**
	 * True between the slider's rising edge and its release; while it is set, the one-argument
	 * setters leave the slider alone, so outside updates do not fight the drag.
	 */
	private boolean isSliderPressed;
	private boolean enabledTimeline = true;

	/**
	 * Default constructor
	 */
	public KMediaPlayerControl() {
		// With manual mode on, play, pause and stop requests go to listeners instead of changing
		// playerState directly.
		setManualMode(true);

		// Only one callback acts for each press: the rising edge when isActivateOnRisingEdge is
		// true, otherwise the short or long release.
		setKActionListener(new KActionAdapter() {
			public void risingEdge(KAction action) {
				if(isActivateOnRisingEdge()) {
					performAction(action);
				}
			}
			
			public void releasedShort(KAction action) {
				if(!isActivateOnRisingEdge()) {
					performAction(action);
				}
			}

			public void releasedLong(KAction action) {
				if(!isActivateOnRisingEdge()) {
					performAction(action);
				} 
			}
		});
	} 

	/**
	 * Priority is left area, then right area, then the buttons. For example, a left press with no
	 * view open opens the timeline, a second left press re-fires STATE_TIMELINE, and a left press
	 * while the volume view is open toggles mute. A right press closes whichever view is open, or
	 * opens the volume view if none is. The buttons act only when no view is open.
	 */
	void performAction(KAction action) {
		if(isLeftAreaClick){
			if(isTimelineOpened){
				fireReleasedShortListeners(KMediaPlayerControl.STATE_TIMELINE);
			}else if(isVolumeOpened){
				muteVolume();
			}else{
				isTimelineOpened=true;
				isVolumeOpened=false;
				openTimeline();
			}
		}else if(isRightAreaClick){
			if(isVolumeOpened){
				isVolumeOpened=false;
				closeVolume();
			}else if(isTimelineOpened){
				isTimelineOpened=false;
				closeTimeline();
			}else{
				isVolumeOpened=true;
				isTimelineOpened=false;
				openVolume();
			}
		}else if(!isTimelineOpened){
			if(!isVolumeOpened){
				if(isButton1Click){
					updatePlayerState(false);
				}else if(isButton2Click){
					updatePlayerState(true);
				}
			}
		}
	}

	/**
	 * The timeout slot is bound by the signature string "hideSlider()", so renaming hideSlider or
	 * adding parameters breaks the auto-hide.
	 */
	private QTimer getSliderTimer() {
		if(sliderTimer==null){
			sliderTimer=new QTimer();
			sliderTimer.setSingleShot(true);
			sliderTimer.setInterval(KStepSwitchControl.ACTIVE_TIMEOUT);
			sliderTimer.timeout.connect(this, "hideSlider()");
		}
		return sliderTimer;
	}

	private void muteVolume(){
		// The flag is flipped first, so listeners receive the new state: STATE_MUTE after muting,
		// STATE_UNMUTE after unmuting.
		isMute=!isMute;
		isSliderChanged=true;
		fireReleasedShortListeners(isMute?KMediaPlayerControl.STATE_MUTE:KMediaPlayerControl.STATE_UNMUTE);
		repaint();
		// Restarting the timer keeps the volume view open after a mute toggle.
		getSliderTimer().start();
	}

	/**
	 * Runs when the timer fires. It clears both view flags but, unlike closeVolume and
	 * closeTimeline, fires no listener.
	 */
	protected void hideSlider() {
		isTimelineOpened=false;
		isVolumeOpened=false;
		slider.setVisible(false);
		repaint();
	}

	private void openVolume(){
		isSliderChanged=false;
		if(DEBUG) {
			debug("-openVolume(" + volume +") : slider=" + slider);
		}
		// The false argument keeps the slider from firing events while it is set to the current
		// volume.
		slider.setValue(0, false);
		// The 0 to 100 range matches the volume scale that setVolume documents.
		slider.setRange(0, (double)100, false);
		slider.setValue((double)volume, false);
		slider.setVisible(true);
		getSliderTimer().start();
		fireReleasedShortListeners(KMediaPlayerControl.STATE_VOLUME);
		if(DEBUG) {
			debug("+openVolume() : slider=" + slider);
		}
	}

	/**
	 * Does not clear isVolumeOpened; performAction clears it before calling here.
	 */
	private void closeVolume(){
		if(DEBUG) {
			debug("closeVolume() : slider=" + slider);
		}
		slider.setVisible(false);
		fireRisingEdgeListeners(7);
		// Stopping the timer keeps hideSlider from running again after the view has already
		// closed.
		if(sliderTimer!=null){
			sliderTimer.stop();
		}
	}

	private void openTimeline(){
		if(DEBUG) {
			debug("-openTimeline(" + currentTimeInSec + " / " + totalTimeInSec + ") : slider=" + slider );
		}
		isSliderChanged=false;
		slider.setValue(0, false);
		// The range is taken from totalTimeInSec at the moment the view opens; if that is 0, the
		// range is 0 to 0.
		slider.setRange(0, (double)totalTimeInSec, false);
		slider.setValue((double)currentTimeInSec, false);
		slider.setVisible(true);
		getSliderTimer().start();
		fireReleasedShortListeners(KMediaPlayerControl.STATE_TIMELINE);
		if(DEBUG) {
			debug("+openTimeline() : slider=" + slider);
		}
	}

	private void closeTimeline(){
		if(DEBUG) {
			debug("closeTimeline() : slider=" + slider);
		}
		slider.setVisible(false);
		fireRisingEdgeListeners(6);
		if(sliderTimer!=null){
			sliderTimer.stop();
		}
	}

	/**
	 * With stop set, the result is STATE_STOPPED. Otherwise it toggles: STARTED becomes PAUSED,
	 * and STOPPED or PAUSED becomes STARTED.
	 */
	private void updatePlayerState(boolean stop){
		int state;
		if(stop){
			state = KMediaPlayerControl.STATE_STOPPED;
		}else{
			state=(playerState != KMediaPlayerControl.STATE_STARTED ?
					KMediaPlayerControl.STATE_STARTED:KMediaPlayerControl.STATE_PAUSED);
		}
		if(isManualMode()) {
			fireReleasedShortListeners(state);
		} else {
			setPlayerState(state);
		}
	}

	/**
	 * Set View State Of Media Player Control.
	 * @param playerState
	 */
	public void setPlayerState(int playerState){
		// Repaints only when the value actually changes.
		if(this.playerState != playerState) {
			this.playerState = playerState;
			repaint();
		}
	}

	/**
	 * Returns PlayerState of MediaPlayerControl.
	 * @return
	 */
	public int getPlayerState() {
		return playerState;
	}

	/**
	 * Returns volume.
	 * @return
	 */
	public int getVolume() {
		return volume;
	}

	/**
	 * Set Volume 0-100.
	 * @param volume
	 */
	public void setVolume(int volume) {
		// While the user is dragging, the slider is not moved.
		setVolume(volume, false, !isSliderPressed);
	}

	/**
	 * Set Volume 0-100.
	 * @param volume
	 */
	public void setVolume(int volume, boolean fireSliderEvent, boolean updateSlider) {
		// An unchanged value does nothing, not even a slider update. The slider follows only while
		// the volume view is open.
		if(this.volume != volume){
			this.volume=volume;
			repaint();
			if(updateSlider) {
				if(isVolumeOpened) {
					slider.setValue((double)volume, fireSliderEvent);
				}
			}
		}
	}

	/**
	 * Returns Mute state of slider.
	 * @return
	 */
	public boolean isMute() {
		return isMute;
	}

	/**
	 * Set Mute state of slider.
	 * @param isMute
	 */
	public void setMute(boolean isMute) {
		if(this.isMute != isMute){
			this.isMute=isMute;
			repaint();
		}
	}

	/**
	 * Enables or disables the Timeline of MediaPlayerControl.
	 * @param enable
	 */
	public void setEnabledTimeline(boolean enable) {
		if(DEBUG) {
			debug("setEnabledTimeline(" + enable + ", old enabledTimeline=" + enabledTimeline + ") : slider=" + slider);
		}
		this.enabledTimeline = enable;
		// Disabling closes an open timeline without stopping the timer or notifying listeners;
		// enabling opens nothing.
		if(!enable) {
			if(isTimelineOpened) {
				isTimelineOpened = false;
				slider.setVisible(false);
				repaint();
			}
		}
	}

	/**
	 * Returns EnabledTimeline of MediaPlayerControl.
	 * @return
	 */
	public boolean isEnabledTimeline() {
		return enabledTimeline;
	}

	/**
	 * Returns Total Time of MediaPlayerControl.
	 * @return
	 */
	public int getTotalTime() {
		return totalTimeInSec;
	}

	/**
	 * Set Total Time of MediaPlayerControl.
	 * @param timelineInSeconds
	 */
	public void setTotalTime(int timelineInSeconds) {
		// Does not resize an open slider; only openTimeline reads this value.
		this.totalTimeInSec = timelineInSeconds;
		if(DEBUG) {
			debug("setTotalTime(" + timelineInSeconds + ") : slider=" + slider);
		}
	}

	/**
	 * Returns Current Time of MediaPlayerControl.
	 * @return
	 */
	public int getCurrentTime() {
		return currentTimeInSec;
	}

	/**
	 * Set Timeline of MediaPlayerControl.
	 * @param timelineInSeconds
	 */
	public void setCurrentTime(int timelineInSeconds) {
		setCurrentTime(timelineInSeconds, false, !isSliderPressed);
	}

	/**
	 * Set Timeline of MediaPlayerControl.
	 * @param timelineInSeconds
	 */
	public void setCurrentTime(int timelineInSeconds, boolean fireSliderEvent, boolean updateSlider) {
		if(DEBUG) {
			debug("-setCurrentTime(" + timelineInSeconds + " / old=" + currentTimeInSec + ") : slider=" + slider);
		}
		// As in setVolume, the slider is updated only on a change, only while the timeline is
		// open, and only when updateSlider is set.
		if(currentTimeInSec != timelineInSeconds){
			currentTimeInSec = timelineInSeconds;
			repaint();
			if(DEBUG) {
				debug("setCurrentTime() slider.serValue(" + currentTimeInSec + ")");
			}
			if(updateSlider) {
				if(isTimelineOpened) {
					slider.setValue((double)currentTimeInSec, fireSliderEvent);
					if(DEBUG) {
						debug("+setCurrentTime() slider : " + slider);
					}				
				}
			}
		}
	}

	/**
	 * Returns Current Time Of MediaPlayerControl In Text (i.e. format => "02:45" ).
	 * @return
	 */
	public String getCurrentTimeText() {
		if(enabledTimeline) {
			// Example: 165 gives 2 and 45, so "02:45". Minutes never wrap into hours, so 3725
			// gives "62:05".
			int minutes = currentTimeInSec / 60, seconds = currentTimeInSec % 60 ;
			return (minutes < 10 ? "0" + String.valueOf(minutes):String.valueOf(minutes)) +
					(seconds < 10 ? ":0" + String.valueOf(seconds):":"+ String.valueOf(seconds));
		} else {
			// With the timeline disabled, this placeholder is shown instead of a time.
			return "--:--";
		}
	}

	/**
	 * Returns Timeline OR Volume Slider Changed State.
	 * @return
	 */
	public boolean isSliderChanged() {
		return isSliderChanged;
	}

	/**
	 * Returns is Timeline Opened.
	 * @return
	 */
	public boolean isTimelineOpened() {
		return isTimelineOpened;
	}

	/**
	 * Returns is Volume Opened.
	 * @return
	 */
	public boolean isVolumeOpened() {
		return isVolumeOpened;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionComponent#mousePressEvent(com.trolltech.qt.gui.QGraphicsSceneMouseEvent)
	 */
	public void mousePressEvent(QGraphicsSceneMouseEvent event){
		try {
			// Each flag is tested on its own, so overlapping regions can set several at once;
			// performAction then applies its priority order.
			QPointF ePos = event.pos(); double xx = ePos.x(); double yy = ePos.y();
			isLeftAreaClick= leftAreaBounds.contains(xx, yy);
			isRightAreaClick = rightAreaBounds.contains(xx, yy);
			isButton1Click = button1Bounds.contains(xx, yy);
			isButton2Click = button2Bounds.contains(xx, yy);
	
			// With the timeline disabled, a left press passes through unless the volume view is
			// open, where the left area still toggles mute.
			if(isLeftAreaClick && !enabledTimeline && !isVolumeOpened) {
				event.ignore();
				setFocused(true);
				return;
			}
			// Only a press inside one of the four regions starts action handling. Any other press
			// is ignored, so it passes on, but still focuses the control.
			if(isLeftAreaClick || isRightAreaClick || isButton1Click || isButton2Click) {
				super.mousePressEvent(event);
			} else {
				event.ignore();
				setFocused(true);
			}
			KUtils.refQObject(ePos);
			KUtils.refQObject(event);
		} catch(Throwable t) {
			Logger.error("Exception in mousePressEvent: " + this, t);
			if(KUtils.isDebugOn()) {
				t.printStackTrace();
			}
		}
	}

	public KComponentUI getComponentUI() {
		// Created lazily, on the first call.
		if(uiComp == null) {
			uiComp = new KMediaPlayerControlUI();
		}
		return uiComp;
	}

	/**
	 * Returns is LeftArea Click Or Not ?
	 * @return
	 */
	public boolean isLeftAreaClick() {
		return isLeftAreaClick;
	}

	/**
	 * Returns is RightArea Click Or Not ?
	 * @return
	 */
	public boolean isRightAreaClick() {
		return isRightAreaClick;
	}

	/**
	 * Set LeftAreaBounds.
	 * @param leftAreaBounds
	 */
	public void setLeftAreaBounds(QRectF leftAreaBounds) {
		this.leftAreaBounds = leftAreaBounds;
	}

	/**
	 * Set RightAreaBounds.
	 * @param rightAreaBounds
	 */
	public void setRightAreaBounds(QRectF rightAreaBounds) {
		this.rightAreaBounds = rightAreaBounds;
	}

	/**
	 * Set Main Button1 Bounds.
	 * @param button1Bounds
	 */
	public void setMainButton1Bounds(QRectF button1Bounds) {
		this.button1Bounds = button1Bounds;
	}

	/**
	 * Set Main Button2 Bounds.
	 * @param button2Bounds
	 */
	public void setMainButton2Bounds(QRectF button2Bounds) {
		this.button2Bounds = button2Bounds;
	}

	/**
	 * Set Main Area Bounds; creates the Timeline/Volume slider on first call.
	 * @param mainAreaBounds
	 */
	public void setMainAreaBounds(QRectF mainAreaBounds) {
		// Only the first call creates the slider and uses these bounds; later calls change
		// nothing.
		if(slider==null){
			slider = new KSlider(0, 1, 0, 100);
			slider.setVisible(false);
			slider.setHiddenFunctionLine(true);
			slider.setBounds(mainAreaBounds);
			slider.setActivated(true);
			slider.addKActionListener(new KActionAdapter(){
				// On release, the dragged value is applied without moving the slider back,
				// listeners get it with VOLUME_CHANGED or TIMELINE_CHANGED, the press ends, and
				// the hide timer restarts.
				public void releasedShort(KAction action){
					int value = (int)slider.getValue();
					if(isVolumeOpened()) {
						setVolume(value, false, false);
					} else if(isTimelineOpened()){
						setCurrentTime(value, false, false);
					}
					if(isVolumeOpened()){
						fireKChangeListeners(value, VOLUME_CHANGED);
					}else if(isTimelineOpened()){
						fireKChangeListeners(value, TIMELINE_CHANGED);
					}
					isSliderPressed = false;
					getSliderTimer().start();
				}

				// On press, the slider is marked as changed and pressed, listeners get the change
				// type, and the current value is applied at once.
				public void risingEdge(KAction action){
					isSliderChanged=true;
					isSliderPressed = true;
					if(isVolumeOpened()){
						fireRisingEdgeListeners(KMediaPlayerControl.VOLUME_CHANGED);
						setVolume((int)slider.getValue(), false, false);
					}else if(isTimelineOpened()){
						fireRisingEdgeListeners(KMediaPlayerControl.TIMELINE_CHANGED);
						setCurrentTime((int)slider.getValue(), false, false);
					}
					getSliderTimer().start();
				}
			});
			add(slider);
		}
	}


	/**
	 * The timer is disposed and both references are dropped before the superclass releases the
	 * rest.
	 */
	protected void release() {
		if(sliderTimer != null) {
			sliderTimer.dispose();
			sliderTimer = null;
		}
		if(slider != null) {
			slider = null;
		}
		super.release();
	}
	
	/**
	 * Prints with a class prefix; it also dumps the stack if TRACE_PROP is true at the time of the
	 * call.
	 */
	public void debug(String msg) {
		System.out.println("[KMediaPlayerControl]" + msg);
		if(Boolean.getBoolean(TRACE_PROP)) {
			Thread.dumpStack();
		}
	}

}
