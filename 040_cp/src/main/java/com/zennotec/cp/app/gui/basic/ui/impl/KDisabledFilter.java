/*
 * Configures the library disabled filter with false and 0.8, and on construction installs itself
 * as DisabledFilter's shared filter.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zalnoren.mgui.DisabledFilter;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

public class KDisabledFilter extends DisabledFilter {

	public KDisabledFilter() {

		super(false, 0.8f);
		DisabledFilter.sharedFilter = this;
	}

	public Image getFilteredImage(Image src, Color background) {

		return null;
	}
}
