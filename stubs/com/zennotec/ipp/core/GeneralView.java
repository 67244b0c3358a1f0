// Stand-in for the project editor's (host program) GeneralView: the editor window's composite of
// editors, none while the editor's window is not built.
package com.zennotec.ipp.core;

import org.eclipse.swt.widgets.Control;

public class GeneralView {
	private static Control editorsComposite;

	public static Control getEditorsComposite() {
		return editorsComposite;
	}

	public static void setEditorsComposite(Control c) {
		editorsComposite = c;
	}
}
