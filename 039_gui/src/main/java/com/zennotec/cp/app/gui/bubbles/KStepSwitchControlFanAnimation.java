package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;

/**
 * Fan animation of a {@link KStepSwitchControl}: steps through the frames of the fan image. The
 * repainted area is the switch's thumb, inside the bubble border, and the animation runs only
 * while the switch has no custom icons.
 */
final class KStepSwitchControlFanAnimation extends KIconAnimation {
	private final KStepSwitchControl control;

	KStepSwitchControlFanAnimation(KStepSwitchControl control, KMultipartImage multipartIcon, int startFrame, int framesCount) {
		super(multipartIcon, startFrame, framesCount);
		this.control = control;
	}

	public QRectF getIconBounds() {
		QRectF thumbBounds = control.thumbBounds;
		// Until the thumb is laid out and the UI exists, the default icon bounds are used.
		if (thumbBounds == null || control.uiComp == null) {
			return super.getIconBounds();
		}
		int border = control.uiComp.BORDER_SIZE;
		// Thumb (0, 0, 40, 40) with border 2 gives (2, 2, 38, 40): the left and top edges move in,
		// and the bottom moves down by the border.
		return thumbBounds.adjusted(border, border, 0, border);
	}

	public boolean isEnabled() {
		// Custom icons replace the fan image, so the animation stays off while icons is set.
		return control.icons == null && super.isEnabled();
	}
}
