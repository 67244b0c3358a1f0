package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QRectF;

/**
 * Repaints the given area of a component on the Qt thread when the repaint was requested from
 * another thread; a component disposed in the meantime is skipped.
 */
final class RepaintBoundsRunnable extends QTRunnable {
	private final KComponent component;
	private final QRectF bounds;

	RepaintBoundsRunnable(KComponent component, QRectF bounds) {
		this.component = component;
		this.bounds = bounds;
	}

	public void safeRun() {
		// The component can be disposed between the request and this run on the Qt thread. In that
		// case nothing is repainted.
		if (!component.isDisposed()) {
			component.repaint(bounds);
		}
	}
}
