/*
 * Builds a fixed 100x75 push button for the navbar arrows, with a shared background image drawn in
 * style 5, white text, and no focus or border painting; setIcons then loads its images from the
 * navigation bar image set by key.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;

/**
 * A push button that is set out in the look intended for the arrow buttons on the navigation bar.
 */
public class KNavArrowButton extends KPushButton implements KSections, KImages {
	
	public static final Dimension BUTTON_SIZE = new Dimension(100,75);
	
	public KNavArrowButton() {
		super();
		setFocusPainted(false);
		setTextMoveable(false);
		setIconMoveable(false);
		setVerticalTextPosition(3);
		setHorizontalTextPosition(0);
		setTextIconGap(0);
		setForeground(KColorsTemp.WHITE);
		setPressedForeground(KColorsTemp.WHITE);		
		
		setBackgroundImage(ImageManager.getImage("CP_NB","CP_NB_end"));
		
		setBackgroundImageDrawStyle(5);
		
		setBorderPainted(false);

		setPreferredSize(BUTTON_SIZE);
		setMinimumSize(BUTTON_SIZE);
		setMaximumSize(BUTTON_SIZE);
	}

	/**
	 * Loads the "def" image as the normal icon and the "dis" image for both the disabled and the
	 * disabled-selected states.
	 */
	public void setIcons(String defaultImageKey) {
		Image imgDefault = ImageManager.getImage("02_navigationbar-CP_NB", "def", defaultImageKey);
		Image imgDis = ImageManager.getImage("02_navigationbar-CP_NB", "dis", defaultImageKey);
		setIcon(imgDefault);
		setDisabledIcon(imgDis);
		setDisabledSelectedIcon(imgDis);
	}

}
