package com.zennotec.cp.app.screensaver.impl;

import com.zennotec.cp.app.appmodel.ScreenSaverListener;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.util.time.Time;

/**
 * This class installs a global mouse listener that reports mouse releases to
 * the screen saver wrapper. While the screen saver is running, the time since
 * the last press (or state change) is passed along; otherwise 0 is passed.
 * 
 */
public class GlobalMouseListener implements MouseListener, ScreenSaverListener {

	/**
	 * The single instance of the SS listener
	 */
	private static GlobalMouseListener instance;

	
	private SSWrapper wrapper;

	/**
	 * The System env to register with.
	 */
	private Env env;

	/**
	 * The time of the mouse press.
	 */
	private long pressTime;

	/**
	 * The state of the SS
	 */
	private boolean isSSStarted = false;

	
	/**
	 * Private; the one instance is obtained through getInstance, which is not synchronized.
	 */
	private GlobalMouseListener() {
		env = Env.getShared();
	}
	
	
	public static GlobalMouseListener getInstance() {
		if (instance==null) {
			instance=new GlobalMouseListener();
		}
		return instance;
	}
	
	
	public void clear() {
		removeMouseListener();
		this.wrapper=null;
	}
	
	
	/**
	 * Also registers this as a global mouse listener and as the screen saver listener service.
	 */
	public void setWrapper(SSWrapper wrapper) {
		this.wrapper=wrapper;
		addMouseListener();
	}
	
	
	private void addMouseListener() {
		// Removed first so repeated calls never leave the listener added twice.
		removeMouseListener();
		env.setFilterModeEnabled(true);
		env.addMouseListener(this);
		Activator.registerScreenSaverListener(this);
	}
	
	
	
	private void removeMouseListener() {
		// Removal errors are logged and swallowed so the service unregistration below still runs.
		try {
			env.removeMouseListener(this);
		} catch (Throwable t) {
			Logger.error("cannot remove global mouse listener",t);
		}
		Activator.unregisterScreenSaverListener();
	}
	

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.event.MouseListener#mouseClicked(com.zalnoren.mgui.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.event.MouseListener#mouseEntered(com.zalnoren.mgui.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.event.MouseListener#mouseExited(com.zalnoren.mgui.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.event.MouseListener#mousePressed(com.zalnoren.mgui.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		pressTime = Time.getTick();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.event.MouseListener#mouseReleased(com.zalnoren.mgui.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {	
		SSWrapper wrapper=this.wrapper;
		// While the saver runs, passes the time since the last press or state change, e.g. press
		// at tick 1000 and release at 1250 gives 250; otherwise passes 0.
		long duration = isSSStarted?Time.getTick()-pressTime:0;
		if (wrapper!=null) {
			// The thread name is tagged only for the call and then restored.
			Thread th=Thread.currentThread();
			String oldName=th.getName();
			th.setName(oldName+" ScreenSaver->MouseRelease");
			wrapper.mouseReleased(duration);
			th.setName(oldName);
		}
	}

	
	/** 
	 * Sets the screen saver state and restarts the press timing.
	 * @param isSSStarted
	 */
	
	public void setState(boolean isSSStarted) {
		this.isSSStarted = isSSStarted;
		pressTime = Time.getTick();
	}

	
	public void resetScreenSaver() {
		// Acts like a release with no event, so the same duration rule applies.
		mouseReleased(null);
	}
	
}
