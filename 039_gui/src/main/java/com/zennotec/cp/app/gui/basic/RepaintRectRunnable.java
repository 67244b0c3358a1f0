package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Runs a repaint job of a component on the Qt thread when the repaint was requested from another
 * thread; a component disposed in the meantime is skipped.
 */
final class RepaintRectRunnable extends QTRunnable {
	private final KComponent component;
	private final Runnable runnable;

	RepaintRectRunnable(KComponent component, Runnable runnable) {
		this.component = component;
		this.runnable = runnable;
	}

	public void safeRun() {
		// The component can be disposed after this job was posted and before it runs; the job is
		// then dropped.
		if (!component.isDisposed()) {
			runnable.run();
		}
	}
}
