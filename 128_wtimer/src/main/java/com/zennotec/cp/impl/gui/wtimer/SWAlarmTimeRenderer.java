/*
 * Extends the alarm-time renderer to five columns for SWAlarmTime: a plain name label, the text of
 * the associated command, the weekday-and-time text, the validity summary and an active checkbox.
 * It reuses formatTime and getValidityText from the base class, and turns a command value into
 * text according to its DP function's data type. The parent must be a SWTimerMainPanel, because
 * the constructor casts it to load eight localized dimming texts.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.wtimer.Command;
import com.zennotec.cp.app.wtimer.SWAlarmTime;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;

public class SWAlarmTimeRenderer extends AlarmTimeRenderer {

	private String[] textDPDimmingValue;

	public SWAlarmTimeRenderer(WTimerMainPanel parent) {
		super(parent);
		// Entries come from Value.DPDimming.Value0 to Value7; toText3 indexes this array with the
		// dimming value.
		this.textDPDimmingValue = new String[8];
		for (int i = 0; i < textDPDimmingValue.length; i++) {
			textDPDimmingValue[i] = ((SWTimerMainPanel)parent).getLocalizedProperty("Value.DPDimming.Value" + i);
		}
	}

	@Override
	public KScrollableComponent getCellComponent(KList list, Object element, int column) {
		SWAlarmTime alarmTime = (SWAlarmTime) element;
		KScrollableComponent component = null;
		if (column == 0) {
			KLabel label = new KLabel(alarmTime.getName());
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 1) {
			KLabel label = new KLabel(toText(alarmTime.getAssociatedCommand()));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 2) {
			KLabel label = new KLabel(formatTime(alarmTime));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 3) {
			KLabel label = new KLabel(getValidityText(alarmTime.getValidityRelations()));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		} else if (column == 4) {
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
		SWAlarmTime alarmTime = (SWAlarmTime) element;
		if (column == 0) {
			KLabel label = (KLabel) component;
			label.setText(alarmTime.getName());
		} else if (column == 1) {
			KLabel label = (KLabel) component;
			label.setText(toText(alarmTime.getAssociatedCommand()));
		} else if (column == 2) {
			KLabel label = (KLabel) component;
			label.setText(formatTime(alarmTime));
		} else if (column == 3) {
			KLabel label = (KLabel) component;
			label.setText(getValidityText(alarmTime.getValidityRelations()));
		} else if (column == 4) {
			KCheckBox checkbox = (KCheckBox) component;
			checkbox.setChecked(alarmTime.isActive());
		}
	}
	
	/**
	 * Get a string, describing a command.
	 */
	public String toText(Command command) {
		// A null DP function gives an empty string and unlisted data types give null. Each listed
		// case casts the value to the class its type implies; for example, type 14 is read as
		// DPTime and formatted through DateUtils.
		Object value = command.getValue();
		DPFunction dpFunction = command.getDPFunction();
		if (dpFunction == null) {
			return "";
		}
		switch(dpFunction.getDataType()) {
			case 1:
				// Example: true gives "1".
				return toText1(((Boolean) value).booleanValue());
			case 2:
				// Example: control true and value false give "1,0".
				return toText2(((DP2Bit) value).getControl(), ((DP2Bit) value).getValue());
			case 3:
				// Example: control false and value 3 give "[0]" followed by the fourth localized
				// dimming text.
				return toText3(((DPDimming) value).getControl(), ((DPDimming) value).getValue());
			case 4:
			case 7:
			case 9:
			case 10:
			case 12:
			case 17:
			case 18:
				return String.valueOf(value);
			case 5:
			case 8:
			case 11:
				// Example: 50 with format 2 gives "50%".
				String v = String.valueOf(value);
				byte format = command.getDPFunction().getValueFormat();
				// format 2 is shown as a percentage
				if (format == 2) {
					v += '%';
				}
				return v;
			case 13:
				return (String) value;
			case 14:
				DPTime dpt = (DPTime) value;
				return DateUtils.getTimeValue(dpt.getHours(), dpt.getMinutes(), dpt.getSeconds());
			case 15:
				DPDate dpd = (DPDate) value;
				return DateUtils.localizeDate(dpd.getDay(), dpd.getMonth(), dpd.getYear(), false, 0);
			case 16:
				DPLanguage dpl = (DPLanguage) value;
				return dpl.getAsString();
			default:
				return null;
		}
	}

	private static String toText1(boolean value) {
		return value ? "1" : "0";
	}

	private static String toText2(boolean control, boolean value) {
		return new StringBuffer().append(control ? '1' : '0').append(",").append(value ? '1' : '0').toString();
	}

	/**
	 * value must lie in 0 to 7; anything else throws ArrayIndexOutOfBoundsException.
	 */
	private String toText3(boolean control, byte value) {
		return new StringBuffer().append(control ? "[1]" : "[0]").append(textDPDimmingValue[value]).toString();
	}
}
