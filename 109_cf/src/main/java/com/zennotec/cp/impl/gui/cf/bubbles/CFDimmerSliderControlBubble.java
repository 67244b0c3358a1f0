/*
 * Builds the control widget for a dimmer GUI: dimmer type 2 gets a KSliderControl sized to the
 * frame, and any other type throws IllegalArgumentException.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.gui.bubbles.KSliderControl;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFDimmerControlGUI;

public class CFDimmerSliderControlBubble extends CFDimmerControlGUI
{
	public CFDimmerSliderControlBubble(ApplicationContext appContext, CFApplicationGUIFactory factory)
	{
		super(appContext, factory);
	}

	// Only dimmer type 2 gets a slider control
	protected KDimmerControl1 createControl()
	{
		// Icon animation is on only for button icon type 1.
		boolean iconAnimaiton = (buttonIconType == 1);
		switch (dtype)
		{
			case 2:
				return new KSliderControl(frameSize, iconAnimaiton);
			default:
				throw new IllegalArgumentException();
		}
	}
}
