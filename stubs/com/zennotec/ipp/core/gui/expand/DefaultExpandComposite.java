// Stand-in for the project editor's (host program) DefaultExpandComposite: the content of one
// section of an expand bar, built by init() when it is made.
package com.zennotec.ipp.core.gui.expand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DefaultExpandComposite {
	protected Composite parent;
	protected Composite expandComposite;

	public DefaultExpandComposite(Composite parent) {
		this.parent = parent;
		init();
	}

	protected void init() {
		expandComposite = new Composite(parent, SWT.NONE);
		expandComposite.setLayout(new GridLayout(1, false));
		expandComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public Composite getControl() {
		return expandComposite;
	}

	public void dispose() {
		if (expandComposite != null) {
			expandComposite.dispose();
			expandComposite = null;
		}
	}
}
