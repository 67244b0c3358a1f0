// Stand-in for the project editor's (host program) IPExpandBar: a column of sections, each a header
// that opens or closes the control below it.
package com.zennotec.ipp.core.gui.expand;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class IPExpandBar extends Composite {
	public DefaultExpandComposite myNotesComposite;
	public DefaultExpandComposite consistencyCheckComposite;

	private final Hashtable<String, Composite> controls = new Hashtable<String, Composite>();
	private final Hashtable<String, Label> headers = new Hashtable<String, Label>();
	private final List<IPExpandBarListener> listeners = new CopyOnWriteArrayList<IPExpandBarListener>();

	public IPExpandBar(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
	}

	public Composite getControlComposite() {
		return this;
	}

	public void createHeaderComposite(final String title, boolean expanded) {
		Label header = new Label(this, SWT.NONE);
		header.setText((expanded ? "- " : "+ ") + title);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.addListener(SWT.MouseDown, e -> {
			Composite c = controls.get(title);
			if (c != null) {
				setControlVisible(c, !c.getVisible());
				changeHeaderIcons(title);
				for (IPExpandBarListener l : listeners)
					l.expandBarStateChanged(new IPExpandBarEvent(c));
			}
		});
		headers.put(title, header);
	}

	public void addTitleControl(String title, Composite control) {
		controls.put(title, control);
	}

	public Hashtable<String, Composite> getExpandControls() {
		return controls;
	}

	public void setControlVisible(Composite control, boolean visible) {
		control.setVisible(visible);
		Object data = control.getLayoutData();
		if (data instanceof GridData)
			((GridData) data).exclude = !visible;
		layout(true, true);
	}

	public void changeHeaderIcons(String title) {
		Label header = headers.get(title);
		Composite c = controls.get(title);
		if (header != null && c != null)
			header.setText((c.getVisible() ? "- " : "+ ") + title);
	}

	public void addIPExpandBarListener(IPExpandBarListener l) {
		listeners.add(l);
	}
}
