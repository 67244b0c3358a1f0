/*
 * Web configuration application for a Miele gateway that also owns a MieleFramesManager. appInited
 * creates that manager from the inherited bundle context, appUpdated forwards to its update, and
 * appDestoroyed destroys it. initComponents declares the gateway's form fields with their defaults
 * and ranges.
 */
package com.zennotec.cp.impl.app.web.miele;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WTextField;

public class MieleGWCPWebApplication extends BaseWebApplication {

	private WTextField addressTextField = null;
	private WTextField portNumberTextField = null;
	private WTextField rootPathTextField = null;
	private WCheckBox poolingIntervalCheckBox = null;
	private WTextField poolingIntervalTextField = null;

	private MieleFramesManager framesManager = null;

	public void appInited() {
		framesManager = new MieleFramesManager(super.bc);
	}

	public void appDestoroyed() {
		if (framesManager != null) {
			framesManager.destroy();
			framesManager = null;
		}
	}

	public void appUpdated() {
		if (framesManager != null) {
			framesManager.update();
		}
	}

	/**
	 * Component indexes run from startIndex+1 to startIndex+5. Port defaults to 80 within
	 * 0..65535, root path to "export", the poll toggle to false, and the interval to 60 within
	 * 1..300. The tooltips repeat those ranges. notifyChannel is called only after every field is
	 * set up.
	 */
	public void initComponents(String appType, String webInstanceId) {
		addressTextField = new WTextField(super.startIndex+1, webInstanceId);
		WebProperty addressWeb = initTextComponent("IP_ADDR", "", addressTextField);
		addressWeb.setAllowEmpty(false);
		portNumberTextField = new WTextField(super.startIndex+2, webInstanceId);
		portNumberTextField.setTooltip("[0..65535]");
		initIntegerComponent("PORT", new Integer(80), 0, 65535, portNumberTextField);

		rootPathTextField = new WTextField(super.startIndex+3, webInstanceId);
		initTextComponent("ROOT", "export", rootPathTextField);

		poolingIntervalCheckBox = new WCheckBox(super.startIndex+4, webInstanceId);
		WebProperty poolingIntervalCheckWeb = initTextComponent("POLL_CYCLE_CHECK", new Boolean(false), poolingIntervalCheckBox);
		poolingIntervalCheckWeb.setControlCheckBox(true);

		poolingIntervalTextField = new WTextField(super.startIndex+5, webInstanceId);
		poolingIntervalTextField.setTooltip("[1..300]");
		WebProperty poolingIntervalWeb = initIntegerComponent("POLL_CYCLE", new Integer(60), 1, 300, poolingIntervalTextField);
		poolingIntervalWeb.setControlInput(true);

		WebAppActivator.notifyChannel();
	}
}
