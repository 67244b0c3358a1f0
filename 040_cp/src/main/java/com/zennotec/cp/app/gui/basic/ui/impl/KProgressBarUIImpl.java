/*
 * Paints a read-only progress bar on top of the slider UI: the mouse handlers and paintThumb are
 * empty, so only the track and its fill appear. Style 1 swaps in multimedia track images, a fill
 * image and zero insets, while style 0 keeps the inherited images and fills with colours. Type 0
 * fills a continuous length in proportion to the value and passes its end x to paintSliderArea.
 * Other types highlight a single part chosen by the value in paintTrackPart. The fill is drawn
 * only when the component is enabled, after the track outline.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.ComponentUI;

public class KProgressBarUIImpl extends KSliderUIImpl
{
	protected KProgressBar progressbar;

	protected Image fillImage;

	/**
	 * Creates a new KProgressBarUIImpl instance.
	 * @param c PComponent
	 * @return ComponentUI
	 */
	public static ComponentUI createUI(PComponent c)
	{
		return new KProgressBarUIImpl();
	}

	protected void installDefaults(PComponent c)
	{
		super.installDefaults(c);

		progressbar = (KProgressBar) c;

		// Any other style keeps the track images and insets set by the superclass; with zero
		// insets the multimedia fill spans the full track width.
		if (progressbar.getStyle() == 1)
		{
			trackCenter = getDefaultImage("CP-MC_progress_multimedia_body_middle");
			trackLeftEnd = getDefaultImage("CP-MC_progress_multimedia_body_left");
			trackRightEnd = getDefaultImage("CP-MC_progress_multimedia_body_right");
			trackCenterDis = getDisabledImage("CP-MC_progress_multimedia_body_middle");
			trackLeftEndDis = getDisabledImage("CP-MC_progress_multimedia_body_left");
			trackRightEndDis = getDisabledImage("CP-MC_progress_multimedia_body_right");

			fillImage = getNormalImage("CP-MC_progress_multimedia_fill");

			insets.setInsets(0, 0, 0, 0);
		}
	}

	protected void uninstallDefaults(PComponent c)
	{
		fillImage = null;

		super.uninstallDefaults(c);
	}

	private Image getNormalImage(String name)
	{
		return ImageManager.getImage("CP-MC_progressbar_multimedia", name);
	}

	private Image getDefaultImage(String name)
	{
		return ImageManager.getImage("CP-MC_progressbar_multimedia", "def", name);
	}

	private Image getDisabledImage(String name)
	{
		return ImageManager.getImage("CP-MC_progressbar_multimedia", "dis", name);
	}

	public void mouseDragged(MouseEvent e)
	{}

	public void mouseReleased(MouseEvent e)
	{}

	public void mousePressed(MouseEvent e)
	{}

	// a progress bar has no thumb
	protected void paintThumb(Graphics g, PComponent c)
	{}

	protected void paintTrack(Graphics g, PComponent c)
	{
		int x = 0;
		int step = 0;

		// Centres the track image vertically in the track height, e.g. height 30 and image height
		// 10 give y 10.
		trackRect.y = trackRect.height / 2 - trackCenter.getHeight() / 2;

		if (progressbar.getType() == 0)
		{
			// Float arithmetic keeps the fraction: min 0, max 200, value 50 and a usable width of
			// 400 give a length of 100. The result is clamped to the usable width but not below
			// zero.
			float l = progressbar.getMaximum() - progressbar.getMinimum();
			int v = progressbar.getValue();
			float len = (v - progressbar.getMinimum()) / l
					* (trackRect.width - (insets.left + insets.right));
			len = len > (trackRect.width - (insets.left + insets.right))
					? (trackRect.width - (insets.left + insets.right))
					: len;
			x = trackRect.x + insets.left + Math.round(len);

			if (debug)
			{
				super.debug("value: " + v);
				super.debug("filled length: " + len);
				super.debug("track x: " + trackRect.x);
				super.debug("left inset: " + insets.left);
			}
		}
		else
		{
			// get value as KSlider
			step = progressbar.getValue();

			// In right-to-left the value is mirrored within the range, so min 1, max 5 and value 2
			// select part 4.
			step = isRTL ? progressbar.getMaximum() + progressbar.getMinimum() - step : step;
		}

		paintTrackOval(g, progressbar);

		if (c.isEnabled())
		{
			if (progressbar.getType() == 0)
			{
				paintSliderArea(g, progressbar, x);
			}
			else
			{
				paintTrackPart(g, c, step);
			}
		}
	}

	protected void paintTrackPart(Graphics g, PComponent c, int step)
	{
		// One part for each integer value in the inclusive range; integer division leaves
		// remainder pixels unused, e.g. width 103 and range 5 give parts of 20.
		int range = progressbar.getMaximum() - progressbar.getMinimum() + 1;

		int partWidth = (trackRect.width - insets.left - insets.right) / range;

		if (progressbar.getStyle() == 0)
		{
			// draw empty part
			g.setColor(emptyArea);
			g.fillRect(trackRect.x + insets.left, trackRect.y + insets.top, trackRect.width
					- (insets.left + insets.right), trackCenter.getHeight()
					- (insets.top + insets.bottom));

			// draw filled area
			g.setColor(filledArea);
			// The value is used directly as a 1-based part index. Parts in the left half are
			// placed from the left inset, and later parts from the right inset. With width 103 and
			// range 5, part 5 therefore starts at 83 and ends flush with the right edge instead of
			// 3 pixels short.
			if (2 * step <= range)
			{
				// left to right
				g.fillRect(trackRect.x + insets.left + (step - 1) * partWidth, trackRect.y
						+ insets.top, partWidth, trackCenter.getHeight() - (insets.top + insets.bottom));
			}
			else
			{
				// right to left
				g.fillRect(trackRect.x + trackRect.width - insets.right - (range - step + 1)
						* partWidth, trackRect.y + insets.top, partWidth,
						trackCenter.getHeight() - (insets.top + insets.bottom));
			}
		}
		else
		{
			// Same placement as style 0, but the fill image is drawn straight over the track with
			// no empty background painted first.
			if (2 * step <= range)
			{
				// left to right
				g.drawImage(fillImage, trackRect.x + insets.left + (step - 1) * partWidth,
						trackRect.y + insets.top, partWidth, trackCenter.getHeight()
								- (insets.top + insets.bottom));
			}
			else
			{
				g.drawImage(fillImage, trackRect.x + trackRect.width - insets.right
						- (range - step + 1) * partWidth, trackRect.y + insets.top, partWidth,
						trackCenter.getHeight() - (insets.top + insets.bottom));
			}
		}
	}

	protected void paintSliderArea(Graphics g, PComponent c, int x)
	{
		// x is the end of the filled length from paintTrack, so x - trackRect.x - insets.left is
		// the fill width; in left-to-right it is drawn from the left inset.
		if (progressbar.getStyle() == 0)
		{
			super.paintSliderArea(g, c, x);
		}
		else
		{
			if (isRTL)
			{
				// The fill has the filled length and runs from the right inset towards the left.
				g.drawImage(fillImage, trackRect.x + trackRect.width - insets.right
						- (x - trackRect.x - insets.left), trackRect.y + insets.top, x
						- trackRect.x - insets.left, trackCenter.getHeight()
						- (insets.top + insets.bottom));
			}
			else
			{
				g.drawImage(fillImage, trackRect.x + insets.left, trackRect.y + insets.top, x
						- trackRect.x - insets.left, trackCenter.getHeight()
						- (insets.top + insets.bottom));
			}
		}
	}
}
