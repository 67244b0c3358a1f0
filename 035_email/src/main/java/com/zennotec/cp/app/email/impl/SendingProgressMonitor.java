/*
 * Reports a sending task's progress to the email application's feedback object. startTask records
 * the total unit count and clears cancellation, workPerformed turns the current count into a
 * percentage, and done reports 100 and signals that sending finished.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.email.EMailApplicationFeedback;
import com.zalnoren.mbs.services.pm.ProgressMonitor;

public class SendingProgressMonitor implements ProgressMonitor {

	private int maxUnits = 0;
	private String taskName;
	private int workPerformed = 0;
	private boolean canceled = false;
	private Activator activator;
	private EMailApplication app;

	public SendingProgressMonitor(Activator activator, EMailApplication app) {
		this.activator = activator;
		this.app = app;
	}

	public void changeTaskName(String newTaskName) {
		taskName = newTaskName;
	}

	public void done() {
		EMailApplicationFeedback feedback = app.getApplicationFeedback();
		// Reports full completion whatever count workPerformed last received.
		feedback.setSendingProgress(100);
		feedback.doSendingFinished();
	}

	public String getTaskName() {
		return taskName;
	}

	public int getWorkPerformed() {
		return workPerformed;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void startTask(String taskName, int maxUnits) {
		this.taskName = taskName;
		this.maxUnits = maxUnits;
		// Clears any earlier cancel so a reused monitor starts each task uncancelled.
		this.canceled = false;
	}

	public void workPerformed(int workPerformed) {
		this.workPerformed = workPerformed;
		// The argument is a running total, not an increment; e.g. 3 of 12 units gives 25.
		int perComplete = (int) (((double)workPerformed / (double)maxUnits) * 100.0);
		app.getApplicationFeedback().setSendingProgress(perComplete);
	}

}
