/*
 * Process-wide mouse listener that reports each mouse press to the current PINAccess through
 * userClick. setWrapper attaches it to the shared environment with filter mode enabled, and clear
 * detaches it and drops the access reference.
 */
package com.zennotec.cp.app.pin.impl;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;

public class GlobalMouseListener implements MouseListener {
	private static GlobalMouseListener instance;
	private Env env;
	private PINAccess pinAccess;

	
	private GlobalMouseListener() {
		env = Env.getShared();
	}
	
	public static GlobalMouseListener getInstance() { 
		if(instance == null) {
			instance = new GlobalMouseListener();
		}
		return instance;
	}
	
	public void clear() {
		removeMouseListener();
		pinAccess = null;
	}

	public void setWrapper(PINAccess pinAccess) {
		this.pinAccess = pinAccess;
		addMouseListener();
	}
	
	private void addMouseListener() {
		// Removing first keeps repeated setWrapper calls from registering this listener twice.
		removeMouseListener();
		env.setFilterModeEnabled(true);
		env.addMouseListener(this);
	}
	
	private void removeMouseListener() {
		try {
			env.removeMouseListener(this);
		} catch(Throwable t) {
			Logger.error("cannot remove global mouse listener", t);
		}
	}
	
	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {
		if(pinAccess != null) {
			pinAccess.userClick();
		} else {
			// With no PINAccess to notify, the listener detaches itself on the first press.
			removeMouseListener();
		}
	}

	public void mouseReleased(MouseEvent evt) {
	}
}
