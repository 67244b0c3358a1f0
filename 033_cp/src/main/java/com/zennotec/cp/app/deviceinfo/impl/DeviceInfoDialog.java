/*
 * Builds and shows a fixed 800 by 352 dialog that lists customer contact data, network interface
 * values, version numbers and system status, with a row of four or six disabled buttons under a
 * key-settings title. init creates the labels, titles and slider once with absolute coordinates.
 * When the customer title reports right-to-left text, init mirrors most x positions. setCustomer,
 * setSerialVersionNumbers, setFriendlyName and setColumn2Values fill the value labels, and
 * showDialog sets the status area and button captions, lays out the buttons and makes the dialog
 * visible. The owning DeviceInfoStatusBarPlugin serves as the lock for closing, and a mouse press
 * or dispose asks it to dispose the dialog.
 */
package com.zennotec.cp.app.deviceinfo.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.FogPanel;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.resprovider.ResourceProvider;

/**
 * Listens to its own mouse events so that a press can close it; playTickAt satisfies Clickable.
 */
public class DeviceInfoDialog extends KDialog implements MouseListener, Clickable
{
	/**
	 * Right-to-left branches mirror an x range [x, x+w) to [DIALOG_WIDTH - x - w, DIALOG_WIDTH -
	 * x); e.g. the customer info label at x 6 with width 310 moves to 800 - 310 - 6 = 484.
	 */
	private final static int DIALOG_WIDTH           = 800;

	private final static int DIALOG_HEIGHT          = 352;
	/**
	 * Height of every single-line caption and value row, also used for the slider and the status
	 * info row.
	 */
	private final static int META_ROW_HEIGHT        = 22;

	private final static int CUSTOMER_PANEL_X       = 6;
	private final static int CUSTOMER_PANEL_Y       = 0;
	/**
	 * 6 + 628 ends the customer title at 634, just left of the status column that starts at 642.
	 */
	private final static int CUSTOMER_PANEL_WIDH    = 628;

	private final static int CUSTOMER_INFO_X        = 6;
	private final static int CUSTOMER_INFO_Y        = 30;
	private final static int CUSTOMER_INFO_HEIGHT   = 44;

	private final static int CUSTOMER_NAME_X        = 12;
	private final static int CUSTOMER_NAME_Y        = 84;
	private final static int CUSTOMER_ADDRESS1_Y    = 106;
	private final static int CUSTOMER_ADDRESS2_Y    = 128;
	private final static int CUSTOMER_TELEFON_Y     = 156;
	private final static int CUSTOMER_FAX_Y         = 178;

	private final static int SERIAL_NUMBER_X        = 483;
	private final static int IP_ADDR_X              = 324;

	private final static int CUSTOMER_DATA_RIGHT_X  = 316;
	private final static int SERIAL_NUMBER_WIDTH    = 151;

	private final static int SERIAL_TEXT_Y          = 30;
	private final static int SERIAL_NUMBER_Y        = 52;
	private final static int ATMEL_TEXT_Y           = 84;
	private final static int ATMEL_NUMBER_Y         = 106;
	private final static int FIRMWARE_TEXT_Y        = 156;
	private final static int FIRMWARE_VERSION_Y     = 178;
	private final static int FRIENDLY_TEXT_Y        = 222;
	private final static int FRIENDLY_NAME_Y        = 244;
	private final static int FRIENDLY_NAME_WIDTH    = 311;

	private final static int IP_ADDR_WIDTH          = 151;
	private final static int IP_TEXT_Y              = 30;
	private final static int IP_ADDR_Y              = 52;
	private final static int MAC_TEXT_Y             = 84;
	private final static int MAC_ADDR_Y             = 106;
	private final static int KNXADDR_TEXT_Y         = 156;
	private final static int KNXADDR_VALUE_Y        = 178;
	private final static int WLAN_TEXT_Y            = 222;
	private final static int WLAN_VALUE_Y           = 244;

	/**
	 * Gap in pixels between the telephone and fax captions and the value labels to their right.
	 */
	private final static int CUSTOMER_TELEFON_SPACE = 15;

	private final static int STATUS_X               = 642;
	private final static int STATUS_WIDTH           = 152;
	private final static int STATUS_TITLE_Y         = 0;
	private final static int STATUS_FREE_TEXT_Y     = 30;
	private final static int STATUS_FREE_VALUE_Y    = 52;
	private final static int STATUS_KNX_TEXT_Y      = 84;
	private final static int STATUS_KNX_VALUE_Y     = 106;
	private final static int STATUS_INFO_Y          = 156;
	private final static int STATUS_INFO_HEIGHT     = META_ROW_HEIGHT;
	private final static int STATUS_RESULT_Y        = 179;
	private final static int STATUS_RESULT_HEIGHT   = 66;

	private final static int BUTTON_HEIGHT          = 49;
	private final static int BUTTON4_WIDTH          = 191;
	private final static int BUTTON6_WIDTH          = 124;
	private final static int BUTTON_Y               = 297;
	private final static int BUTTON_SPACE           = 8;

	/**
	 * Four-button row: each x adds one 8-pixel gap and one 191-pixel width, giving 6, 205, 404 and
	 * 603, so the last button ends at 794, as does the 788-wide title that starts at 6.
	 */
	private final static int BUTTON_X1              = CUSTOMER_INFO_X;
	private final static int BUTTON4_X2             = BUTTON_X1 + BUTTON_SPACE + BUTTON4_WIDTH;
	private final static int BUTTON4_X3             = BUTTON4_X2 + BUTTON_SPACE + BUTTON4_WIDTH;
	private final static int BUTTON4_X4             = BUTTON4_X3 + BUTTON_SPACE + BUTTON4_WIDTH;

	/**
	 * Six-button row with 124-pixel buttons at 6, 138, 270, 402, 534 and 666; the last ends at
	 * 790, which matches the 784-wide title starting at 6.
	 */
	private final static int BUTTON6_X2             = BUTTON_X1 + BUTTON_SPACE + BUTTON6_WIDTH;
	private final static int BUTTON6_X3             = BUTTON6_X2 + BUTTON_SPACE + BUTTON6_WIDTH;
	private final static int BUTTON6_X4             = BUTTON6_X3 + BUTTON_SPACE + BUTTON6_WIDTH;
	private final static int BUTTON6_X5             = BUTTON6_X4 + BUTTON_SPACE + BUTTON6_WIDTH;
	private final static int BUTTON6_X6             = BUTTON6_X5 + BUTTON_SPACE + BUTTON6_WIDTH;

	private final static int BUTTON_TITLE_X         = BUTTON_X1;
	private final static int BUTTON_TITLE_Y         = 267;
	private final static int BUTTON4_TITLE_WIDTH    = 788;
	private final static int BUTTON6_TITLE_WIDTH    = 784;

	/**
	 * Owning plugin; dispose and mousePressed lock on it and ask it to dispose the dialog.
	 */
	private DeviceInfoStatusBarPlugin wrapper;
	private KPanel        mainPanel;
	private KLabel        customerNameLabel;
	private KLabel        customerAddress1Label;
	private KLabel        customerAddress2Label;

	private KLabel        customerTelefonLabel;
	private KLabel        customerFaxLabel;
	private KLabel        ipAddrLabel;
	private KLabel        macAddrLabel;
	private KLabel        knxValueLabel;
	private KLabel        wlanTextLabel;
	/**
	 * Five-step slider for the WLAN quality; setColumn2Values hides it, together with its caption,
	 * when it gets a negative value.
	 */
	private KStepSlider   wlanValueSlider;

	/**
	 * Created only when isRelease2 returned true while init ran.
	 */
	private KLabel        friendlyNameLabel;
	private KLabel        atmelNumberLabel;
	private KLabel        serialNumberLabel;
	private KLabel        firmwareVersionLabel;

	private KLabel        statusFreeLabel;
	private KLabel        statusKNXLabel;
	private KLabel        statusLabel;

	/**
	 * Status messages looked up once in init and combined by showDialog on every call.
	 */
	private String        statusOKText;
	private String        statusBadSectorsText;
	private String        statusLowSpaceText;
	private String        statusNoNetworkText;

	/**
	 * Kept as a field so that showDialog can widen or narrow the title to match four or six
	 * buttons.
	 */
	private KPanel        buttonTitlePanel;
	private KPushButton   button1;
	private KPushButton   button2;
	private KPushButton   button3;
	private KPushButton   button4;
	/**
	 * Buttons 5 and 6 stay null until showDialog is first called with six buttons.
	 */
	private KPushButton   button5;
	private KPushButton   button6;

	//--------------------------------------------------------------------------------
	public DeviceInfoDialog(DeviceInfoStatusBarPlugin wrapper, ResourceProvider resourceProvider) {
		// The wrapper is stored first, then init builds the whole layout from the given resource
		// provider.
		super("DeviceInfoDialog", false);
		this.wrapper = wrapper;
		init(resourceProvider);
	}

	//--------------------------------------------------------------------------------
	private void init(ResourceProvider resourceProvider) {

		// Every label created here uses the look-and-feel font and colour for metainformation.
		Font metaFont = LookAndFeel.getLFFont("Metainformation", "Font");
		Color metaColor = LookAndFeel.getLFColor("Metainformation", "Text Color");

		// Fill customer data
		//
		KPageTitle customerTitle = new KPageTitle(KApplication.getLocalizedProperty(
					"DeviceInfo.Title.CustomerService", resourceProvider, DeviceInfoStatusBarPlugin.TYPES));
		customerTitle.setRedirectInput(this);
		KPanel customerPanelTitle = new KPanel(null, "DeviceInfoDialog - Customer Title Panel");
		// Right-to-left is read once from the customer title and decides every mirrored x position
		// below.
		boolean isRightToLeft = customerTitle.isRightToLeft();

		int x = CUSTOMER_PANEL_X;
		int width;
		if (isRightToLeft) {
			// Mirror of 6..634 across the 800-pixel dialog: 800 - 6 - 628 = 166.
			x = 166;
		}

		customerPanelTitle.setBounds(x, CUSTOMER_PANEL_Y,
			CUSTOMER_PANEL_WIDH, customerTitle.getHeight());
		customerPanelTitle.add(customerTitle);
		customerPanelTitle.setRedirectInput(this);

		String text = KApplication.getLocalizedProperty("DeviceInfo.Customer.Info",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		width = 310;
		x = CUSTOMER_INFO_X;
		if (isRightToLeft) {
			x = DIALOG_WIDTH - width - 6;
		}
		KLabel customerInfoLabel = createLabel(text, 2, metaFont, metaColor, x, CUSTOMER_INFO_Y,
				width, CUSTOMER_INFO_HEIGHT);
		customerInfoLabel.setVerticalAlignment(1);
		x = CUSTOMER_NAME_X;
		width = 304;
		if (isRightToLeft) {
			// Mirrors 12..316: the right edge 800 - 12 = 788 minus the 304 width gives 484.
			x = 788 - width;
		}
		customerNameLabel = createLabel(null, 1, metaFont, metaColor, x, CUSTOMER_NAME_Y,
				width, META_ROW_HEIGHT);
		customerAddress1Label = createLabel(null, 1, metaFont, metaColor, x, CUSTOMER_ADDRESS1_Y,
				width, META_ROW_HEIGHT);
		customerAddress2Label = createLabel(null, 1, metaFont, metaColor, x, CUSTOMER_ADDRESS2_Y,
				width, META_ROW_HEIGHT);
		String telText = KApplication.getLocalizedProperty("DeviceInfo.Customer.Telephone",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String faxText = KApplication.getLocalizedProperty("DeviceInfo.Customer.Fax",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);

		// The caption column is as wide as the wider of the telephone and fax captions, so both
		// value labels start at the same x.
		width = metaFont.getStringWidth(telText);
		width = Math.max(width, metaFont.getStringWidth(faxText));
		x = CUSTOMER_NAME_X;
		if (isRightToLeft) {
			x = 788 - width;
		}
		KLabel customerTelInfoLabel = createLabel(telText, 1, metaFont, metaColor, x, CUSTOMER_TELEFON_Y,
				width, META_ROW_HEIGHT);
		KLabel customerFaxInfoLabel = createLabel(faxText, 1, metaFont, metaColor, x, CUSTOMER_FAX_Y,
				width, META_ROW_HEIGHT);
		// Value labels start 15 pixels after the captions and end at 316. With a 60-pixel caption
		// they span 87..316 (width 229), and the right-to-left mirror puts them at 800 - 87 - 229
		// = 484.
		x = CUSTOMER_NAME_X + width + CUSTOMER_TELEFON_SPACE;
		width = CUSTOMER_DATA_RIGHT_X - x;
		if (isRightToLeft) {
			x = 800 - x - width;
		}
		customerTelefonLabel = createLabel(null, 1, metaFont, metaColor, x, CUSTOMER_TELEFON_Y,
				width, META_ROW_HEIGHT);
		customerFaxLabel = createLabel(null, 1, metaFont, metaColor, x, CUSTOMER_FAX_Y,
				width, META_ROW_HEIGHT);

		// Fill the interface panel
		//
		String ipText = KApplication.getLocalizedProperty("DeviceInfo.IP.Address",
		                null, null,
				resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String macText = KApplication.getLocalizedProperty("DeviceInfo.MAC.Address",
		                null, null,
				resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String wlanText = KApplication.getLocalizedProperty("DeviceInfo.WLAN.Quality", 
		                null, null,
				resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String knxText = KApplication.getLocalizedProperty("DeviceInfo.KNX.Address",
		                null, null, 
				resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		// If the lookup yields null, a fixed English caption is used instead.
		if (ipText  == null) ipText  = "IP address:";
		if (macText == null) macText = "MAC Address:";
		if (wlanText == null) wlanText = "WLAN Quality:";
		if (knxText == null) knxText = "KNX Phys. Address:";
		x = IP_ADDR_X;
		if (isRightToLeft) {
			// Right-to-left moves this column one pixel to the right, which is the mirror of
			// 324..475 (800 - 324 - 151 = 325).
			x = IP_ADDR_X + 1;
		}
		KLabel ipAddrTextLabel = createLabel(ipText, 1, metaFont, metaColor, x, IP_TEXT_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		// Value labels start out showing their caption text until a setter replaces it; the same
		// holds for the serial, version and friendly-name values.
		ipAddrLabel = createLabel(ipText, 1, metaFont, metaColor, x , IP_ADDR_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		KLabel macTextLabel = createLabel(macText, 1, metaFont, metaColor, x, MAC_TEXT_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		macAddrLabel = createLabel(macText, 1, metaFont, metaColor, x, MAC_ADDR_Y, 
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		wlanTextLabel = createLabel(wlanText, 1, metaFont, metaColor, x, WLAN_TEXT_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		KLabel knxTextLabel = createLabel(knxText, 1, metaFont, metaColor, x, KNXADDR_TEXT_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		knxValueLabel = createLabel(knxText, 1, metaFont, metaColor, x, KNXADDR_VALUE_Y,
				IP_ADDR_WIDTH, META_ROW_HEIGHT);
		wlanValueSlider = new KStepSlider(5);
		// The slider starts 6 pixels left of the labels and is 6 pixels wider, so in left-to-right
		// it ends at 475 like them.
		x = IP_ADDR_X - 6;
		if (isRightToLeft) {
			x = IP_ADDR_X + 3;
		}
		wlanValueSlider.setBounds(x, WLAN_VALUE_Y, SERIAL_NUMBER_WIDTH + 6, META_ROW_HEIGHT);
		wlanValueSlider.setSliderInsets(Insets.getInsets(3, 13, 3, 13));
		wlanValueSlider.setRedirectInput(this);
		wlanValueSlider.setRightToLeft(isRightToLeft);

		// Fill the version info panel
		//
		String serialText = KApplication.getLocalizedProperty("DeviceInfo.Serial.Number",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String firmwareText = KApplication.getLocalizedProperty("DeviceInfo.Firmware.Version",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		String atmelText = KApplication.getLocalizedProperty("DeviceInfo.Atmel.Version", 
		                    null, null,
		                    resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		if (atmelText == null) atmelText = "Atmel Version:";

		x = SERIAL_NUMBER_X;
		if (isRightToLeft) {
			// Mirror of 483..634: 800 - 483 - 151 = 166.
			x = 166;
		}
		KLabel serialNumberTextLabel = createLabel(serialText, 1, metaFont,
				metaColor, x, SERIAL_TEXT_Y,
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);
		serialNumberLabel = createLabel(serialText, 1, metaFont, metaColor,
				x, SERIAL_NUMBER_Y,
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);

		KLabel atmelNumberTextLabel = createLabel(atmelText, 1, metaFont,
				metaColor, x, ATMEL_TEXT_Y, 
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);
		atmelNumberLabel = createLabel(atmelText, 1, metaFont,
				metaColor, x, ATMEL_NUMBER_Y,
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);

		KLabel firmwareVersionTextLabel = createLabel(firmwareText, 1,
				metaFont, metaColor, x, FIRMWARE_TEXT_Y,
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);
		firmwareVersionLabel = createLabel(firmwareText, 1, metaFont,
				metaColor, x, FIRMWARE_VERSION_Y,
				SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);

		KLabel friendlyNameTextLabel = null;
		// The friendly-name pair exists only in release 2. Its value label is 311 wide, so it
		// spans 483..794, or 6..317 when mirrored.
		if (isRelease2()) {
			String friendlyText = KApplication.getLocalizedProperty(
			      "DeviceInfo.Friendly.Name", resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
	
			friendlyNameTextLabel = createLabel(friendlyText, 1, metaFont,
					metaColor, x, FRIENDLY_TEXT_Y,
					SERIAL_NUMBER_WIDTH, META_ROW_HEIGHT);
	
			x = SERIAL_NUMBER_X;
			if (isRightToLeft) {
				x = CUSTOMER_PANEL_X;
			}
			friendlyNameLabel = createLabel(friendlyText, 1, metaFont,
					metaColor, x, FRIENDLY_NAME_Y,
					FRIENDLY_NAME_WIDTH, META_ROW_HEIGHT);
		}

		// Status Panel 
		text = KApplication.getLocalizedProperty("DeviceInfo.Title.SystemStatus",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		// Shown in upper case, while the customer and key-settings titles keep the localized text
		// as found.
		text = text.toUpperCase();
		x = STATUS_X;
		if (isRightToLeft) {
			// Mirror of 642..794 across 800 is 6..158.
			x = CUSTOMER_PANEL_X;
		}
		KPageTitle statusTitle = new KPageTitle(text);
		statusTitle.setRedirectInput(this);
		KPanel statusPanelTitle = new KPanel(null, "DeviceInfoDialog - Status Title Panel");
		statusPanelTitle.setBounds(x, STATUS_TITLE_Y,
			STATUS_WIDTH, customerTitle.getHeight());
		statusPanelTitle.add(statusTitle);
		statusPanelTitle.setRedirectInput(this);

		text = KApplication.getLocalizedProperty("DeviceInfo.Status.FreeSpace",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		KLabel statusFreeTextLabel = createLabel(text, 1, metaFont,
				metaColor, x, STATUS_FREE_TEXT_Y,
				STATUS_WIDTH, META_ROW_HEIGHT);
		statusFreeLabel = createLabel(null, 1, metaFont,
				metaColor, x, STATUS_FREE_VALUE_Y,
				STATUS_WIDTH, META_ROW_HEIGHT);

		text = KApplication.getLocalizedProperty("DeviceInfo.Status.KNXState",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		KLabel statusKNXTextLabel = createLabel(text, 1, metaFont,
				metaColor, x, STATUS_KNX_TEXT_Y,
				STATUS_WIDTH, META_ROW_HEIGHT);
		statusKNXLabel = createLabel(null, 1, metaFont,
				metaColor, x, STATUS_KNX_VALUE_Y,
				STATUS_WIDTH, META_ROW_HEIGHT);

		text = KApplication.getLocalizedProperty("DeviceInfo.Status.Info",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		KLabel statusInfoLabel = createLabel(text, 1, metaFont,
				metaColor, x, STATUS_INFO_Y,
				STATUS_WIDTH, STATUS_INFO_HEIGHT);

		// Three rows makes createLabel wrap the combined status text to at most three lines within
		// the 66-pixel area.
		statusLabel = createLabel(null, 3, metaFont,
				metaColor, x, STATUS_RESULT_Y,
				STATUS_WIDTH, STATUS_RESULT_HEIGHT);
		statusLabel.setVerticalAlignment(1);

		statusOKText =
			KApplication.getLocalizedProperty("DeviceInfo.Status.OK",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		statusLowSpaceText =
			KApplication.getLocalizedProperty("DeviceInfo.Status.LowDisk",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		statusNoNetworkText =
			KApplication.getLocalizedProperty("DeviceInfo.Status.NoNetwork",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		statusBadSectorsText =
			KApplication.getLocalizedProperty("DeviceInfo.Status.BadSectors",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);

		// At last create the buttons...
		//
		text = KApplication.getLocalizedProperty("DeviceInfo.Title.KeySettings",
					resourceProvider, DeviceInfoStatusBarPlugin.TYPES);
		KPageTitle buttonTitle = new KPageTitle(text);
		buttonTitle.setRedirectInput(this);
		// Starts at the four-button width; showDialog sets the width again on every call.
		buttonTitlePanel = new KPanel(null, "DeviceInfoDialog - Button Title Panel");
		buttonTitlePanel.setBounds(BUTTON_TITLE_X, BUTTON_TITLE_Y,
			BUTTON4_TITLE_WIDTH, buttonTitle.getHeight());
		buttonTitlePanel.add(buttonTitle);
		buttonTitlePanel.setRedirectInput(this);

		// These buttons get their text, visibility and bounds only in showDialog.
		button1 = createButton();
		button2 = createButton();
		button3 = createButton();
		button4 = createButton();
		// Buttons 5 and 6 are created in showDialog() when needed.

		// Add all components to the pane
		//
		mainPanel = new KPanel(null, "DeviceInfoDialog - MainPanel");
		mainPanel.add(customerPanelTitle);
		mainPanel.add(customerInfoLabel);
		mainPanel.add(customerNameLabel);
		mainPanel.add(customerAddress1Label);
		mainPanel.add(customerAddress2Label);
		mainPanel.add(customerTelInfoLabel);
		mainPanel.add(customerFaxInfoLabel);
		mainPanel.add(customerTelefonLabel);
		mainPanel.add(customerFaxLabel);

		// Guarded the same way as their creation above, because in release 1 both references are
		// null.
		if (isRelease2()) {
			mainPanel.add(friendlyNameTextLabel);
			mainPanel.add(friendlyNameLabel);
		}

		mainPanel.add(ipAddrTextLabel);
		mainPanel.add(ipAddrLabel);
		mainPanel.add(macTextLabel);
		mainPanel.add(macAddrLabel);
		mainPanel.add(wlanTextLabel);
		mainPanel.add(wlanValueSlider);
		mainPanel.add(knxTextLabel);
		mainPanel.add(knxValueLabel);

		mainPanel.add(serialNumberTextLabel);
		mainPanel.add(serialNumberLabel);
		mainPanel.add(atmelNumberTextLabel);
		mainPanel.add(atmelNumberLabel);
		mainPanel.add(firmwareVersionTextLabel);
		mainPanel.add(firmwareVersionLabel);

		mainPanel.add(statusPanelTitle);
		mainPanel.add(statusFreeTextLabel);
		mainPanel.add(statusFreeLabel);
		mainPanel.add(statusKNXTextLabel);
		mainPanel.add(statusKNXLabel);
		mainPanel.add(statusInfoLabel);
		mainPanel.add(statusLabel);

		mainPanel.add(buttonTitlePanel);
		mainPanel.add(button1);
		mainPanel.add(button2);
		mainPanel.add(button3);
		mainPanel.add(button4);

		mainPanel.setBounds(0, 0, DIALOG_WIDTH, DIALOG_HEIGHT);
		getContentPane().add(mainPanel, "Center");
		// The fog panel accepts clicks and sends its input to this dialog; dispose releases it.
		fogPanel = new FogPanel();
		fogPanel.setRedirectInput(this);
		fogPanel.setClickable(true);
		mainPanel.setRedirectInput(this);
		// The dialog listens to its own mouse events; dispose removes the listener again.
		addMouseListener(this);
		setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	//--------------------------------------------------------------------------------
	public boolean isRelease2() {
		// Defaults to R1 when the property is unset; any value containing R2, such as R2 or R2.1,
		// counts as release 2.
		String value = System.getProperty("bje.cp.release", "R1");

		return value.indexOf("R2") != -1;
	}

	//--------------------------------------------------------------------------------
	private KLabel createLabel(String text, int rows, Font font, Color color, int x, int y, int w, int h)
	{
		KLabel label = new KLabel(text, null, 2);
		// More than one row turns on word wrap limited to that many lines; a single row never
		// wraps, so long text stays on one line.
		if (rows > 1) {
			label.setWordwrap(true);
			label.setWordwrapLines(rows);
			label.setVerticalAlignment(0);
		} else {
			label.setWordwrap(false);
		}
		label.setFont(font);
		label.setForeground(color);
		label.setBounds(x, y, w, h);
		// Like every component built in init, each label passes its input on to this dialog.
		label.setRedirectInput(this);
		return label;
	}
	//--------------------------------------------------------------------------------
	/**
	 * Create a dialog button with the default properties. If
	 * you want other properties, set them in the caller.
	 */
	private KPushButton createButton() {
		KPushButton button = new KPushButton(null, false, true);
		// Buttons are disabled but keep their normal text colour, so they read as captions rather
		// than greyed-out controls.
		button.setDisabledForeground(button.getForeground());
		button.setEnabled(false);
		button.setWordwrap(true);
		button.setRedirectInput(this);
		return button;
	}

	//--------------------------------------------------------------------------------
	public void dispose()
	{
		// Runs under the same wrapper lock as mousePressed, so closing by press and closing by
		// dispose do not interleave.
		synchronized (wrapper) {
			// The wrapper is told first, even when this dialog is already disposed.
			if (! wrapper.isDisposed()) {
				wrapper.disposeDialog();
			}
			// A repeated call returns here, so the listener, the fog panel and the superclass are
			// released only once.
			if (isDisposed()) return;
			removeMouseListener(this);
			fogPanel.dispose();
			super.dispose();
		}
	}

	/**
	 * Show the device dialog with the given status values and button texts.
	 *
	 * @param hasLowSpace If true, the low disk space message is shown.
	 * @param freeText String indicating the free disk space
	 * @param knxState True if the state of the KNX interface is OK.
	 * @param buttonText1 the text of the button, or null to hide it;
	 *        the same applies to buttonText2 to buttonText6
	 */
	public void showDialog(boolean hasLowSpace, boolean hasBadSector, boolean hasNoNetwork,
	                       boolean knxState, String freeText, boolean are6Buttons,
			       String buttonText1, String buttonText2, String buttonText3,
	                       String buttonText4, String buttonText5, String buttonText6)
	{
		statusFreeLabel.setText(freeText);
		// The KNX row shows the OK text, or else the no-network text.
		if (knxState) {
			statusKNXLabel.setText(statusOKText);
		} else {
			statusKNXLabel.setText(statusNoNetworkText);
		}

		// Collects the chosen messages one per line in the order low space, bad sectors, no
		// network. Low space plus no network gives those two texts joined by a newline, and no
		// flags give the OK text.
		StringBuffer statusBuffer = new StringBuffer(64);
		if (hasLowSpace) {
			statusBuffer.append(statusLowSpaceText);
		}
		if (hasBadSector) {
			if (statusBuffer.length() > 0) {
				statusBuffer.append('\n');
			}
			statusBuffer.append(statusBadSectorsText);
		}
		if (hasNoNetwork) {
			if (statusBuffer.length() > 0) {
				statusBuffer.append('\n');
			}
			statusBuffer.append(statusNoNetworkText);
		}
		if (statusBuffer.length() == 0) {
			statusBuffer.append(statusOKText);
		}
		statusLabel.setText(statusBuffer.toString());

		// A null text hides the button; any other text shows it.
		setButtonText(buttonText1, button1);
		setButtonText(buttonText2, button2);
		setButtonText(buttonText3, button3);
		setButtonText(buttonText4, button4);

		if (are6Buttons) {
			// Buttons 5 and 6 are only created on demand
			if (button5 == null) {
				button5 = createButton();
				button6 = createButton();
				mainPanel.add(button5);
				mainPanel.add(button6);
			}
			setButtonText(buttonText5, button5);
			setButtonText(buttonText6, button6);

			// Bounds and title width are reset on every call, so switching between four and six
			// buttons works in either direction.
			buttonTitlePanel.setWidth(BUTTON6_TITLE_WIDTH);
			button1.setBounds(BUTTON_X1, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
			button2.setBounds(BUTTON6_X2, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
			button3.setBounds(BUTTON6_X3, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
			button4.setBounds(BUTTON6_X4, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
			button5.setBounds(BUTTON6_X5, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
			button6.setBounds(BUTTON6_X6, BUTTON_Y, BUTTON6_WIDTH, BUTTON_HEIGHT);
		} else {
			buttonTitlePanel.setWidth(BUTTON4_TITLE_WIDTH);
			button1.setBounds(BUTTON_X1, BUTTON_Y, BUTTON4_WIDTH, BUTTON_HEIGHT);
			button2.setBounds(BUTTON4_X2, BUTTON_Y, BUTTON4_WIDTH, BUTTON_HEIGHT);
			button3.setBounds(BUTTON4_X3, BUTTON_Y, BUTTON4_WIDTH, BUTTON_HEIGHT);
			button4.setBounds(BUTTON4_X4, BUTTON_Y, BUTTON4_WIDTH, BUTTON_HEIGHT);
			// Buttons 5 and 6 are hidden whatever their texts are, because only four slots are
			// laid out.
			if (button5 != null) {
				button5.setVisible(false);
				button6.setVisible(false);
			}
		}

		// The dialog becomes visible only after the texts and bounds are in place.
		setVisible(true);
	}

	public void setCustomer(String customerName,
	                        String address1,
				String address2,
				String tel,
				String fax) {
		// Values go straight to the labels; telephone and fax sit to the right of captions sized
		// in init.
		customerNameLabel.setText(customerName);
		customerAddress1Label.setText(address1);
		customerAddress2Label.setText(address2);
		customerTelefonLabel.setText(tel);
		customerFaxLabel.setText(fax);
	}

	public void setSerialVersionNumbers(String serial,
	                                    String firmwareVersion,
					    String atmel) {
		serialNumberLabel.setText(serial);
		firmwareVersionLabel.setText(firmwareVersion);
		atmelNumberLabel.setText(atmel);
	}

	public void setFriendlyName(String upnpFriendlyName)
	{
		// A null name is shown as an empty string; this needs friendlyNameLabel, which init
		// creates only in release 2.
		if (upnpFriendlyName == null) {
			upnpFriendlyName = "";
		}
		friendlyNameLabel.setText(upnpFriendlyName);
	}

	public void setColumn2Values(String ip, String mac, String knx, int wlan)
	{
		ipAddrLabel.setText(ip);
		macAddrLabel.setText(mac);
		knxValueLabel.setText(knx);
		// A negative value hides the WLAN caption and slider; zero or more shows them and sets the
		// slider value.
		if (wlan < 0) {
			wlanTextLabel.setVisible(false);
			wlanValueSlider.setVisible(false);
		} else {
			wlanTextLabel.setVisible(true);
			wlanValueSlider.setVisible(true);
			wlanValueSlider.setValue(wlan);
		}
	}

	private void setButtonText(String text, KPushButton button)
	{
		button.setText(text);
		// Visibility follows the text: null hides the button, while an empty string still shows
		// it.
		button.setVisible(text != null);
	}

	//--------------------------------------------------------------------------------
	public void mouseClicked(MouseEvent e)
	{
	}

	// A mouse press anywhere on the dialog hides and disposes it
	public void mousePressed(MouseEvent e)
	{
		// Under the wrapper lock. Once the wrapper reports that it is disposed, further presses
		// return without consuming the event; otherwise the press is consumed, the dialog hidden
		// and the wrapper asked to dispose it.
		synchronized (wrapper) {
			if (wrapper.isDisposed()) return;
			e.consume();
			setVisible(false);
			wrapper.disposeDialog();
		}
	}

	/**
	 * Releases, clicks, entries and exits need no handling; only presses close the dialog.
	 */
	public void mouseReleased(MouseEvent e)
	{
	}

	//--------------------------------------------------------------------------------
	public void mouseEntered(MouseEvent e)
	{
	}
	public void mouseExited(MouseEvent e)
	{
	}

	//-- Clickable
	public boolean playTickAt(int x, int y)
	{
		// Returns true for every point, whatever the coordinates.
		return true;
	}
}
