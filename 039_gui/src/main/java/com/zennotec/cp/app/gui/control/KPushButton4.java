package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QPixmap;

/**
 * Sequence control frame with a state button and a play/pause button.
 */
public class KPushButton4 extends KControlFrame {

	// determines which type of animation curve is used when saving a sequence
	public static final int ANIM_CURVE = Integer.getInteger("bje.cp.cf.seq.saving.curve", 0);
	
	// used for restoring the inactive state after the saved state
	private QTimer restoreTimer;
	 
	private QTimeLine saveTimer;
	/**
	 * Durations in milliseconds. Changes take effect on the next save or confirmation, because the
	 * timers read them only when they start.
	 */
	private int saveDelayTime = 3000;
	private int confDelayTime = 1000;
	
	protected KMultiStateButton leftButton;
	protected KToggleButton rightButton;

	public KPushButton4(int numCols, boolean iconAnimation) {
		this(numCols, iconAnimation, (byte) 1);
	}
	
	public KPushButton4(int numCols, boolean iconAnimation, byte touchButtons) {
		super(numCols, iconAnimation);
		
		addTouchButtons(touchButtons);
		
		setProgressFill(KSkinManager.getColor("ControlFrame", "Progress Color"));
		
		KMultipartImage imageSeq_state = KSkinManager.getImage("03", "032");
		setPauseIcon(imageSeq_state);
		// The play icon is copied from frame 1 of the pause image unless replaced later.
		setPlayIcon(new KMultipartImage(imageSeq_state.getFrame(1))); // default the play icon to the seq_state play icon
			
		KMultipartImage imageSeq = KSkinManager.getImage("03", "030");		
		setInactiveStateIcon(new KMultipartImage(imageSeq.getFrame(2)));
		QPixmap runningIcon = imageSeq.getFrame(0);
		// Falls back to a separate image when the combined image has no such frame.
		if (runningIcon == null) {
			KMultipartImage seqImageTmp = KSkinManager.getImage("03", "033");
			runningIcon = seqImageTmp.getFrame(0);
		}
		setRunningStateIcon(new KMultipartImage(runningIcon));
		QPixmap pausedIcon = imageSeq.getFrame(1);
		if (pausedIcon == null) {
			KMultipartImage seqImageTmp = KSkinManager.getImage("03", "031");
			pausedIcon = seqImageTmp.getFrame(0);
		}
		setPausedStateIcon(new KMultipartImage(pausedIcon));
		
		KMultipartImage imageSeq_conf = KSkinManager.getImage("03", "101");
		setSavedStateIcon(new KMultipartImage(imageSeq_conf.getFrame(1)));
		
		// set ready state
		setInactiveState();
	}

	public void setPlayIcon(KMultipartImage icon) {
		if (icon != null) {
			rightButton.setToggleIcon(icon);
		} else {
			rightButton.setToggleIcon((QPixmap) null);
			rightButton.setToggleDisabledIcon(null);
		}		
	}

	public void setPauseIcon(KMultipartImage icon) {
		rightButton.setIcon(icon);
	}

	public QPixmap getRightButtonIcon() {
		return KControlFrame.getButtonIcon(rightButton);
	}
	
	public void setInactiveStateIcon(KMultipartImage icon) {
		leftButton.setIcon(0, icon);
	}
	
	public void setRunningStateIcon(KMultipartImage icon) {
		leftButton.setIcon(1, icon);
	}

	public void setPausedStateIcon(KMultipartImage icon) {
		leftButton.setIcon(2, icon);
	}

	public void setSavedStateIcon(KMultipartImage image) {
		leftButton.setIcon(3, image);
	}
	
	public QPixmap getLeftButtonIcon() {
		return KControlFrame.getButtonIcon(leftButton);
	}
	
	public QRectF getLeftButtonBounds() {
		return leftButton.getBounds();
	}
	
	public QRectF getRightButtonBounds() {
		return rightButton.getBounds();
	}
	
	private void addTouchButtons(int touchButtons) {
		// set the function line colour
		setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Sequence"));
		
		// create the right button
		rightButton = new KToggleButton(null, null);
		rightButton.setManualMode(true);
		rightButton.addKActionListener(this);
		
		// create the left button
		if (iconAnimation) {
			leftButton = new KSequenceButton();
		} else {
			leftButton = new KMultiStateButton(4);
		}
		leftButton.addKActionListener(this);
		
		// set the headline text
		setHeadlineText("KPushButton4");
		
		// add the touch buttons
		int buttonWidth1;
		int buttonWidth2;
		KComponent[] buttons;
		// Button order: 1 puts the state button on the left; any other value mirrors the order.
		if (touchButtons == 1) {
			buttons = new KComponent[] {leftButton, rightButton};
		} else {
			buttons = new KComponent[] {rightButton, leftButton};
		}
		int totalWidth = 2;
		// Splits the width left after a 2 px divider; for an odd remainder the second button gets
		// the extra pixel (for example 201 gives 100 and 101).
		buttonWidth1 = (int) (getWidth() - totalWidth) / 2;
		buttonWidth2 =  (int) getWidth() - totalWidth - buttonWidth1;
		addTouchComponents(buttons, new int[] {buttonWidth1, buttonWidth2}, totalWidth);
	}

	public int getType() {
		return 3;
	}

	protected KAction mapActionEvent(int action, KAction event) {
		Object source = event.getSource();
		if (source == leftButton) {
			// The left button is a start/stop toggle: 3 while activated, otherwise 2.
			return new KAction(this,
					(isActivated() ? KAction.ACTION_OFF : KAction.ACTION_ON)								
					);
		} else if ((source == rightButton) && (action != 1)) {
			return new KAction(this,
					(rightButton.isToggled() ? KAction.ACTION_ON : KAction.ACTION_PUSH)
					);
		} else {
			return null;
		}
	}
	
	public void setInactiveState() {
		// call super
		super.setActivated(false);

		// set the left button state to inactive
		leftButton.setState(0);
		leftButton.setEnabled(true);

		// reset and disable the right button
		rightButton.setToggled(false);
		rightButton.setEnabled(false);
	}

	public void setSavingInactiveState() {
		// call super
		super.setActivated(false);

		// set the left button state to inactive
		leftButton.setState(0);
		leftButton.setEnabled(false);

		// reset and disable the right button
		rightButton.setToggled(false);
		rightButton.setEnabled(false);
	}
	
	public void setRunningState(boolean mayStop) {
		// call super
		super.setActivated(true);

		// set the left button state to running
		leftButton.setState(1);

		// set the right button state to running
		rightButton.setToggled(false);
		rightButton.setEnabled(mayStop);
	}

	public void setPausedState() {
		// call super
		super.setActivated(true);

		// set the left button state to paused
		leftButton.setState(2);
		
		// set the right button state to paused
		rightButton.setEnabled(true);
		rightButton.setToggled(true);
	}

	public void setSavingState() {
		// An active sequence is reset first so both buttons are in a known state before saving
		// starts.
		if (isActivated()) {
			setInactiveState();
		}
		
		// disable the left button and render it released
		leftButton.setEnabled(false);
		renderReleaseStyle(leftButton);
		
		// start animating the edit control surface showing progress bar from 0 to this.getWidth()
		startSavingAnimation();
	}

	private void startSavingAnimation() {
		// The timeline is created and wired once. Later saves restart it, so starting again during
		// a save begins the animation from zero.
		if (saveTimer == null) {
			saveTimer = new QTimeLine(saveDelayTime);
			saveTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIM_CURVE)));
			// One frame per pixel of width, so the frame value is the progress bar's right edge in
			// pixels.
			saveTimer.setFrameRange(0, (int) getWidth());
			saveTimer.frameChanged.connect(this, "animateSaving(int)");
			saveTimer.finished.connect(this, "setSavedState()");
		} else {
			saveTimer.stop();
			saveTimer.setDuration(saveDelayTime);
		}
		saveTimer.start();
	}
	
	void animateSaving(int progress) {
		// check if we actually need to process this animation frame
		if (this.progress != progress) {
			// update the progress
			int oldProgress = this.progress;
			this.progress = progress;
			// update the display
			if (progress > 0) {
				// determine the y/height
				int y = 0;
				if (getFunctionLineColor() != null) {
					y = getFunctionLineHeight();
				}
				double h = getHeight() - y;
				
				// determine the bounds
				QRectF r = new QRectF(oldProgress, y, progress, h);
				
				// update component (areas changed only)
				repaint(r);
				KUtils.refQObject(r);
			} else {
				// update whole component
				repaint();
			}
		}
	}

	/**
	 * Sets the left button to the saved state.
	 * <b>Note:</b> This method is called when the saving animation has finished. 
	 */
	void setSavedState() {
		// Resetting progress to 0 clears the bar with a full repaint.
		animateSaving(0);
		
		// switch state
		leftButton.setState(3);
		
		// restore the inactive state after the confirmation delay
		if (restoreTimer == null) {
			restoreTimer = new QTimer();
			restoreTimer.setSingleShot(true);
			// Single-shot timer: the saved icon shows for confDelayTime before the inactive state
			// returns. A new save stops a pending restore.
			restoreTimer.timeout.connect(this, "setInactiveState()");
		} else {
			restoreTimer.stop();
		}
		restoreTimer.setInterval(confDelayTime);
		restoreTimer.start();
	}
	
	
	// Release
	// --------------------------------------------------
	
	protected void release() {
		// release data
		if (saveTimer != null) {
			// Timers are stopped before disposal so no callback reaches a released frame.
			saveTimer.stop();
			saveTimer.dispose();
			saveTimer = null;
		}
		if (restoreTimer != null) {
			restoreTimer.stop();
			restoreTimer.dispose();
			restoreTimer = null;
		}
		
		// call super
		super.release();
	}
	
	
	// Getters/Setters
	// --------------------------------------------------
	
	public void setSaveDelayTime(int time) {
		this.saveDelayTime = time;
	}
	
	public void setConfDelayTime(int delayTime) {
		this.confDelayTime = delayTime;
	}
	
	public int getSaveDelayTime() {
		return saveDelayTime;
	}
	
	public int getConfDelayTime() {
		return confDelayTime;
	}
	
	
}
