package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PCheckBox;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;

/**
 * Extended version of PCheckBox. This class should be used instead of PCheckBox.
 * 
 * This implementation provides the possibility to set a different foreground
 * color for the component when it is disabled.
 * 
 * Also the class sets the right-to-left orientation from a system property.
 */
public class KCheckBox extends PCheckBox implements KSections, KImages {

	private Color disabledForeground;

	public KCheckBox() {
		super("CheckBox");
		setIcon(ImageManager.getImage("CP_LIST_checkbox", "def", "CP_LIST_check_inact"));
		setSelectedIcon(ImageManager.getImage("CP_LIST_checkbox", "def", "CP_LIST_check_act"));
		setDisabledIcon(ImageManager.getImage("CP_LIST_checkbox", "dis", "CP_LIST_check_inact"));
		setDisabledSelectedIcon(ImageManager.getImage("CP_LIST_checkbox", "dis", "CP_LIST_check_act"));
		setTextMoveable(false);
		setIconMoveable(false);
		setFocusPainted(false);
		setBorder(new LineBorder(Color.white));
		//property that indicates that the content direction should be rtl
		setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
	}

	public void updateUI() {
		super.updateUI();
	}

	/** Return the UI key */
	public String getUIKey() {
		// The UI key is computed lazily and cached in uiKey.
		return uiKey == null ? uiKey = "CheckBoxUI" : uiKey;
	}

	public void setDisabledForeground(Color disabledForeground) {
		this.disabledForeground = disabledForeground;
	}

	public Color getForeground() {
		// The disabled color is used only when the box is disabled and one was set; otherwise the
		// inherited foreground applies.
		if (isEnabled() || disabledForeground == null) {
			return super.getForeground();
		} else {
			return disabledForeground;
		}
	}

}
