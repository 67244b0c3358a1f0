/*
 * Draws a vertical scroll indicator over a scroll panel and fades it in and out. showIt takes the
 * container and inner content heights, caches the bar size, its move range and the overflow, and
 * then starts a fade-in. moveIt reuses those cached values to reposition the bar, and each move
 * restarts a single-shot hide timer. When that timer fires, the bar fades out, and the end of the
 * fade hides the bar and its two edge shadows. While ENABLE_DRAG is false, presses are ignored, so
 * drags never reach the scroller through this bar.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KScrollPanelUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsRectItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPen;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

/**
 * Scroll bar component shows that scrolling is enabled.
 */
class KListScrollBar extends KComponent {

	/**
	 * Duration and timeout come from system properties and default to 400 ms and 1000 ms; 20
	 * frames give opacity steps of 1/20.
	 */
	private static final int OPACITY_ANIM_DURATION = Integer.getInteger(
			"bje.cp.scrollbar.anim.duration", 400),
			OPACITY_ANIM_FRAMES = 20,
			OPACITY_HIDE_TIMEOUT = Integer.getInteger(
					"bje.cp.scrollbar.timeout", 1000);

	private boolean ENABLE_DRAG = false;

	private final KScrollPanel scrollPanel;
	private final KScrollPanelUI scrollPanelUI;

	private QTimeLine opacityAnim;
	private QTimer hideTimer;

	/**
	 * These values are filled by showIt and reused by moveIt and convertMouseEvent. innerOverflow
	 * is how far the inner content is taller than the container.
	 */
	private double scrollHeight, scrollWidth, innerScrollHeight, innerOverflow,
			scrollMoveRange;
	/**
	 * firstMouseY is the press point in item coordinates; scrollerLastPosY becomes the lastPos of
	 * the next converted event.
	 */
	private double firstMouseY, scrollerLastPosY;

	/**
	 * Reset by showIt so that the first move after each show initialises the scroll handler.
	 */
	private boolean initMove;

	private QPainterPath drawPath;
	/**
	 * Parented to the scroll panel rather than to the bar, so they stay at the panel's edges while
	 * the bar moves.
	 */
	private QGraphicsRectItem[] scrollabilityShadowItems; // top / bottom

	public KListScrollBar(KScrollPanel parent) {
		scrollPanel = parent;
		scrollPanelUI = (KScrollPanelUI) parent.getComponentUI();

		setVisible(false);
		setZValue(5d);

		createScrollabilityShadows();
	}

	/**
	 * The timeline is created once; later calls only set its direction. A running timeline is not
	 * restarted, so a reversed fade continues from its current frame.
	 */
	private void startOpacityAnim(QTimeLine.Direction dir) {

		if (opacityAnim == null) {
			opacityAnim = new QTimeLine(OPACITY_ANIM_DURATION);
			opacityAnim.setFrameRange(1, OPACITY_ANIM_FRAMES);

			opacityAnim.frameChanged.connect(this, "opacityAnimation(int)");
			opacityAnim.finished.connect(this, "opacityAnimationFinished()");
		}

		opacityAnim.setDirection(dir);
		if (QTimeLine.State.NotRunning.equals(opacityAnim.state())) {
			opacityAnim.start();
		}
	}

	/**
	 * Each call restarts the single-shot timer, so the fade-out begins only after
	 * OPACITY_HIDE_TIMEOUT ms with no further call.
	 */
	private void startHideTimer() {

		if (hideTimer == null) {
			hideTimer = new QTimer();
			hideTimer.setSingleShot(true);
			hideTimer.setInterval(OPACITY_HIDE_TIMEOUT);
			hideTimer.timeout.connect(this, "hideTimeout()");
		}

		hideTimer.start();
	}

	private void stopHideTimer() {
		if (hideTimer != null) {
			hideTimer.stop();
		}
	}

	@Override
	public QRectF boundingRect() {
		return super.boundingRect;
	}

	/**
	 * Fills the path built by updatePath, which showIt calls before making the bar visible. Errors
	 * are logged and not rethrown out of the paint call.
	 */
	@Override
	public void paint(QPainter paint, QStyleOptionGraphicsItem option,
			QWidget widget) {
		try {
			QPainterPath dp = drawPath;
			paint.fillPath(dp, scrollPanelUI.SCROLL_BAR_COLOR);
			KUtils.refQObject(dp);

		} catch (Throwable e) {
			Logger.error("Exception in repaintRect!", e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	private void createScrollabilityShadows() {
		QGraphicsRectItem top = new QGraphicsRectItem(scrollPanel);
		top.setPen(QPen.NoPen);
		top.setBrush(scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_TOP);
		top.setVisible(false);
		top.setZValue(5d);

		QGraphicsRectItem bottom = new QGraphicsRectItem(scrollPanel);
		bottom.setPen(QPen.NoPen);
		bottom.setBrush(scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_BOTTOM);
		bottom.setVisible(false);
		bottom.setZValue(5d);

		scrollabilityShadowItems = new QGraphicsRectItem[] { top, bottom };
	}

	/**
	 * Clamps to 0..scrollMoveRange; with a range of 80, -5 becomes 0 and 95 becomes 80.
	 */
	private double checkRange(double posY) {
		if (posY < 0)
			posY = 0;
		else if (posY > scrollMoveRange)
			posY = scrollMoveRange;

		return posY;
	}

	/**
	 * Maps the bar offset to a content offset with -(posY / scrollMoveRange) * innerOverflow; for
	 * a range of 80 and an overflow of 400, a 20 px drag gives -100. The scroller receives this as
	 * a middle-button event.
	 */
	private QGraphicsSceneMouseEvent convertMouseEvent(
			QGraphicsSceneMouseEvent event) {

		QPointF point = event.pos();
		double xx = point.x(), yy = point.y();
		double posY = mapToParent(xx, yy).y() - firstMouseY;

		// must convert from scroll inner area to its container
		double scrollerPosY = -(posY / scrollMoveRange) * innerOverflow;

		QGraphicsSceneMouseEvent scrollerEvent = new QGraphicsSceneMouseEvent(
				event.type());

		scrollerEvent.setButton(Qt.MouseButton.MidButton);

		KCellPanel scroller = scrollPanel.getScroller();
		QPointF lastPos = mapToItem(scroller, 0, scrollerLastPosY);
		scrollerEvent.setLastPos(lastPos);

		QPointF pos = mapToItem(scroller, 0, scrollerPosY);
		scrollerEvent.setPos(pos);

		KUtils.refQObject(lastPos);
		KUtils.refQObject(pos);
		KUtils.refQObject(scroller);

		// Stored so that the next event's lastPos equals this pos, which gives the scroller
		// consistent deltas.
		scrollerLastPosY = scrollerPosY;

		return scrollerEvent;
	}

	// subsequent events are delegated (for kinetic and drag/drop gestures)
	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {

			// An ignored press keeps Qt from making the bar the mouse grabber, so the press
			// reaches items below and no move or release follows here.
			if (!ENABLE_DRAG) {
				event.ignore();
				return;
			}

			firstMouseY = event.pos().y();

			stopHideTimer();
			// The bar widens while it is pressed; mouseReleaseEvent restores the normal width.
			updatePath(scrollPanelUI.SCROLL_BAR_WIDTH_EXPANDED);
			repaint();

			QGraphicsSceneMouseEvent converted = convertMouseEvent(event);
			((KScrollableComponent) scrollPanel.getScroller())
					.mousePressEvent(converted);

			KUtils.refQObject(converted);
			KUtils.refQObject(event);

		} catch (Throwable e) {
			Logger.error("Exception in mousePressEvent: " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	@Override
	public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
		try {

			// Only the first move after each showIt initialises the scroll handler, using the raw
			// event positions.
			if (!initMove) {
				initMove = true;
				scrollPanel.getScrollHandler().initMove(event.pos(),
						event.lastPos(), null);
			}

			QGraphicsSceneMouseEvent converted = convertMouseEvent(event);
			((KScrollableComponent) scrollPanel.getScroller())
					.mouseMoveEvent(converted);

			KUtils.refQObject(converted);
			KUtils.refQObject(event);

		} catch (Throwable e) {
			Logger.error("Exception in mouseMoveEvent: " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	@Override
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			updatePath(scrollPanelUI.SCROLL_BAR_WIDTH);
			repaint();

			// Release schedules the fade-out through the timer instead of hiding the bar at once.
			hideIt();

			((KScrollableComponent) scrollPanel.getScroller())
					.mouseReleaseEvent(event);
			KUtils.refQObject(event);

		} catch (Throwable e) {
			Logger.error("Exception in mouseReleaseEvent: " + this, e);
			if (KUtils.isDebugOn())
				e.printStackTrace();
		}
	}

	/**
	 * Frames 1..20 map to opacity 0.05..1.0.
	 */
	public void opacityAnimation(int frame) {
		double opacity = frame / ((double) OPACITY_ANIM_FRAMES);
		setOpacity(opacity);
	}

	/**
	 * The end of a backward run means the fade-out is complete, so the bar and shadows are hidden;
	 * the end of a forward run means the bar is fully shown, so the hide countdown starts.
	 */
	public void opacityAnimationFinished() {
		if (QTimeLine.Direction.Backward.equals(opacityAnim.direction())) {
			setVisible(false);
			setVisibleInnerShadow(false);

		} else {
			startHideTimer();
		}
	}

	/**
	 * Wider than 2 px, the path joins the rect with a copy that is 1 px narrower on each side and
	 * 1 px taller at top and bottom, and WindingFill fills the union, so only the four corner
	 * pixels are left out. At 2 px or less, one plain rect is used.
	 */
	private void updatePath(int width) {

		drawPath = new QPainterPath();

		if (width > 2) {
			drawPath.setFillRule(Qt.FillRule.WindingFill);

			QRectF rect = new QRectF(super.boundingRect.x()
					+ scrollPanelUI.SCROLL_BAR_HORIZONTAL_INSET, 1, width,
					super.boundingRect.height() - 2);
			drawPath.addRect(rect.x(), rect.y(), rect.width(), rect.height());

			QRectF adjRect = rect.adjusted(1, -1, -1, 1);
			drawPath.addRect(adjRect.x(), adjRect.y(), adjRect.width(),
					adjRect.height());

			KUtils.refQObject(adjRect);
			KUtils.refQObject(rect);

		} else {
			QRectF r = new QRectF(super.boundingRect.x()
					+ scrollPanelUI.SCROLL_BAR_HORIZONTAL_INSET, 0, width,
					super.boundingRect.height() - 1);
			drawPath.addRect(r);
			KUtils.refQObject(r);
		}
	}

	private void setVisibleInnerShadow(boolean visible) {
		// Skipped after release or when the panel is disposed. Both strips are repainted so that
		// showing and hiding are drawn at once.
		if (scrollabilityShadowItems != null && !scrollPanel.isDisposed()) {

			if (visible)
				updateInnerShadowPos(); // force pos update

			scrollabilityShadowItems[0].setVisible(visible);
			scrollabilityShadowItems[1].setVisible(visible);

			QRectF br = scrollabilityShadowItems[0].boundingRect();
			scrollPanel.repaint(br);
			QRectF r = new QRectF(
					0,
					scrollPanel.getHeight()
							- scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT,
					scrollPanel.getWidth(),
					scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT);
			scrollPanel.repaint(r);

			KUtils.refQObject(br);
			KUtils.refQObject(r);
		}
	}

	/**
	 * Both rects sit at local 0,0; the bottom item is moved by setPos, e.g. a 300 px panel with a
	 * 10 px shadow puts it at y 290.
	 */
	void updateInnerShadowPos() {
		scrollabilityShadowItems[0]
				.setRect(
						0,
						0,
						scrollPanel.getWidth(),
						scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT);

		scrollabilityShadowItems[1]
				.setRect(
						0,
						0,
						scrollPanel.getWidth(),
						scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT);

		scrollabilityShadowItems[1].setPos(
				0,
				scrollPanel.getHeight()
						- scrollPanelUI.SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT);
	}

	public void showIt(double scrollPos) {

		// While the bar is visible, geometry is not recomputed, and moveIt keeps using the cached
		// values.
		if (isVisible()) // avoid blinking
			return;

		QRectF scrollRect = scrollPanel.boundingRect; // scroll container
		QRectF innerScrollRect = scrollPanel.getScroller().boundingRect; // inner
																			// scroll
		scrollHeight = scrollRect.height();
		scrollWidth = scrollRect.width();
		innerScrollHeight = innerScrollRect.height();
		innerOverflow = innerScrollHeight - scrollHeight;

		if (innerOverflow <= 0)
			return; // don't display, no overflow

		// decreasing factor, depending on scrollable out-of-bounds height
		double decreasingFactor = scrollHeight / innerScrollHeight;

		// scaled height of the scroll bar including its insets
		double scrollMoveHeight = scrollHeight * decreasingFactor;

		// height of scrollbar
		double scrollBarHeight = scrollMoveHeight - scrollPanelUI.SCROLL_BAR_VERTICAL_INSET
				* 2;

		double minDiff = 0;

		// keep the scrollbar at least at its minimal height
		if (scrollBarHeight < scrollPanelUI.SCROLL_BAR_MIN_HEIGHT) {
			// minDiff is taken off the move range so that a bar enlarged to the minimum height
			// still stops at the bottom.
			minDiff = scrollPanelUI.SCROLL_BAR_MIN_HEIGHT - scrollBarHeight;
			scrollBarHeight = scrollPanelUI.SCROLL_BAR_MIN_HEIGHT;
		}

		scrollMoveRange = scrollHeight - scrollMoveHeight - minDiff;

		// Content scrolled down has a negative scrollPos; with the numbers above, -450 gives posY
		// = 225 * 0.5 = 112.5.
		double posY = checkRange(-scrollMoveRange
				* (scrollPos / innerOverflow));

		// In RTL the bar sits at the left edge, otherwise at the right edge.
		super.boundingRect.setLeft(isRTL() ? 0 : scrollWidth - scrollPanelUI.SCROLL_BAR_WIDTH_BOUNDS);
		super.boundingRect.setWidth(scrollPanelUI.SCROLL_BAR_WIDTH_BOUNDS);
		// The extra pixel holds the bottom row of the path.
		super.boundingRect.setHeight(scrollBarHeight + 1);
		setY(scrollPanelUI.SCROLL_BAR_VERTICAL_INSET + posY);

		updatePath(scrollPanelUI.SCROLL_BAR_WIDTH);
		initMove = false; // force initMove()

		// Starting at zero lets the forward timeline fade the bar in.
		setOpacity(0);
		setVisible(true);
		setVisibleInnerShadow(true);

		startOpacityAnim(QTimeLine.Direction.Forward);
	}

	public void moveIt(double scrollPos) {

		if (!isVisible()) {
			// A hidden bar needs showIt to compute its geometry first.
			showIt(scrollPos);
			return;
		}

		double posY = checkRange(-scrollMoveRange* (scrollPos / innerOverflow));
		setY(scrollPanelUI.SCROLL_BAR_VERTICAL_INSET + posY);

		startHideTimer();
	}

	public void hideIt() {
		startHideTimer();
	}

	/**
	 * Called by the hide timer. A visible bar fades out; otherwise the bar and shadows are hidden
	 * and opacity is zeroed directly.
	 */
	@SuppressWarnings("unused")
	public void hideTimeout() {

		if (isVisible()) {
			startOpacityAnim(QTimeLine.Direction.Backward);

		} else { // force
			setVisible(false);

			if (opacityAnim != null) {
				opacityAnim.setDirection(QTimeLine.Direction.Backward);
			}

			setVisible(false);
			setVisibleInnerShadow(false);
			setOpacity(0);
		}

		// Repaints the bar's scene area extended 1 px above and 2 px below.
		QRectF rect = sceneBoundingRect().adjusted(0, -1, 0, 2);
		repaintRect(rect, true);
		KUtils.refQObject(rect);
	}

	/**
	 * Disposes the timeline and timer and drops the path and shadows; later setVisibleInnerShadow
	 * calls then do nothing.
	 */
	@Override
	public void release() {

		if (opacityAnim != null) {
			opacityAnim.dispose();
			opacityAnim = null;
		}

		if (hideTimer != null) {
			hideTimer.dispose();
			hideTimer = null;
		}

		drawPath = null;
		scrollabilityShadowItems = null;

		super.release();
	}
}
