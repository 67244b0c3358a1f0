package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 * Repaints the scene area covered by a component on the Qt thread when the repaint was requested
 * from another thread; a component disposed in the meantime is skipped.
 */
final class RepaintGeometryRunnable extends QTRunnable {
	private final KComponent component;

	RepaintGeometryRunnable(KComponent component) {
		this.component = component;
	}

	public void safeRun() {
		// This covers the scene area the component occupies, so whatever lies under it is redrawn
		// too.
		if (!component.isDisposed()) {
			component.repaintGeometry();
		}
	}
}
