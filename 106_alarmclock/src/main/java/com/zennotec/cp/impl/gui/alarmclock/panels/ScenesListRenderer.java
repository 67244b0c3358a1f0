/*
 * Builds one cell component for a row of the scenes list, from an AlarmClockScene element. Column
 * 0 is a label showing the scene's day. Columns 1–4 are centered checkboxes showing the wake-up,
 * off, snooze and lead-in flags. Each call makes a new component, and every checkbox gets the
 * single listener passed to the constructor. Any other column index throws
 * IllegalArgumentException.
 */
package com.zennotec.cp.impl.gui.alarmclock.panels;

import com.zennotec.cp.app.alarmclock.AlarmClockScene;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;

public class ScenesListRenderer extends KListRenderer {
	public static final int DAY_LABBEL = 0;
	public static final int WAKEUP_CHECKBOX = 1;
	public static final int OFF_CHECKBOX = 2;
	public static final int SNOOZE_CHECKBOX = 3;
	public static final int LEADIN_CHECKBOX = 4;

	/**
	 * Day label text is inset by 8 on 9-inch screens and by 10 otherwise.
	 */
	private final KInsets TEXT_INSETS = new KInsets(0, KUtils.is9Inch() ? 8
			: 10, 0, 0);
	private final KActionListener actionListener;

	public ScenesListRenderer(KActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public KScrollableComponent getCellComponent(KList list, Object element,
			int column) {
		AlarmClockScene scene = (AlarmClockScene) element;
		if (column == DAY_LABBEL) {
			KLabel label = new KLabel(scene.getDay());
			label.setTextInsets(TEXT_INSETS);
			// Each day label fills exactly one grid cell.
			label.setSize(GUIConstants.getCellSize(1, 1));
			return label;
		}
		KCheckBox checkBox = new KCheckBox();
		checkBox.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		checkBox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		switch (column) {
		case WAKEUP_CHECKBOX:
			checkBox.setChecked(scene.isWakeUp());
			break;
		case OFF_CHECKBOX:
			checkBox.setChecked(scene.isOff());
			break;
		case SNOOZE_CHECKBOX:
			checkBox.setChecked(scene.isSnooze());
			break;
		case LEADIN_CHECKBOX:
			checkBox.setChecked(scene.isLeadIn());
			break;
		// Any index outside 1–4, such as 5, reaches this branch and is rejected.
		default:
			throw new IllegalArgumentException("Illegal column index: "
					+ column);
		}
		// All checkbox cells share this one listener, which must tell the cells apart from the
		// action it receives.
		checkBox.addKActionListener(actionListener);
		return checkBox;
	}
}
