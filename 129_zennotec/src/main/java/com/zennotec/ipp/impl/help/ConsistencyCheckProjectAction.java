/*
 * When a project is active, shows only the consistency check section of the expand bar, collapsing
 * every other section and updating each header's icons, then runs a whole-project check there.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Composite;

public class ConsistencyCheckProjectAction implements Runnable {
	
	/**
	 * Must be set before run; its consistencyCheckComposite must be a ConsistencyCheckComposite.
	 */
	public IPExpandBar bar;
	
	public void run() {
		Project active = Project.getActiveProject();
		if(active != null) {
			ConsistencyCheckComposite composite = ((ConsistencyCheckComposite)bar.consistencyCheckComposite);
			Hashtable<String, Composite> bars = bar.getExpandControls();
			Enumeration<String> keys = bars.keys();
			String header = null;
			while(keys.hasMoreElements()) {
				header = keys.nextElement();
				Composite control = bars.get(header);
				if(control != composite.getControl()) {
					bar.setControlVisible(control, false);
					bar.changeHeaderIcons(header);
				} else {
					bar.setControlVisible(control, true);
					bar.changeHeaderIcons(header);
				}
			}
			composite.checkProject();
		}
	}

}
