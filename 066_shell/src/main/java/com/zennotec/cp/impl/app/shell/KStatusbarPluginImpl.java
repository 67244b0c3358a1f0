/*
 * Status bar plugin that shows one fixed icon from the status bar image set in a label, reporting
 * the position given to its constructor.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

public class KStatusbarPluginImpl implements KStatusBarPlugin {

	private final int position;
	private KLabel label;

	public KStatusbarPluginImpl(int position, String iconName) {
		this.position = position;
		Image image = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", iconName); //$NON-NLS-1$
		label = new KLabel();
		label.setIcon(image);
	}
	
	public PComponent getStatusComponent() {
		return label;
	}

	public int getStatusbarPosition() {
		return position;
	}

	/**
	 * Afterwards the component is null, so addPlugin would log and skip it.
	 */
	public void dispose() {
		label.dispose();
		label = null;				
	}

}
