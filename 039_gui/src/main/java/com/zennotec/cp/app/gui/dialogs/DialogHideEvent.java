/*
 * Queued task that hides one dialog by calling the manager's hideDialogEDT from safeRun. The
 * target is either a specific CommonBaseDialog or the dialog matching a DialogInfo. Instances come
 * from the two factories, each of which sets only one target.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.util.QTRunnable;

class DialogHideEvent extends QTRunnable {

	private CommonBaseDialog	dialog;
	private DialogInfo			info;
	private boolean				 toSkipSubType;

	private DialogHideEvent() {
	}

	public static DialogHideEvent getHideEvent(CommonBaseDialog dialog) {
		DialogHideEvent event = new DialogHideEvent();
		event.dialog = dialog;
		return event;
	}

	public static DialogHideEvent getHideEvent(DialogInfo info, boolean toSkipSubType) {
		DialogHideEvent event = new DialogHideEvent();
		event.info = info;
		event.toSkipSubType = toSkipSubType;
		return event;
	}

	@Override
	public void safeRun() {
		// The thread name carries the target while the hide runs and is restored afterwards.
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" DialogHideEvent ").append(dialog != null ? new StringBuffer().append("").append(dialog) : new StringBuffer().append("").append(info)).toString());
		// A dialog target takes precedence over info. The info path casts because getInstance
		// creates a DialogManager50Dialogs.
		if (dialog != null) {
			DialogManager.getInstance().hideDialogEDT(dialog);
		} else if (info != null) {
			((DialogManager50Dialogs)DialogManager.getInstance()).hideDialogEDT(info, toSkipSubType);
		}
		th.setName(oldName);
	}

	public void initCycle() {
	}

	public void recycle() {
		dialog = null;
	}

	public boolean disableRecycle() {
		return false;
	}
}
