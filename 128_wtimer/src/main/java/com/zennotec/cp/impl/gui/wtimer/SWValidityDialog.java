/*
 * A validity dialog that marks days on a month view, with the include, exclude and always radio
 * buttons hidden. While the user pages between months, the marks are carried in validityDays slot
 * 0. On confirmation every non-null slot is sent to the data manager, the dialog closes and the
 * settings panel refreshes. show clears all slots and opens on the current month.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KMonthView;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.wtimer.ValidityDataManager;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.impl.gui.wtimer.settings.SWTimerSettingsPanel;
import com.trolltech.qt.core.QSizeF;

import java.util.Calendar;
import java.util.List;

public class SWValidityDialog extends ValidityDialog {
	/** A dialog size for the 9" display */
	private static final QSizeF DIALOG_SIZE_9 = new QSizeF(
			388, GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1));
	/** A dialog size for the 12" display */
	private static final QSizeF DIALOG_SIZE_12 = new QSizeF(
			750, GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1));
	
	private SWTimerSettingsPanel settingsPanel;
	
	public SWValidityDialog(
			ValidityDataManager application, 
			ApplicationLocalizer localizer, 
			LongJobExecutor executor, 
			SWTimerSettingsPanel settingsPanel) {
		// The third base argument is passed as null.
		super(application, localizer, null, executor);
		this.settingsPanel = settingsPanel;
	}

	@Override
	protected KMonthView createMonthView() {
		return new KMonthView(
				"Validity Interval Month View", false, ((KComponent) mainAreaPanel).getHeight());
	}	
	
	@Override
	protected QSizeF getDialogSize() {
		return KUtils.is9Inch() ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
	}
	
	@Override
	protected void initCustomContentUI(KPanel mainAreaPanel) {
		initMonthView();
		initRadioButtons();
		
		/* Do not display anything via radio buttons. */
		radioButtonInclude.setVisible(false);
		radioButtonExclude.setVisible(false);
		radioButtonAlways.setVisible(false);
	}
	
	@Override
	public void releasedShort(KAction action) {
		Object source = action.getSource();
		int actionType = action.getActionType();
		
		if (source == monthView) {
			// 6: previous month, 7: next month
			if (actionType == KAction.ACTION_PUSH_LEFT || 
					actionType == KAction.ACTION_PUSH_RIGHT) {
				// Marks are collected into slot 0 before the month changes and reapplied after it,
				// so they stay across months; e.g. going left from month 0 wraps to 11.
				List marked = validityDays[0];
				monthView.getMarked(marked);
				
				int month = monthView.getMonth();
				if (actionType == KAction.ACTION_PUSH_LEFT) {
					month--;
					if (month < 0) {
						month = 11;
					}
				} else {
					month++;
					if (month > 11) {
						month = 0;
					}
				}
				monthView.setMonth(month);
				monthView.setMarked(marked);
			}
		} else {
			// Actions from any other source go to the base dialog.
			super.releasedShort(action);
		}
	}
	
	public void show(WAlarmTime alarmToChange) {
		// Clearing every slot means doUpdateValidity writes only the slots filled after opening.
		for (int i = 0; i < validityDays.length; i++) {
			validityDays[i] = null;
		}
		
		// Calendar.MONTH is zero-based, which matches the 0 to 11 range used in releasedShort.
		monthView.setMonth(Calendar.getInstance().get(Calendar.MONTH));
		updateInfo(0);
		
		showDialog(false);
	}
	
	@Override
	protected void updateRadioButtons(int columnType) {
	}
	
	@Override
	protected void doUpdateValidity() {
		for (int i = 0; i < validityDays.length; i++) {
			// Null slots are skipped, leaving those stored days unchanged.
			if (validityDays[i] != null) {
				application.setValidityDays(i, listToArray(validityDays[i]));
			}
		}
		hideDialog();
		settingsPanel.updateInfo();
	}

	@Override
	protected int getSelectedSpecialDay() {
		// Always reports special day 0.
		return 0;
	}
}
