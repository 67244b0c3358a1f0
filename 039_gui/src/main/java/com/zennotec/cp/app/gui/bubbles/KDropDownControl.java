/*
 * Implements an expandable bubble with a header, a scrollable list as content and a footer, opened
 * and closed by one animated QTimeLine. Each press is sorted by validatePressEvent into header,
 * left-header, footer or content hits; the KActionListener callbacks then reach performAction,
 * which handles content and header presses or toggles expansion. setExpandedInternal runs the
 * timeline forward or backward, animateExpand lays out the panels on each frame and lifts the
 * bubble if it would pass the parent's bottom, and animateExpandFinished settles the final state.
 * A single-shot timer collapses the bubble after inactivity; presses stop it and releases restart
 * it, including those on the list and its items. The header, footer and content bounds must be set
 * before the first expand frame, and setContentBounds creates the list.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KDropDownControlUI;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public abstract class KDropDownControl extends KSceneControl implements
		KActionListener, KMouseListener {

	/**
	 * Created lazily by getComponentUI; setText and the expand methods read their sizes and font
	 * metrics from it, so it must exist before they run.
	 */
	KDropDownControlUI uiComp;

	/**
	 * Set true as soon as an expansion starts, but set false only when the collapse animation
	 * finishes (or on release), so it still reads true while collapsing.
	 */
	private boolean isExpanded;
	private QTimeLine expandTimer;
	/**
	 * Current content height in pixels, from 0 up to CONTENT_HEIGHT, recomputed on every animation
	 * frame.
	 */
	private int expandHeight;
	/** the Y position when expanding, used to position the bubble */
	private double itemPositionY;
	/** the initial Y postion as set by setBounds() */
	private double itemPositionYOriginal;
	/**
	 * -1 means that no item is selected.
	 */
	private int selectedItemIndex = -1;
	/**
	 * Cached on first use and not refreshed afterwards unless setParentSize replaces it.
	 */
	private QSizeF parentSize;
	private QRectF textBounds;
	QRectF headerBounds;
	QRectF headerLeftBounds;
	private QRectF footerBounds;
	private QRectF contentBounds;
	/**
	 * These press flags are recomputed on each press and read later by performAction, when the
	 * rising-edge or release callback arrives.
	 */
	private boolean isHeaderPress;
	private boolean isLeftHeaderPress;
	private boolean isFooterPress;
	private boolean isContentPress;
	QPointF pressPos;
	private String text;
	private String elidedText;
	KScrollPanel list;
	private QTimer activatedTimer;
	/**
	 * Makes sure this control registers as a scene mouse listener only once, on its first
	 * expansion.
	 */
	private boolean initOnExpand;

	public KDropDownControl() {
		setAutoRepaint(false);
		setKActionListener(this);
	}

	/**
	 * The one timeline serves both directions: frames 0 to 100 are passed to animateExpand as the
	 * percentage expanded, and its end calls animateExpandFinished.
	 */
	private QTimeLine getExpandTimer() {
		if (expandTimer == null) {
			expandTimer = new QTimeLine(KStepSwitchControl.EXPAND_DURATION);
			expandTimer.setFrameRange(0, 100);
			expandTimer.setEasingCurve(new QEasingCurve(KUtils
					.getQEasingCurve(KStepSwitchControl.EXPAND_CURVE)));

			expandTimer.frameChanged.connect(this,
					"animateExpand(int)");
			expandTimer.finished.connect(this,
					"animateExpandFinished()");
		}
		return expandTimer;
	}

	/**
	 * Auto-collapse timeout in milliseconds; subclasses can override it.
	 */
	protected int getActivatedTimerInterval() {
		return KStepSwitchControl.ACTIVE_TIMEOUT;
	}

	/**
	 * subclass must use this if they wish to auto-hide the expanded bubble from
	 * the scene
	 */
	void startActivatedTimer() {
		// Created once as single-shot, so each start restarts the countdown instead of adding
		// another timeout.
		if (activatedTimer == null) {
			activatedTimer = new QTimer();
			activatedTimer.setSingleShot(true);
			// setCollapsed acts only while expanded, so a timeout after a manual collapse does
			// nothing.
			activatedTimer.timeout.connect(this, "setCollapsed()");
		}
		activatedTimer.start(getActivatedTimerInterval());
	}

	void stopActivatedTimer() {
		if (activatedTimer != null)
			activatedTimer.stop();
	}

	public void risingEdge(KAction action) {
		performAction(false);
	}

	public void longPress(KAction action) {
	}

	public void releasedShort(KAction action) {
		performAction(true);
	}

	public void releasedLong(KAction action) {
		performAction(true);
	}

	/**
	 * Scene-wide press: while expanded, a press outside this control's scene rectangle collapses
	 * it.
	 */
	public final void mousePressed(KMouseEvent event) {
		if (isExpanded)
			if (!sceneBoundingRect().contains(event.x, event.y))
				performExpand();
	}

	public final void mouseReleased(KMouseEvent event) {
	}

	/**
	 * released is false for risingEdge and true for the release callbacks; in rising-edge mode
	 * only risingEdge acts, otherwise only the releases do. Content hits take precedence over
	 * header hits, and footer or other presses toggle expansion.
	 */
	void performAction(boolean released) {
		// check if we are allowed to activate on rising / falling edge
		if (isActivateOnRisingEdge() == released)
			return;

		if (isContentPress)
			performContentPress(pressPos);
		else if (isHeaderPress)
			performHeaderPress(pressPos, isLeftHeaderPress);
		else
			performExpand();
	}

	/**
	 * The left header part fires released-short listeners with 3 when active and 2 otherwise; the
	 * rest of the header can only expand, never collapse.
	 */
	protected void performHeaderPress(QPointF pressedAt, boolean left) {
		if (left) {
			fireReleasedShortListeners(isActiveState() ? 3 : 2);
			repaint(headerBounds);
		} else if (!isExpanded)
			performExpand();
	}

	/**
	 * Hook for subclasses; the base class ignores content presses.
	 */
	protected void performContentPress(QPointF pressedAt) {
	}

	public String getElidedText() {
		return elidedText;
	}

	public String getText() {
		return text;
	}

	/**
	 * Null or unchanged text is ignored. The text is elided to HEADER_TEXT_WIDTH, dropping its
	 * start in right-to-left layouts and its end otherwise.
	 */
	public void setText(String text) {
		if (text != null && !text.equals(this.text)) {
			this.text = text;
			elidedText = uiComp.fontMetrix.elidedText(text,
					isRTL() ? Qt.TextElideMode.ElideLeft
							: Qt.TextElideMode.ElideRight,
					uiComp.HEADER_TEXT_WIDTH);
			repaint(headerBounds);
		}
	}

	/**
	 * With no parent item the screen size serves as the limit for the overflow check in
	 * animateExpand.
	 */
	public QSizeF getParentSize() {
		if (parentSize == null) {
			QGraphicsItemInterface parent = parentItemCP();
			parentSize = parent == null ? KUtils.getScreenSizeF() : parent
					.boundingRect().size();
		}
		return parentSize;
	}

	public void setParentSize(QSizeF parentSize) {
		this.parentSize = parentSize;
	}

	/**
	 * Stores the resulting y as the resting position that animateExpandFinished restores after a
	 * collapse.
	 */
	public void setBounds(double x, double y, double width, double height) {
		super.setBounds(x, y, width, height);
		itemPositionYOriginal = pos().y();
	}

	void setCollapsed() {
		if (isExpanded) {
			performExpand();
		}
	}

	void performExpand() {
		if (isExpanded) {
			setExpandedInternal(false);
		} else {
			// remember the current position, the expand animation uses it to
			// check where the bubble would end up on screen
			itemPositionY = pos().y();
			setExpandedInternal(true);
		}
	}

	public int getExpandHeight() {
		return expandHeight;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean expanded) {
		if (isExpanded != expanded)
			performExpand();
	}

	/**
	 * If the timeline is already running, only its direction changes, so a toggle during an
	 * animation reverses it in place and does not restart the auto-collapse timer. Expanding
	 * enlarges the bounding rect at once; collapsing shrinks it only when the animation ends, so
	 * the shrinking content keeps fitting.
	 */
	void setExpandedInternal(boolean expanded) {
		if (isExpanded == expanded)
			return;

		QTimeLine timer = getExpandTimer();
		boolean doAnimation = QTimeLine.State.NotRunning
				.equals(timer.state());
		if (expanded) {
			isExpanded = true;
			boundingRect.setHeight(uiComp.BOUNDS_HEIGHT_EXPANDED);
			// force a bounding rect change on the GraphicsScene by setting the
			// width to make sure we get a repaint after changing the height
			boundingRect.setWidth(uiComp.BOUNDS_WIDTH + 1);
			timer.setDirection(QTimeLine.Direction.Forward);
			// The scene must be a KScene; the registration lets mousePressed collapse on presses
			// outside this control.
			if (!initOnExpand) {
				initOnExpand = true;
				((KScene) scene()).addMouseListener(this);
			}
		} else {
			if (activatedTimer != null)
				activatedTimer.stop();
			timer.setDirection(QTimeLine.Direction.Backward);
		}
		if (doAnimation) {
			timer.start();

			if (expanded)
				startActivatedTimer();
		}
	}

	/**
	 * Example: percent 50 with CONTENT_HEIGHT 200 gives expandHeight 100. If itemPositionY is 400,
	 * the total height is 300 and the parent is 600 high, then bottomYPos is 700 and the overlap
	 * is -100, so y becomes 300.
	 */
	void animateExpand(int percent) {
		double factor = percent / 100d;

		// adapt list height
		expandHeight = (int) (uiComp.CONTENT_HEIGHT * factor);

		// set y positions for our panels
		headerBounds.moveTop(uiComp.BORDER_SIZE);
		contentBounds.setHeight(expandHeight);
		footerBounds.moveTop((uiComp.BORDER_SIZE + uiComp.HEADER_HEIGHT)
				+ expandHeight);

		// if the bubble would reach beyond the parent's bottom, we move it
		// upwards to always appear completely
		double bottomYPos = itemPositionY
				+ ((uiComp.BORDER_SIZE + uiComp.HEADER_HEIGHT)
						+ expandHeight + uiComp.BORDER_SIZE + uiComp.FOOTER_HEIGHT);
		double bottomYOverlap = getParentSize().height() - bottomYPos;
		double animPositionY = bottomYOverlap > 0 ? itemPositionY
				: itemPositionY + bottomYOverlap;

		// trigger scene change and repainting
		QRectF scene;
		// Collapsing shrinks the area, so the scene rect is taken before moving; expanding grows
		// it, so it is taken after moving.
		if (QTimeLine.Direction.Backward.equals(getExpandTimer().direction())) {
			scene = sceneBoundingRect();
			setY(animPositionY);
		} else {
			setY(animPositionY);
			scene = sceneBoundingRect();
		}

		// repaint the larger of both areas
		repaintRect(scene, true);
		KUtils.refQObject(scene);

		// show the list on demand
		if (!list.isVisible())
			list.setVisible(true);
		// The list height never drops below 1 pixel, even at frame 0.
		list.setHeight(getExpandHeight() == 0 ? 1 : getExpandHeight());
	}

	/**
	 * Collapse end: closed height, the original width (removing the +1) and the original y. Expand
	 * end: the selection is reapplied with isExpanded true, so changeSelection gets animate true.
	 */
	void animateExpandFinished() {
		if (QTimeLine.Direction.Backward.equals(getExpandTimer().direction())) {
			isExpanded = false;
			boundingRect.setHeight(uiComp.BOUNDS_HEIGHT_CLOSED);
			boundingRect.setWidth(uiComp.BOUNDS_WIDTH);
			setY(itemPositionYOriginal);// restore original y position..
		} else {
			isExpanded = true;
			if (selectedItemIndex >= 0) {
				setSelectedItem(selectedItemIndex, false);
			}
		}
		// Needed because the bounding rect was just changed directly.
		prepareGeometryChange();
		repaint();

		// hides the list on collapse
		if (!isExpanded())
			list.setVisible(false);
	}

	public boolean isExpanding() {
		return expandTimer != null
				&& QTimeLine.State.Running.equals(expandTimer.state());
	}

	public KComponentUI getComponentUI() {
		if (uiComp == null)
			uiComp = new KDropDownControlUI();
		return uiComp;
	}

	protected void release() {
		if (expandTimer != null) {
			expandTimer.dispose();
			expandTimer = null;
		}
		if (activatedTimer != null) {
			activatedTimer.dispose();
			activatedTimer = null;
		}
		list = null;
		// The scene may still deliver presses to this control; it must not try to collapse.
		isExpanded = false;
		super.release();
	}

	public void setTextBounds(QRectF bounds) {
		textBounds = bounds;
	}

	public QRectF getTextBounds() {
		return textBounds;
	}

	public void setHeaderBounds(QRectF bounds) {
		headerBounds = bounds;
	}

	public void setFooterBounds(QRectF bounds) {
		footerBounds = bounds;
	}

	public void setContentBounds(QRectF bounds) {
		contentBounds = bounds;
		// Only the first call creates the list; later calls change contentBounds but not the
		// list's bounds. The list gets a clone, so animateExpand resizing contentBounds does not
		// resize the list's own rect.
		if (list == null) {
			list = new KDropDownList(this);
			list.setBounds(bounds.clone());
			list.setVisible(false);
			add(list);
		}
	}

	public QRectF getHeaderBounds() {
		return headerBounds;
	}

	public void setHeaderLeftBounds(QRectF headerLeftBounds) {
		this.headerLeftBounds = headerLeftBounds;
	}

	public QRectF getHeaderLeftBounds() {
		return headerLeftBounds;
	}

	public QRectF getFooterBounds() {
		return footerBounds;
	}

	public QRectF getContentBounds() {
		return contentBounds;
	}

	public int getSelectedItem() {
		return selectedItemIndex;
	}

	protected abstract void changeSelection(int oldIndex, int newIndex,
			boolean animate);

	public void setSelectedItem(int index) {
		setSelectedItem(index, false);
	}

	/**
	 * Only programmatic changes made while expanded are animated; user clicks never are.
	 */
	protected void setSelectedItem(int index, boolean userChange) {
		int oldIndex = selectedItemIndex;
		selectedItemIndex = index;
		changeSelection(oldIndex, index, !userChange && isExpanded);
	}

	/**
	 * Keeps the index on the same item: with item 3 selected, removing 1 makes it 2, and removing
	 * the selected item clears it to -1.
	 */
	public void remove(int index) {
		if (index == selectedItemIndex)
			selectedItemIndex = -1;
		else if (index < selectedItemIndex)
			selectedItemIndex--;
		list.remove(index);
	}

	public void removeAll() {
		selectedItemIndex = -1;
		list.removeAll();
	}

	/**
	 * Expects the list's children to be KLabels; returns null when there is no child at that
	 * index.
	 */
	public String get(int index) {
		KLabel label = (KLabel) list.getChild(index);
		return label == null ? null : label.getText();
	}

	/**
	 * The left header counts only inside the header. Returning false makes mousePressEvent ignore
	 * the press.
	 */
	protected boolean validatePressEvent(QPointF pos) {
		double x = pos.x(), y = pos.y();
		isHeaderPress = headerBounds.contains(x, y);
		isLeftHeaderPress = isHeaderPress ? headerLeftBounds.contains(x, y)
				: false;
		isFooterPress = footerBounds.contains(x, y);
		isContentPress = contentBounds.contains(x, y);
		return isHeaderPress || isFooterPress || isContentPress;
	}

	protected boolean validateReleaseEvent(QPointF pos) {
		return true;
	}

	/**
	 * Stopping the auto-collapse timer keeps it from firing during the interaction; pressPos is
	 * kept for the later action callback.
	 */
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			stopActivatedTimer();

			// listeners will be triggered by super class
			pressPos = event.pos();
			if (validatePressEvent(pressPos))
				super.mousePressEvent(event);
			else {
				// not a valid press event for us, mark it invalid
				event.ignore();
				setFocused(true);
			}
			KUtils.refQObject(pressPos);
			KUtils.refQObject(event);
		} catch (Throwable t) {
			// Exceptions are logged and swallowed so they do not escape the Qt event dispatch.
			Logger.error("Exception in mousePressEvent: " + this, t);
			if (KUtils.isDebugOn())
				t.printStackTrace();
		}
	}

	/**
	 * Each release restarts the auto-collapse countdown; validateReleaseEvent accepts every
	 * release unless a subclass overrides it.
	 */
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			startActivatedTimer();

			// listeners will be triggered by super class
			if (validateReleaseEvent(pressPos))
				super.mouseReleaseEvent(event);
			KUtils.refQObject(event);
		} catch (Throwable t) {
			Logger.error("Exception in mouseReleaseEvent: " + this, t);
			if (KUtils.isDebugOn())
				t.printStackTrace();
		}
	}

	/**
	 * Scroll panel that hosts the items; it pauses the owner's auto-collapse timer while pressed
	 * and restarts it on release.
	 */
	static class KDropDownList extends KScrollPanel implements Clickable {

		private KDropDownControl control;

		public KDropDownList(KDropDownControl control) {
			super(2, true);
			this.control = control;
		}

		public void mousePressEvent(QGraphicsSceneMouseEvent event) {
			try {
				super.mousePressEvent(event);

				// stop the auto-collapse timer while the list is pressed
				control.stopActivatedTimer();
				KUtils.refQObject(event);
			} catch (Throwable t) {
				Logger.error("Exception in mousePressEvent: " + this, t);
				if (KUtils.isDebugOn())
					t.printStackTrace();
			}
		}

		public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
			try {
				control.startActivatedTimer();
				super.mouseReleaseEvent(event);
				KUtils.refQObject(event);
			} catch (Throwable t) {
				Logger.error("Exception in mouseReleaseEvent: " + this, t);
				if (KUtils.isDebugOn())
					t.printStackTrace();
			}
		}

		@Override
		protected void release() {
			control = null;
			super.release();
		}

		/**
		 * Every hit asks for a tick.
		 */
		public boolean playTickAt(int hitIndex, int scrollValue) {
			return true;
		}
	}
}
