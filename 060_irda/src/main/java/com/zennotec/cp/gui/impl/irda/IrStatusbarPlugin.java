/*
 * Supplies a status bar label for IR activity: createStatusComponent builds the label lazily and
 * rebuilds it only once it is null or disposed, otherwise returning the same instance, and destroy
 * disposes it so the next call builds a new one.
 */
package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;

public class IrStatusbarPlugin implements KStatusBarPlugin {
	private KLabel irLabel;
	
	public int getStatusbarPosition() {
		return 9;
	}

	public KComponent createStatusComponent() {
		if(irLabel == null || irLabel.isDisposed()) {
			irLabel = new KLabel(KSkinManager.getImage("01", "068").getFrame(1));
			irLabel.setSize(GUIConstants.getStatusbarButtonSize());
		}
		return irLabel;
	}

	public void onLanguageChanged() {
		// not used
	}

	public void destroy() {
		if(irLabel != null) {
			irLabel.destroy();
			irLabel = null;
		}
	}
}
