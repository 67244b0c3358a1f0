/*
 * Renders alarm times as rows of a four-column KList: a push button with the alarm's name and a
 * scene icon, a text of selected weekdays plus trigger time, a validity summary, and an active
 * checkbox. getCellComponent builds each cell once, and updateCellComponent later rewrites that
 * same cell, so both must agree on which component type sits in each column. Localized day names,
 * validity texts and icons are loaded once in the constructor. formatTime, getValidityText and
 * getSceneIcon then reuse them, and SWAlarmTimeRenderer calls the first two as well.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;

public class AlarmTimeRenderer extends KListRenderer {

	private final String validityIncl;
	private final String validityExcl;
	private final String validityAlw;
	private final int firstDay;
	private final String[] dayNames;
	private final String neverName;
	private final KMultipartImage iconRunningSequence;
	private final KMultipartImage iconIdleSequence;
	private final KMultipartImage iconRunningScene;
	private final KMultipartImage iconIdleScene;
	private WTimerMainPanel parent;

	public AlarmTimeRenderer(WTimerMainPanel parent) {
		this.parent = parent;

		firstDay = DateUtils.getStartingDayOfWeek();
		// dayNames is rotated so that index 0 is the locale's first day; with firstDay 2 the
		// entries hold days 2 to 7 and then 1, because day wraps from 7 back to 1.
		this.dayNames = new String[7];
		for (int i = 0, day = firstDay; i < dayNames.length; i++) {
			dayNames[i] = DateUtils.localizeDayOfweek(day, 2).toUpperCase();
			day = (day == 7) ? 1 : day + 1;
		}
		this.neverName = parent.localizer.getLocalizedProperty("List.No.Week.Day");

		this.validityIncl = parent.localizer.getLocalizedProperty("Label.Validity.Incl");
		this.validityExcl = parent.localizer.getLocalizedProperty("Label.Validity.Excl");
		this.validityAlw = parent.localizer.getLocalizedProperty("Label.Validity.Alw");

		iconRunningSequence = KSkinManager.getImage("08", "055");
		iconIdleSequence = KSkinManager.getImage("08", "056");
		iconRunningScene = KSkinManager.getImage("08", "052");
		iconIdleScene = KSkinManager.getImage("08", "053");
	}

	@Override
	public boolean hasShadowEffect() {
		return false;
	}

	@Override
	public boolean hasRoundedEdges() {
		return false;
	}

	/**
	 * Column indexes outside 0 to 3 produce a null component.
	 */
	@Override
	public KScrollableComponent getCellComponent(KList list, Object element, int column) {
		WAlarmTime alarmTime = (WAlarmTime) element;
		KScrollableComponent component = null;
		if (column == 0) {
			KPushButton button = new KPushButton(alarmTime.getName(), null);
			button.setIcon(getSceneIcon(alarmTime.getSceneId()));
			button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = button;
		} else if (column == 1) {
			KLabel label = new KLabel(formatTime(alarmTime));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 2) {
			KLabel label = new KLabel(getValidityText(alarmTime.getValidityRelations()));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 3) {
			KCheckBox checkbox = new KCheckBox();
			checkbox.setWidth(list.getColumn(column).getDefaultWidth());
			checkbox.setChecked(alarmTime.isActive());
			checkbox.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			checkbox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = checkbox;
		}
		return component;
	}

	@Override
	public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
		WAlarmTime alarmTime = (WAlarmTime) element;
		if (column == 0) {
			KPushButton button = (KPushButton) component;
			button.setText(alarmTime.getName());
			button.setIcon(getSceneIcon(alarmTime.getSceneId()));
		} else if (column == 1) {
			KLabel label = (KLabel) component;
			label.setText(formatTime(alarmTime));
		} else if (column == 2) {
			KLabel label = (KLabel) component;
			label.setText(getValidityText(alarmTime.getValidityRelations()));
		} else if (column == 3) {
			KCheckBox checkbox = (KCheckBox) component;
			checkbox.setChecked(alarmTime.isActive());
		}
	}

	@Override
	public int getInsetBetweenColumns() {
		return super.COLUMN_INSETS.left;
	}

	/**
	 * Uses the sequence icons when the provider reports a positive execution time and the scene
	 * icons otherwise, each in running or idle form. Returns null when there is no sequence
	 * provider, or, after logging, when any provider call throws.
	 */
	KMultipartImage getSceneIcon(String sceneId) {
		SequenceCommandProvider seqProvider = parent.parent.factory.seqProvider;
		if (seqProvider != null) {
			try {
				long time = ((CommandProvider) seqProvider).getExecutionTime(sceneId);
				int state = seqProvider.getState(sceneId);
				// states 1 and 3 are shown as running
				boolean isRunning = state == 1 || state == 3;
				if (time > 0) {
					return isRunning ? iconRunningSequence : iconIdleSequence;
				} else {
					return isRunning ? iconRunningScene : iconIdleScene;
				}
			} catch (Throwable e) {
				Logger.error("Error getting scene icon: " + sceneId, e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * A 1 anywhere marks inclusive and a 2 marks exclusive; both give the two texts joined by " /
	 * ", and neither, including an empty array, gives the always text. Example: {0,2,2} yields
	 * validityExcl.
	 */
	String getValidityText(byte[] validityRelations) {
		boolean incl = false;
		boolean excl = false;
		for (int i = 0; i < validityRelations.length; i++) {
			if (validityRelations[i] == 1) {
				incl = true;
			}
			if (validityRelations[i] == 2) {
				excl = true;
			}
		}
		if (incl) {
			return excl ? (validityIncl + " / " + validityExcl) : validityIncl;
		} else {
			return excl ? validityExcl : validityAlw;
		}
	}

	/**
	 * Example: Monday to Friday at a trigger time gives "MO-FR(" followed by the formatted time
	 * and ")". With no day selected, the result is only neverName and the time is left out.
	 */
	String formatTime(WAlarmTime alarmTime) {
		StringBuffer buffer = new StringBuffer(32);
		boolean[] isSelected = alarmTime.getDaysOfWeek();
		int day = -1;
		// consecutive selected days are collapsed into ranges, e.g. "MO-FR"
		for (int i = 0, j = firstDay - 1; i < dayNames.length; i++) {
			if (isSelected[j]) {
				if (day == -1) {
					if (buffer.length() > 0) {
						buffer.append(',');
					}
					buffer.append(dayNames[i]);
					day = i;
				} else {
					// A run that reaches its third day gets a dash, and its end name is written
					// when the run breaks. Trace for MO, TU, WE: "MO" at i=0, '-' at i=2, "WE" at
					// i=3, giving "MO-WE". A two-day run gets a comma instead: "MO,TU".
					if (i - day == 2) {
						buffer.append('-');
					}
					// A run still open at the last index is closed here, because no unselected day
					// follows to close it.
					if (i + 1 == dayNames.length) {
						if (i - day == 1) {
							buffer.append(',');
						}
						buffer.append(dayNames[i]);
					}
				}
			} else if (day > -1) {
				// A one-day run needs nothing more, since its name was written when it started.
				if (i - day > 1) {
					if (i - day == 2) {
						buffer.append(',');
					}
					buffer.append(dayNames[i - 1]);
				}
				day = -1;
			}
			j = (j == (dayNames.length - 1)) ? 0 : j + 1;
		}
		if (buffer.length() == 0) {
			buffer.append(neverName);
		} else {
			buffer.append('(');
			String time = alarmTime.getTriggerTime();
			// The trigger time is split at the first ':' into hour and minute and reformatted by
			// DateUtils. On any failure, such as a missing colon or non-numeric text, the error is
			// logged and the raw string is appended unchanged.
			try {
				int index = time.indexOf(':');
				int h = Integer.parseInt(time.substring(0, index).trim());
				int m = Integer.parseInt(time.substring(index + 1).trim());
				time = DateUtils.getTimeValue(h, m, -1);
			} catch (Exception ex) {
				Logger.error("Cannot parse the time: " + time, ex);
			}
			buffer.append(time);
			buffer.append(')');
		}
		return buffer.toString();
	}
}
