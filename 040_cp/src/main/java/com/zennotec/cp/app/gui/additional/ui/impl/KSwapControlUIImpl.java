package com.zennotec.cp.app.gui.additional.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KSwapControl;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.PanelUIImpl;

/**
 * Implementation of the personal UI of KSwapControl.
 */
public class KSwapControlUIImpl extends PanelUIImpl implements KSections,
		KFonts, KColors, KImages {

	public static final String FRAME_SIZE_NORMAL = "Frame Size";

	public static final String FRAME_SIZE_ACTIVE = "Frame Size Active";

	public static final String LABEL_SIZE = "Label Size";

	public static final String ICON_INSETS = "Icons Insets";

	/**
	 * The PComponent wrapped by this UI impl
	 */
	protected KSwapControl swap = null;

	/**
	 * The background image
	 */
	protected Image background = null;

	/**
	 * The font for the text
	 */
	protected Font font = null;

	/**
	 * The background color for the selected icon
	 */
	protected Color selectedBack = null;

	/**
	 * The color of the function line
	 */
	protected Color functionLine = null;

	/**
	 * The color of the function description text
	 */
	protected Color textColor = null;

	/**
	 * The color of the disabled function description text
	 */
	protected Color textColorDis = null;

	/**
	 * The highlight color, used for the border
	 */
	protected Color pressedBack = null;

	/**
	 * The insets of the icons.
	 */
	protected Insets iconsInsets = null;

	/**
	 * The size of the control in the normal state.
	 */
	protected Dimension controlSizeN = null;

	/**
	 * The size of the control in the active state - the highlight size.
	 */
	protected Dimension controlSizeA = null;

	/**
	 * The size of the label
	 */
	protected Dimension labelSize = null;

	/**
	 * The size of the picture in the swap buttons
	 */
	protected Dimension iconSize = Dimension.getDimension(20, 20);

	/**
	 * The border used when the control shows a small image
	 */
	protected LineBorder border = null;

	/**
	 * @see ComponentUI#createUI(PComponent)
	 */
	public static ComponentUI createUI(PComponent c) {
		// Each component gets its own instance, since the fields hold per-component state.
		return new KSwapControlUIImpl();
	}

	/**
	 * @see PanelUIImpl#installUI(com.zalnoren.mgui.PComponent)
	 */
	public void installUI(PComponent c) {
		super.installUI(c);
		installDefaults(c);
	}

	/**
	 * @see PanelUIImpl#uninstallUI(com.zalnoren.mgui.PComponent)
	 */
	public void uninstallUI(PComponent c) {
		// Defaults are cleared after the superclass uninstall; swap and border keep their
		// references.
		super.uninstallUI(c);
		uninstallDefaults(c);
	}

	/**
	 * Init the default values.
	 */
	protected void installDefaults(PComponent c) {
		font = LookAndFeel.getLFFont("SwapElement", "Font"); //$NON-NLS-1$ //$NON-NLS-2$
		functionLine = LookAndFeel
				.getLFColor("SwapElement", "Function Line Default"); //$NON-NLS-1$ //$NON-NLS-2$
		selectedBack = LookAndFeel
				.getLFColor("SwapElement", "Selected Background"); //$NON-NLS-1$ //$NON-NLS-2$
		textColor = LookAndFeel
				.getLFColor("SwapElement", "Function Description"); //$NON-NLS-1$ //$NON-NLS-2$
		textColorDis = LookAndFeel.getLFColor("SwapElement", //$NON-NLS-1$
				"Function Description Disabled"); //$NON-NLS-1$
		pressedBack = LookAndFeel.getLFColor("Defaults", "Highlight Background"); //$NON-NLS-1$ //$NON-NLS-2$
		controlSizeN = LookAndFeel.getLFDimension("SwapElement", FRAME_SIZE_NORMAL); //$NON-NLS-1$
		controlSizeA = LookAndFeel.getLFDimension("SwapElement", FRAME_SIZE_ACTIVE); //$NON-NLS-1$
		labelSize = LookAndFeel.getLFDimension("SwapElement", LABEL_SIZE); //$NON-NLS-1$
		iconsInsets = new Insets(10, 17, 10, 26);
		border = new LineBorder(pressedBack);
		// The cast fails with ClassCastException unless the component is a KSwapControl; paint
		// relies on swap being set here.
		this.swap = (KSwapControl) c;
		this.background = ImageManager.getImage("CP_CF", "CP_CF4.4.1.5"); //$NON-NLS-1$ //$NON-NLS-2$
		swap.setBackground(selectedBack);
		swap.setBackgroundImage(background);
		// Draw style 5 is passed through to the component as given.
		swap.setBackgroundImageDrawStyle(5);
		swap.setFitToBackgroundImage(false);
	}

	/**
	 * Uninit the default values.
	 */
	protected void uninstallDefaults(PComponent c) {
		font = null;
		functionLine = null;
		selectedBack = null;
		textColor = null;
		textColorDis = null;
		pressedBack = null;
		controlSizeN = null;
		controlSizeA = null;
		labelSize = null;
		iconsInsets = null;
		background = null;
	}

	/**
	 * @see ComponentUIImpl#paint(Graphics, com.zalnoren.mgui.PComponent)
	 */
	public void paint(Graphics g, PComponent c) {
		/* small image mode: only set the border */
		if (swap.isSwapSmallImage()) {
			// In small image mode only the border changes and nothing is painted, not even the
			// panel content from super.paint.
			swap.setBorder(border);
			return;
		}
		/* find the state of the swap */
		byte state = swap.getState();
		/*
		 * state 1: fill the whole background with the selected color
		 */
		if (state == 1) {
			// State 1 fills the whole active-size area, so controlSizeA must be installed before
			// the first paint.
			g.setColor(selectedBack);
			g.fillRect(0, 0,
					controlSizeA.width,
					controlSizeA.height);
		}
		// state 0: draw the function line at the top
		if (state == 0) {
			// State 0 draws a line two pixels thick across the normal width; other states draw
			// neither fill nor line.
			g.setColor(functionLine);
			g.drawLine(0, 0, controlSizeN.width, 0);
			g.drawLine(0, 1, controlSizeN.width, 1);
		}

		super.paint(g, c);
	}

}
