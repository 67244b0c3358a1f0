// Stand-in for the project editor's (host program) KeyboardNavigationCustomizer: a control's own
// keyboard navigation.
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Widget;

public interface KeyboardNavigationCustomizer {
	void focusNext(int code);

	Widget next(int code);

	void update(MouseEvent event);

	void focusGained(FocusEvent event);

	void focusLost(FocusEvent event);

	void focusedEnd(boolean first);
}
