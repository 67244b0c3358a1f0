/*
 * Drop-down control whose list offers a chosen subset of the five RTC modes, each shown by its
 * skin icon. setItemBounds and setIconPosition must be called before setModes, which builds the
 * list items and the mapping from list position to mode constant. The selected item shows frame 1
 * of its icon and the rest show frame 0, and getSelectedMode and setSelectedMode translate through
 * the same mapping. A press on the header outside the icon raises the fullscreen flag and notifies
 * listeners, while a press on the icon opens the list.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRTCSwitchControlUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

/**
 * Drop-down control for selecting the RTC mode.
 * 
 */
public class KRTCSwitchControl extends KDropDownControl {
	/**
	 * Mode constants double as indexes into MODES_ICONS and modesIcons, so their values must stay
	 * within 0 to 4.
	 */
	public static final int RTC_COMFORT_MODE = 0;
	public static final int RTC_STANDBY_MODE = 1;
	public static final int RTC_ECO_MODE = 2;
	public static final int RTC_MANUAL_MODE = 3;
	public static final int RTC_OFF_MODE = 4;

	public static final String[] MODES_ICONS = {
		"061",
		"060",
		"057",
		"059",
		"058"
	};
	
 	/**
 	 * One skin image per mode, indexed by mode constant; frame 0 is drawn for unselected items and
 	 * frame 1 for the selected item and the header.
 	 */
 	private KMultipartImage[] modesIcons = new KMultipartImage[5];

	private QPixmap textIcon;
	private QRectF itemBounds;
	private QPoint iconPosition;
	private boolean openRTCFullscreen;
	private int[] mapIndexToMode;
	private boolean disableRTCFullscreen;

	public KRTCSwitchControl() {
		this.modesIcons[0] = KSkinManager.getImage("05", MODES_ICONS[0]);
		this.modesIcons[1] = KSkinManager.getImage("05", MODES_ICONS[1]);
		this.modesIcons[2] = KSkinManager.getImage("05", MODES_ICONS[2]);
		this.modesIcons[3] = KSkinManager.getImage("05", MODES_ICONS[3]);
		this.modesIcons[4] = KSkinManager.getImage("05", MODES_ICONS[4]);
	}
	
	@Override
	public void longPress(KAction pressedAction) {
		// A long press must never count as a request for fullscreen, so the flag is cleared here.
		openRTCFullscreen = false;
	}

	@Override
	void performAction(boolean keyboardUse) {
		openRTCFullscreen = false;
		super.performAction(keyboardUse);
	}
	
	@Override
	protected void performHeaderPress(QPointF clickPosition, boolean isIconClick) {
		// The icon area toggles the list; the rest of the header requests fullscreen, unless that
		// is disabled, in which case the press does nothing.
		if (!isIconClick) {
			if (!disableRTCFullscreen) {
				openRTCFullscreen = true;
				fireReleasedShortListeners(5);
				repaint(headerBounds);
				// Collapsing keeps the list from staying open behind the fullscreen view.
				if (isExpanded())
					setExpandedInternal(false);
			}
		
		} else {
			performExpand();
		}
	}
	
	public boolean isOpenRTCFullscreen() {
		return openRTCFullscreen;
	}
	
	public boolean isDisableRTCFullscreen() {
		return disableRTCFullscreen;
	}
	
	public void setDisableRTCFullscreen(boolean disableRTCFullscreen) {
		this.disableRTCFullscreen = disableRTCFullscreen;
	}
	
	private KLabel createItem(int mode, int index) {
		KLabel item = new DropDownItem(modesIcons[mode].getFrame(0), this);
		// The first item is made one pixel taller and its icon one pixel lower than the others.
		item.setBounds(index == 0 ? itemBounds.adjusted(0, 0, 0, 1) : itemBounds); 
		item.setIconPosition(iconPosition.x(), index == 0 ? iconPosition.y() + 1 : iconPosition.y());
		item.setPropagateMouseEvents(true);
		return item;
	}

	@Override
	protected void changeSelection(int oldIndex, int newIndex, boolean ensureVisible) {
		// Index -1 means no selection, and indexes past the list end are skipped, so either side
		// of the change may be absent.
		if ((oldIndex != -1) && (oldIndex < list.getChildrenCount())) {
			KLabel label = (KLabel) list.getChild(oldIndex);
			if (label != null)
				label.setIcon(modesIcons[getItemMode(label)].getFrame(0));
		}
		if ((newIndex != -1) && (newIndex < list.getChildrenCount())) {
			KLabel label = (KLabel) list.getChild(newIndex);
			if (label != null)
				label.setIcon(modesIcons[getItemMode(label)].getFrame(1));
			if (ensureVisible)
				list.scrollToChild(newIndex);
		}
		// The header shows the selected mode's icon through getIcon, so it is redrawn on every
		// change.
		repaint(headerBounds);
	}
	
	/**
	 * At most five modes are accepted. For modes {2, 4} the list holds two items, and selecting
	 * item 1 makes getSelectedMode return 4.
	 */
	public void setModes(int[] modes) {
		if (modes.length > modesIcons.length) 
			throw new IllegalArgumentException("Wrong modes count " + modes.length);

		list.removeAll();
		mapIndexToMode = new int[modes.length];
		KLabel[] items = new KLabel[modes.length];
		for (int i=0; i<modes.length; i++) {
			mapIndexToMode[i] = modes[i];
			items[i] = createItem(modes[i], i);
		}
		list.add(items);
	}
	
	private int getItemMode(KLabel item) {
		return mapIndexToMode[item.getChildIndex()];
	}
	
	public int getSelectedMode() {
		int selItem = getSelectedItem();
		return selItem == -1 ? -1 : mapIndexToMode[selItem];
	}

	public void setSelectedMode(int mode) {
		if (mapIndexToMode == null) {
			throw new IllegalArgumentException("Set modes first.");
		}
		// Only the first item with a matching mode is selected; a mode that is not in the list
		// leaves the selection unchanged.
		for (int i=0; i<mapIndexToMode.length; i++) {
			if (mapIndexToMode[i] == mode) {
				setSelectedItem(i, false);
				break;
			}
		}
	}

	public QPixmap getIcon() {
		int selMode = getSelectedMode();
		// Returns null when nothing is selected or the selected mode has no icon.
		return selMode != -1 && modesIcons[selMode] != null ? modesIcons[selMode].getFrame(1) : null;
	}

	public KMultipartImage getIcon(int mode) {
		if (mode>=modesIcons.length)
			throw new IllegalArgumentException("Incorect mode index.");
		return modesIcons[mode];
	}

	public void setIcon(int mode, KMultipartImage modeIcon) {
		if (mode>=modesIcons.length)
			throw new IllegalArgumentException("Incorect mode index.");
		// The new image is used by items built in later setModes calls and on the next selection
		// change; existing items keep their current pixmap until then.
		modesIcons[mode] = modeIcon;
	}

	public void setTextIcon(QPixmap textIcon) {
		// Passing the same pixmap instance again skips the repaint.
		if (textIcon == this.textIcon) return;
		this.textIcon = textIcon;
		repaint();
	}

	public QPixmap getTextIcon() {
		return textIcon;
	}

	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KRTCSwitchControlUI();
		}
		return uiComp;
	}

	public void setItemBounds(QRectF itemBounds) {
		this.itemBounds = itemBounds;
	}

	public void setIconPosition(QPoint iconPosition) {
		this.iconPosition = iconPosition;
	}
	
}
