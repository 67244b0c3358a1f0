/*
 * Wraps one component as a QTRunnable whose safeRun passes that component to
 * KUtils.doRepaintComponentTree.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.util.QTRunnable;

final class RepaintComponentTreeRunnable extends QTRunnable {
	private final KComponent component;

	RepaintComponentTreeRunnable(KComponent component) {
		this.component = component;
	}

	public void safeRun() {
		KUtils.doRepaintComponentTree(component);
	}
}
