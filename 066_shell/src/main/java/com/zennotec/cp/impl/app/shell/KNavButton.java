/*
 * Builds a navbar toggle button that carries a linked application type and instance id, plus a
 * public menuId set by its owning container. It starts at a fixed 100x75 size with the
 * look-and-feel navbar foreground and access level 0; calculateSize can then widen it to fit its
 * text, its icons and the lock icon.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

public class KNavButton extends KToggleButton implements KSections, KImages, KColors {

	public static final Dimension BUTTON_SIZE = new Dimension(100,75);


	private String appType;
	/**
	 * Stays 0 until setInfo stores a root link.
	 */
	private int instanceId = 0;
	public int menuId;

	public KNavButton() {
		super();
		setFocusPainted(false);
		setTextMoveable(false);
		setIconMoveable(false);
		setVerticalAlignment(1);
		setVerticalTextPosition(3);
		setHorizontalTextPosition(0);
		setTextIconGap(0);
		Color c = LookAndFeel.getLFColor("Navbar","Button Foreground");
		setForeground(c);
		setPressedForeground(c);		

		setBorderPainted(false);

		setPreferredSize(BUTTON_SIZE);
		setMinimumSize(BUTTON_SIZE);
		setMaximumSize(BUTTON_SIZE);
		setSize(BUTTON_SIZE);
		
		setType(0);
		// fix sizes with LAF
		setIconOffset(7);
		// Access level is only set for menu items and apps - Menu containers should be seen by everyone
		setAccessLevel(0);
		setShowLockIcon(true);
	}

	public void setInfo(String type, int id) {
		this.appType = type;
		this.instanceId = id;
	}
	
	public String getApplicationType() {
		return appType;
	}

	public int getInstanceId() {
		return instanceId;
	}
	
	/**
	 * The "def" image serves as both the normal icon and the normal image, and the "act" image as
	 * both the pressed icon and the toggled image.
	 */
	public void setIcons(String defaultImageKey) {
		Image imgDefault = ImageManager.getImage("02_navigationbar-CP_NB", "def", defaultImageKey);
		Image imgDis = ImageManager.getImage("02_navigationbar-CP_NB", "act", defaultImageKey);
		setIcon(imgDefault);
		setPressedIcon(imgDis);
		// for cross over graphics
		setNormalImage(imgDefault);
		setToggledImage(imgDis);
	}

	/**
	 * Width is the largest of the text width and the two icon widths, plus 16, plus 24 when the
	 * access level is above 0; text 60 wide with 48-wide icons at level 1 gives 100. The height
	 * stays the current height. The result is written into d and applied as both the size and the
	 * preferred size, and the method throws if the button is disposed.
	 */
	public void calculateSize(Dimension d, Font f) {
		if (isDisposed()) {
			throw new RuntimeException("Navigation Button already disposed: "+toString());
		}
		// initialise size of the button to fit it's text contents
		final String bt = getNormalText();
		int base = getFont().getStringWidth(bt);
		base = Math.max(base,Math.max(getIconWidth(getPressedIcon()),getIconWidth(getIcon())));
		// also allow for the lock icon
		int wmark = 0;
		if (getAccessLevel()>0) {
			wmark += 24; // pixels added to make sure it doesnt overlap text
		}
		
		base += 16 + wmark;
		d.width = base;
		d.height = getHeight();
		setSize(d);
		setPreferredSize(d);
	}

	private static int getIconWidth(Image i) {
		// A missing icon counts as width 0.
		return (i!=null ? i.getWidth() : 0);
	}
	
	public String toString() {
		return super.toString() + " disposed="+isDisposed();
	}
}
