// Stand-in for the project editor's (host program) IView: a view the editor places in its window.
package com.zennotec.ipp.core;

import org.eclipse.swt.widgets.Composite;

public interface IView {
	void createControl(Composite parent);

	void openView();

	void closeView();
}
