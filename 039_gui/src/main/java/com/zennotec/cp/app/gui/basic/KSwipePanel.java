package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel with horizontal swipe gesture pages effect.
 * 
 * <p>
 * It emulates the behaviour of books pages turn with the mouse. When the panel
 * is dragged, if the drag's length is greater than a factor (threshold) then
 * the drag triggers a "page turn". The item shown when "page turn"
 * animation is ended it is considered the current index. A listener can be
 * added to listen to this change and to obtain the current index.
 * </p>
 * 
 * 
 * <p>
 * It can provide a swipe navigation panel that shows the pages and the current
 * page. This panel can be added anywhere in the scene.
 * </p>
 *
 */
public class KSwipePanel extends KScrollPanel {
    /**
     * A drag must cover more than this fraction of the panel width past the current page to turn
     * it; with the default 0.25 and a 400 wide panel that is 100 pixels.
     */
    private static final double SWIPE_PAGE_FACTOR = Double.parseDouble(
    		System.getProperty("bje.cp.scroll.swipe.factor", "0.25") );
    /**
     * Curve id handed to KUtils.getQEasingCurve; the default duration is 400 milliseconds.
     */
    private static final int SWIPE_ANIMATION_CURVE = Integer.getInteger("bje.cp.scroll.swipe.curve", 2 );
    private static final int SWIPE_DURATION = Integer.getInteger("bje.cp.scroll.swipe.duration", 400);

	private KSwipeNavigation swipeNavigation;
	private final QTimeLine swipeAnim = new QTimeLine();
	private double swipePagePosition;
	private int swipePageIndex;
	private boolean swipePageUpdate;
	private int dragDirection;
	private boolean swipe;
	private List changeListeners;
	private boolean hasMove;

	static class KSwipeInnerPanel extends KScrollInnerPanel {
		KSwipePanel swipePanel;
		boolean hasAccessLevel;

		public KSwipeInnerPanel(int scrollDirection, KSwipePanel swipePanel) {
			super(scrollDirection);
			this.swipePanel = swipePanel;
		}

		@Override
		public void mousePressEvent(QGraphicsSceneMouseEvent event) {
			try {
				// The access level is cached on press so later move events are ignored for a press
				// that lacked access.
				hasAccessLevel = swipePanel.hasAccessLevel();

				// Access Control
				if (!hasAccessLevel) {
					AccessControl.checkAccess(swipePanel.getAccessLevel(),
							new AccessControlRunnable() {
								public void safeRun() {
									hasAccessLevel = swipePanel.hasAccessLevel();
								}

								public void noAccess() {
									hasAccessLevel = false;
								}
							});
					// A press without access is never passed on, even when the check grants access
					// afterwards, so that press does not drag.
					return;
				}
				// Handle the press ONLY IF the component has access
				super.mousePressEvent(event);

				KUtils.refQObject(event);
			} catch (Throwable ex) {
				Logger.error("Exception in mousePressEvent: " + this, ex);
				if(KUtils.isDebugOn())
					ex.printStackTrace();
			}
		}

		public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
			try {
				if(hasAccessLevel) {
					super.mouseMoveEvent(event);

					KUtils.refQObject(event);
				}
			} catch (Throwable ex) {
				Logger.error("Exception in mouseMoveEvent: " + this, ex);
				if(KUtils.isDebugOn())
					ex.printStackTrace();
			}
		}

		protected void release() {
			// Dropping the back reference before the parent release keeps the inner panel from
			// holding the swipe panel.
			swipePanel = null;
			super.release();
		}
	}

	/**
	 * Creates a swipe panel with the default configuration.
	 */
	public KSwipePanel() {
		this(true);
	}

	/**
	 * Creates a swipe panel with the given configuration.
	 * 
	 * @param hideRoundedShadowOnScroll to set if the rounded shadow will be
	 *            hidden when scrolling.
	 */
	public KSwipePanel(boolean hideRoundedShadowOnScroll) {
		// Single-direction scroller; fixed panel size keeps every page one panel width wide, which
		// the page position arithmetic relies on.
		super(1, false, hideRoundedShadowOnScroll);
		swipeAnim.setDuration( SWIPE_DURATION );
		swipeAnim.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(SWIPE_ANIMATION_CURVE)));

		// Animation frames drive the scroller X position directly, and the end snaps to the exact
		// page position.
		swipeAnim.frameChanged.connect(this, "swipeAnimation(int)");
		swipeAnim.finished.connect(this, "swipeEnd()");
		getScroller().setFixedPanelSize(true);
	}

	protected KScrollInnerPanel createKScrollInnerPanel(int orientation) {
		return new KSwipeInnerPanel(orientation, this);
	}

	/**
	 * Return true if the panel is accessible by the user according to current
	 * access level
	 * 
	 * @return true if component has access, false otherwise
	 * @see KComponent#getAccessLevel()
	 * @see AccessControl#getCurrentLevel()
	 */
	public boolean hasAccessLevel() {
		return AccessControl.getCurrentLevel() >= getAccessLevel();
	}

	/**
	 * This method can be used to get the swipe navigation for this panel. The
	 * navigation is created on the first call and shows the pages of this
	 * panel and the current page.
	 * 
	 * <p>
	 * If <code>parent</code> is not null, the swipe navigation will be
	 * attached to the parent component. Otherwise the swipe navigation will be
	 * added as direct child of the main scene.
	 * 
	 * @param parent The parent component.
	 * @return The swipe navigation panel.
	 */
	public KSwipeNavigation getSwipeNavigation(KComponent parent) {
		// Created once; later calls ignore parent and return the first navigation.
		if (swipeNavigation == null) {
			swipeNavigation = new KSwipeNavigation(this);
			if (parent == null)
				KUtils.getScene().addItem(swipeNavigation);
			else
				swipeNavigation.setParentItemCP(parent);
			swipeNavigation.updateCurrentPage(swipePageIndex);
			swipeNavigation.setSize(swipeNavigation.getPagesCount());
		}
		return swipeNavigation;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Note: This panel works best if components are added with the same width.
	 * If a component width is greater than the panel width, then the component
	 * is resized to match the panel width.
	 */
	public void add(KComponent item, int index) {
		KInsets insets = getCellInsets();
		// Items wider than the panel minus cell insets are narrowed so each page fits one panel
		// width; with null insets no resizing happens.
		if (insets != null && item.getWidth() + insets.left + insets.right > boundingRect.width())
			item.setWidth(boundingRect.width() - insets.left - insets.right);
		super.add(item, index);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Note: This panel works best if components are added with the same width.
	 * If a component width is greater than the panel width, then the component
	 * is resized to match the panel width.
	 */
	public void add(KComponent item) {
		KInsets insets = getCellInsets();
		if (insets != null && item.getWidth() + insets.left + insets.right > boundingRect.width())
			item.setWidth(boundingRect.width() - insets.left - insets.right);
		super.add(item);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Note: This panel works best if components are added with the same width.
	 * If a component width is greater than the panel width, then the component
	 * is resized to match the panel width.
	 */
	public void add(KScrollableComponent[] items) {
		KInsets insets = getCellInsets();
		int left = insets == null ? 0 : insets.left;
		int right = insets == null ? 0 : insets.right;
		for (int i = 0; i < items.length; i++) {
			// Insets of zero are substituted for null, but resizing still only happens when insets
			// exist.
			if (insets != null && ((KComponent) items[i]).getWidth() + left + right > boundingRect.width())
				((KComponent) items[i]).setWidth(boundingRect.width() - left - right);
		}
		super.add(items);
	}

	/**
	 * Bulk add the specified components to this swipe panel, and set the first
	 * component in the list as the current component.
	 * 
	 * @param items the components to be added.
	 */
	public void setComponents(KScrollableComponent[] items) {
		removeAll();
		add(items);
		// Always fires nothing and forces page 0 even if it was already current.
		updateCurrentPage(0, false);
	}

	/**
	 * Set the current page index to the given value. If the panel state
	 * changes as a result of this method call, a change event is fired.
	 * 
	 * @param pageIndex The new page value.
	 * @throws IllegalArgumentException if the page index is not valid.
	 * @see #addKChangeListener(KChangeListener)
	 */
	public void setCurrentPage(int pageIndex) {
		setCurrentPage(pageIndex, true);
	}

	/**
	 * Set the current page index to the given value. The given
	 * parameter <code>fire</code> determines if a change event is fired when
	 * the panel state changes as a result of this method call.
	 * 
	 * @param pageIndex The new page value.
	 * @param fire true to fire events, false otherwise.
	 * @throws IllegalArgumentException if the page index is not valid.
	 * @see #addKChangeListener(KChangeListener)
	 */
	public void setCurrentPage(int pageIndex, boolean fire) {
		// An empty panel rejects every index.
		if (pageIndex < 0 || pageIndex >= getChildrenCount())
			throw new IllegalArgumentException("Invalid page index.");
		// Setting the current page again is a no-op, so no event fires.
		if (swipePageIndex != pageIndex)
			updateCurrentPage(pageIndex, fire);
	}

	/**
	 * This method moves the scroller to the specified page index without
	 * animation.
	 * 
	 * @param pageIndex The new page value.
	 * @param fire true to fire events, false otherwise.
	 */
	private void updateCurrentPage(int pageIndex, boolean fire) {
		swipePageUpdate = true;
		swipePageIndex = pageIndex;
		// Pages sit at negative X offsets: page 2 of a 400 wide panel is at -800.
		swipePagePosition = -(boundingRect.width()) * swipePageIndex;
		swipeEnd(fire);
	}

	/**
	 * @return The current panel index.
	 */
	public int getCurrentPage() {
		return swipePageIndex;
	}

	private void swipeStart(double scrollPosition) {
		swipePagePosition = -(boundingRect.width()) * swipePageIndex;
		// Frame values are ints, so fractional positions are truncated for the animation; swipeEnd
		// then sets the exact position.
		swipeAnim.setFrameRange((int) scrollPosition, (int) swipePagePosition);
		swipeAnim.start();
	}

	void swipeAnimation(int value) {
		getScroller().setPositionX(value);
	}

	void swipeEnd() {
		swipeEnd(true);
	}

	void swipeEnd(boolean fire) {
		getScroller().setPositionX(swipePagePosition);
		showRoundedShadow(swipePagePosition);
		if(swipeNavigation != null)
			swipeNavigation.updateCurrentPage(swipePageIndex);
		// Listeners fire only once per page change, and only when a change was flagged.
		if (swipePageUpdate) {
			swipePageUpdate = false;
			if(fire)
				fireKChangeListeners();
		}
	}

	private boolean processSwipe(double position) {
		// Compares the scroll offset measured in pages with the current index: at page 1 of a 400
		// panel, position -260 gives 0.65, and 1 - 0.65 = 0.35 > 0.25 swipes back.
		double scrollFactor = Math.abs(position) / boundingRect.width();
		// A zero drag direction leaves the previous swipe value unchanged.
		dragDirection = getScrollHandler().getDragDirection();
		if (dragDirection > 0)
			swipe = swipePageIndex - scrollFactor > SWIPE_PAGE_FACTOR;
		else if (dragDirection < 0)
			swipe = scrollFactor - swipePageIndex > SWIPE_PAGE_FACTOR;
		return swipe;
	}

	protected boolean scrollMove(double scrollPosition, boolean smooth) {
		hideRoundedShadow(scrollPosition, smooth);
		// do not process any swipe page while under kinetic scrolling
		if (smooth) {
			swipeAnim.stop();
			return true;
		}
		hasMove = true;
		// Returning false once a swipe threshold is passed.
		return !processSwipe(scrollPosition);
	}

	protected void scrollRelease(double scrollPosition) {
		boolean animating = swipeAnim.state() == QTimeLine.State.Running;
		swipeAnim.stop();
		// A press and release with no move during a page turn completes that turn at once.
		if (!hasMove && animating) {
			swipeEnd();
			return;
		}
		// Clears any pending change so a stopped animation fires nothing.
		swipePageUpdate = false;
		// A press and release with no move does not re-snap the page.
		if (!hasMove)
			return;
		hasMove = false;
		boolean swipeStart = false;
		if (swipe) {
			if (dragDirection > 0) {
				// At the first or last page the index stays put and no animation starts.
				if (swipePageIndex > 0) {
					swipePageIndex--;
					swipePageUpdate = true;
					swipeStart(scrollPosition);
					swipeStart = true;
				}
			} else if (dragDirection < 0) {
				if (swipePageIndex < getChildrenCount() - 1) {
					swipePageIndex++;
					swipePageUpdate = true;
					swipeStart(scrollPosition);
					swipeStart = true;
				}
			}
		} else {
			// if the viewport is smaller than the actual width it means we have
			// a gap and need to keep scrolling
			double deltaX = -scrollPosition + getWidth();
			if (scrollPosition < 0 && deltaX < getScroller().getWidth()) {
				swipeStart(scrollPosition);
				swipeStart = true;
			}
		}
		// without animation the shadow is restored here
		if (!swipeStart)
			showRoundedShadow(scrollPosition);
	}

	/**
	 * Recomputes the swipe decision at the final kinetic position before release snaps or turns
	 * the page.
	 */
	protected void scrollKineticStop(double scrollPosition) {
		showRoundedShadow(scrollPosition);
		processSwipe(scrollPosition);
		scrollRelease(scrollPosition);
	}

	private void showRoundedShadow(double scrollPosition) {
		scrollStopped();
	}

	private void hideRoundedShadow(double scrollPosition, boolean smooth) {
		super.scrollMove(scrollPosition, smooth);
	}

	/**
	 * Add a change listener to this panel. The change listener is fired when
	 * the current page changes.
	 * 
	 * @param listener The change listener.
	 * @see KChangeListener
	 * @see KChangeEvent
	 */
	public void addKChangeListener(KChangeListener listener) {
		// Lazily created; duplicates are ignored and null entries are skipped when firing.
		if (changeListeners == null)
			changeListeners = new ArrayList(3);
		if (!changeListeners.contains(listener))
			changeListeners.add(listener);
	}

	/**
	 * Remove the given change listener from this panel.
	 * 
	 * @param listener The change listener.
	 * @see KChangeListener
	 */
	public void removeKChangeListener(KChangeListener listener) {
		if (changeListeners != null)
			changeListeners.remove(listener);
	}

	private void fireKChangeListeners() {
		if (changeListeners == null)
			return;
		// Iterating by index means a listener added during the event is also notified.
		KChangeEvent ce = new KChangeEvent(this, -1, -1, swipePageIndex);
		KChangeListener l;
		for (int i = 0; i < changeListeners.size(); i++) {
			l = (KChangeListener) changeListeners.get(i);
			if (l != null)
				l.stateChanged(ce);
		}
	}

	protected void release() {
		if (changeListeners != null) {
			changeListeners.clear();
			changeListeners = null;
		}
		super.release();
	}

}
