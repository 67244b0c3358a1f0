package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPaintEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

/**
 * Scroll bar widget sized and moved in order to reflect the content
 * being scrolled.
 *
 */
public class ScrollBar extends QWidget {

	/**
	 * parts of the scrollbar
	 */
	private QPixmap start, middle, end;
	/**
	 * Orientation picks the skin frames, the axis the thumb is sized along and the axis it moves
	 * along.
	 */
	private boolean vertical;
	private QPixmap thumb;
	/**
	 * Total scrollable length; both the thumb size and its position divide by this value.
	 */
	private int contentSize;
	private int viewportSize;
	private int offset;
	/**
	 * Lower bound on thumb length so it stays visible when the content is much larger than the
	 * viewport.
	 */
	private int min;


	public ScrollBar(QWidget parent, boolean vertical, int viewportSize) {
		super(parent);
		this.vertical = vertical;
		this.viewportSize = viewportSize;
		this.min = KWebViewMetrics.getScrollTumbMinSize();
		QRect bounds = null;
		if (vertical) {
			bounds = KWebViewMetrics.getVScrollbarBounds();
		} else {
			bounds = KWebViewMetrics.getHScrollbarBounds();
		}
		this.setGeometry(bounds);
		start = KSkinManager.getImage("60", vertical? "001" : "004").getFrame(0);
		middle = KSkinManager.getImage("60", vertical? "002" : "005").getFrame(0);
		end = KSkinManager.getImage("60", vertical? "003" : "006").getFrame(0);
	}

	/**
	 * Sets the total width/height of the content that is scrolling.
	 * Causes the thumb to be redrawn if its size changes.
	 * @param contentSize
	 */
	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
		final int thumbSize = calculateThumbSize();
		// The thumb pixmap is only rebuilt when its length along the scroll axis changes, so
		// repeated calls with similar sizes cost nothing.
		if (thumb != null && isSameThumbSize(thumbSize)) return;
		updateThumb(thumbSize);
	}

	/**
	 * Set the current content offset from which this scrollbar
	 * will calculate its actual position on screen.
	 * @param offset
	 */
	public void setContentOffset(int offset) {
		// No repaint is requested here; the new position shows on the next paint.
		this.offset = offset;
	}

	private boolean isSameThumbSize(final int size) {
		if (vertical) {
			return thumb.height() == size;
		}
		return thumb.width() == size;
	}

	private void updateThumb(int size) {
		// The cross-axis dimension always matches the widget, only the scroll-axis dimension
		// varies.
		final int width = vertical ? this.width() : size;
		final int height = vertical ? size : this.height();
		thumb = new QPixmap(width, height);
		thumb.fill(QColor.transparent);
		if (vertical) drawVerticalThumb();
		else drawHorizontalThumb();
	}

	private void drawVerticalThumb() {
		QPainter painter = new QPainter(thumb);
		if (!painter.isActive()) return;
		painter.drawPixmap(0, 0, start);
		QBrush midBrush = new QBrush(middle);
		// The middle brush tiles between the start and end caps; the span subtracts the start
		// height twice, so it assumes end has the same height as start.
		painter.fillRect(0, start.height(), this.width(), thumb.height()-(start.height() * 2), midBrush);
		painter.drawPixmap(0, thumb.height()-end.height(), end);
		painter.end();
		KUtils.refQObject(midBrush);
	}

	private void drawHorizontalThumb() {
		QPainter painter = new QPainter(thumb);
		if (!painter.isActive()) return;
		painter.drawPixmap(0, 0, start);
		QBrush midBrush = new QBrush(middle);
		// Same as the vertical case: the middle span assumes the end cap is as wide as the start
		// cap.
		painter.fillRect(start.width(), 0, thumb.width()- (start.width() * 2), this.height(), midBrush);
		painter.drawPixmap(thumb.width()-end.width(), 0, end);
		painter.end();
		KUtils.refQObject(midBrush);
	}

	@Override
	protected void paintEvent(QPaintEvent event) {
		super.paintEvent(event);
		final int thumbPos = calculatePosition();
		final int x = vertical? 0 : thumbPos;
		final int y = vertical? thumbPos : 0;
		QPainter painter = new QPainter(this);
		// Nothing is drawn until setContentSize has created the thumb.
		painter.drawPixmap(x, y, this.thumb);
		painter.end();
	}

	/**
	 * Calculates the 'size' of the scroll bar in the direction of interest
	 */
	private int calculateThumbSize() {
		double proportion = ((double)viewportSize) / contentSize;
		// Example: viewport 400, content 1600, track 200 gives a thumb of 50 pixels, raised to min
		// if smaller.
		int size = (int)(proportion * (vertical ? this.height() : this.width()) );
		return Math.max(min, size);
	}

	/**
	 * Calculates the 'offset' of the scroll bar in the direction of interest
	 */
	private int calculatePosition() {
		int size = vertical? this.height() : this.width();
		double proportionalPos = ((double)offset) / contentSize;
		// Example: offset 800 of content 1600 on a 200-pixel track places the thumb at 100.
		return (int)(size * proportionalPos);
	}



}
