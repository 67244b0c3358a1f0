/*
 * Draws a stepped peak display. The track is cut into equal segments with one-pixel gaps, coloured
 * for below the threshold, from the threshold up to the current value, and beyond the value. A
 * triangle image under the track marks the threshold. installDefaults must run before painting,
 * because it binds the component and loads the colours and the marker image. paint then refreshes
 * the length and direction, lets the base class place the thumb, and paints the track before the
 * marker so the marker is drawn last.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.basic.KPeakDisplayR2;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.ui.ComponentUI;

public class KPeakDisplayR2UIImpl extends KStepSliderUIImpl
{
	protected KPeakDisplayR2 peakDisplay;

	protected Color aboveThreshold;

	protected Color belowThreshold;

	/**
	 * Creates a new KPeakDisplayR2UIImpl instance.
	 * @param c PComponent
	 * @return ComponentUI
	 */
	public static ComponentUI createUI(PComponent c)
	{
		return new KPeakDisplayR2UIImpl();
	}

	protected void installDefaults(PComponent c)
	{
		super.installDefaults(c);

		// The component must be a KPeakDisplayR2, or the cast throws ClassCastException;
		// paintThumb and paintSliderArea read the threshold and steps through this field.
		peakDisplay = (KPeakDisplayR2) c;

		isFirst = true;

		aboveThreshold = LookAndFeel.getLFColor("PeakDisplay", "Above Threshold Area");
		belowThreshold = LookAndFeel.getLFColor("PeakDisplay", "Below Threshold Area");

		horThumbBI = ImageManager.getImage("CP-MC_peak", "CP-MC_peak_triangle");
	}

	protected void uninstallDefaults(PComponent c)
	{
		aboveThreshold = null;
		belowThreshold = null;

		horThumbBI = null;

		super.uninstallDefaults(c);
	}

	public void paint(Graphics g, PComponent c)
	{
		// compute necessary length
		length = trackRect.width - (insets.left + insets.right);

		// Read on every paint, so paintThumb and paintSliderArea mirror according to the current
		// direction.
		isRTL = scrollbar.isRightToLeft();

		evaluateThumbLocation(scrollbar);

		paintTrack(g, c);
		paintThumb(g, c);
	}

	protected void paintThumb(Graphics g, PComponent c)
	{
		KStepSlider slider = ((KStepSlider) peakDisplay);

		int steps = slider.getSteps();

		int length = trackRect.width - (insets.left + insets.right);

		// compute width of each slider step
		final int segmentWidth = (int) (length / steps);

		int value = peakDisplay.getThresholdValue();

		// if right to left, mirror values
		if (isRTL)
		{
			value = slider.getMaximum() - value;
		}

		// Turns the threshold into a segment index, e.g. threshold 30 with visible amount 10 gives
		// index 3; the visible amount must not be zero.
		final int pos = (value / peakDisplay.getVisibleAmount());

		// paint peak "pointer"
		g.drawImage(horThumbBI, trackRect.x + insets.left + pos * (segmentWidth + 1)
				- horThumbBI.getWidth() / 2, trackRect.y + trackCenter.getHeight());
	}

	protected void paintSliderArea(Graphics g, PComponent c, int x)
	{
		KStepSlider slider = ((KStepSlider) peakDisplay);

		int steps = slider.getSteps();

		int trackWidth = trackRect.width - (insets.left + insets.right);

		// compute width of each slider step
		final int segmentWidth = (int) (trackWidth / steps);

		int threshold = peakDisplay.getThresholdValue();
		int value = slider.getValue();

		int i, k;

		// Segments split into [0, threshold), [threshold, value) and [value, steps): with 10
		// steps, threshold 3 and value 6, segments 0-2 are below, 3-5 above and 6-9 empty, and in
		// right-to-left the same counts run down from index 9. If value is below threshold, the
		// above loop paints nothing and the empty loop repaints segments from value onward.
		if (isRTL)
		{
			g.setColor(belowThreshold);
			for (i = (steps - 1), k = (steps - threshold); i >= k; i--)
			{
				fillRect(g, segmentWidth, i);
			}

			g.setColor(aboveThreshold);
			for (i = (steps - threshold - 1), k = (steps - value); i >= k; i--)
			{
				fillRect(g, segmentWidth, i);
			}

			g.setColor(emptyArea);
			for (i = (steps - value - 1), k = 0; i >= k; i--)
			{
				fillRect(g, segmentWidth, i);
			}
		}
		else
		{
			g.setColor(belowThreshold);
			for (i = 0, k = threshold; i < k; i++)
			{
				fillRect(g, segmentWidth, i);
			}

			g.setColor(aboveThreshold);
			for (i = threshold, k = value; i < k; i++)
			{
				fillRect(g, segmentWidth, i);
			}

			g.setColor(emptyArea);
			for (i = value, k = steps; i < k; i++)
			{
				fillRect(g, segmentWidth, i);
			}
		}
	}

	private void fillRect(Graphics g, final int segmentWidth, int i)
	{
		// Each segment advances by segmentWidth plus one pixel, leaving a gap, so with width 10
		// segment 3 starts 33 pixels right of the left inset.
		g.fillRect(trackRect.x + insets.left + i * (segmentWidth + 1),
				trackRect.y + insets.top, segmentWidth, trackCenter.getHeight()
						- (insets.top + insets.bottom));
	}
}
