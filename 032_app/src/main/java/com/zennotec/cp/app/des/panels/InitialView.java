package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Color;

/**
 * This panel presents the initial view.
 */
public class InitialView extends BasicView {

	/**
	 * Resource to localize the text on the station overview button.
	 */
	private static final String RESOURCE_STATION_OVERVIEW = "Button.StationOverview";

	/**
	 * Resource to localize the text on the history event button.
	 */
	private static final String RESOURCE_HISTORY = "Button.History";

	/**
	 * Resource to localize the text on the guard unit button.
	 */
	public static final String RESOURCE_GUARD = "Button.GuardUnit";

	/**
	 * Resource to localize the text on the block button.
	 */
	private static final String RESOURCE_BLOCK = "Button.BlockIncoming";

	/**
	 * Resource to localize the text on the connect button.
	 */
	private static final String RESOURCE_CONNECT = "Button.Connect";


	/**
	 * Label shown in the camera area.
	 */
	protected KLabel noCameraLabel = new KLabel();

	/**
	 * Button to open the station overview.
	 */
	private KPushButton stationOverview;

	/**
	 * Button to go to the history events.
	 */
	private KPushButton history;

	/**
	 * Button to connect to the guard unit.
	 */
	private KPushButton guardUnit;

	/**
	 * Switch used to block incoming calls.
	 */
	private KCheckBox blockConnections;

	/**
	 * The label with the localized text for the block connections switch.
	 */
	private KLabel blockConnectionsLabel;

	/**
	 * The connect button.
	 */
	private KPushButton connect;


	/**
	 * Creates the initial panel.
	 * @param guiListener Interface to the GUI.
	 * @param localizator The current localizator.
	 */
	public InitialView(GUIEventListener guiListener, Localizator localizator) {
		// BasicView is set up first; the guiListener used by the handlers below comes from it.
		super(guiListener, localizator);

		// The camera label is only positioned and bordered here; dispose still releases it.
		noCameraLabel.setBounds(199, 54, 390, 292);
		noCameraLabel.setBorder(new LineBorder(new Color(0x20, 0x20, 0x20)));

		stationOverview = new KPushButton(localizator.getLocalizationText(RESOURCE_STATION_OVERVIEW), false, true);
		stationOverview.setBounds(597, 27, 191, 49);
		stationOverview.setLinkButton();
		stationOverview.addKActionListener(this);
		add(stationOverview);

		history = new KPushButton(localizator.getLocalizationText(RESOURCE_HISTORY), false, true);
		history.setBounds(597, 81, 191, 49);
		history.setLinkButton();
		history.addKActionListener(this);
		add(history);

		guardUnit = new KPushButton(localizator.getLocalizationText(RESOURCE_GUARD), false, true);
		guardUnit.setBounds(597, 135, 191, 49);
		guardUnit.addKActionListener(this);
		add(guardUnit);

		blockConnections = new KCheckBox();
		// Placed 5 pixels above the 243 row used by the other panels' buttons.
		blockConnections.setBounds(597, 243-5, 191, 49);
		// The switch carries no text of its own; the separate word-wrapped label beside it shows
		// the localized text.
		blockConnections.setText("");
		blockConnections.addActionListener(this);
		blockConnections.setSelected(false);
		add(blockConnections);
		
		blockConnectionsLabel = new KLabel();
		// In right-to-left layouts the label starts at the switch's x, otherwise 36 pixels to the
		// right of it (597 + 36 = 633), and always 15 pixels lower.
		blockConnectionsLabel.setBounds( 
				blockConnections.isRightToLeft() ?blockConnections.getX():blockConnections.getX()+36, 
						blockConnections.getY()+15, 155, 49);
		((PLabel)blockConnectionsLabel).setHorizontalAlignment(10);
		((PLabel)blockConnectionsLabel).setVerticalAlignment(1);
		blockConnectionsLabel.setText(localizator.getLocalizationText(RESOURCE_BLOCK));
		((PLabel)blockConnectionsLabel).setWordwrap(true);
		add(blockConnectionsLabel);

		connect = new KPushButton(localizator.getLocalizationText(RESOURCE_CONNECT), false, true);
		connect.setBounds(597, 297, 191, 49);
		connect.addKActionListener(this);
		add(connect);
	}

	/**
	 * Selects or deselects the block connections switch.
	 * @param blocked True if the switch should be on.
	 */
	public void setBlocked(boolean blocked) {
		blockConnections.setSelected(blocked);
	}

	/**
	 * Shows or hides the guard unit button.
	 * @param visible True if it should be visible.
	 */
	public void setGuardUnitVisible(boolean visible) {
		// Only visibility changes; the button stays registered for actions.
		guardUnit.setVisible(visible);
	}

	/**
	 * Frees the resources.
	 */
	public void dispose() {
		if (noCameraLabel != null) {
			noCameraLabel.dispose();
			noCameraLabel = null;
		}
		if (stationOverview != null) {
			stationOverview.dispose();
			stationOverview = null;
		}
		if (history != null) {
			history.dispose();
			history = null;
		}
		if (guardUnit != null) {
			guardUnit.dispose();
			guardUnit = null;
		}
		if (blockConnections != null) {
			blockConnections.dispose();
			blockConnections = null;
		}
		if (blockConnectionsLabel != null) {
			blockConnectionsLabel.dispose();
			blockConnectionsLabel = null;
		}
		if (connect != null) {
			connect.dispose();
			connect = null;
		}
		super.dispose();
	}

	/**
	 * Reacts on a button click.
	 * @param e The action object which received the notification
	 */
	protected void buttonClicked(KAction e) {
		// Sources not matched here are passed on to BasicView.
		PComponent component = e.getSource();
		if (component == stationOverview) {
			super.guiListener.openStationOverview();
		} else if (component == history) {
			super.guiListener.showHistory(false);
		} else if (component == guardUnit) {
			super.guiListener.connectGuard();
		} else if (component == connect) {
			super.guiListener.connect();
		} else {
			super.buttonClicked(e);
		}
	}
	/**
	 * Invoked when an action occurs.
	 * @param e The action event which has been received.
	 */
	public void actionPerformed(ActionEvent e) {
		// The switch reports through ActionEvent rather than KAction, so it is handled here and
		// passes its new selected state on.
		if (e.getSource()==blockConnections) {			
			super.guiListener.blockIncomingCalls(blockConnections.isSelected());
		} else {
			super.actionPerformed(e);
		}
	}
}
