/*
 * Shows room thumbnails in a horizontally centred row, with the selected one drawn larger and
 * higher, at sizes that depend on the 9-inch check. setThumbnailViews rebuilds every thumbnail
 * view, and setSelected swaps which view is enlarged. A mouse release on the panel sends
 * BACKGROUND_CLICKED with selection -1 to every registered change listener.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KShadow;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

import java.util.LinkedList;
import java.util.List;

public class KRoomNavigation extends KPanel {
	
	/**
	 * These are passed as the type argument of the KChangeEvent that fireChangeEvent builds.
	 */
	public static final int BACKGROUND_CLICKED = 0;
	public static final int SELECTION_CHANGED = 1;

	private final boolean is9Inch = KUtils.is9Inch();

	final QSizeF NAVIGATION_SIZE = is9Inch ? new QSizeF(788.0, 318.0) : new QSizeF(1260.0, 562.0);
	final QSizeF THUMB_NORMAL_SIZE = is9Inch ? new QSizeF(98.0, 73.0) : new QSizeF(160.0, 120.0);
	final QSizeF THUMB_SELECTED_SIZE = is9Inch ? new QSizeF(138.0, 106.0) : new QSizeF(220.0, 170.0);

	final int NORMAL_THUMB_Y_OFFSET = is9Inch ? 17 : 25;
	final int BORDER_WIDTH = is9Inch ? 7 : 10;
	final int HORIZONTAL_GAP = is9Inch ? 20 : 30;
	/**
	 * Selected thumbnails have their top here and normal ones NORMAL_THUMB_Y_OFFSET lower; on
	 * 9-inch that is 128 and 145.
	 */
	final int THUMBNAILS_POSITION_Y = (is9Inch ? 145 : 252) - NORMAL_THUMB_Y_OFFSET;
	private final int SHADOW_OFFSET = is9Inch ? 3 : 4;
	private final int BLUR_RADIUS = is9Inch ? 3 : 4;
	
	QColor selectedColor = KSkinManager.getColor("RoomView", "Navigation Selected");
	private ThumbnailView[] roomThumbnailViews;
	/**
	 * Starts at 0 and is not reset by setThumbnailViews, so a rebuild keeps the same position
	 * selected.
	 */
	int selected;
	private List changeListeners;
	private KShadow shadow;

	public KRoomNavigation() {
		super("room navigation", false);

		setBackground(KSkinManager.getColor("RoomView", "Navigation Background"));

		setSize(NAVIGATION_SIZE);

		setZValue(5);

		changeListeners = new LinkedList();

		// The same shadow object is set on every thumbnail created.
		shadow = KUtils.getShadowEffect(KSkinManager.getColor("Flyout", "Shadow"), SHADOW_OFFSET, BLUR_RADIUS);
	}
	
	protected void release() {
		selectedColor = null;
		roomThumbnailViews = null;
		if (changeListeners != null) {
			changeListeners.clear();
			changeListeners = null;
		}
		shadow = null;
		super.release();
	}

	public void addKChangeListener(KChangeListener listener) {
		// Null and duplicate listeners are ignored.
		if (listener != null && !changeListeners.contains(listener)) {
			changeListeners.add(listener);
		}
	}

	void fireChangeEvent(int type, int newSelection) {
		KChangeEvent event;
		KChangeListener listener;

		// A single event is built per call and passed to listeners in the order they were added.
		event = new KChangeEvent(this, -1, type, newSelection);
		for (int i = 0; i < changeListeners.size(); i++) {
			listener = (KChangeListener)changeListeners.get(i);
			listener.stateChanged(event);
		}
	}

	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			// Exceptions thrown by listeners are logged rather than passed on to the event
			// dispatch.
			fireChangeEvent(BACKGROUND_CLICKED, -1);
		} catch (Throwable t) {
	        Logger.error("Exception in mouseReleaseEvent: " + this, t);
	        if (KUtils.isDebugOn()) {
	            t.printStackTrace();
	        }
		}
	}

	public void setThumbnailViews(QPixmap[] thumbnails) {
		// Each thumbnail is marked selected by comparing its index with the current selection; if
		// that index is past the end, none is enlarged.
		removeAll();
		roomThumbnailViews = new ThumbnailView[thumbnails.length];
		for (int i = 0; i < thumbnails.length; i++) {
			roomThumbnailViews[i] = createThumbnail(i, thumbnails.length, i == selected, thumbnails[i]);
			add(roomThumbnailViews[i]);
		}
	}

	private ThumbnailView createThumbnail(int index, int thumbnailsCount, boolean selected, QPixmap image) {
		ThumbnailView thumbnail;

		thumbnail = new ThumbnailView(this, index);
		thumbnail.setBounds(getThumbnailBounds(thumbnailsCount, index, selected));
		thumbnail.setBackground(image);
		thumbnail.setGraphicsEffect(shadow);

		return thumbnail;
	}

	public void setSelected(int selected) {
		int oldSelected;

		// Calls before any thumbnails are set do nothing, and an out-of-range index throws; the
		// old selection is deselected only if it is still in range.
		if (roomThumbnailViews == null) {
			return;
		}
		
		if (selected < 0 || selected >= roomThumbnailViews.length) {
			throw new IllegalArgumentException();
		}

		if (this.selected == selected) {
			return;
		}
		oldSelected = this.selected;
		this.selected = selected;
		if (oldSelected >= 0 && oldSelected < roomThumbnailViews.length) {
			roomThumbnailViews[oldSelected].deselect();
		}
		roomThumbnailViews[selected].select();
	}

	/**
	 * Computes the bounds of a thumbnail, centering the row of thumbnails horizontally.
	 */
	private final QRectF getThumbnailBounds(int thumbnailCount, int thumbnailIndex, boolean isSelected) {
		QRectF result = new QRectF();

		// On 9-inch (width 788, gap 20, thumb 98), two thumbnails get x = 286 and 404, centred on
		// 394; three get 227, 345 and 463, with the middle one centred on 394.
		if (thumbnailCount % 2 == 0) {
			result.setX(NAVIGATION_SIZE.width() / 2 + HORIZONTAL_GAP / 2 + (thumbnailIndex - thumbnailCount / 2) * (THUMB_NORMAL_SIZE.width() + HORIZONTAL_GAP));
		} else {
			result.setX(NAVIGATION_SIZE.width() / 2 + HORIZONTAL_GAP + THUMB_NORMAL_SIZE.width() / 2 + (thumbnailIndex - 1 - thumbnailCount / 2) * (THUMB_NORMAL_SIZE.width() + HORIZONTAL_GAP));
		}

		if (isSelected) {
			// Shifting left by one gap keeps it centred: on 9-inch the width grows from 98 to 138,
			// so 20 is added on each side.
			result.setX(result.x() - HORIZONTAL_GAP);
			result.setY(THUMBNAILS_POSITION_Y);
			result.setSize(THUMB_SELECTED_SIZE);
		} else {
			result.setY(THUMBNAILS_POSITION_Y + NORMAL_THUMB_Y_OFFSET);
			result.setSize(THUMB_NORMAL_SIZE);
		}

		return result;
	}
}
