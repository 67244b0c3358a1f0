/*
 * Single-method contract for running an InterruptableJob, given a waiting message and a component
 * passed along with it.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;

public interface LongJobExecutor {

	public void executeLongJob(InterruptableJob job, String waitingMessage,
			KComponent waitingComponent);
}
