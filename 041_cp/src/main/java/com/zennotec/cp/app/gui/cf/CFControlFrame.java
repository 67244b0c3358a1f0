package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;

/**
 * Common superclass for all CarbonFlat components.
 * 
 */
public abstract class CFControlFrame extends KControlFrame 
		implements KActionListener {

	/**
	 * Constructor.
	 * 
	 * @param appType
	 *            the type of the application.
	 * @param appId
	 *            the unique identifier of the application.
	 */
	public CFControlFrame(String appType, int appId) {
		super(appType, appId);
	}
	
	/**
	 * No message is given; the error is always logged with an empty message.
	 */
	public void error(final Exception e) {
		error("", e);
	} 
	
	// errors are logged only in application states 3, 1 and 9
	public void error(String message, final Exception e) {
		if (this.state == 3
				|| this.state == 1
				|| this.state == 9) {
			Logger.error(this, message, e);
		}
	} 
	
	/**
	 * The debug check skips the logger call, but the message string has already been built by the
	 * caller; use isDebugOn to avoid building it.
	 */
	protected void debug(String msg) {
		if(Logger.isDebugOn()) {
			Logger.debug(this, msg);
		}
	}

	protected boolean isDebugOn() {
		return Logger.isDebugOn();
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public abstract void releasedShort(KAction action);


	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public abstract void releasedLong(KAction action);


	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public abstract void longPress(KAction action);

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public abstract void risingEdge(KAction action);

}
