/*
 * Lays out a BrowserControl area plus a right-hand column with a fullscreen button, an autofit
 * button and a vertical scrollbar, arranged according to the type passed to init. Button releases
 * and scroll movements are forwarded to the GUIEventListener given to the constructor, while the
 * owner pushes scroll position and range back in through the setScrollbar methods. The constructor
 * must be followed by init(type) before setAutofit or the scroll setters can act, since init
 * creates the children they use. dispose releases every child and clears the fields.
 */
package com.zennotec.cp.app.browser.impl.controls;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollBar;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.BoundaryModel;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Image;

/**
 * The browser class is the component that contains the properties and controls
 * for interacting with the browser component.
 */
public class Browser extends KPanel implements Constants, ChangeListener,
		KActionListener
{
	/**
	 * Layout modes for init; buttonPressed also checks them to decide which direction the
	 * fullscreen button switches.
	 */
	public final static int NORMAL_WITH_SCROLL = 0;
	public final static int FULLSCREEN_WITH_SCROLL = 1;
	public final static int FULLSCREEN_NO_SCROLL = 2;

	private Image IMG_FULLSCREEN =
		ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_fullscreen");
	private Image IMG_INITIAL =
		ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_initial");
	private Image IMG_100P =
		ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_100");
	private Image IMG_FIT_WIDTH =
		ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_width");
	/**
	 * the type of the browser window
	 */
	private int type;

	/**
	 * the browser listener
	 */
	private GUIEventListener listener;

	/**
	 * the control
	 */
	private BrowserControl control;

	/**
	 * fullscreen button
	 */
	private KPushButton fullscreenButton;

	/**
	 * the autofit button
	 */
	private KPushButton autofitButton;

	/**
	 * The scrollbar
	 */
	private KScrollBar scrollbar;

	/**
	 * creates a new browser component
	 *
	 * @param listener
	 * 		   the browser listener
	 */
	public Browser(final GUIEventListener listener)
	{
		super();

		this.setFlag(8, true);
		this.setOpaque(true);
		// With no layout manager, every child is placed by the explicit setBounds calls in init.
		this.setLayout(null);
		this.setFocusBorder(null);
		this.setFocusBorderPainted(false);
		this.listener = listener;
	}

	public void init(final int type)
	{
		this.type = type;

		control = new BrowserControl();

		// add the contol 
		this.add(control);

		fullscreenButton = new KPushButton("", true, false);
		fullscreenButton.addKActionListener(this);
		fullscreenButton.setOpaque(true);

		autofitButton = new KPushButton("", true, false);
		autofitButton.addKActionListener(this);
		autofitButton.setOpaque(true);

		scrollbar = new KScrollBar(this.rightToLeft);
		scrollbar.setOpaque(true);

		// The panel and both buttons take the scrollbar's background so the whole right-hand
		// column reads as one strip.
		this.setBackground(scrollbar.getBackground());
		fullscreenButton.setBackground(scrollbar.getBackground());
		autofitButton.setBackground(scrollbar.getBackground());

		if (type == NORMAL_WITH_SCROLL)
		{
			// The right column starts at the control's width (538): the fullscreen button spans y
			// 0–49, autofit 49–98, and the scrollbar fills the rest, 319 - 98 = 221 pixels high.
			control.setBounds(-6, 0, 538, 319);
			fullscreenButton.setBounds(control.getWidth(), 0, 51, 49);
			fullscreenButton.setIcon(IMG_FULLSCREEN);
			this.add(fullscreenButton);
			autofitButton.setBounds(control.getWidth(), 49, 51, 49);
			this.add(autofitButton);
			scrollbar.setBounds(control.getWidth(), 98, 51, control.getHeight()
				- 98);

			// These starting values come from the control height (319 and 2 * 319 = 638 here)
			// until setScrollbarMax supplies the real range; the page step also equals one control
			// height.
			scrollbar.setValues(0, control.getHeight(), 0, 2 * control
				.getHeight());
			scrollbar.setBlockIncrement(control.getHeight());

			// Only the two scroll layouts attach the scrollbar and register for its changes, so
			// stateChanged can fire only in those modes.
			setScrollBar();
		}
		else if (type == FULLSCREEN_WITH_SCROLL)
		{
			// A 749-wide control plus the 51-wide column gives the full 800-pixel width; the icon
			// here offers the way back from fullscreen.
			control.setBounds(0, 0, 749, 431);
			fullscreenButton.setBounds(control.getWidth(), 0, 51, 49);
			fullscreenButton.setIcon(IMG_INITIAL);
			this.add(fullscreenButton);
			autofitButton.setBounds(control.getWidth(), 49, 51, 49);
			this.add(autofitButton);
			scrollbar.setBounds(control.getWidth(), 98, 51, control.getHeight()
				- 98);

			scrollbar.setValues(0, control.getHeight(), 0, 2 * control
				.getHeight());
			scrollbar.setBlockIncrement(control.getHeight());
			setScrollBar();
		}
		else if (type == FULLSCREEN_NO_SCROLL)
		{
			// Only the control is added, filling the whole 800x480 area; the buttons and scrollbar
			// are still created but never added or registered.
			control.setBounds(0, 0, 800, 480);
		}

		this.updateUI();
	}

	/**
	 * Each child is disposed once and nulled, so a second call skips them; the listener is cleared
	 * before the panel itself is disposed.
	 */
	public void dispose()
	{
		if (control != null)
		{
			control.dispose();
			control = null;
		}

		if (fullscreenButton != null)
		{
			fullscreenButton.dispose();
			fullscreenButton = null;
		}

		if (autofitButton != null)
		{
			autofitButton.dispose();
			autofitButton = null;
		}

		if (scrollbar != null)
		{
			((PScrollBar) scrollbar).dispose();
			scrollbar = null;
		}

		listener = null;

		super.dispose();
	}

	protected void setScrollBar()
	{
		// The scrollbar is added under the VERTICAL_SB constraint, and this panel then listens to
		// its model so user scrolling reaches stateChanged.
		super.addImpl(scrollbar, "VERTICAL_SB", -1);
		scrollbar.getModel().addChangeListener(this);
	}

	/**
	 * Sets the autofit button icon.
	 */
	public void setAutofit(boolean autofit)
	{
		autofitButton.setIcon(autofit ? IMG_100P : IMG_FIT_WIDTH);
	}

	/**
	 * The listener is detached around setValue so that a position set by the owner is not echoed
	 * back to it through viewPositionChanged.
	 */
	public void setScrollbarCurrentValue(int value)
	{
		if (scrollbar != null)
		{
			scrollbar.getModel().removeChangeListener(this);

			scrollbar.setValue(value);

			scrollbar.getModel().addChangeListener(this);

			scrollbar.repaint();
		}
	}

	public void setScrollbarMax(int max)
	{
		if (scrollbar != null)
		{
			// A maximum below the visible amount is ignored; for example, with a visible amount of
			// 319 a max of 200 leaves the previous range unchanged.
			if (max >= scrollbar.getVisibleAmount())
			{
				scrollbar.getModel().removeChangeListener(this);

				scrollbar.setMaximum(max);

				scrollbar.getModel().addChangeListener(this);

				scrollbar.repaint();
			}
		}
	}

	/**
	 * Only model changes are handled; the model's current value is passed on as the new vertical
	 * view position.
	 */
	public void stateChanged(ChangeEvent e)
	{
		Object src = e.getSource();
		if (src instanceof BoundaryModel)
		{
			BoundaryModel model = (BoundaryModel) src;
			int viewPosition = model.getValue();
			if (Logger.isDebugOn())
			{
				Logger.debug("vertical position changed to: " + viewPosition);
			}
			listener.viewPositionChanged(viewPosition);
		}
	}

	/**
	 * action on short button release
	 *
	 * @param e
	 *            event
	 */
	public void releasedShort(KAction e)
	{
		// Short and long releases trigger the same action, while the rising-edge and long-press
		// callbacks do nothing.
		buttonPressed(e);
	}

	/**
	 * action on long button release
	 *
	 * @param e
	 *            event
	 */
	public void releasedLong(KAction e)
	{
		buttonPressed(e);
	}

	public void risingEdge(KAction e)
	{
	}

	public void longPress(KAction e)
	{
	}

	private void buttonPressed(final KAction e)
	{
		// The fullscreen button enters fullscreen in the normal layout and leaves it in the
		// fullscreen-with-scroll layout.
		if (e.getSource() == fullscreenButton)
		{
			if (type == NORMAL_WITH_SCROLL)
			{
				listener.switchToFullscreen();
			}
			else if (type == FULLSCREEN_WITH_SCROLL)
			{
				listener.switchFromFullscreen();
			}

		}
		else if (e.getSource() == autofitButton)
		{
			// The listener decides the new autofit state; the icon is changed only when the owner
			// later calls setAutofit.
			listener.switchAutofitState();
		}
	}
}
