// Stand-in for the project editor's (host program) screen object: a screen of a panel, one page.
package com.zennotec.ipp.impl.objects;

import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IScreen;

import java.util.Vector;

public class Screen extends BasicObject implements IScreen {
	public Screen(IObject parent, String name, IScreen.Types type) {
		super(parent, name, IObject.Type.SCREEN, type.toString());
	}

	public boolean selectSubPage(Object page, int index) {
		return index == 0;
	}

	public Vector<IObject> getCurrentPageChildren() {
		return getChildren();
	}
}
