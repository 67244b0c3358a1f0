/*
 * Runs a drop-down bubble that lists scene titles as labels. Rows alternate in background, and the
 * selected row is drawn in the active color while its text is copied into the control. Activation
 * happens on release only: a rising edge does nothing, and a long press fires long-press listeners
 * only while the control is collapsed.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.data.KInsets;

/**
 * "KMultipleSceneControl" - This is an implementation of the MultipleSceneControl Bubble<BR>
 *
 */
public class KMultipleSceneControl extends KDropDownControl {
	private static final int LABEL_LEFT_INSET = 14;
	
	/**
	 * Left empty so that a rising edge triggers nothing.
	 */
	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
		if(!isExpanded()) {
			fireLongPressListeners(5);
		}
	}
	
	/**
	 * A long release is passed to the superclass only while the list is expanded.
	 */
	public void releasedLong(KAction action) {
		if(isExpanded()) {
			super.releasedLong(action);
		}
	}


	public boolean isActivateOnRisingEdge() {
		return false;
	}

	public int getSelectedScene() {
		return getSelectedItem();
	}

	public void setSelectedScene(int selectedSceneIndex) {
		setSelectedItem(selectedSceneIndex, false);
	}
	
	private KLabel createItem(String title, int index) {
		KLabel label = new DropDownItem(title, this);
		label.setBounds(uiComp.X, uiComp.Y, uiComp.BOUNDS_WIDTH, uiComp.ROW_HEIGHT);
		label.setPropagateMouseEvents(true);
		label.setTextInsets(new KInsets(0, LABEL_LEFT_INSET, 0, LABEL_LEFT_INSET));
		label.setFont(uiComp.FONT);
		label.setForeground(uiComp.FOREGROUND_INACTIVE);
		// Rows 0, 2 and 4 get the row background; odd rows keep the default.
		if(index % 2 == 0) {
			label.setBackground(uiComp.ROW_BACKGOUND);
		}
		return label;
	}

	protected void changeSelection(int oldSelection, int newSelection, boolean scrollTo) {
		// An index of -1 means no selection, and an index beyond the current rows is skipped, so
		// stale selections do not fail.
		if(oldSelection != -1 && oldSelection < list.getChildrenCount()) {
			KLabel label = (KLabel) list.getChild(oldSelection);
			if(label != null) {
				label.setForeground(uiComp.FOREGROUND_INACTIVE);
			}
		}
		if(newSelection != -1 && newSelection < list.getChildrenCount()) {
			KLabel label = (KLabel) list.getChild(newSelection);
			if(label != null) {
				label.setForeground(uiComp.FOREGROUND_ACTIVE);
				setText(label.getText());
			}
			if(scrollTo) {
				list.scrollToChild(newSelection);
			}
		}
	}
	

	public void add(String[] titles) {
		// Replaces every row, so each item's index, and with it the shading, restarts from 0.
		list.removeAll();
		KLabel[] scenesLabels = new KLabel[titles.length];
		for (int i = 0; i < titles.length; i++) {
			scenesLabels[i] = createItem(titles[i], i);
		}
		list.add(scenesLabels);
	}
	
	public void add(String title) {
		// Appends at the end, using the current row count as the index that decides shading.
		add(title, list.getChildrenCount());
	}
	
	private void add(String title, int index) {
		list.add(createItem(title, index), index);
	}

}
