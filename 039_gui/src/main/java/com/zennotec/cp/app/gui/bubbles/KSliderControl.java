package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KSliderControlUI;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;

/**
 * A dimmer with slider shown as a bubble ({@link KSliderControlUI}): the left part is the main
 * button with the state icon (switches on and off), the right part shows the state text. Tapping
 * the state text expands the bubble, which then shows the slider between the two parts; tapping
 * it again, pressing outside of the bubble or {@link KStepSwitchControl#COLLAPSE_TIMEOUT} ms
 * without use collapse it again.
 * <p>
 * Action types as in {@link KDimmerControl2}: 2/3 main button (on/off), 4 slider value changed.
 */
public class KSliderControl extends KDimmerControl2 implements KMouseListener {

	/*
	 * No field here has an initializer: createTouchButtons and getComponentUI run from the
	 * superclass constructors, before field initializers would run.
	 */
	private KSliderControlUI uiComp;
	private KPushButton stateTextButton;

	private ExpandHelper expandHelper;
	private boolean hasSizes;
	private boolean isExpanded;
	private boolean isExpandRequested;
	private int expandFrame;
	private QTimeLine expandTimer;
	private QTimer collapseTimer;
	private boolean initOnExpand;

	/**
	 * @param numCols the number of touch areas of the control frame the bubble stands for
	 * @param iconAnimation if the main button shows an animated light icon
	 */
	public KSliderControl(int numCols, boolean iconAnimation) {
		super(numCols, iconAnimation);
		// Created only after the superclass constructor, so nothing run from there may use
		// expandHelper.
		expandHelper = new ExpandHelper(this);

		// the bubble shows headline and state in its own parts
		headline.setVisible(false);
		stateDisplay.setVisible(false);
		slider.setVisible(false);
		setStateType(1);
	}

	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KSliderControlUI();
		}
		return uiComp;
	}

	protected void createTouchButtons() {
		super.createTouchButtons();

		stateTextButton = new KPushButton("");
		// Goes through getComponentUI, not uiComp, because uiComp is still null until
		// getComponentUI first runs.
		stateTextButton.setFont(((KSliderControlUI) getComponentUI()).FONT);
		stateTextButton.setForeground(KSkinManager.getColor("ControlFrame", "State Display Color"));
		stateTextButton.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
		stateTextButton.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
		// The control listens to the button itself; mapActionEvent tells it apart by the event
		// source.
		stateTextButton.addKActionListener(this);
	}

	/**
	 * Adds the main button, the slider and the state text; the painter lays them out.
	 */
	protected void addTouchButtons() {
		comps = new KComponent[] {button, stateTextButton};
		add(button);
		add(slider);
		add(stateTextButton);
		finishAddTouchCompoments();
	}

	/**
	 * Shows the state also on the state text part.
	 */
	public void setState(String text) {
		super.setState(text);
		// stateTextButton is null until createTouchButtons runs and again after release; a null
		// text shows as empty.
		if (stateTextButton != null) {
			stateTextButton.setText(text != null ? text : "");
		}
	}

	public KPushButton getStateIconButton() {
		return button;
	}

	public KPushButton getStateTextButton() {
		return stateTextButton;
	}

	public KSlider getSlider() {
		return slider;
	}

	/**
	 * Sets the sizes of the collapsed and the expanded bubble.
	 */
	public void setSizes(QSize normalSize, QSize expandedSize) {
		expandHelper.setSizes(normalSize, expandedSize);
		// setExpanded does nothing until this is called, so a bubble without sizes never expands.
		hasSizes = true;
	}

	/**
	 * @return the x the bubble had before it was moved left to expand within its parent, or a
	 *         negative value if it was not moved.
	 */
	public double getInitialX() {
		return expandHelper.getInitialX();
	}

	/**
	 * @return true while the bubble is expanded or expanding or collapsing.
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * @return the frame of the expand animation, from 0 (collapsed) to 100 (expanded).
	 */
	public int getExpandFrame() {
		return expandFrame;
	}

	protected KAction mapActionEvent(int kType, KAction event) {
		Object source = event.getSource();
		// Any action while expanded, slider moves included, restarts the collapse countdown.
		if (isExpandRequested) {
			startCollapseTimer();
		}
		if (source == stateTextButton) {
			// Only types 2 and 3 toggle. Every action of the state text returns here and never
			// reaches the superclass mapping.
			if (kType == 2 || kType == 3) {
				setExpanded(!isExpandRequested);
			}
			return null;
		}
		return super.mapActionEvent(kType, event);
	}

	void setExpanded(boolean expand) {
		// Requesting the state already requested is ignored, and so is every call before setSizes.
		if (isExpandRequested == expand || !hasSizes) {
			return;
		}
		isExpandRequested = expand;
		if (expand) {
			// a collapse still running keeps the widened bounds
			if (!isExpanded) {
				expandHelper.expandStarted();
			}
			// Stays true through the collapse animation; only animateExpandFinished clears it.
			isExpanded = true;
			// presses outside of the bubble collapse it
			if (!initOnExpand) {
				// Registered once, on the first expansion, and kept until release, so the control
				// must be in a scene by then. Presses while collapsed are ignored in mousePressed.
				initOnExpand = true;
				((KScene) scene()).addMouseListener(this);
			}
			startCollapseTimer();
			startExpandTimer(QTimeLine.Direction.Forward);
		} else {
			// The countdown stops because the bubble is already collapsing.
			if (collapseTimer != null) {
				collapseTimer.stop();
			}
			startExpandTimer(QTimeLine.Direction.Backward);
		}
	}

	private void startExpandTimer(QTimeLine.Direction direction) {
		if (expandTimer == null) {
			// Created on the first expansion and reused for both directions.
			expandTimer = new QTimeLine(KStepSwitchControl.EXPAND_DURATION);
			expandTimer.setFrameRange(KStepSwitchControl.EXPAND_FRAMES_START, KStepSwitchControl.EXPAND_FRAMES_END);
			expandTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(KStepSwitchControl.EXPAND_CURVE)));
			// Slots are connected by name, so renaming animateExpand or animateExpandFinished
			// breaks them without a compile error.
			expandTimer.frameChanged.connect(this, "animateExpand(int)");
			expandTimer.finished.connect(this, "animateExpandFinished()");
		}
		expandTimer.setDirection(direction);
		// a running animation only changes direction and goes on from its frame
		if (QTimeLine.State.NotRunning.equals(expandTimer.state())) {
			expandTimer.start();
		}
	}

	private void startCollapseTimer() {
		if (collapseTimer == null) {
			collapseTimer = new QTimer();
			// Fires once per countdown; each start begins the full COLLAPSE_TIMEOUT again.
			collapseTimer.setSingleShot(true);
			collapseTimer.setInterval(KStepSwitchControl.COLLAPSE_TIMEOUT);
			collapseTimer.timeout.connect(this, "collapse()");
		}
		collapseTimer.start();
	}

	// Qt slot
	void collapse() {
		// Runs on timeout. It does nothing if a collapse was already requested.
		setExpanded(false);
	}

	// Qt slot
	void animateExpand(int frame) {
		expandFrame = frame;
		repaint();
	}

	// Qt slot
	void animateExpandFinished() {
		// finished comes at both ends, but only a finished collapse resets anything; an expansion
		// that ends stays expanded.
		if (!isExpandRequested) {
			isExpanded = false;
			expandFrame = KStepSwitchControl.EXPAND_FRAMES_START;
			// The slider is hidden only after the shrink has ended.
			slider.setVisible(false);
			// Pairs with expandStarted: an expansion during a collapse skipped expandStarted, so
			// the bounds are restored exactly once.
			expandHelper.shrinkFinished();
		}
		repaint();
	}

	public final void mousePressed(KMouseEvent e) {
		// Presses inside the bubble are left to its own parts; the press point is compared in
		// scene coordinates.
		if (isExpandRequested && !sceneBoundingRect().contains(e.x, e.y)) {
			setExpanded(false);
		}
	}

	public final void mouseReleased(KMouseEvent e) {
	}

	protected void release() {
		// The listener exists only if the bubble ever expanded; without a scene there is nothing
		// to remove.
		if (initOnExpand && scene() != null) {
			((KScene) scene()).removeMouseListener(this);
		}
		if (expandTimer != null) {
			// Disposed timers no longer call the slots of a released control.
			expandTimer.dispose();
			expandTimer = null;
		}
		if (collapseTimer != null) {
			collapseTimer.dispose();
			collapseTimer = null;
		}
		stateTextButton = null;
		// From here on setSizes and getInitialX must not be called.
		expandHelper = null;
		// The scene may still deliver presses to this control; it must not try to collapse.
		isExpandRequested = false;
		super.release();
	}
}
