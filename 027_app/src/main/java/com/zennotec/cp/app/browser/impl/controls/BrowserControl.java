/*
 * Stands in for the browser view and tracks which opaque components are drawn over it. When the
 * first one covers it, the control takes a snapshot of the page from ViewManager as its background
 * image and hides the browser. When the last one is gone and no dialogs remain, it shows the
 * browser again and drops the snapshot. addNotify and removeNotify register it with the shared
 * RepaintManager, and obscured moves all state changes onto the event dispatch thread.
 */
package com.zennotec.cp.app.browser.impl.controls;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.app.browser.impl.ViewManager;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

public class BrowserControl extends PComponent implements Constants
{
	/**
	 * When this system property is true, hiding skips the snapshot and the area is painted in the
	 * default background color.
	 */
	public static boolean SNAPSHOT_DISABLED = Boolean
			.getBoolean("bje.cp.browser.comp.nosnapshot");

	/**
	 * Components currently covering the browser; every access goes through hasObscured, which
	 * synchronizes on this vector.
	 */
	private Vector obscured;

	/**
	 * Tracks whether the browser view is hidden; it starts true and stays so until the control is
	 * added.
	 */
	private boolean hidden = true;

	public BrowserControl()
	{
		super();
		this.setFlag(8, true);
		obscured = new Vector(3);
		this.setOpaque(true);
		if (Logger.isDebugOn(2))
		{
			Logger.debug(2, "[bc] created BrowserComponent");
		}
	}

	public void addNotify()
	{
		super.addNotify();
		hidden = false;
		RepaintManager.getShared().addNotifyObscured(this);
	}

	public void removeNotify()
	{
		hidden = true;
		RepaintManager.getShared().removeNotifyObscured(this);
		super.removeNotify();
	}

	public void dispose()
	{
		super.dispose();
		if (Logger.isDebugOn(2))
		{
			Logger.debug(2, "[bc] disposing..");
		}
		RepaintManager.getShared().removeNotifyObscured(this);
		obscured.removeAllElements();
		Image image = this.backgroundImage;
		super.backgroundImage = null;
		if (image != null)
		{
			image.dispose();
		}
	}

	public void obscured(final PComponent comp, final Rectangle obRect)
	{
		// Only opaque components count, so a transparent overlay leaves the browser shown.
		if (!comp.isOpaque())
		{
			if (Logger.isDebugOn(2))
			{
				Logger.debug(2, "[bc] ignoring opaque comp: "
						+ comp);
			}
			return;
		}

		final boolean isEDT = PGUIUtilities.isEventDispatchThread();
		if (Logger.isDebugOn(2))
		{
			Logger.debug(2, "[bc] obscured by: " + comp
					+ ", rect:" + Rectangle.dumpRect(obRect) + ", isEDT="
					+ isEDT + ", hidden=" + hidden);
		}
		// Off the event thread the work is posted with invokeLater, so the vector, the hidden flag
		// and the background are updated from the event thread.
		if (isEDT)
		{
			obscuredEvent(comp, obRect);
		}
		else
		{
			PGUIUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					obscuredEvent(comp, obRect);
				}
			});
		}
	}

	private void obscuredEvent(PComponent comp, Rectangle obRect)
	{
		try
		{
			long t0 = System.currentTimeMillis();
			// A null rectangle means the component no longer covers the browser; the call returns
			// whether any covering component remains.
			if (hasObscured(comp, obRect != null))
			{
				if (!hidden)
				{
					if (!SNAPSHOT_DISABLED)
					{
						// The snapshot is taken before hideBrowser so the background shows the
						// last page content; the previous image is disposed only after the new one
						// is set.
						byte[] data = ViewManager.getManager().getSnapshot();
						if (data != null)
						{
							long t = System.currentTimeMillis();
							Image image = this.backgroundImage;
							this
									.setBackgroundImage(Env.getShared()
											.createImage(data, null, "jpg"));
							if (image != null)
							{
								image.dispose();
							}
							if (Logger.isDebugOn(2))
							{
								Logger.debug(2,
										"[obscured] createImage took "
												+ (System.currentTimeMillis() - t)
												+ "ms.");
							}
						}
					}
					// The browser is hidden even when snapshots are disabled or no data came back.
					hidden = true;
					ViewManager.getManager().hideBrowser();
				}
			}
			else
			{
				if (hidden)
				{
					// While a dialog is still open the browser stays hidden, even after the last
					// tracked component is gone.
					if (!DialogManager.hasMoreDialogs())
					{
						ViewManager.getManager().showBrowser();
						Image image = this.backgroundImage;
						this.setBackgroundImage(null);
						if (image != null)
						{
							image.dispose();
						}
						hidden = false;
					}
				}
			}
			if (Logger.isDebugOn(2))
			{
				Logger.debug(2, "[obscured] took "
						+ (System.currentTimeMillis() - t0) + "ms.");
			}
		}
		catch (Throwable t)
		{
			// Failures are swallowed, and they are logged only when debug output is on.
			if (Logger.isDebugOn())
			{
				Logger.error("[obscuredEvent] Caused an exception : " + t, t);
			}
		}
	}

	private boolean hasObscured(final PComponent comp, final boolean isObscured)
	{
		synchronized (obscured)
		{
			int i = obscured.size();
			// The scan runs from the end so removing by index never skips an entry; disposed
			// components are pruned along the way. For example, with [A, B], when A reports a null
			// rectangle, B is checked first, then A is removed, and the result is true because B
			// remains.
			while (i-- > 0)
			{
				final PComponent obs = (PComponent) obscured.elementAt(i);
				if (obs == comp)
				{
					if (!isObscured)
					{
						obscured.removeElementAt(i);
					}
					return obscured.size() > 0;
				}
				if (obs != null && obs.isDisposed())
				{
					obscured.removeElementAt(i);
				}
			}
			// A component is added only when it is not already listed, so a repeated report
			// creates no duplicate.
			if (isObscured && !comp.isDisposed())
			{
				obscured.addElement(comp);
			}
			return obscured.size() > 0;
		}
	}

	public void paint(Graphics g)
	{
		// Clipping to the control's own size keeps painting within its bounds.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		super.paint(g);
	}

	protected void paintComponent(Graphics g)
	{
		Image image = this.getBackgroundImage();
		if (image != null)
		{
			// The snapshot is stretched to the control's current size; without one, the
			// look-and-feel default background is filled instead.
			g.drawImage(image, 0, 0, this.getWidth(), this.getHeight());
		}
		else
		{
			g.setColor(LookAndFeel.getLFColor("Defaults", "Background"));
			g.fillRect(0, 0, this._bounds.width, this._bounds.height);
		}
	}
}
