/*
 * Builds a help view that puts a single HelpArea inside a borderless container filling its parent,
 * and initializes that area lazily. createControl must run before openView, since helpArea is
 * assigned only there; openView then calls init on the first open only, guarded by the first flag.
 */
package com.zennotec.ipp.help;

import com.zennotec.ipp.core.IView;
import com.zennotec.ipp.impl.help.HelpArea;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * IPP Help view implementation.
 * 
 */
public class HelpView implements IView {
	Composite 	viewComposite;
	HelpArea 	helpArea;
	/**
	 * Stays true until the first openView, so later opens skip init.
	 */
	private boolean first = true;
	
	public HelpView() {
	}
	
	@Override
	public void createControl(Composite parent) {
		// Container Composite where to add HelpArea Composite
		viewComposite = new Composite(parent,SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
	    gridLayout.marginHeight = 0;
	    gridLayout.marginWidth = 0;
	    gridLayout.horizontalSpacing = 0;
	    gridLayout.verticalSpacing = 0;
	    gridLayout.marginTop = 0;
	    gridLayout.marginBottom = 0;
	    gridLayout.marginLeft = 0;
	    gridLayout.marginRight = 0;
	    gridLayout.marginHeight = 0;
	    gridLayout.marginWidth = 0;
	    gridLayout.verticalSpacing = 0;
	    gridLayout.horizontalSpacing = 0;
	    // Replaces the parent's own layout with this zero-spacing one-column grid, so the
	    // container sits flush against the parent's edges.
	    parent.setLayout(gridLayout);
	    parent.layout(true);
	    viewComposite.setBackgroundMode(SWT.INHERIT_NONE);
		
	    GridLayout gl = new GridLayout(1, false);
	    gl.horizontalSpacing = 0;
	    gl.verticalSpacing = 0;
	    gl.marginTop = 0;
	    gl.marginBottom = 0;
	    gl.marginLeft = 0;
	    gl.marginRight = 0;
	    gl.marginHeight = 0;
	    gl.marginWidth = 0;
	    gl.verticalSpacing = 0;
	    gl.horizontalSpacing = 0;
	    viewComposite.setLayout(gl);
	    
		GridData data = new GridData(GridData.FILL_BOTH);
	    data.verticalIndent = 0;
	    data.verticalAlignment = 4;
	    viewComposite.setLayoutData(data);
	    // Created here but not initialized; init waits for openView.
	    helpArea = new HelpArea(viewComposite);
	    
	}

	@Override
	public void closeView() {
	}

	@Override
	public void openView() {
		if (first) {
			helpArea.init();
			first = false;
		}

	}

}
