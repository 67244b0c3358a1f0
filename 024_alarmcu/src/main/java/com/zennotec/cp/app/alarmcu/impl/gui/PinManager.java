/*
 * Shows a PIN entry dialog and, when its OK action arrives, compares the entered number with the
 * configured pins to arm, disarm or silently disarm the alarm through Logic. The PIN dialog and
 * the wrong-PIN warning are created on first use and reused afterwards, with the warning's
 * timestamp refreshed on each display. PIN handling and dispose synchronize on a lock supplied by
 * the owner, and once disposed the action handler does nothing.
 */
package com.zennotec.cp.app.alarmcu.impl.gui;

import com.zennotec.cp.app.alarmcu.impl.AlarmCUConfig;
import com.zennotec.cp.app.alarmcu.impl.Logic;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogInfoExt;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.PinDialogInfo;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;

import java.util.Date;

public class PinManager implements KActionListener {

	private KApplication app;
	private Logic logic;
	
	//dialog variables
	private PinDialogInfo pinDialogInfo;
	/**
	 * Built lazily by checkPin the first time a mismatch must be reported, then reused for later
	 * mismatches.
	 */
	private WarningDialogInfo errorPinDialogInfo;
	/**
	 * One Date instance is reused via setTime so each warning shows the time of the latest wrong
	 * entry.
	 */
	private Date date;
	private String wrongPinText;
	
	/**
	 * Monitor owned by the caller; releasedShort and dispose both hold it, so a PIN action cannot
	 * run while the manager is being disposed.
	 */
	private Object lock;
	private boolean isDisposed;
	
	/**
	 * Class which takes care of displaying pin dialogs and checking correctness of the entered pin code.
	 */
	public PinManager(KApplication app, Logic logic, Object lock) {
		this.app = app;
		this.logic = logic;
		this.lock = lock;
		
		wrongPinText = app.getLocalizedProperty("Wrong.Pin.Error");
		
		isDisposed = false;
	}

	public void dispose() {
		synchronized (lock) {
			// Repeated dispose calls return here, so dialogs are hidden and references cleared
			// only once.
			if (isDisposed)
				return;
			isDisposed = true;
			
			if (pinDialogInfo != null) {
				DialogManager.getInstance().hideDialog(pinDialogInfo);
				pinDialogInfo = null;
			}
			if (errorPinDialogInfo != null) {
				DialogManager.getInstance().hideDialog(errorPinDialogInfo);
				errorPinDialogInfo = null;
			}

			logic = null;
			app = null;
		}
	}
	
	public void showPinDialog(KActionListener listener, String title) {
		// A null title falls back to the localized default; the title is also used as the dialog's
		// app subtype.
		title = (title == null) ? app.getLocalizedProperty("Pin.Title") : title;
		// Button texts are set only when the dialog is created, while title and listener are
		// replaced on every call.
		if (pinDialogInfo == null) {
			pinDialogInfo = new PinDialogInfo(((DefaultCPConfigurable) app).getType());
			((DialogInfo) pinDialogInfo).setButtonText(app.getLocalizedProperty("Button.Cancel"));
			((DialogInfo) pinDialogInfo).setRightButtonText(app.getLocalizedProperty("Button.OK"));
			((DialogInfoExt) pinDialogInfo).setLeftButtonText(app.getLocalizedProperty("Button.Del"));
		}
		((DialogInfo) pinDialogInfo).setAppSubType(title);
		((DialogInfo) pinDialogInfo).setTitle(title);
		((DialogInfo) pinDialogInfo).setListener(listener);
		
		DialogManager.getInstance().showDialog(pinDialogInfo);
	}
	
	public void hideDialogs() {
		if (pinDialogInfo != null)
			DialogManager.getInstance().hideDialog(pinDialogInfo);
		if (errorPinDialogInfo != null)
			DialogManager.getInstance().hideDialog(errorPinDialogInfo);
	}
	
	public int getDialogPin() {
		Integer result = (Integer) ((DialogInfoExt) pinDialogInfo).getResultValue();
		// An empty result is reported as -1 rather than throwing on unboxing.
		return result == null ? -1 : result.intValue();
	}
	
	/**
	 * Checks if the entered pin code matches the given pin code.
	 * 
	 * @param pin the entered number
	 * @param storedPin the pin code to compare against
	 * @param showErrorDialog whether an error dialog is displayed if the pins don't match
	 * @return true if the entered pin is correct.
	 */
	public boolean checkPin(int pin, int storedPin, boolean showErrorDialog) {
		if (pin == storedPin)
			return true;
		
		//in case of an incorrect pin, inform the user
		boolean result = false;
		// A mismatch always returns false; the flag only decides whether the user also sees the
		// warning dialog.
		if (showErrorDialog) {
			if (errorPinDialogInfo == null) {
				errorPinDialogInfo = new WarningDialogInfo(2, ((DefaultCPConfigurable) app).getType());
				((DialogInfo) errorPinDialogInfo).setButtonText(app.getLocalizedProperty("Button.OK"));
				((DialogInfo) errorPinDialogInfo).setTitle(app.getLocalizedProperty("Error.Dialog.Title"));
				((DialogInfo) errorPinDialogInfo).setMessage(wrongPinText);
				((DialogInfo) errorPinDialogInfo).setAppSubType(wrongPinText);
				date = new Date(System.currentTimeMillis());
			}
			else
				date.setTime(System.currentTimeMillis());
			((DialogInfo) errorPinDialogInfo).setDate(DateUtils.localizeDate(date, true, 3));
				
			DialogManager.getInstance().showDialog(errorPinDialogInfo);
		}
		return result;
	}
	
	
	public void armPerformed() {
		// Passes this manager as listener, so the OK press comes back to releasedShort below.
		showPinDialog(this, null);
	}
	
	//----- KActionListener -----
	
	public void risingEdge(KAction action) {
		//not needed
	}
	public void longPress(KAction action) {
		//not needed
	}
	/**
	 * A long release is handled exactly like a short one.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}
	public void releasedShort(KAction action) {
		// Only action type 7 is handled; other action types from the dialog are ignored.
		if (action.getActionType() == 7) {
			synchronized (lock) {
				if (isDisposed)
					return;
				int pin = getDialogPin();
				AlarmCUConfig config = logic.getGeneralConfig();
				// When armed, the normal pin is tried first without a warning, then the silent pin
				// with one, so a wrong entry shows the warning once. With pin 1234 and silent pin
				// 4321, entering 4321 fails the first check silently and matches the second,
				// calling silentDisarm; entering 1111 shows the warning. When disarmed only the
				// normal pin arms, and the silent pin gets the warning.
				if (logic.isArmed()) {
					if (checkPin(pin, config.getPin(), false))
						logic.setArm(false);
					else if (checkPin(pin, config.getSilentPin(), true))
						logic.silentDisarm();
				}
				else if (checkPin(pin, config.getPin(), true))
					logic.setArm(true);
			}

		}
	}
	
}
