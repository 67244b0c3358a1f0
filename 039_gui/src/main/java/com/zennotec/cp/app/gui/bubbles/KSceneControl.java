/*
 * Scene switch that runs a timed save animation followed by a confirmation period.
 * setSavingState(true) starts a timeline that steps frames 0 to MAX_FRAME over the save duration;
 * each frame is stored as progress and triggers a repaint. When the timeline finishes, a
 * single-shot confirmation timer starts, and on timeout the switch becomes inactive. getIcon shows
 * the confirmation icon only while that timer runs and no save is in progress. Signal connections
 * are made on first use, and release disposes both timers.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KPushButton4;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QPixmap;

/**
 * Scene state switch with save functionality.
 * 
 * In save state the component draws an animation representing
 * the save process. After saving is complete the component
 * goes for confirmation state, which lasts for the confirmation
 * delay time. The state of component turns to inactive after
 * confirmation.
 * 
 * The icon drawn depends on the state: confirmation icon while
 * the confirmation is active, otherwise the active or inactive icon.
 * 
 */
public class KSceneControl extends KAbstractSwitch {

	
	public static final int SAVING_DURATION = 3000;
	public static final int MAX_FRAME = 100;
	
	private QTimeLine savingTimer; // save duration
	private QTimer confirmationTimer; // confirmation duration 
	
	/**
	 * Current timeline frame, 0 to MAX_FRAME; because of the easing curve it does not grow evenly
	 * with time.
	 */
	private int savingProgress; 

 	private boolean activeState;
	private QPixmap activeIcon; // active icon of scene
	private QPixmap inactiveIcon; // inactive icon of scene
	private QPixmap confirmIcon; // confirmation icon of scene 
	
	/**
	 * The first non-null icon given to each setter is kept here so resetDefaultIcons can restore
	 * it.
	 */
	private QPixmap activeDefaultIcon; 
	private QPixmap inactiveDefaultIcon;
	private QPixmap confirmDefaultIcon;
	
	/**
	 * Flags ensure each signal is connected only once; connecting again would call the slot once
	 * for each connection.
	 */
	private boolean initSavingTimer;
	private boolean initConfirmationTimer;
	
    public KSceneControl() {
    	savingTimer = new QTimeLine();
    	savingTimer.setFrameRange(0, MAX_FRAME);
    	savingTimer.setDuration(SAVING_DURATION);
    	savingTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(KPushButton4.ANIM_CURVE)));
    	
		confirmationTimer = new QTimer();
		confirmationTimer.setSingleShot(true);
		// The confirmation period defaults to the same 3000 ms as the save duration.
		confirmationTimer.setInterval(SAVING_DURATION);
    }

	private void startSavingTimer() {
		if (!initSavingTimer) {
			initSavingTimer = true;
			savingTimer.frameChanged.connect(this, "savingAnimation(int)");
			savingTimer.finished.connect(this, "savingAnimationFinished()");
		}
		savingTimer.start();
	}
	
	private void startConfirmationTimer() {
		if (!initConfirmationTimer) {
			initConfirmationTimer = true;
			confirmationTimer.timeout.connect(this, "confirmSaving()");
		}
		confirmationTimer.start();
	}
	
	public void setSaveDelayTime(int saveDelayTime) {
		savingTimer.setDuration(saveDelayTime);
	}
	
	public void setConfDelayTime(int confDelayTime) {
		confirmationTimer.setInterval(confDelayTime);
	}
	
	public QPixmap getIcon() {
		return isActiveConfirmation() ? confirmIcon : (isActiveState() ? activeIcon : inactiveIcon);
	}

	public void resetDefaultIcons() {
		this.activeIcon = activeDefaultIcon;
		this.inactiveIcon = inactiveDefaultIcon;
		this.confirmIcon = confirmDefaultIcon;
		repaint();
	}
	
	public QPixmap getActiveIcon() {
		return activeIcon;
	}

	public void setActiveIcon(QPixmap activeIcon) {
		if (activeDefaultIcon == null && activeIcon != null) {
			activeDefaultIcon = activeIcon;
		}
		this.activeIcon = activeIcon;
		repaint();
	}

	public QPixmap getInactiveIcon() {
		return inactiveIcon;
	}

	public void setInactiveIcon(QPixmap inactiveIcon) {
		if (inactiveDefaultIcon == null && inactiveIcon != null) {
			inactiveDefaultIcon = inactiveIcon;
		}
		this.inactiveIcon = inactiveIcon;
		repaint();
	}

	public QPixmap getConfirmIcon() {
		return confirmIcon;
	}
	
	public void setConfirmIcon(QPixmap confirmIcon) {
		if (confirmDefaultIcon == null && confirmIcon != null) {
			confirmDefaultIcon = confirmIcon;
		}
		this.confirmIcon = confirmIcon;
		repaint();
	}

	public boolean isActiveState() {
		return activeState;
	}

	public void setActiveState(boolean activeState) {
		if (this.activeState != activeState) {
			this.activeState = activeState;
			repaint();
		}
	}

	public void setSavingState(boolean isSaving) {
		if (isSaving) { // start saving
			// A save already in progress is not restarted.
			if (!isSavingState()) {
				startSavingTimer();
			}
		} else { // stop saving
			// Before the first save the timeline has never been started, so there is nothing to
			// stop.
			if (initSavingTimer)
				savingTimer.stop();
		}
	}
	
	public boolean isSavingState() {
		return savingTimer.state().equals(QTimeLine.State.Running);
	}
	
	public double getSavingProgress() {
		return savingProgress;
	}
	
	void savingAnimation(int value) {
		savingProgress = value;
		repaint();
	}
	
	void savingAnimationFinished() {
		setSavingState(false);
		// Stopping the finished timeline first ensures isActiveConfirmation sees no save in
		// progress.
		startConfirmationTimer();
	}

	void confirmSaving() {
		setActiveState(false);
		// setActiveState repaints only on a change, but the confirmation icon must be replaced
		// even when the switch is already inactive.
		repaint();
	}
	
	public boolean isActiveConfirmation() {
		// Starting a new save during confirmation hides the confirmation icon without stopping its
		// timer.
		return confirmationTimer.isActive() && !isSavingState();
	}
	
	void stopConfirmation() {
		if (initConfirmationTimer) {
			confirmationTimer.stop();
		}
	}

	@Override
	protected void release() {
		// The fields are set to null, so a second release skips disposal.
		if (confirmationTimer != null) {
			confirmationTimer.dispose();
			confirmationTimer = null;			
		}
		if (savingTimer != null) {
			savingTimer.dispose();
			savingTimer = null;
		}
		super.release();
	}

}
