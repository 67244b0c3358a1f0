// Stand-in for the project editor's (host program) IPrintAllAction: prints a control's content.
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IPrintAllAction {
	void printAll(Control control, Object printer, int margin);
}
