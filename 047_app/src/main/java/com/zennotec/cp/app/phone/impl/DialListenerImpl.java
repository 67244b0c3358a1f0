package com.zennotec.cp.app.phone.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.sys.linphone.CallStateListener;

/**
 * When the peer on the other side rejects or accepts us 
 * a CallStateListener is called, this is its implementation.
 *
 */
public class DialListenerImpl implements CallStateListener{
	// the wrapper
	private final AppWrapper wrapper;
	
	private final Activator activator;
	
	public DialListenerImpl (final AppWrapper wrapper, final Activator activator) {
		this.wrapper = wrapper;
		this.activator = activator;
	}
	
	public void DTMFReceived(char arg0) {
		// DTMF tones are not handled
	}

	/**
	 * Only states -1, 0 and 4 are handled; any other state is ignored without logging.
	 */
	public void stateChanged(int state) {
		switch (state) {
			// terminated - peer rejected the call
			case -1: {
				String number = wrapper.getLastDialedNumber(); 
				String localizedNumber = wrapper.localizeCallNumber(number);
				String message = "peer rejected " + localizedNumber;
				Logger.debug(message, new Throwable());
				// "MESSAGE_1" is the same key as MessageDialogConstants.MESSAGE_DIAL_REJECTED, so
				// the two must stay in step.
				String appMessage = ((KApplication)wrapper).getLocalizedProperty("MESSAGE_1");
				activator.showNoteDialog(appMessage, new String[]{localizedNumber});
				// hang up in another thread
				Runnable hangUpAction = new Runnable() {
					public void run() {
						// Hang-up and the page switch run on a new thread, locked on the wrapper,
						// so they are not done inside the listener callback and do not interleave
						// with other code that locks the wrapper.
						synchronized (wrapper) {
							wrapper.hangup();
							// show the overview page in the GUI
							AppGUI gui = wrapper.getGUI();
							if (gui != null) {
								gui.showOverviewPage();
							}
						}
					}
				};
				// start it in another thread
				new Thread(hangUpAction, "VoIP peer rejected").start();
				break;
			}
			// error - call
			case 4 : {
				String number = wrapper.getLastDialedNumber(); 
				String localizedNumber = wrapper.localizeCallNumber(number);
				// The message ends with "Error msg: " but no error text is appended to it.
				String message = "dialing error " + localizedNumber + ". Error msg: " ;
				Logger.error(message, new Throwable());
				// The localized text already has the number filled in; the same number is passed
				// again as the dialog argument.
				message = ((KApplication)wrapper).getLocalizedProperty("ERROR_DIALING", 
						 new String[] {localizedNumber});
				activator.showErrorDialog(message, new String[] {localizedNumber});
				Runnable errorAction = new Runnable() {
					public void run() {
						synchronized (wrapper) {
							wrapper.hangup();
							// show overview page in the GUI
							AppGUI gui = wrapper.getGUI();
							if (gui != null) {
								gui.showOverviewPage();	
							}
						}
					}
				};
				// hang up in a new thread as well
				new Thread(errorAction, "VoIP dial error").start();				
				break;
			}
			// peer answered
			case 0 : {
				String number = wrapper.getLastDialedNumber();
				String localizedNumber = wrapper.localizeCallNumber(number);
				String message = "peer answered " + localizedNumber;
				Logger.debug(message, new Throwable());
				
				// show the call panel - the current connection 
				AppGUI gui = wrapper.getGUI();
				if (gui != null) {
					// 2 is passed through unchanged as the call panel mode; its meaning is defined
					// by AppGUI.
					gui.showCallPanel(2, localizedNumber);
				}
				break;
			}
		}
	}	
}
