package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.config.StateNode;

/**
 * An ApplicationWrapper subclass for the shell.
 * 
 * @see KShellImpl
 */
public class ShellApplicationWrapper extends ApplicationWrapper {
	private KShellImpl shell;

	/**
	 * Constructor
	 * @param appType
	 * @param instanceId
	 * @param appFactory
	 * @param s the shell
	 */
	public ShellApplicationWrapper(String appType, int instanceId,
			ApplicationFactory appFactory, KShellImpl s) {
		super(appType, instanceId, appFactory);
		shell = s;
	}

	/** 
	 * ShellApplicationWrapper overrides activate() to do nothing.
	 */
	public synchronized void activate() {
	}
	
	/**
	 * ShellApplicationWrapper overrides deactivate() to do nothing.
	 */
	public synchronized void deactivate() {
	}

	/**
	 * Notifies the shell that the config has changed.
	 * Any exception thrown while doing so is caught and its
	 * stack trace printed.
	 * 
	 * @see ApplicationWrapper#configurationUpdated()
	 */
	protected synchronized void configurationUpdated() {
		try {
			if (Logger.isDebugOn()) {
				Logger.debug("!!! SHELL NAVIGATION UPDATED " + root);
			}
			((KApplication) shell).setConfig(root);
			Logger.info("CONFIG UPDATED");
			shell.loadNavigationBarConfig();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public synchronized void dispose() {
		super.dispose();
		shell = null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationWrapper#getState()
	 */
	public StateNode getState() {
		// Fails with NullPointerException after dispose, since the shell reference is cleared
		// there.
		return shell.getState();
	}
}
