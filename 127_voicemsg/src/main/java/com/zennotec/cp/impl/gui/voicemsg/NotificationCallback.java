/*
 * Publishes itself as a VoiceMessageNotificationCallback service as soon as it is constructed, and
 * close removes that registration. When a message is clicked, it posts work to the Qt event
 * thread. That work packs the addressant and message IDs into a dictionary and asks the
 * application context to show the CP-VOICEMSG GUI with them.
 */
package com.zennotec.cp.impl.gui.voicemsg;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.voicemsg.VoiceMessageNotificationCallback;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class NotificationCallback implements VoiceMessageNotificationCallback {

	/**
	 * Both keys are read back as Integer values by VoiceMessageApplicatioGUI.playMessage.
	 */
	static final String ADDRESSANT_PROPERTY = "voicemsg.addressant";
	static final String MESSAGE_PROPERTY = "voicemsg.message";

	private ServiceRegistration registration;
	ApplicationContext context;

	public NotificationCallback(BundleContext bc, ApplicationContext context) {

		registration = bc.registerService(VoiceMessageNotificationCallback.class.getName(), this, null);
		this.context = context;
	}

	public void close() {
		registration.unregister();
	}

	/**
	 * Parameters are final so the anonymous runnable can capture them after this method returns.
	 */
	public void onMessageClicked(final int addressantID, final int messageID) {

		// show the application GUI on the Qt event thread
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				Dictionary properties = new Hashtable(2);
				properties.put(ADDRESSANT_PROPERTY, new Integer(addressantID));
				properties.put(MESSAGE_PROPERTY, new Integer(messageID));
		
				context.showApplicationGUI("CP-VOICEMSG", -1, properties);
			}
		});

	}

}
