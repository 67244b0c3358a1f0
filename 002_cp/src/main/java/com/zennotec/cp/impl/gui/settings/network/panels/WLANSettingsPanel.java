/*
 * Builds the WLAN part of the network settings and keeps it in step with the stored configuration.
 * The constructor creates select boxes for SSID, encryption and algorithm, plus refresh and
 * key-import buttons, then loads the stored values. Stored encryption and algorithm bytes are
 * 1-based, while select box indices are 0-based, so every read subtracts one and every write adds
 * one. A refresh job scans for networks and swaps the SSID list on the Qt thread. Key import
 * mounts storage and reads a key file, and isValid followed by save writes the result into a
 * ConfigNode.
 */
package com.zennotec.cp.impl.gui.settings.network.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.gui.settings.utils.SettingsGUICell;
import com.zennotec.cp.impl.gui.settings.Logger;
import com.zennotec.cp.impl.gui.settings.network.Savable;
import com.zennotec.cp.impl.gui.settings.network.SaveHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.net.WLAN;
import com.zennotec.cp.sys.net.WLANScanner;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QGraphicsItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Panel for setting up WLAN configuration. Also handles reading the WLAN key
 * from SD card or USB storage.
 */
public class WLANSettingsPanel extends BaseSettingsPanel implements
		SaveButtonPressHandler, Savable {

	/**
	 * Configuration property names read through getConfigProperty and written to the ConfigNode in
	 * save.
	 */
	private static final String WLAN_KEY_CONFIG_PROPERTY = "$WLAN_PSK";
	private static final String WLAN_ALGORITHM_CONFIG_PROPERTY = "WLAN_ALG";
	private static final String WLAN_SSID_CONFIG_PROPERTY = "WLAN_SSID";
	private static final String WLAN_ENCRYPTION_CONFIG_PROPERTY = "WLAN_ENCRYPTION";

	/* Message keys */
	private static final String WLAN_ENCRYPTION = "NETWORK_SETTINGS.WLAN.ENCRYPTION";
	private static final String WLAN_ALGORITHM = "NETWORK_SETTINGS.WLAN.ALGORITHM";
	/**
	 * Option prefixes passed to getSelectBox together with the number of options in each box.
	 */
	private static final String WLAN_ENCRYPTION_OPTION = "NETWORK_SETTINGS.WLAN.ENCRYPTION.";
	private static final String WLAN_ALGORITHM_OPTION = "NETWORK_SETTINGS.WLAN.ALGORITHM.";
	private static final String WLAN_SSID = "NETWORK_SETTINGS.WLAN.SSID";
	private static final String READ_SD = "NETWORK_SETTINGS.BUTTON.READ_SD";
	private static final String READ_USB = "NETWORK_SETTINGS.BUTTON.READ_USB";
	private static final String ERROR_KEY = "SystemSettings.Message.MOUNT_STORAGE_FAILED";
	private static final String NO_KEY_FILE = "SystemSettings.Message.NO_KEY_FILE";
	private static final String INCORRECT_KEY = "SystemSettings.Message.INCORRECT_KEY";
	private static final String IMPORT_KEY_OK = "SystemSettings.Message.IMPORT_KEY_OK";
	private static final String NO_KEY = "SystemSettings.Message.NO_KEY";
	private static final String NO_WLAN = "SystemSettings.Message.NO_WLAN";

	/** Doesn't filter packets (unsecured packets) */
	private static final int ENCRYPTION_OFF = 0;

	/** WPA-security */
	private static final int ENCRYPTION_WPA = 2;

	/** WPA2-security */
	private static final int ENCRYPTION_WPA2 = 3;

	private final SaveHandler saveHandler;
	private final ApplicationContext applicationContext;
	private SettingsGUICell algorithmCell;
	private SettingsGUICell readSDCell;
	private SettingsGUICell readUSBCell;
	private KSelectbox algorithmSelect;
	/**
	 * Once a scan result is applied, element i of this box is the SSID of wlans[i], so a selection
	 * index also indexes wlans.
	 */
	KSelectbox wlansSelect;
	private KSelectbox encryptionSelect;
	/**
	 * Current encryption select index, compared against the ENCRYPTION_* constants; updated only
	 * through encryptionTypeUpdated.
	 */
	private int encryptionType;
	/**
	 * Starts as the stored key and is replaced only by a successful key import.
	 */
	private String wlanKey;
	/**
	 * Stays null until the first scan result is applied on the Qt thread; several methods treat
	 * null as "no scan done yet".
	 */
	WLAN[] wlans;
	/**
	 * Only stored and returned here.
	 */
	private boolean participating;

	/**
	 * Cell order matters: the algorithm, read-SD and read-USB cells must exist before
	 * setEncryption runs, because encryptionTypeUpdated changes their visibility.
	 */
	public WLANSettingsPanel(SaveHandler saveHandler, BundleContext bc,
			ApplicationContext applicationContext,
			CPConfigurable networkConfiguration, ApplicationLocalizer localizer) {
		super(bc, networkConfiguration, localizer);
		this.saveHandler = saveHandler;
		this.applicationContext = applicationContext;

		/* Add WLAN selectbox and refresh button */
		wlansSelect = getWLANSSelect();
		addCell(
				localizer.getLocalizedProperty(WLAN_SSID),
				wlansSelect, 0, 0);
		addCell(getRefreshButton(), 1, 0);

		/* Add encryption selectbox */
		encryptionSelect = getEncryptionSelect();
		addCell(
				localizer.getLocalizedProperty(WLAN_ENCRYPTION),
				encryptionSelect, 0, 1);

		/* Add authentication selectbox */
		algorithmSelect = getAlgorithmSelect();
		algorithmCell = addCell(
				localizer.getLocalizedProperty(WLAN_ALGORITHM),
				algorithmSelect, 0, 2);

		readSDCell = addCell(getReadSDButton(localizer), 1, 1);
        readUSBCell = addCell(getReadUSBButton(localizer), 1, 2);

		wlanKey = (String) getConfigProperty(WLAN_KEY_CONFIG_PROPERTY);

		// A stored byte of 3 gives index 2, which is ENCRYPTION_WPA; a missing value leaves index
		// 0, encryption off.
		Byte encryptionValue = (Byte) getConfigProperty(WLAN_ENCRYPTION_CONFIG_PROPERTY);
		int encryption = 0;
		if (encryptionValue != null)
			encryption = encryptionValue.byteValue() - 1;

		setEncryption(encryption);

		Byte algorithmValue = (Byte) getConfigProperty(WLAN_ALGORITHM_CONFIG_PROPERTY);
		int algorithm = 0;
		if (algorithmValue != null)
			algorithm = algorithmValue.byteValue() - 1;

		// Index 0 is left as the box's initial selection; for example, a stored 2 selects index 1.
		if (algorithm > 0)
			algorithmSelect.setSelection(algorithm);
	}

	@Override
	protected void release() {
		// Drops the widget references before the base class releases its own resources.
		algorithmCell = null;
		readSDCell = null;
		readUSBCell = null;
		algorithmSelect = null;
		wlansSelect = null;
		encryptionSelect = null;
		super.release();
	}

	public int getId() {
		return 3;
	}

	public boolean isParticipating() {
		return participating;
	}

	public void setParticipating(boolean participating) {
		this.participating = participating;
	}

	/**
	 * Checks run in order and stop at the first failure, so at most one warning is posted: a
	 * missing key matters only when encryption is on, then an SSID must count as selected.
	 */
	public boolean isValid() {
		if (encryptionType != ENCRYPTION_OFF) {
			if (wlanKey == null || wlanKey.length() == 0) {
				postWarning(NO_KEY);
				return false;
			}
		}

		if (!isWLANSelected()) {
			postWarning(NO_WLAN);
			return false;
		}

		return true;
	}

	public void save(ConfigNode configRoot) {
		/* Configure SSID */
		int wlanIndex = wlansSelect.getSelection();
		String selectedWLAN = (String) getConfigProperty(WLAN_SSID_CONFIG_PROPERTY);
		// No scan has replaced the list, the stored SSID is non-empty and the box is enabled, so
		// no SSID property is written and the stored one is kept.
		if (wlans == null && selectedWLAN != null
				&& selectedWLAN.length() > 0
				&& ((QGraphicsItem) wlansSelect).isEnabled()) {
			/* no scan done yet, keep the already configured SSID */

			if (Logger.isDebugOn()) {
				Logger.debug("### saveConfiguration()  wlans=" + wlans
						+ ", using configured SSID: " + selectedWLAN);
			}
		} else {
			// Returning here also skips writing encryption, algorithm and key.
			if (wlans == null || wlanIndex < 0) {
				return;
			}
			WLAN wlan = wlans[wlanIndex];
			if (Logger.isDebugOn()) {
				Logger.debug("### saveConfiguration() setting new SSID: "
						+ wlan.getSSID() + ", old SSID=" + selectedWLAN);
			}
			configRoot.setProperty(WLAN_SSID_CONFIG_PROPERTY, wlan
					.getSSID());
		}

		/* Configure encryption subtype */
		Byte encryption = new Byte((byte) (encryptionType + 1));
		// Stored as index plus one; for example, WPA2 at index 3 is saved as byte 4.
		configRoot.setProperty(WLAN_ENCRYPTION_CONFIG_PROPERTY,
				encryption);

		/* Configure authentication algorithm subtype */
		if (algorithmCell.isVisible()) {
			// The algorithm is written only while its cell is visible, meaning WPA or WPA2; for
			// other types the property is removed.
			Byte algorithm = new Byte((byte) (algorithmSelect
					.getSelection() + 1));
			configRoot.setProperty(WLAN_ALGORITHM_CONFIG_PROPERTY,
					algorithm);
		} else {
			configRoot.remove(WLAN_ALGORITHM_CONFIG_PROPERTY);
		}

		/* Configure key */
		if (wlanKey != null) {
			// A null key writes nothing; the debug line masks the value.
			configRoot.setProperty(WLAN_KEY_CONFIG_PROPERTY,
					wlanKey);

			if (Logger.isDebugOn()) {
				Logger.debug("### saveConfiguration() configRoot.setProperty("
						+ WLAN_KEY_CONFIG_PROPERTY + ", '***')");
			}
		}
	}

	/**
	 * Check if one of wlans is selected and that it is also configurable.
	 */
	private boolean isWLANSelected() {
		// Before any scan, a selection counts only if it comes from a non-empty stored SSID in an
		// enabled box; after a scan, any non-negative selection counts.
		int wlanIndex = wlansSelect.getSelection();
		if (wlanIndex < 0)
			return false;

		String selectedWLAN = (String) getConfigProperty(WLAN_SSID_CONFIG_PROPERTY);
		if (wlans == null && selectedWLAN != null
				&& selectedWLAN.length() > 0
				&& ((QGraphicsItem) wlansSelect).isEnabled())
			return true;

		if (wlans == null)
			return false;

		return true;
	}

	/**
	 * Create read from USB -button.
	 */
	private KPushButton getReadUSBButton(final ApplicationLocalizer localizer) {
		// The handler calls readUSB directly, so the import finishes before the button reset is
		// queued on the Qt event loop. A long press behaves like a short one.
		final KPushButton button = getButton(localizer
				.getLocalizedProperty(READ_USB));
		button.addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction kaction) {
				readUSB();
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						button.setTransparent(false);
					}
				});
			}

			public void releasedLong(KAction kaction) {
				/* Same behaviour as in short. */
				releasedShort(kaction);
			}
		});
		return button;
	}

	/**
	 * Create read from SD -button.
	 */
	private KPushButton getReadSDButton(final ApplicationLocalizer localizer) {
		// The SD import runs directly in the handler; the button reset is then queued on the Qt
		// event loop.
		final KPushButton button = getButton(localizer
				.getLocalizedProperty(READ_SD));
		button.addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction kaction) {
				readSD();
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						button.setTransparent(false);
					}
				});
			}

			public void releasedLong(KAction kaction) {
				/* Same behaviour as in short. */
				releasedShort(kaction);
			}
		});
		return button;
	}

	/**
	 * Creates refresh button.
	 */
	private KPushButton getRefreshButton() {
		// No text label; frames 1 and 2 of the skin image give the enabled and disabled icons.
		final KPushButton refreshButton = getButton(null);
		String imgGroup = "06";
		String imgName = "116";
		KMultipartImage images = KSkinManager.getImage(imgGroup, imgName);
		refreshButton.setIcon(images.getFrame(1));
		refreshButton.setDisabledIcon(images.getFrame(2));
		refreshButton.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		refreshButton.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		refreshButton.addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction kaction) {
				// Here the button reset is queued before the scan job starts, not after.
				QCoreApplication.invokeLater(new QTRunnable() {
					public void safeRun() {
						refreshButton.setTransparent(false);
					}
				});

				runRefreshJob();
			}

			public void releasedLong(KAction kaction) {
				/* Same behaviour as in short. */
				releasedShort(kaction);
			}
		});
		return refreshButton;
	}

	/**
	 * Gets algorithm selectbox.
	 */
	private KSelectbox getAlgorithmSelect() {
		// Two algorithm options.
		return getSelectBox(WLAN_ALGORITHM_OPTION,
				2);
	}

	/**
	 * Gets encrytion type selectbox.
	 */
	private KSelectbox getEncryptionSelect() {
		// Four encryption options; the listener keeps encryptionType and the cell visibility in
		// step with the user's choice.
		KSelectbox encryptionSelect = getSelectBox(WLAN_ENCRYPTION_OPTION,
				4);

		encryptionSelect.addKChangeListener(new KChangeListener() {
			public void stateChanged(KChangeEvent kchangeevent) {
				encryptionTypeUpdated(kchangeevent.getValue());
			}
		});

		return encryptionSelect;
	}

	/**
	 * Gets WLAN selectbox.
	 */
	private KSelectbox getWLANSSelect() {
		// Before any scan, the box holds only the stored SSID as element 0, or it is disabled when
		// no SSID is stored.
		KSelectbox wlansSelect = new KSelectbox();

		wlansSelect.addKChangeListener(new KChangeListener() {
			public void stateChanged(KChangeEvent kchangeevent) {
				wlanSelected(kchangeevent.getValue());
			}
		});

		String selectedWLAN = (String) getConfigProperty(WLAN_SSID_CONFIG_PROPERTY);
		if (selectedWLAN != null) {
			wlansSelect.addElement(selectedWLAN);
			wlansSelect.setSelection(0);
		} else {
			((KComponent) wlansSelect).setEnabled(false);
		}
		return wlansSelect;
	}

	/**
	 * Index -1 resets the panel to the first algorithm and no encryption. Otherwise the network's
	 * 1-based values become indices; for example, encryption 4 becomes index 3, WPA2. A
	 * non-negative index needs wlans to be filled.
	 */
	private void wlanSelected(int index) {
		if (index == -1) {
			algorithmSelect.setSelection(0);
			setEncryption(ENCRYPTION_OFF);
			return;
		}

		WLAN wlan = wlans[index];

		algorithmSelect.setSelection(wlan.getAlgorithm() - 1);
		setEncryption(wlan.getEncryption() - 1);
	}

	private void encryptionTypeUpdated(int type) {
		encryptionType = type;
		// The key buttons show for every type except off. The algorithm shows only for WPA (2) and
		// WPA2 (3), so index 1 shows the key buttons but hides the algorithm.
		readSDCell.setVisible(type != ENCRYPTION_OFF);
		readUSBCell.setVisible(type != ENCRYPTION_OFF);
		algorithmCell.setVisible((type == ENCRYPTION_WPA)
				|| (type == ENCRYPTION_WPA2));
	}

	/**
	 * encryptionTypeUpdated is called directly, so encryptionType and cell visibility follow even
	 * when no change event fires.
	 */
	private void setEncryption(int encryption) {
		encryptionSelect.setSelection(encryption);
		encryptionTypeUpdated(encryption);
	}

	/**
	 * Reads the WLAN key from SD card storage.
	 */
	final void readSD() {
		// Gets the FirmwareHandler through the OSGi service registry and mounts SD storage, or a
		// network share from system properties, then imports the key. Any exception is logged and
		// shown as ERROR_KEY. The finally block unmounts and releases the service on every path.
		FSMount currentMount = null;
		ServiceReference reference = bc
				.getServiceReference(FirmwareHandler.class.getName());
		try {
			FirmwareHandler firmwareHandler = reference != null ? (FirmwareHandler) bc
					.getService(reference)
					: null;
			FSMountManager mountManager = firmwareHandler.getFSMountManager();
			// Boolean.getBoolean reads a JVM system property and is true only when that property
			// equals "true", ignoring case.
			if(Boolean.getBoolean("bje.cp.wkey.net")) {
				currentMount = mountManager.mountNetShare(System.getProperty("bje.cp.wkey.share", "\\\\172.22.205.12\\share"), System.getProperty("bje.cp.wkey.user", "<user>"), System.getProperty("bje.cp.wkey.password", "<password>"), getClass().getName()); 
			}else{
				currentMount = mountManager.mountSDCardStorage(getClass()
					.getName());				
			}
			readWLANKey(currentMount, "SD");
		} catch (Exception exception) {
			Logger.error("Cannot read key", exception);
			postWarning(ERROR_KEY);
			return;
		} finally {
			// Unmount errors are swallowed so the service release below still runs.
			if (currentMount != null) {
				try {
					currentMount.unmount();
				} catch (IOException ex) {
				}
			}
			if (reference != null)
				bc.ungetService(reference);
		}
	}

	/**
	 * Reads the WLAN key from USB storage.
	 */
	final void readUSB() {
		// Same flow as readSD, but always mounts USB storage.
		FSMount currentMount = null;
		ServiceReference reference = bc
				.getServiceReference(FirmwareHandler.class.getName());
		try {
			FirmwareHandler firmwareHandler = reference != null ? (FirmwareHandler) bc
					.getService(reference)
					: null;
			FSMountManager mountManager = firmwareHandler.getFSMountManager();
			currentMount = mountManager.mountUSBStorage(getClass().getName());
			readWLANKey(currentMount, "USB");
		} catch (Exception exception) {
			Logger.error("Cannot read key", exception);
			postWarning(ERROR_KEY);
			return;
		} finally {
			if (currentMount != null) {
				try {
					currentMount.unmount();
				} catch (IOException ex) {
				}
			}
			if (reference != null)
				bc.ungetService(reference);
		}
	}

	/**
	 * The file name comes from the WLAN_KEY property, with key.txt as the default, and is resolved
	 * against the mount's local path. A missing file posts NO_KEY_FILE with the drive label and
	 * the path.
	 */
	private void readWLANKey(FSMount mount, String drive) throws IOException {
		/* Get WLANKey file name */
		String keyPath = (String) getConfigProperty("WLAN_KEY");

		if (keyPath == null)
			keyPath = "key.txt";

		File keyFile = new File(mount.getLocalPath(), keyPath);

		if (!keyFile.exists()) {
			postWarning(NO_KEY_FILE, new String[] { drive,
					keyPath });
		} else {
			InputStream in = null;
			String key = null;

			try {
				in = mount.openInput(keyPath);

				// The file is decoded as ISO-8859-1, and a single read takes at most 64
				// characters.
				InputStreamReader reader = new InputStreamReader(mount
						.openInput(keyPath), "8859_1");

				char[] keyChars = new char[64];
				int n = reader.read(keyChars, 0, 64);

				reader.close();
				in.close();

				// The key is cut at the first CR or LF; for example, "abc\r\n" gives n = 3 and
				// "abc". If nothing is read, key stays null.
				if (n > 0) {
					// remove CRLF characters from file
					for (int i = 0; i < n; i++) {
						if (keyChars[i] == '\n' || keyChars[i] == '\r') {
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
				// KeyUtils.checkKey gets the key and the current encryption type. wlanKey changes
				// only if no exception is thrown; on failure the previous key stays and
				// INCORRECT_KEY is posted.
				wlanKey = KeyUtils.checkKey(key, encryptionType);
				if (Logger.isDebugOn()) {
					Logger.debug("#### KeyUtils.checkKey({ *** }, "
							+ encryptionType + ") -> { *** }");
				}

				postNote(IMPORT_KEY_OK);
			} catch (Exception ex) {
				Logger.error("Invalid key", ex);
				postWarning(INCORRECT_KEY);
			}
		}
	}

	/**
	 * Task that fills all available WLAN's to selectbox.
	 */
	private void refreshWLANs() {
		/** Get service for scanning available WLANS */
		ServiceReference ssRef = bc
				.getServiceReference(WLANScanner.class.getName());
		// Runs inside the refresh job; the scan happens here, and the list update is queued to the
		// Qt thread.
		try {
			WLANScanner scanner = ssRef != null ? (WLANScanner) bc
					.getService(ssRef)
					: null;
			// Without a scanner the list and wlans stay unchanged.
			if (scanner == null) {
				Logger.error("WLANScanner not available!");
				return;
			}

			/* Get nearby available WLANs */
			final WLAN[] tmp = scanner.scan();

			// wlans and the box are replaced together in one queued runnable so their indices stay
			// aligned.
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					wlansSelect.removeAllElements();
					wlans = tmp;

					if (wlans != null) {
						for (int i = 0; i < wlans.length; i++) {
							String ssid = wlans[i].getSSID();
							wlansSelect.addElement(ssid);
						}
					}
					// A null or empty scan result disables the box, and the selection is left
					// alone.
					boolean wlanAvailable = (wlans != null)
							&& wlans.length > 0;

					((KComponent) wlansSelect).setEnabled(wlanAvailable);

					/* Select previously selected, if possible */
					if (wlanAvailable) {
						// Selects the stored SSID if it was found, otherwise the first entry.
						int index = getSelectedWLAN();
						setSelectedWLAN(index);
					}
				}
			});
		} catch (Throwable t) {
			Logger.error("Exception", t);
		} finally {
			// Releasing the service here does not affect the queued runnable, which only uses the
			// scanned array.
			if (ssRef != null) {
				bc.ungetService(ssRef);
			}
		}
	}

	/**
	 * Tries to set selected WLAN in this configuration to selectbox.
	 */
	protected void setSelectedWLAN(int index) {
		// wlanSelected is called directly so encryption and algorithm follow the chosen network.
		wlansSelect.setSelection(index);
		wlanSelected(index);
	}

	/**
	 * Tries to get index of selected WLAN from configuration. If fails returns
	 * the first index.
	 */
	protected int getSelectedWLAN() {
		// Matches SSIDs exactly with equals; for example, a stored "X" found at position 2 returns
		// 2. With no match, no stored SSID or no scan, it returns 0.
		String ssid = (String) getConfigProperty(WLAN_SSID_CONFIG_PROPERTY);
		if (ssid != null && wlans != null) {
			for (int i = 0; i < wlans.length; i++) {
				if (ssid.equals(wlans[i].getSSID())) {
					return i;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Runs job to refresh wlans.
	 */
	public void runRefreshJob() {
		// interrupt does nothing, so the job always runs until the scan returns.
		InterruptableJob job = new InterruptableJob() {
			public void run() {
				refreshWLANs();
			}

			public void interrupt() {
			}
		};

		applicationContext.jobWaitDialog(job, 0, "RefreshWLANS",
				"Refresh WLANS", this);
	}

	public void onSaveButtonPressed() throws SaveError {
		// Saving is delegated to the SaveHandler passed to the constructor.
		saveHandler.performSave();
	}

}
