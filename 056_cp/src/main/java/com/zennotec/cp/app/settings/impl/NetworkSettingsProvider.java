/*
 * Builds and drives a three-page touch settings screen for the device's network mode: no network,
 * wired LAN or wireless LAN. getUI creates the initial, advanced and IP-info panels and seeds them
 * from the config node. Button and list events then swap the panel in the main panel's second slot
 * and update lanType, dhcpType, wlanKey and advancedSettingsCache. Pressing OK validates the input
 * on a background thread, sends a network-update event, writes the config, disposes the UI and
 * notifies the close listener. Wireless keys are read from a mounted SD, USB or network-share
 * storage.
 */
package com.zennotec.cp.app.settings.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KSelectBox;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.gui.settings.KIPFrame;
import com.zennotec.cp.app.gui.settings.KListFrame;
import com.zennotec.cp.app.gui.settings.KSelectFrame;
import com.zennotec.cp.app.gui.settings.KTextFrame;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.net.WLAN;
import com.zennotec.cp.sys.net.WLANScanner;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Acts as the button, list and select-box listener for every widget it creates, so the event
 * handlers tell sources apart by identity against the stored widget fields.
 */
public class NetworkSettingsProvider implements CustomSettingsProvider, KActionListener, KListActionListener, ChangeListener {

	public static final String TITLE = "NETWORK_SETTINGS.TITLE";

	public static final String ADVANCED = "NETWORK_SETTINGS.BUTTON.ADVANCED";

	public static final String IPINFO = "NETWORK_SETTINGS.BUTTON.IPINFO";

	public static final String BACK = "NETWORK_SETTINGS.BUTTON.BACK";

	public static final String OK = "NETWORK_SETTINGS.BUTTON.OK";

	public static final String REFRESH = "NETWORK_SETTINGS.BUTTON.REFRESH";

	public static final String READ_SD = "NETWORK_SETTINGS.BUTTON.READ_SD";

	public static final String READ_USB = "NETWORK_SETTINGS.BUTTON.READ_USB";

	public static final String NETWORK_LABEL = "NETWORK_SETTINGS.RADIO.LABEL";

	public static final String RADIO_NO_LAN = "NETWORK_SETTINGS.RADIO.NO_LAN";

	public static final String RADIO_LAN = "NETWORK_SETTINGS.RADIO.LAN";

	public static final String RADIO_WLAN = "NETWORK_SETTINGS.RADIO.WLAN";

	public static final String WLAN_KEY_LABEL = "NETWORK_SETTINGS.WLAN.KEY";

	public static final String MAC = "NETWORK_SETTINGS.FRAME.MAC";

	public static final String IP = "NETWORK_SETTINGS.FRAME.IP";

	public static final String SM = "NETWORK_SETTINGS.FRAME.SUBNET_MASK";

	public static final String DG = "NETWORK_SETTINGS.FRAME.DEFAULT_GATEWAY";

	public static final String DNS1 = "NETWORK_SETTINGS.FRAME.PRIMARY_DNS";

	public static final String DNS2 = "NETWORK_SETTINGS.FRAME.SECONDARY_DNS";

	public static final String NETWORKS = "NETWORK_SETTINGS.FRAME.WLAN_NETWORKS";

	public static final String SSID = "NETWORK_SETTINGS.FRAME.SSID";

	public static final String CHANNEL = "NETWORK_SETTINGS.FRAME.CHANNEL";

	public static final String ENCRYPTION = "NETWORK_SETTINGS.FRAME.ENCRYPTION";

	public static final String ALGORITHM = "NETWORK_SETTINGS.FRAME.ALGORITHM";

	/**
	 * Prefix for localized encryption names; getUI appends 1 to 4, and the array index plus one
	 * equals the stored WLAN_ENCRYPTION byte.
	 */
	public static final String WLAN_ENCRYPTION = "NETWORK_SETTINGS.WLAN.ENCRYPTION.";

	/**
	 * Prefix for the two localized algorithm names; array index plus one equals the stored
	 * WLAN_ALG byte.
	 */
	public static final String WLAN_ALGORITHM = "NETWORK_SETTINGS.WLAN.ALGORITHM.";

	public static final String DHCP_TITLE = "NETWORK_SETTINGS.FRAME.DHCP";

	/**
	 * Prefix for the three DHCP option labels; index plus one is dhcpType (1 manual addresses, 2
	 * manual DNS only, 3 fully automatic, judged by which frames dhcpChanged shows).
	 */
	public static final String DHCP_OPTION = "NETWORK_SETTINGS.DHCP.";

	public static final String ERROR_KEY = "SystemSettings.Message.MOUNT_STORAGE_FAILED";

	public static final String NO_KEY_FILE = "SystemSettings.Message.NO_KEY_FILE";

	public static final String INCORRECT_KEY = "SystemSettings.Message.INCORRECT_KEY";

	public static final String IMPORT_KEY_OK = "SystemSettings.Message.IMPORT_KEY_OK";

	public static final String NO_KEY = "SystemSettings.Message.NO_KEY";

	public static final String WRONG_IPADDRESS = "Network.WRONG_IP";

	public static final String WRONG_NETMASK = "Network.WRONG_MASK";

	public static final String WRONG_GATEWAY = "Network.WRONG_GW";

	public static final String TITLE_NOTE = "Message.Title.Note";

	/**
	 * Layout grid in pixels: the right-hand button column sits at BUTTON_LAST_X and rows step by
	 * height plus gap, e.g. the fourth row is at 3*49+3*5 = 162.
	 */
	public static final int BUTTON_WIDTH = 191;

	public static final int BUTTON_HEIGHT = 49;

	public static final int BUTTON_HEIGHT_BIG = 75;

	public static final int BUTTON_X = 0;

	/**
	 * X of the right-hand button column; the DNS frames and storage buttons sit one column left of
	 * it, at 597-191-8 = 398.
	 */
	public static final int BUTTON_LAST_X = 597;

	public static final int BUTTON_LAST_Y = 297;

	/**
	 * Height reserved for the page title; each sub-panel starts at this y inside mainPanel.
	 */
	public static final int BUTTON_Y = 27;

	public static final int BUTTON_VERTICAL_GAP = 5;

	public static final int BUTTON_HORIZONTAL_GAP = 8;

	protected KPanel mainPanel;

	protected KPanel initialProperitesPanel;

	protected KPanel advancedPropertiesPanel;

	protected KPanel ipInfoPanel;

	protected KPageTitle title;

	protected KPushButton okInitial;

	protected KPushButton backInitial;

	protected KPushButton advanced;

	protected KPushButton ipInfo;

	protected KPanel radioPanel;

	protected KRadioButton radioNoLan;

	protected KRadioButton radioLan;

	protected KRadioButton radioWlan;
	
	protected KSelectFrame dhcpList;

	protected KIPFrame ip;

	protected KIPFrame networkMask;

	protected KIPFrame defaultGateway;

	protected KIPFrame defaultDNS;

	protected KIPFrame alternativeDNS;

	protected KPushButton backIPInfo;

	protected KTextFrame infoFieldNetwork;

	protected KTextFrame infoFieldWlanKey;

	protected KTextFrame infoFieldMAC;

	protected KTextFrame infoFieldIP;

	protected KTextFrame infoFieldNetworkMask;

	protected KTextFrame infoFieldGateway;

	protected KTextFrame infoFieldDNS;

	protected KTextFrame infoFieldDNS2;
	
	protected KTextFrame infoFieldWLANChannel;
	
	protected KPushButton backAdvanced;

	protected KPushButton okAdvanced;

	protected KPushButton refresh;

	protected KPushButton readSD;

	protected KPushButton readUSB;

	protected KListFrame wlanList;

	protected KLabel ssid;

	protected KLabel ssidValue;

	protected KSelectFrame encryptionList;

	protected KSelectFrame algorithmList;

	protected EventListener listener;

	protected DefaultCPConfigurable configurable;

	protected WLANScanner wlanScanner;

	protected ApplicationWrapper wrapper;

	protected Activator activator;

	private String[] encryptions;

	private String[] algorithms;

	/**
	 * Current network mode: 1 no LAN, 2 wired LAN, 3 WLAN, matching the radio buttons and the
	 * stored WLAN_LAN byte.
	 */
	private int lanType;

	/**
	 * Current DHCP mode 1 to 3; it decides which address frames are visible and whether validate
	 * checks anything.
	 */
	private int dhcpType;

	private String[] dhcpOptions;

	/**
	 * Result of the last WLAN scan; highlightChanged indexes it by list row, so it must stay in
	 * the same order as the list entries.
	 */
	private WLAN[] wlans;

	/**
	 * Pre-shared key loaded from config or imported from storage; it is written to $WLAN_PSK only
	 * when saving in WLAN mode.
	 */
	private String wlanKey;

	private FirmwareHandler firmwareHandler;

	/**
	 * Working copy of the advanced page (SSID, encryption, algorithm, key), so Back on that page
	 * can discard edits while OK commits them here first and saveConfiguration later persists
	 * them.
	 */
	private Hashtable advancedSettingsCache;

	/**
	 * Set when a stored address cannot be parsed; createInitialPropertiesPanel then forces DHCP
	 * mode 3 so the broken values are hidden.
	 */
	private boolean errorInConfig = false;

	/**
	 * Guards against starting a second save or leaving while the save thread runs; volatile
	 * because the thread clears it.
	 */
	private volatile boolean saving = false;

	public NetworkSettingsProvider(Activator activator) {
		this.activator = activator;
	}

	public void setConfigurable(DefaultCPConfigurable config) {
		this.configurable = config;
	}

	public void setWLANScanner(WLANScanner wlanScanner) {
		this.wlanScanner = wlanScanner;
	}

	public void addCloseListener(EventListener listener) {
		this.listener = listener;
	}

	/**
	 * Resolves the application wrapper lazily from the activator on first use, and falls back to a
	 * fixed placeholder text when no wrapper is available yet.
	 */
	private String getLocalizedProperty(String key) {
		if (wrapper == null) {
			wrapper = activator.getWrapper();
		}
		return wrapper == null ? "<Title>" : ((KApplication) wrapper).getLocalizedProperty(key);
	}

	/**
	 * Must run before any event arrives: it fills the localized option arrays and creates the
	 * cache, both of which the panel builders below depend on. The initial panel is added as the
	 * main panel's second child, and navigation later swaps that slot.
	 */
	public KPanel getUI() {

		// panels
		mainPanel = new KPanel(null, "Network configuration main panel");
		mainPanel.setBounds(0, 0, 788, 346);
		title = new KPageTitle(getLocalizedProperty("TITLE"), Insets.getInsets(2, 0, 9, 4));
		title.appendTitle(getLocalizedProperty(TITLE));
		mainPanel.add(title);

		encryptions = new String[4];
		for (int i = 0; i < encryptions.length; i++) {
			String id = WLAN_ENCRYPTION + (i + 1);
			encryptions[i] = getLocalizedProperty(id);
		}

		algorithms = new String[2];
		for (int i = 0; i < algorithms.length; i++) {
			String id = WLAN_ALGORITHM + (i + 1);
			algorithms[i] = getLocalizedProperty(id);
		}

		dhcpOptions = new String[3];
		for (int i = 0; i < dhcpOptions.length; i++) {
			String id = DHCP_OPTION + (i + 1);
			dhcpOptions[i] = getLocalizedProperty(id);
		}

		// Created before the panel builders because lanTypeChanged in the initial panel and
		// storeAdvancedSettings in the advanced panel both read or write it.
		advancedSettingsCache = new Hashtable();

		createInitialPropertiesPanel();
		createAdvancedPropertiesPanel();
		createIPInfoPanel();

		mainPanel.add(initialProperitesPanel);

		return mainPanel;
	}

	/**
	 * Places the mode radios on the left, the DHCP selector and address frames in the middle, and
	 * the navigation buttons on the right. It then applies the stored mode and DHCP type.
	 */
	private void createInitialPropertiesPanel() {

		initialProperitesPanel = new KPanel(null, "Initial properties Panel");
		initialProperitesPanel.setBounds(0, BUTTON_Y, 788, 319);

		radioPanel = new KPanel(null, "Radio panel");
		radioPanel.setBounds(BUTTON_X, 0, BUTTON_WIDTH, 319);
		radioPanel.setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
		radioPanel.setBackgroundImageDrawStyle(5);
		ButtonGroup group = new ButtonGroup();

		radioNoLan = new KRadioButton();
		radioNoLan.setBounds(BUTTON_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
		radioNoLan.setText(getLocalizedProperty(RADIO_NO_LAN));
		radioNoLan.addKActionListener(this);
		group.add(radioNoLan);
		radioNoLan.setSelected(true);

		radioPanel.add(radioNoLan);

		radioLan = new KRadioButton();
		radioLan.setBounds(BUTTON_X, BUTTON_HEIGHT + BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		radioLan.setText(getLocalizedProperty(RADIO_LAN));
		radioLan.addKActionListener(this);
		group.add(radioLan);
		radioPanel.add(radioLan);

		radioWlan = new KRadioButton();
		// Third radio row: y = 2*49 + 2*5 = 108.
		radioWlan.setBounds(BUTTON_X, BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		radioWlan.setText(getLocalizedProperty(RADIO_WLAN));
		radioWlan.addKActionListener(this);
		group.add(radioWlan);
		radioPanel.add(radioWlan);
		initialProperitesPanel.add(radioPanel);

		dhcpList = new KSelectFrame();
		dhcpList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0);
		dhcpList.setHeadline(getLocalizedProperty(DHCP_TITLE));
		dhcpList.setSelectionEntries(dhcpOptions);
		dhcpList.addSelectChangeListener(this);
		initialProperitesPanel.add(dhcpList);

		String delete = getLocalizedProperty("SETTINGS.BUTTON.DELETE");
		String cancel = getLocalizedProperty("SETTINGS.BUTTON.CANCEL");
		String ok = getLocalizedProperty("SETTINGS.BUTTON.OK");
		String appType = activator.getApplicationTypes()[0];

		// The IP and subnet frames get fallback octets from getDefaultValues, and all frames are
		// prefilled from config. A parse failure in getFieldValues sets errorInConfig before the
		// DHCP type is read below.
		ip = new KIPFrame(false, getDefaultValues("IP_ADDR"), appType);
		ip.setTexts(cancel, ok, delete);
		ip.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP);
		ip.setFields(getFieldValues("IP_ADDR"));
		ip.setHeadline(getLocalizedProperty(IP));
		ip.setVisible(false);
		initialProperitesPanel.add(ip);

		networkMask = new KIPFrame(true, getDefaultValues("SUBNETMASK"), appType);
		networkMask.setTexts(cancel, ok, delete);
		// Second frame row, offset by two tall rows: 2*75 + 2*5 = 160.
		networkMask.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP);
		networkMask.setFields(getFieldValues("SUBNETMASK"));
		networkMask.setHeadline(getLocalizedProperty(SM));
		networkMask.setVisible(false);
		initialProperitesPanel.add(networkMask);

		defaultGateway = new KIPFrame(false, appType);
		defaultGateway.setTexts(cancel, ok, delete);
		defaultGateway.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG
			+ BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP);
		defaultGateway.setFields(getFieldValues("GATEWAY"));
		defaultGateway.setHeadline(getLocalizedProperty(DG));
		defaultGateway.setVisible(false);
		initialProperitesPanel.add(defaultGateway);

		defaultDNS = new KIPFrame(false, appType);
		defaultDNS.setTexts(cancel, ok, delete);
		defaultDNS.setLocation(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, 0);
		defaultDNS.setFields(getFieldValues("PRIM_DNS"));
		defaultDNS.setHeadline(getLocalizedProperty(DNS1));
		defaultDNS.setVisible(false);
		initialProperitesPanel.add(defaultDNS);

		alternativeDNS = new KIPFrame(false, appType);
		alternativeDNS.setTexts(cancel, ok, delete);
		alternativeDNS.setLocation(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP);
		alternativeDNS.setFields(getFieldValues("SEC_DNS"));
		alternativeDNS.setHeadline(getLocalizedProperty(DNS2));
		alternativeDNS.setVisible(false);
		initialProperitesPanel.add(alternativeDNS);

		advanced = new KPushButton("", false, true);
		advanced.setBounds(BUTTON_LAST_X, BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		advanced.setText(getLocalizedProperty(ADVANCED));
		advanced.addKActionListener(this);
		// Starts disabled; only lanTypeChanged(3) enables the advanced page.
		advanced.setEnabled(false);
		initialProperitesPanel.add(advanced);

		ipInfo = new KPushButton("", false, true);
		ipInfo.setBounds(BUTTON_LAST_X, BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		ipInfo.setText(getLocalizedProperty(IPINFO));
		ipInfo.addKActionListener(this);
		initialProperitesPanel.add(ipInfo);

		backInitial = new KPushButton("", false, true);
		backInitial.setBounds(BUTTON_LAST_X, BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_HEIGHT
			+ BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
		backInitial.setText(getLocalizedProperty(BACK));
		backInitial.addKActionListener(this);
		initialProperitesPanel.add(backInitial);

		okInitial = new KPushButton("", false, true);
		okInitial.setBounds(BUTTON_LAST_X, BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP
			+ BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
		okInitial.setText(getLocalizedProperty(OK));
		okInitial.addKActionListener(this);
		initialProperitesPanel.add(okInitial);

		// A missing WLAN_LAN value falls back to 2 (wired LAN). Values outside 1 to 3 select no
		// radio but are still passed to lanTypeChanged, which treats them like LAN.
		Byte temp = (Byte) getProperty("WLAN_LAN", new Byte((byte) 2));
		temp = temp != null ? temp : new Byte((byte) 2);
		lanType = temp.byteValue();
		if (lanType == 1) {
			radioNoLan.setSelected(true);
		} else if (lanType == 2) {
			radioLan.setSelected(true);
		} else if (lanType == 3) {
			radioWlan.setSelected(true);
		}
		// Runs while dhcpType is still 0, so its frame visibility is provisional; dhcpChanged
		// below recomputes the visibility from the real DHCP type.
		lanTypeChanged(lanType);

		temp = (Byte) getProperty("DHCP", new Byte((byte) 3));
		temp = temp != null ? temp : new Byte((byte) 3);
		dhcpType = temp.byteValue();
		// A stored address that failed to parse overrides the saved DHCP type with fully
		// automatic, so no broken manual value is shown or saved.
		if (errorInConfig) dhcpType = 3;
		dhcpChanged(dhcpType);
		// Enabled unconditionally because, in WLAN mode, lanTypeChanged disabled it: the cache is
		// still empty at this point.
		okInitial.setEnabled(true);
	}

	/**
	 * Builds the wireless page and ends by snapshotting its initial state into
	 * advancedSettingsCache, which refreshWLANs and refreshAdvancedSettings later unbox without
	 * null checks.
	 */
	private void createAdvancedPropertiesPanel() {

		advancedPropertiesPanel = new KPanel(null, "Advanced properties Panel");
		advancedPropertiesPanel.setBounds(0, BUTTON_Y, 788, 319);

		wlanKey = (String) getProperty("$WLAN_PSK", null);
		ssid = new KLabel();
		ssid.setBounds(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0, BUTTON_WIDTH, 25);
		ssid.setText(getLocalizedProperty(SSID));
		ssid.setHorizontalAlignment(10);
		ssid.setHorizontalTextPosition(10);
		ssid.setForeground(LookAndFeel.getLFColor("EditField", "Label Color"));

		advancedPropertiesPanel.add(ssid);

		ssidValue = new KLabel();
		ssidValue.setBounds(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 26,
			BUTTON_WIDTH, BUTTON_HEIGHT);
		ssidValue.setHorizontalAlignment(10);
		ssidValue.setHorizontalTextPosition(10);
		String value = (String) getProperty("WLAN_SSID", "");
		ssidValue.setText(value);
		advancedPropertiesPanel.add(ssidValue);

		encryptionList = new KSelectFrame();
		encryptionList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_Y + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP);
		encryptionList.setHeadline(getLocalizedProperty(ENCRYPTION));
		fillEncryptions(encryptionList);
		encryptionList.addSelectChangeListener(this);
		// The stored encryption byte is 1-based, so byte 3 selects list index 2.
		Byte temp = (Byte) ((Object) (getProperty("WLAN_ENCRYPTION", new Byte((byte) 1))));
		if (temp != null) {
			encryptionList.setSelectedIndex(temp.byteValue() - 1);
		} else {
			encryptionList.setSelectedIndex(0);
		}
		advancedPropertiesPanel.add(encryptionList);

		algorithmList = new KSelectFrame();
		// Vertical offset 2*49 + 2*27 + 2*5 = 118, below the encryption frame.
		algorithmList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT + BUTTON_Y + BUTTON_HEIGHT + BUTTON_Y
			+ BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP);
		algorithmList.setHeadline(getLocalizedProperty(ALGORITHM));
		fillAlgorithms(algorithmList);
		temp = (Byte) getProperty("WLAN_ALG", new Byte((byte) 1));
		if (temp != null) {
			algorithmList.setSelectedIndex(temp.byteValue() - 1);
		}
		advancedPropertiesPanel.add(algorithmList);

		wlanList = new KListFrame();
		wlanList.setLocation(BUTTON_X, BUTTON_X);
		wlanList.setHeadline(getLocalizedProperty(NETWORKS));
		wlanList.setKListActionListener(this);
		advancedPropertiesPanel.add(wlanList);

		refresh = new KPushButton("", false, true);
		refresh.setBounds(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
		refresh.setText(getLocalizedProperty(REFRESH));
		refresh.addKActionListener(this);
		advancedPropertiesPanel.add(refresh);

		readSD = new KPushButton("", false, true);
		readSD.setBounds(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT + BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		readSD.setText(getLocalizedProperty(READ_SD));
		readSD.addKActionListener(this);
		advancedPropertiesPanel.add(readSD);

		readUSB = new KPushButton("", false, true);
		readUSB.setBounds(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		readUSB.setText(getLocalizedProperty(READ_USB));
		readUSB.addKActionListener(this);
		advancedPropertiesPanel.add(readUSB);

		backAdvanced = new KPushButton("", false, true);
		backAdvanced.setBounds(BUTTON_LAST_X, BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_HEIGHT
			+ BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
		backAdvanced.setText(getLocalizedProperty(BACK));
		backAdvanced.addKActionListener(this);
		advancedPropertiesPanel.add(backAdvanced);

		okAdvanced = new KPushButton("", false, true);
		okAdvanced.setBounds(BUTTON_LAST_X, BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP
			+ BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
		okAdvanced.setText(getLocalizedProperty(OK));
		okAdvanced.addKActionListener(this);
		advancedPropertiesPanel.add(okAdvanced);

		// Needed so the cache holds WLAN_ENCRYPTION and WLAN_ALG before any refresh reads them.
		storeAdvancedSettings();
	}

	/**
	 * Read-only page showing the live network state; refreshIPInfoPanel fills it each time it is
	 * opened.
	 */
	private void createIPInfoPanel() {

		ipInfoPanel = new KPanel(null, "Initial properties Panel");
		ipInfoPanel.setBounds(0, BUTTON_Y, 788, 319);

		infoFieldNetwork = new KTextFrame();
		infoFieldNetwork.setEnabled(false);
		infoFieldNetwork.setLocation(BUTTON_X, BUTTON_X);
		infoFieldNetwork.setHeadline(getLocalizedProperty(NETWORK_LABEL));
		ipInfoPanel.add(infoFieldNetwork);

		infoFieldWlanKey = new KTextFrame();
		infoFieldWlanKey.setEnabled(false);
		infoFieldWlanKey.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_X);
		// Spans almost the full width so that long keys fit.
		infoFieldWlanKey.setSize(BUTTON_LAST_X - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG);
		infoFieldWlanKey.setHeadline(getLocalizedProperty(WLAN_KEY_LABEL));
		ipInfoPanel.add(infoFieldWlanKey);

		infoFieldWLANChannel = new KTextFrame();
		infoFieldWLANChannel.setEnabled(false);
		infoFieldWLANChannel.setLocation(BUTTON_X, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP);
		infoFieldWLANChannel.setHeadline(getLocalizedProperty(CHANNEL));
		ipInfoPanel.add(infoFieldWLANChannel);

		infoFieldMAC = new KTextFrame();
		infoFieldMAC.setEnabled(false);
		infoFieldMAC.setLocation(BUTTON_X, BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP);
		infoFieldMAC.setHeadline(getLocalizedProperty(MAC));
		ipInfoPanel.add(infoFieldMAC);

		infoFieldIP = new KTextFrame();
		infoFieldIP.setEnabled(false);
		infoFieldIP.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP);
		infoFieldIP.setHeadline(getLocalizedProperty(IP));
		ipInfoPanel.add(infoFieldIP);

		infoFieldNetworkMask = new KTextFrame();
		infoFieldNetworkMask.setEnabled(false);
		infoFieldNetworkMask.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP);
		infoFieldNetworkMask.setHeadline(getLocalizedProperty(SM));
		ipInfoPanel.add(infoFieldNetworkMask);

		infoFieldGateway = new KTextFrame();
		infoFieldGateway.setEnabled(false);
		infoFieldGateway.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP);
		infoFieldGateway.setHeadline(getLocalizedProperty(DG));
		ipInfoPanel.add(infoFieldGateway);

		infoFieldDNS = new KTextFrame();
		infoFieldDNS.setEnabled(false);
		infoFieldDNS.setLocation(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP);
		infoFieldDNS.setHeadline(getLocalizedProperty(DNS1));
		ipInfoPanel.add(infoFieldDNS);

		infoFieldDNS2 = new KTextFrame();
		infoFieldDNS2.setEnabled(false);
		infoFieldDNS2.setLocation(BUTTON_LAST_X - BUTTON_WIDTH - BUTTON_HORIZONTAL_GAP, BUTTON_HEIGHT_BIG + BUTTON_HEIGHT_BIG + BUTTON_VERTICAL_GAP
			+ BUTTON_VERTICAL_GAP);
		infoFieldDNS2.setHeadline(getLocalizedProperty(DNS2));
		ipInfoPanel.add(infoFieldDNS2);

		backIPInfo = new KPushButton("", false, true);
		backIPInfo.setBounds(BUTTON_LAST_X, BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP + BUTTON_VERTICAL_GAP
			+ BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT + BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
		backIPInfo.setText(getLocalizedProperty(BACK));
		backIPInfo.addKActionListener(this);
		ipInfoPanel.add(backIPInfo);
	}

	private void fillEncryptions(KSelectFrame encryption) {
		encryption.setSelectionEntries(encryptions);
	}

	private void fillAlgorithms(KSelectFrame algorithmList1) {
		algorithmList1.setSelectionEntries(algorithms);
	}

	/**
	 * Rescans networks and rebuilds the list, selecting the entry whose SSID equals the cached
	 * SSID, or the stored SSID when none is cached. The list listener is detached while rebuilding
	 * so that highlightChanged on this object is not reached mid-update. Any failure is logged
	 * rather than propagated.
	 */
	private void refreshWLANs() {
		try {
			wlanList.setKListActionListener(null);
			wlanList.removeAllEntries();
			
			String ssID = (String) advancedSettingsCache.get("WLAN_SSID");
			byte encryption = ((Byte) advancedSettingsCache.get("WLAN_ENCRYPTION")).byteValue();
			byte algorythm = ((Byte) advancedSettingsCache.get("WLAN_ALG")).byteValue();
			// Compared against the previous scan, before wlans is replaced. On the first refresh
			// there is nothing to compare, so it counts as not changed.
			boolean isUserChanged = wlans != null ? isWLANUserChanged(ssID, encryption,algorythm) : false;
						
			ssID = ssID == null ? (String) getProperty("WLAN_SSID", null) : ssID;
			ssidValue.setText(ssID != null ? ssID : "");
			
			WLAN wlan = null;
			wlans = wlanScanner.scan();
			boolean found = false;
			for (int i = 0; i < wlans.length; i++) {
				String new_ssID = wlans[i].getSSID();
				wlanList.addListEntry(new_ssID);
				if (new_ssID.equals(ssID)) {
					wlanList.setSelectedEntry(i);
					wlan = wlans[i];
					found = true;
				}
			}
			// True only when the stored mode byte is 3.
			boolean isWLAN = this.getProperty("WLAN_LAN", null) == null?false:(((Byte)this.getProperty("WLAN_LAN", null)).byteValue() == 3);
			if (!found) {
				wlanList.setSelectedEntry(-1);
			} else if(!isUserChanged && !isWLAN){
				advancedSettingsCache.put("WLAN_ENCRYPTION", new Byte(wlan.getEncryption()));
				advancedSettingsCache.put("WLAN_ALG", new Byte(wlan.getAlgorithm()));
			}
		    
			wlanList.setKListActionListener(this);
		} catch (Throwable t) {
			Logger.error("Exception", t);
		}
	}
	
	/**
	 * Reports whether the given encryption and algorithm differ from the scanned entry with the
	 * same SSID. An SSID absent from the scan yields false.
	 */
	private boolean isWLANUserChanged(String ssId, byte encryption, byte algorythm){
		WLAN wlan = null;
		for (int i = 0; i < wlans.length; i++) {
			if(wlans[i].getSSID().equals(ssId)){
				wlan = wlans[i];
				break;
			}
		}
		if(wlan == null) return false;
		if(wlan.getEncryption() == encryption && wlan.getAlgorithm() == algorythm) return false;
		else return true;
	}

	/**
	 * Mounts a network share when the bje.cp.wkey.net system property is true, with share, user
	 * and password taken from system properties. Otherwise it mounts the SD card. It then imports
	 * the key, shows an error dialog on any failure, and always tries to unmount, ignoring unmount
	 * errors.
	 */
	private void readSD() {
		FSMount currentMount = null;
		try {
			FSMountManager manager = firmwareHandler.getFSMountManager();
			if(Boolean.getBoolean("bje.cp.wkey.net")){
				currentMount = manager.mountNetShare(System.getProperty("bje.cp.wkey.share", "\\\\203.0.113.12\\share"), System.getProperty("bje.cp.wkey.user", "USERNAME"), System.getProperty("bje.cp.wkey.password", "PASSWORD"), getClass().getName());				
			}
			else
				currentMount = manager.mountSDCardStorage(getClass().getName());
			readWLANKey(currentMount, "SD");
		} catch (Exception e) {
			Logger.error("Cannot read key", e);
			activator.showErrorDialog(ERROR_KEY);
		} finally{
			if ( currentMount !=null ) {
				try {
					currentMount.unmount();
				} catch (IOException e1) {
				}
				currentMount = null;
			}
		}
	}

	/**
	 * Same flow as readSD but always mounts USB storage.
	 */
	private void readUSB() {
		FSMount currentMount = null;

		try {
			FSMountManager manager = firmwareHandler.getFSMountManager();
			currentMount = manager.mountUSBStorage(getClass().getName());
			readWLANKey(currentMount, "USB");
		} catch (Exception e) {
			Logger.error("Cannot read key", e);
			activator.showErrorDialog(ERROR_KEY);
		} finally {
			if (currentMount != null) {
				try {
					currentMount.unmount();
				} catch (IOException e1) {
				}
				currentMount = null;
			}
		}
	}

	/**
	 * Reads the key file named by WLAN_KEY (default key.txt) from the mount root. It takes at most
	 * 64 ISO-8859-1 characters and stops at the first CR or LF, so "abcd\r\n" yields "abcd". The
	 * result is checked against the selected encryption index, and a note or error dialog reports
	 * the outcome.
	 */
	private void readWLANKey(FSMount mount, String drive) throws IOException {
		String keyPath = (String) getProperty("WLAN_KEY", "key.txt");
		if(keyPath==null)
			keyPath = "key.txt";
		File keyFile = new File(mount.getLocalPath(), keyPath);

		// A missing file is reported with the drive name and path, and wlanKey is left unchanged.
		if (!keyFile.exists()) {
			activator.showErrorDialog(NO_KEY_FILE, new String[] { drive, keyPath });
			return;
		}
		InputStream in = null;
		String key = null;
		try {
			in = mount.openInput(keyPath);	
			InputStreamReader reader = new InputStreamReader(mount.openInput(keyPath),"8859_1");
			char[] keyChars = new char[64];
			int n = reader.read(keyChars, 0, keyChars.length);
			reader.close();
			in.close();
			// An empty file leaves key null, which is still passed to the check below.
			if (n > 0) {
				for(int i=0; i<n; i++){
					if(keyChars[i] == '\n' || keyChars[i] == '\r' ){
						n = i;
						break;
					}
				}
				key = new String(keyChars, 0, n);
			}
		} finally {
			in.close();
		}
		try {
			// wlanKey is replaced only when the check succeeds; a rejected key leaves the previous
			// one in place.
			wlanKey = KeyUtils.checkKey(key, encryptionList.getSelectedIndex());
			activator.showNoteDialog(IMPORT_KEY_OK);
		} catch (Exception ex) {
			Logger.error("Invalid key", ex);
			activator.showErrorDialog(INCORRECT_KEY);
		}
	}

	/**
	 * The default applies only when no configurable is set. Otherwise the config node's value is
	 * returned as is, which is why callers re-check for null.
	 */
	private Object getProperty(String key, Object def) {
		return configurable == null ? def : configurable.getConfig().getProperty(key);
	}

	/**
	 * Fallback octets for the address frames; -1 entries are passed for gateway and DNS, and the
	 * key set matches getFieldValues callers. Unknown keys give null.
	 */
	private int[] getDefaultValues(String key) {
		if ("IP_ADDR".equals(key)) { return new int[] { 10, 0, 0, 1 }; }
		if ("SUBNETMASK".equals(key)) { return new int[] { 255, 255, 0, 0 }; }
		if ("GATEWAY".equals(key)) { return new int[] { -1, -1, -1, -1 }; }
		if ("PRIM_DNS".equals(key)) { return new int[] { -1, -1, -1, -1 }; }
		if ("SEC_DNS".equals(key)) { return new int[] { -1, -1, -1, -1 }; }
		return null;
	}

	private int[] getFieldValues(String key) {
		String ip = (String) getProperty(key, null);
		if (ip != null && ip.length() != 0) {
			try {
				String field1 = ip.substring(0, ip.indexOf("."));
				ip = ip.substring(ip.indexOf(".") + 1);
				String field2 = ip.substring(0, ip.indexOf("."));
				ip = ip.substring(ip.indexOf(".") + 1);
				String field3 = ip.substring(0, ip.indexOf("."));
				ip = ip.substring(ip.indexOf(".") + 1);
				String field4 = ip;

				return new int[] { Integer.parseInt(field1), Integer.parseInt(field2), Integer.parseInt(field3), Integer.parseInt(field4) };
			} catch (Exception e) {
				Logger.error("Couldn't parse ip field.", e);
				errorInConfig = true;
				return null;
			}
		} else {
			return getDefaultValues(key);
		}
	}

	public String getCategoryName() {
		return getLocalizedProperty(TITLE);
	}

	/**
	 * Notifies the single close listener registered through addCloseListener, with null arguments.
	 */
	private void fireEvent() {
		if (listener != null) {
			listener.event(null, null);
		}
	}

	/**
	 * Copies the advanced page widgets into the cache, converting list indices back to 1-based
	 * bytes. The algorithm is recorded as 1 while its list is hidden, and a missing key is stored
	 * as an empty string.
	 */
	private void storeAdvancedSettings() {
		if( ssidValue.getText() != null)
			advancedSettingsCache.put("WLAN_SSID", ssidValue.getText());
		advancedSettingsCache.put("WLAN_ENCRYPTION", new Byte((byte) (encryptionList.getSelectedIndex() + 1)));
		if(algorithmList.isVisible())
			advancedSettingsCache.put("WLAN_ALG", new Byte((byte) (algorithmList.getSelectedIndex() + 1)));
		else
			advancedSettingsCache.put("WLAN_ALG", new Byte((byte) 1));
		advancedSettingsCache.put("WLAN_KEY", wlanKey != null ? wlanKey : "");
	}

	/**
	 * Rescans, then restores the widgets from the cache rather than from config, so unsaved edits
	 * from an earlier visit persist. Only encryption indices 2 and 3 show the algorithm list. OK
	 * is enabled only once an SSID is cached.
	 */
	private void refreshAdvancedSettings() {
		try{
			refreshWLANs();
		} catch(Exception e){
			Logger.error(e.toString(), e);
		}
		int index = 0;
		encryptionList.setSelectedIndex(index = ((Byte) advancedSettingsCache.get("WLAN_ENCRYPTION")).intValue() - 1);
		algorithmList.setSelectedIndex(((Byte) advancedSettingsCache.get("WLAN_ALG")).intValue() - 1);
		algorithmList.setVisible( (index == 2 || index == 3) );
		okAdvanced.setEnabled(advancedSettingsCache.get("WLAN_SSID") != null);
	}

	/**
	 * Shows the firmware's current network info, with blank fields for missing entries. The key is
	 * shown only when the stored mode is WLAN, a key exists, and the encryption byte is present
	 * and not 1; otherwise it is blank.
	 */
	private void refreshIPInfoPanel() {
		Properties systemInfo = firmwareHandler.getCurrentNetworkInfo();
		String mac = systemInfo.getProperty("MAC", "");
		String ip = systemInfo.getProperty("IP", "");
		String netmask = systemInfo.getProperty("NETMASK", "");
		String gateway = systemInfo.getProperty("GW", "");
		String dns1 = systemInfo.getProperty("DNS1", "");
		String dns2 = systemInfo.getProperty("DNS2", "");
		String channel = systemInfo.getProperty("CHANNEL", "");

		infoFieldMAC.setField(mac);
		infoFieldIP.setField(ip);
		infoFieldNetworkMask.setField(netmask);
		infoFieldGateway.setField(gateway);
		infoFieldDNS.setField(dns1);
		infoFieldDNS2.setField(dns2);
		infoFieldWLANChannel.setField(channel);
		
		ConfigNode configRoot = configurable.getConfig();
		// A missing stored mode is treated as wired LAN, as in createInitialPropertiesPanel.
		byte lanType = 2;
		Byte lanObj = (Byte) configRoot.getProperty("WLAN_LAN");
		if (lanObj != null) {
			lanType = lanObj.byteValue();
		}
		String key = (String) configRoot.getProperty("$WLAN_PSK");
		if(key != null && lanType == 3) {
			if(lanType == 3) {
				Byte wlanEncryption = (Byte) configRoot.getProperty("WLAN_ENCRYPTION");
				if(wlanEncryption == null || wlanEncryption.byteValue() == 1){
					key = "";
				}
			}
		} else {
			key = "";
		}

		if(lanType == 1)
			infoFieldNetwork.setField(getLocalizedProperty(RADIO_NO_LAN));
		else if(lanType == 2)
			infoFieldNetwork.setField(getLocalizedProperty(RADIO_LAN));
		else if(lanType == 3)
			infoFieldNetwork.setField(getLocalizedProperty(RADIO_WLAN));
		infoFieldWlanKey.setField(key);
	}

	/**
	 * Persists the initial page state to the config node and hands it back through setConfig. WLAN
	 * values come from the cache, and only when the WLAN radio is selected. Address frames are
	 * written only when edited and visible, so hidden manual values never overwrite config.
	 */
	private void saveConfiguration() {
		ConfigNode configRoot = configurable.getConfig();

		if(((AbstractButton)radioWlan).isSelected() && advancedSettingsCache.size() > 0){
			configRoot.setProperty("WLAN_SSID", advancedSettingsCache.get("WLAN_SSID"));
			configRoot.setProperty("WLAN_ENCRYPTION", advancedSettingsCache.get("WLAN_ENCRYPTION"));
			if(algorithmList.isVisible())
				configRoot.setProperty("WLAN_ALG", advancedSettingsCache.get("WLAN_ALG"));
			else
				configRoot.remove("WLAN_ALG");
			if (wlanKey != null) {
				configRoot.setProperty("$WLAN_PSK", wlanKey);
			}
		}
		configRoot.setProperty("DHCP", new Byte((byte) dhcpType));
		
		// Derived from the radios rather than the lanType field; wired LAN is the default when
		// neither of the other radios is selected.
		int lanType = 2;
		if(((AbstractButton)radioNoLan).isSelected()){
			lanType = 1;
		}else if(((AbstractButton)radioWlan).isSelected()){
			lanType = 3;
		}
		configRoot.setProperty("WLAN_LAN", new Byte((byte) lanType));

		String value = null;
		if (ip.isModified() && ip.isVisible()) {
			value = ip.getIP();
			configRoot.setProperty("IP_ADDR", value);
		}
		if (networkMask.isModified() && networkMask.isVisible()) {
			value = networkMask.getIP();
			configRoot.setProperty("SUBNETMASK", value);
		}
		if (defaultGateway.isModified() && defaultGateway.isVisible()) {
			value = defaultGateway.getIP();
			if (value != null && value.length() > 0){
				configRoot.setProperty("GATEWAY", value);
			}
			else{
				// Clearing the gateway frame removes the key instead of storing an empty string;
				// the DNS entries below follow the same pattern.
				configRoot.remove("GATEWAY");					
			}
		}
		if (defaultDNS.isModified() && defaultDNS.isVisible()) {
			value = defaultDNS.getIP();
			if (value != null && value.length() > 0){
				configRoot.setProperty("PRIM_DNS", value);
			}
			else{
				configRoot.remove("PRIM_DNS");
			}
		}
		if (alternativeDNS.isModified() && alternativeDNS.isVisible()) {
			value = alternativeDNS.getIP();
			if (value == null || value.length() <= 0 || value.equals("0.0.0.0")){
				configRoot.removeProperty("SEC_DNS");
			}else{
				configRoot.setProperty("SEC_DNS", value);
			}
		}
		configurable.setConfig(configRoot);
	}

	/**
	 * Disposes all panels and drops the widget references and the cache. After this, getUI must be
	 * called again before the widgets or the cache are used.
	 */
	public void dispose() {
		if (initialProperitesPanel != null) {
			initialProperitesPanel.dispose();
			initialProperitesPanel = null;
		}
		if (advancedPropertiesPanel != null) {
			advancedPropertiesPanel.dispose();
			advancedPropertiesPanel = null;
		}
		if (ipInfoPanel != null) {
			ipInfoPanel.dispose();
			ipInfoPanel = null;
		}
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
		okInitial = null;
		backInitial = null;
		advanced = null;
		ipInfo = null;
		radioPanel = null;
		radioNoLan = null;
		radioLan = null;
		radioWlan = null;
		dhcpList = null;
		ip = null;
		networkMask = null;
		defaultGateway = null;
		defaultDNS = null;
		alternativeDNS = null;
		backAdvanced = null;
		okAdvanced = null;
		refresh = null;
		readSD = null;
		readUSB = null;
		wlanList = null;
		ssid = null;
		ssidValue = null;
		encryptionList = null;
		algorithmList = null;
		backIPInfo = null;
		infoFieldNetwork = null;
		infoFieldWlanKey = null;
		infoFieldMAC = null;
		infoFieldIP = null;
		infoFieldNetworkMask = null;
		infoFieldGateway = null;
		infoFieldDNS = null;
		infoFieldDNS2 = null;
		wlans = null;
		if (advancedSettingsCache != null) {
			advancedSettingsCache.clear();
			advancedSettingsCache = null;
		}
	}

	/**
	 * Applies a mode change to widget visibility. Mode 1 hides all address input. Modes 2 and 3
	 * show DHCP and the frames allowed by dhcpType, and only mode 3 enables the advanced page. In
	 * WLAN mode, OK waits for a cached SSID.
	 */
	private void lanTypeChanged(int newType) {
		lanType = newType;
		if(lanType == 1) {
			dhcpList.setVisible(false);
			ip.setVisible(false);
			networkMask.setVisible(false);
			defaultGateway.setVisible(false);
			defaultDNS.setVisible(false);
			alternativeDNS.setVisible(false);
			advanced.setEnabled(false);
			okInitial.setEnabled(true);
			
		} else if(lanType == 3) {
			dhcpList.setVisible(true);
			ip.setVisible(dhcpType == 1);
			networkMask.setVisible(dhcpType == 1);
			defaultGateway.setVisible(dhcpType == 1);
			defaultDNS.setVisible(dhcpType != 3);
			alternativeDNS.setVisible(dhcpType != 3);
			advanced.setEnabled(true);	
			okInitial.setEnabled(advancedSettingsCache.get("WLAN_SSID") != null);
			
		} else {
			dhcpList.setVisible(true);
			ip.setVisible(dhcpType == 1);
			networkMask.setVisible(dhcpType == 1);
			defaultGateway.setVisible(dhcpType == 1);
			defaultDNS.setVisible(dhcpType != 3);
			alternativeDNS.setVisible(dhcpType != 3);
			advanced.setEnabled(false);
			okInitial.setEnabled(true);		}
	}
	
	/**
	 * Shows the manual address frames only for type 1 and the DNS frames for types 1 and 2, all
	 * only when a network mode (lanType above 1) is active. It also keeps the selector in step,
	 * since it can be called from code as well as from the selector.
	 */
	private void dhcpChanged(int newType) {
		if(dhcpType < 1 || dhcpType > 3) {
			throw new IllegalArgumentException("Not supported DHCP type: " + newType);
		}
		dhcpType = newType;
		dhcpList.setSelectedIndex(dhcpType-1);
		ip.setVisible(dhcpType == 1 && lanType > 1);
		networkMask.setVisible(dhcpType == 1 && lanType > 1);
		defaultGateway.setVisible(dhcpType == 1 && lanType > 1);
		defaultDNS.setVisible(dhcpType != 3 && lanType > 1);
		alternativeDNS.setVisible(dhcpType != 3 && lanType > 1);
	}

	// ///////////////////////////////////////
	// Event handling
	// //////////////////////////////////////

	private void buttonReleased(KAction action) {
		// Dispatches every button release. Navigation replaces mainPanel child 1, the title being
		// child 0, and pushes or pops a title segment to match. OK on the advanced page commits to
		// the cache, while Back there discards edits.
		PComponent source = action.getSource();
		if (source.equals(okAdvanced)) {
			storeAdvancedSettings();
			mainPanel.remove(1);
			title.removeLastTitle();
			mainPanel.add(initialProperitesPanel);
			okInitial.setEnabled(advancedSettingsCache.get("WLAN_SSID") != null);

		} else if(source.equals(okInitial)) {
			// Ignored while a save is already running.
			if (saving)
				return;
			// Any encryption byte other than 1 requires a key before saving.
			if(radioWlan.isSelected()){
				Byte temp = (Byte)advancedSettingsCache.get("WLAN_ENCRYPTION");
				if( temp != null ){
					byte realValue = temp.byteValue();
					if(realValue != 1){
						if (wlanKey == null || wlanKey.equals("")){
							activator.showErrorDialog(NO_KEY);
							return;
						}
					}
				}
			}
			// Set before the thread starts and cleared in finally, so a failed validation or an
			// exception still re-enables OK and Back.
			saving = true;
			Runnable runnable = new Runnable() {
				public void run(){
					try {
						save();
					} finally {
						saving = false;
					}
				}

				// Order matters: invalid input stops the save before anything is sent. The update
				// event is sent, and its one-second pause passes, before the config is written and
				// the UI is torn down. The close listener is told last.
				private void save(){
					
					if (!validate())
					   return;
					
					if(!radioNoLan.isSelected())
					  fireNetworkUpdateEvent();
					
					saveConfiguration();
					dispose();
					fireEvent();
				}
			};
			// Runs off the event thread because validation may show dialogs and the update event
			// sleeps.
			Thread net = new Thread(runnable, "Net Update");
			net.start();
		} else if (source.equals(backAdvanced)) {
			mainPanel.remove(1);
			title.removeLastTitle();
			mainPanel.add(initialProperitesPanel);
			okInitial.setEnabled(advancedSettingsCache.get("WLAN_SSID") != null);
			
		} else if (source.equals(backIPInfo)) {
			mainPanel.remove(1);
			title.removeLastTitle();
			mainPanel.add(initialProperitesPanel);
			
		} else if (source.equals(backInitial)) {
			if (saving)
				return;
			// Leaves without saving.
			dispose();
			fireEvent();
			
		} else if (source.equals(ipInfo)) {
			refreshIPInfoPanel();
			mainPanel.remove(1);
			title.appendTitle(getLocalizedProperty(IPINFO));
			mainPanel.add(ipInfoPanel);
			
		} else if (source.equals(advanced)) {
			refreshAdvancedSettings();
			mainPanel.remove(1);
			title.appendTitle(getLocalizedProperty(ADVANCED));
			mainPanel.add(advancedPropertiesPanel);

			// Checked after the refresh so it reflects the restored encryption; index 0 disables
			// key import.
			int encIndex = encryptionList.getSelectedIndex();
			// false, when no encryption
			readSD.setEnabled(encIndex != 0);
			readUSB.setEnabled(encIndex != 0);
			
		} else if (source.equals(refresh)) {
			refreshAdvancedSettings();
			
		} else if (source.equals(readSD)) {
			readSD();
	
		} else if (source.equals(readUSB)) {
			readUSB();
			
		} else if (source.equals(radioNoLan)) {
			lanTypeChanged(1);
			
		} else if (source.equals(radioLan)) {
			lanTypeChanged(2);
			
		} else if (source.equals(radioWlan)) {
			lanTypeChanged(3);
		}
	}
	
	/**
	 * Only manual addressing (DHCP mode 1 with a network mode) is checked: the IP must parse, the
	 * netmask must parse and validate, and the IP must fit the mask. A non-empty gateway must
	 * parse and be valid together with the IP and mask. The first failure shows its dialog and
	 * returns false.
	 */
	private boolean validate()
	{
		//Do not validate if no lan
		if (this.lanType == 1)
			return true;
		
		//Do not validate if the address is not entered manually
		if (this.dhcpType == 3 ||
		    this.dhcpType == 2)
			return true;
		
		IPAddress ipAddress = null;
		IPAddress gateway = null;
		Netmask netmask = null;

        try
        {
           ipAddress = new IPAddress(ip.getIP());
        }
        catch(Exception e1)
        {
           activator.showErrorDialog(WRONG_IPADDRESS);
           return false;
        }

		try
		{
		   netmask = new Netmask(networkMask.getIP());
		   netmask.validate();
		}
		catch (Exception e)
		{
			activator.showErrorDialog(WRONG_NETMASK);
			return false;
		}
		
		try
		{
		   ipAddress.matchesNetmask(netmask);
		}
		catch(Exception e)
		{
			activator.showErrorDialog(WRONG_IPADDRESS);
			return false;
		}

		try
		{
		   String dg = defaultGateway.getIP(); 
		   // An empty gateway is allowed and ends validation as successful.
		   if(dg == null || dg.equals(""))
		     return true;
		   else
		   {
		      gateway = new IPAddress(dg);
		      netmask.validate(ipAddress, gateway);
		   }
		}
		catch(Exception e)
		{
			activator.showErrorDialog(WRONG_GATEWAY);
			return false;
		}
		
		return true;
	}
	

	/**
	 * Reused for every update event; only WLAN_LAN is put into it, so it carries the mode of the
	 * latest save.
	 */
	Properties netProp = new Properties();

    /**
     * Sends the update event synchronously through EventAdmin when one is available, then pauses
     * one second before the caller writes the config. Without EventAdmin nothing is sent and there
     * is no pause.
     */
    private void fireNetworkUpdateEvent()
    {
       EventAdmin ea = activator.getEventAdmin();
       if (ea != null)
       {
          netProp.put("WLAN_LAN",new Integer(this.lanType));
        
          ea.sendEvent (new Event("com/zennotec/net/update",netProp));
          try
          {
             Thread.sleep(1000);
          }
          catch(InterruptedException e)
          {
          }
       }
    }

	public void longPress(KAction action) {
	}

	public void risingEdge(KAction action) {
	}

	/**
	 * Long and short releases are handled the same way; long presses and rising edges are ignored.
	 */
	public void releasedLong(KAction action) {
		buttonReleased(action);
	}

	public void releasedShort(KAction action) {
		buttonReleased(action);
	}

	/**
	 * Applies a scanned network picked in the list: it copies its SSID, encryption and algorithm
	 * into the widgets, shows the algorithm list for encryption indices 2 and 3, and enables key
	 * import for any encryption other than index 0. The row indexes wlans directly because
	 * refreshWLANs adds entries in scan order.
	 */
	public void highlightChanged(KSelectionList source, int row) {
		if (wlanList.compareList(source)) {
			WLAN selectedWLan = wlans[row];
			ssidValue.setText(selectedWLan.getSSID());

			int encryption = selectedWLan.getEncryption();
			encryptionList.setSelectedIndex(encryption - 1);

			int algorithm = selectedWLan.getAlgorithm();
			algorithmList.setSelectedIndex(algorithm - 1);

			int index = encryptionList.getSelectedIndex();
			algorithmList.setVisible( (index == 2 || index == 3) );
			
			readSD.setEnabled(index != 0);
			readUSB.setEnabled(index != 0);

			okAdvanced.setEnabled(selectedWLan.getSSID() != null);
			okInitial.setEnabled(selectedWLan.getSSID() != null);
		}
	}

	public void selectionChanged(KSelectionList source, int row, int col, boolean value) {
	}

	public void setFirmwareHandler(FirmwareHandler firmwareHandler) {
		this.firmwareHandler = firmwareHandler;
	}

	/**
	 * DHCP selector index 0 to 2 maps to dhcpType 1 to 3. An encryption change updates key-import
	 * availability and algorithm visibility the same way highlightChanged does.
	 */
	public void stateChanged(ChangeEvent e) {
		if(dhcpList.compareSelectBox((KSelectBox)e.getSource())) {
			int selection = dhcpList.getSelectedIndex();
			dhcpChanged(selection+1);
		} else if(encryptionList.compareSelectBox((KSelectBox)e.getSource())) {
			int index = encryptionList.getSelectedIndex();
			readSD.setEnabled(index != 0);
			readUSB.setEnabled(index != 0);
			algorithmList.setVisible( (index == 2 || index == 3) );
		}		
	}
}
