/*
 * Built by the factory for each GUI request, it picks a PlayRecordDialog for the remote component
 * and a VoiceMessageView otherwise. It forwards any activation properties to the view to start
 * playback. Later showApplicationGUI calls repeat that forwarding on the Qt event thread. Type and
 * instance id come from the application service, which is cast to DefaultCPConfigurable.
 */
package com.zennotec.cp.impl.gui.voicemsg;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.impl.gui.voicemsg.view.PlayRecordDialog;
import com.zennotec.cp.impl.gui.voicemsg.view.VoiceMessageView;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

public class VoiceMessageApplicatioGUI implements ApplicationGUI {

	private ApplicationService applicationService;
	private KComponent view;
	

	public VoiceMessageApplicatioGUI(BundleContext bc, ApplicationContext ctx, boolean isRemoteComponent) {
		applicationService = ctx.getApplicationService();
		Dictionary activationProperties = ctx.getActivationProperties();
		
		// The third argument is true when no activation properties were given, meaning the view
		// was opened without a specific message to play.
		view = isRemoteComponent ?
				new PlayRecordDialog(bc, ctx) :
				new VoiceMessageView(bc, ctx, activationProperties == null);
		
		// With null properties or a dialog view, this call returns at once without playing.
		playMessage(activationProperties);
				
	}

	public void deactivate() {
		// Once the view is null, a later playMessage fails the instanceof check and returns.
		view.destroy();
		view = null;
	}

	public String getType() {
		return ((DefaultCPConfigurable) applicationService).getType();
	}

	public int getInstanceId() {
		return ((DefaultCPConfigurable)applicationService).getInstanceId();
	}

	public KComponent getUI() {
		return view;
	}

	public ApplicationGUI[] getChildren() {
		return null;
	}

	public void accessLevelChanged(int newLevel) {
		// not interested
	}

	public void showApplicationGUI(final Dictionary properties) {
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				playMessage(properties);
			}
		});

	}

	public StateNode getState() {
		return null;
	}

	final void playMessage(Dictionary properties) {
		
		// Only the full-screen view can play, so the dialog silently ignores requests.
		if (properties == null ||  !(view instanceof VoiceMessageView)) {
			return;
		}
		
		// The casts expect Integer values as NotificationCallback stores them, and a missing key
		// passes a null ID on to the view.
		Integer messageID = (Integer) properties.get(NotificationCallback.MESSAGE_PROPERTY);
		Integer addressantID = (Integer)properties.get(NotificationCallback.ADDRESSANT_PROPERTY);
		
		VoiceMessageView fullscreenView = (VoiceMessageView)view;
		
		fullscreenView.playMessage(messageID, addressantID);
	}
}
