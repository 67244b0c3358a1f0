/*
 * Shows the notes section of an expand bar when a project is active and hides every other section.
 * The bar field must be set before run is called, because run reads the bar's notes composite and
 * its control table.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Composite;

public class MyNotesProjectAction implements Runnable {
	
	public IPExpandBar bar;
	
	public void run () {
	    Project activeProject = Project.getActiveProject();
	    if(activeProject == null) {
	      return;
	    }

		MyNotesComposite myNotes = 
			(MyNotesComposite)bar.myNotesComposite;

		Hashtable<String, Composite> bars = bar.getExpandControls();
		Enumeration<String> keys = bars.keys();
		String key = null;
		Composite control = null;

		// show only the notes control, collapse all others
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			control = bars.get(key);
			
			// Controls are matched to the notes control by identity; header icons are refreshed
			// for every key, shown or hidden.
			if(control != myNotes.getControl()) {
				bar.setControlVisible(control, false);
				bar.changeHeaderIcons(key);
			} else {
				bar.setControlVisible(control, true);
				bar.changeHeaderIcons(key);
			}
		}
	}
}
