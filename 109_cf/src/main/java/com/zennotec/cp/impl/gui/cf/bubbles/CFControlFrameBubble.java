/*
 * Template base for bubble-style control frames, in which the final createControlFrameComponent
 * and initControlFrameComponent hand off to createBubble and initBubble and keep the created
 * switch. A subclass that overrides initBubble replaces the superclass component initialization
 * unless it calls super.initBubble.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

/**
 * Base class for control frames shown as bubble switches.
 */
public abstract class CFControlFrameBubble extends AbstractControlFrameGUI
{

	private KAbstractSwitch bubble;

	public CFControlFrameBubble(ApplicationContext appContext, CFApplicationGUIFactory factory)
	{
		super(appContext, factory);
	}

	protected final KComponent createControlFrameComponent()
	{
		bubble = createBubble();
		return bubble;
	}

	protected abstract KAbstractSwitch createBubble();

	protected final void initControlFrameComponent()
	{
		initBubble();
	}

	protected void initBubble()
	{
		super.initControlFrameComponent();
	}

	protected void applyGeneralParams(KAbstractSwitch bubble)
	{
		// A null bubble is ignored, and appService must be a DefaultCPConfigurable to supply the
		// access level.
		if (bubble != null)
				bubble.setAccessLevel(((DefaultCPConfigurable) appService).getAccessLevel());

	}
}
