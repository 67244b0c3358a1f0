package com.zennotec.cp.impl.gui.stimer.panels;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.trolltech.qt.gui.QPixmap;

/**
 * <p>Controls a given short timer.</p>
 *
 */
public class TimerControl extends KPanel {

	private static final String PLAY_STOP_IMAGE = "105";

	protected final static long UPDATE_TIME = 5 * 1000; // 5 seconds

	final ShortTimerService service;
	private QPixmap playIcon, stopIcon;
	final byte timerID;

	private KSpinButton remainingTime;
	KPushButton startButton;

	protected final KInsets TEXT_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);

	/**
	 * <p>Creates the control panel for the given short timer.</p>
	 * @param service the service that runs the timer
	 * @param timer the timer to display/control
	 */
	public TimerControl(final ShortTimerService service, ShortTimer timer) {
		this.service = service;
		this.timerID = timer.getTimerId();

		int currentY = 0;

		// Remaining time display label
		remainingTime = new KSpinButton((byte) 1);
		remainingTime.setMaxMinutes(100);
		remainingTime.setSeparatorChar((byte) 2);
		addRemainingTimeListener();

		KLabeledComponent label = new KLabeledComponent(remainingTime, timer.getName(), 1);
		add(label);

		// The label is added at the origin, so the button below is placed after its height plus
		// the shadow gap.
		currentY += label.getHeight() + GUIConstants.getShadowOffset();

		// Start/Stop button
		KMultipartImage multipartImage = KSkinManager.getImage("06", PLAY_STOP_IMAGE);
		playIcon = multipartImage.getFrame(0);
		stopIcon = multipartImage.getFrame(1);

		startButton = new KPushButton(playIcon, false, true);
		startButton.setSize(GUIConstants.getApplicationButtonSize());
		startButton.setPos(0, currentY);
		currentY += startButton.getHeight() + GUIConstants.getShadowOffset();
		addStartButtonListener();
		add(startButton);

		// Runs after the button exists, because setStarted sets the button's icon.
		updateTimer(timer);

		// Update the initial size
		this.setSize(startButton.getWidth() + GUIConstants.getShadowOffset(), currentY);
	}

	/**
	 * Drops the references to icons and child widgets before the base class releases the panel.
	 */
	protected void release() {
		this.playIcon = null;
		this.stopIcon = null;
		this.remainingTime = null;
		this.startButton = null;
		super.release();
	}

	public int getTimerID() {
		return timerID;
	}

	/**
	 * <p>Sets the display's internal state to the desired state, such that the
	 * play/stop button is set to the <b>stop</b> button if a timer is running,
	 * and to the <b>play</b> button if not.</p>
	 *
	 * @param isStarted <code>true</code> if the timer has started
	 */
	public void setStarted(boolean isStarted) {
		startButton.setIcon( isStarted ? stopIcon : playIcon );
	}

	/**
	 * <p>Sets the current time remaining for the timing action in milliseconds.</p>
	 * @param milliseconds the milliseconds remaining
	 */
	public void setTime(float milliseconds) {
		// Rounds to whole seconds, then splits them into minutes and leftover seconds, e.g. 125500
		// ms gives 126 s, 2 minutes and 6 s; 59600 ms shows as 1:00.
		int seconds = Math.round(milliseconds / 1000);
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		remainingTime.setRight(seconds);
		remainingTime.setLeft(minutes);
	}

	public void updateTimer(ShortTimer timer) {
		setStarted(timer.isStarted());
		setTime(timer.getRemainingTime());
	}

	private void addRemainingTimeListener() {
		((KActionPanel)remainingTime).addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction a) {
				timeChanged();
			}
			// A long press acts the same as a short press.
			public void releasedLong(KAction a) {
				this.releasedShort(a);
			}
		});
	}

	final void timeChanged() {
		// Rebuilds milliseconds from the displayed minutes and seconds, e.g. 2:30 gives 150000.
		long milliseconds = (remainingTime.getLeft() * 60 * 1000) +
				(remainingTime.getRight() * 1000);

		// Stop the timer
		service.stopTimer(timerID);

		// Set the new time
		service.setTimer(timerID, milliseconds);
	}

	private void addStartButtonListener() {
		((KActionComponent)startButton).addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction a) {
				// The current icon stands for the timer state, so a button showing the stop icon
				// means the timer is running and a press stops it; any other icon starts it.
				if (startButton.getIcon() == stopIcon) {
					service.stopTimer(timerID);
				} else {
					service.startTimer(timerID);
				}
			}
			// A long press toggles the timer just as a short press does.
			public void releasedLong(KAction a) {
				this.releasedShort(a);
			}
		});
	}

}
