package com.zennotec.cp.app.browser.impl.controls;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

public class ProgressControl extends KPanel implements ActionListener
{
	KProgressBar progress;

	/**
	 * The level goes from 255 down by 15 on each timer tick and reaches exactly 0 after 17 ticks.
	 * It stops there only because 255 is a multiple of 15.
	 */
	int level = 255;

	Timer specialTimer;

	/**
	 * Constructor.
	 */
	public ProgressControl()
	{
		super(null, "Progress panel");

		// The default size is 191 x 49; setBounds keeps the bar the same size as the panel.
		this.setSize(191, 49);

		progress = new KProgressBar((byte) 0, (byte) 0);

		progress.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));

		progress.setRange(0, 100);

		progress.setBounds(0, 0, this.getWidth(), this.getHeight());

		this.add(progress);
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);

		// The null check is needed because the superclass may call setBounds before the bar
		// exists, and the bar is also null after dispose.
		if (progress != null)
		{
			progress.setSize(width, height);
		}
	}

	public void dispose()
	{
		if (progress != null)
		{
			progress.dispose();
			progress = null;
		}

		if (specialTimer != null)
		{
			specialTimer.stop();
			specialTimer = null;
		}

		super.dispose();
	}

	/**
	 * Only the bar's visibility changes, the panel itself stays visible, and this throws after
	 * dispose.
	 */
	public void setVisible(boolean visible)
	{
		progress.setVisible(visible);
	}

	/**
	 * Simply tries to return the children's background image, just not a color,
	 * if no image is set, reverts to the parent containers
	 * 
	 * @param comp
	 *            pg component
	 * @return pg image
	 */
	private Image getBackgroundImage(final PComponent comp)
	{
		// The lookup walks up through the parents until one has a background image; it returns
		// null at the root.
		final Image background = comp.getBackgroundImage();

		if (background != null)
		{
			return background;
		}
		else if (comp.getParent() != null)
		{
			return getBackgroundImage(comp.getParent());
		}

		return null;
	}

	/**
	 * Simply tries to return the children's background color, just not an image,
	 * if no color is set, reverts to the parent containers
	 * 
	 * @param comp
	 *            pg component
	 * @return pg color
	 */
	private Color getBackgroundColor(final PComponent comp)
	{
		final Color background = comp.getBackground();

		if (background != null)
		{
			return background;
		}
		else if (comp.getParent() != null)
		{
			return getBackgroundColor(comp.getParent());
		}

		return null;
	}

	/**
	 * hides the progress bar
	 */
	private void disappear()
	{
		setVisible(false);
	}

	/**
	 * stop the progress display
	 */
	public void stop()
	{
		disappear();
	}

	public void setValue(final int value)
	{
		progress.setValue(value);
		progress.paintImmediately();
		// The bar hides itself when the value reaches its maximum of 100.
		if (value == progress.getMaximum())
		{
			disappear();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// specialTimer is never created in this class, so this branch runs only if some other code
		// assigns it.
		if (((Event) e).getSource().equals(specialTimer))
		{
			level -= 15;
			if (level == 0)
			{
				specialTimer.stop();
			}
			this.paintImmediately();
		}
	}
}
