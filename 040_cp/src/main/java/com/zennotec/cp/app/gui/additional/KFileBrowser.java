/*
 * Lets the user pick a data source (network share, local path, USB stick or SD card), mounts it
 * through FSMountManager, browses its folders in a sortable list and reports the chosen file or
 * folder to registered KActionListeners. Each listing is a ShowFilesThread task. It is handed to
 * ErrorListener.execute when a listener is set, or else run on the calling thread. A new listing
 * ends a running one through the stopListing/isListing handshake on monitor, and unmountMount
 * waits on threadCounter so that no listing reads a mount while it is released. The mode setters
 * pick the preview widget and the database keys, then reopen the last saved share, folder and
 * highlighted name from DB; they read infos, manager and db, so those are set first. Highlight
 * changes drive the preview and the button states, and the select button saves the position back
 * to DB before unmounting.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectBox;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zennotec.cp.sys.utils.MP3ID;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KFileBrowser extends KPanel implements KActionListener, KListActionListener, ChangeListener, KSections,
		KColors, KImages, EventHandler {
	/*****************************************************************************
	 * inner classes
	 *****************************************************************************/

	public class FSMountInfo {
		/**
		 * One of the TYPE_ constants; stateChanged and refreshMountInfo switch on it to choose
		 * which FSMountManager mount call to make.
		 */
		int type = 0;

		/**
		 * Text added as this source's entry in the data source box by initDataSources.
		 */
		String shareName;

		/**
		 * Passed to mountNetShare for network and local sources only; USB and SD card mounts
		 * ignore it.
		 */
		String sharePath;

		/**
		 * Credentials handed to mountNetShare together with sharePath; unused for USB and SD card
		 * sources.
		 */
		String userName;

		String password;

		public FSMountInfo(int type, String shareName, String sharePath, String username, String password) {
			super();
			this.type = type;
			this.shareName = shareName;
			this.sharePath = sharePath;
			userName = username;
			this.password = password;
		}
	}

	/*****************************************************************************
	 * static constants
	 *****************************************************************************/
	public static final int BUTTON_WIDTH = 191;

	/** button height */
	public static final int BUTTON_HEIGHT = 49;

	/** x location of left buttons */
	public static final int BUTTON_X = 0;

	/** x location of last right button */
	public static final int BUTTON_LAST_X = 597;

	/** y location of last button */
	public static final int BUTTON_LAST_Y = 297;

	/** initial y location of buttons */
	public static final int BUTTON_Y = 27;

	/** gap between buttons */
	public static final int BUTTON_VERTICAL_GAP = 5;

	/**
	 * Values stored in FSMountInfo.type. TYPE_LOCAL_FILE is mounted exactly like
	 * TYPE_NETWORK_SHARE, through mountNetShare, and both report the net share failure message.
	 */
	public static final int TYPE_NETWORK_SHARE = 0;

	public static final int TYPE_USB_STORAGE = 1;

	public static final int TYPE_SDCARD_STORAGE = 2;

	public static final int TYPE_LOCAL_FILE = 3;

	/**
	 * Number of ShowFilesThread runs currently inside run(); it is raised and lowered under
	 * counterLock and polled by unmountMount.
	 */
	private volatile int threadCounter = 0;

	/**
	 * While true, a ShowFilesThread that starts returns at once without listing; it is set and
	 * cleared by unmountMount.
	 */
	private volatile boolean unmounting = false;

	private final Object counterLock = new Object();

	/*****************************************************************************
	 * components
	 *****************************************************************************/

	protected KPanel metaInfo;

	/** Shows zip file content */
	protected KLabel zipInfo;

	/** jump to alphabetical items label */
	protected KLabel jump;

	/** file preview label */
	protected KLabel preview;

	/**
	 * Entry i stands for infos[i]; a selection change reaches stateChanged, which mounts that
	 * source.
	 */
	protected KSelectBox dataSource;

	/** up and down buttons for alphabetical jump */
	protected UpDownButton upDown;

	/** up folder button */
	protected KPushButton upFolder;

	/** open folder button */
	protected KPushButton openFolder;

	/** select button **/
	protected KPushButton select;

	/** back button */
	protected KPushButton back;

	/** page title */
	protected KPageTitle title;

	/**
	 * One label per entry of mp3MetaIcons, in the same order fillMeta fills them: artist, album,
	 * title, genre.
	 */
	private KLabel[] mp3MetaImageLabels;

	private KLabel[] mp3MetaTextLabels;

	/** file list */
	protected KSelectionList list;

	/**
	 * Both filters read stopListing, extensions, type and isImport from the enclosing browser, so
	 * changing the mode changes what they accept.
	 */
	protected Filter dirsFilter = new Filter(Filter.DIRS_FILTER);

	protected Filter fileFilter = new Filter(Filter.FILE_FILTER);

	/*****************************************************************************
	 * instance variables
	 *****************************************************************************/
	/** root folder of the current mount */
	private File initialFolder;

	/** current folder */
	private File currentFolder;

	/** extension filters */
	private String[] extensions;

	/** current preview */
	protected Image currentPreview;

	/** folder icon */
	private Image folderType;

	/** file icon */
	private Image fileType;

	/** action listeners of this componet */
	private Vector listeners;

	/**
	 * Values for type. They select the preview branch in highlightChanged and the select-button
	 * rules in showFiles and Filter.
	 */
	public static final byte IMAGE_PREVIEW = 0;

	public static final byte MP3_PREVIEW = 1;

	public static final byte PROJECT_PREVIEW = 2;

	public static final byte PLAYLIST_PREVIEW = 4;

	/**
	 * Stays -1 until a mode setter runs; in that state no preview branch in highlightChanged
	 * matches.
	 */
	protected byte type = -1;

	/**
	 * Text shown in the image preview when no image is displayed; restored when a folder is
	 * highlighted.
	 */
	protected String previewText;

	protected String serialNumber;

	private Image[] mp3MetaImages;

	/**
	 * Image names loaded by showMP3MetaInfo; the index of each name is also the index fillMeta
	 * uses for its label.
	 */
	private String[] mp3MetaIcons = { "CP_META_artis", "CP_META_album", "CP_META_song", "CP_META_genre" };

	/**
	 * Shown by showDialog when mounting or listing a network or local source fails; the storage
	 * message covers USB and SD card.
	 */
	private String messageNetShareFailed;

	private String messageStorageFailed;

	/**
	 * When null, listings run synchronously on the caller and no note dialog or busy indication is
	 * shown.
	 */
	protected ErrorListener listener;

	/**
	 * Parallel to infos and filled by setMountsInfo; stateChanged rejects indexes beyond
	 * sharePaths.
	 */
	private String[] shareNames;

	private String[] sharePaths;

	private FSMountInfo[] infos;

	protected FSMountManager manager;

	/**
	 * Mount of the selected source, or null; stateChanged unmounts it before mounting the next
	 * one.
	 */
	protected FSMount currentMount;

	protected AtmelHandler atmel;

	/**
	 * Decides whether the MP3 meta panel and the zip info label become visible when a matching
	 * file is highlighted.
	 */
	protected boolean isFilePreview = true;

	/**
	 * Database keys. The middle slot is overwritten by each mode setter, so every mode keeps its
	 * own share, path and highlight values. Because these arrays are static, a mode set on one
	 * instance changes the keys for every instance.
	 */
	public static String[] share = { "FileBrowser", "", "Share" };

	public static String[] path = { "FileBrowser", "", "Path" };

	public static String[] highlight = { "FileBrowser", "", "Highlight" };

	protected DB db;

	protected boolean isImport;

	/**
	 * Forces ascending order on the first listing only; later listings keep the order the user
	 * chose.
	 */
	protected boolean isFirst = true;

	/**
	 * Last data source index seen by stateChanged, -1 for none; it lets repeated events be ignored
	 * and tells which mount to release when the selection is cleared.
	 */
	private int value = -1;

	/**
	 * True while restoreSavedSelection runs, so a failed mount during restore logs the error
	 * without showing the failure dialog.
	 */
	private boolean setMode = false;

	private DialogInfo dialogInfo;

	/**
	 * Name highlighted when the user left the browser; refreshMountInfo and setInitialFolder
	 * highlight it again after relisting.
	 */
	private String lastSelectedElement;

	protected String titleString = null;

	protected String panelProjectFile = null;

	protected String size = null;

	protected String firmwareImageFile = null;

	protected String missingBinary = null;

	protected String newFirmware = null;

	protected String currentFirmware = null;

	protected String mb = null;

	protected String kb = null;

	protected String selectText = null;

	protected String atmelImageFile = null;

	protected String newAtmel = null;

	protected String currentAtmel = null;

	protected String eepromImageFile = null;

	protected String newEeprom = null;

	protected String currentEeprom = null;

	/**
	 * Set by anyone who wants the running listing to end early. Filter.accept rejects every name
	 * while it is set, and showFiles checks it after scanning and after filling the list.
	 */
	private boolean stopListing = false;

	/**
	 * True while showFiles fills the list; guarded, together with the wait/notify handshake, by
	 * monitor.
	 */
	private boolean isListing = false;

	private Object monitor = new Object();

	/*****************************************************************************
	 * constructor
	 *****************************************************************************/
	/**
	 * Constructs KFileBrowser object.
	 */
	public KFileBrowser() {
		// Builds the fixed 788 by 346 panel, the list icons and the title, buttons and list; the
		// preview widgets are only created later by a mode setter.
		super(null, "File browser");

		((PComponent) this).setOpaque(true);

		((PComponent) this).setBounds(0, 0, 788, 346);

		listeners = new Vector();

		folderType = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_folder");
		fileType = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_file");

		((PComponent) this).add(createPageTitle());
		// The title, buttons and list must exist before setStringValues or any mode setter runs,
		// since those dereference them.
		initButtons();
		initList();

		isFirst = true;
	}

	/**
	 * Expects at least 24 entries in a fixed order: title, up folder, open folder, jump label,
	 * back, select, two column headers, the two failure messages, and then the preview labels,
	 * ending with the kilobyte unit at index 23. selectText set here is what selectOpened and
	 * initDataSources show in the data source box.
	 */
	public void setStringValues(String[] values) {
		title.setText(titleString = values[0]);

		((AbstractButton) upFolder).setText(values[1]);
		((AbstractButton) openFolder).setText(values[2]);

		jump.setText(values[3]);

		((AbstractButton) back).setText(values[4]);

		((AbstractButton) select).setText(selectText = values[5]);
		// Replaces the four headers set in initList with three.
		list.setHeaders(new Object[] { "", values[6], values[7] });

		messageNetShareFailed = values[8];
		messageStorageFailed = values[9];

		panelProjectFile = values[10];
		firmwareImageFile = values[11];
		missingBinary = values[12];
		newFirmware = values[13];
		currentFirmware = values[14];
		size = values[15];
		mb = values[16];
		atmelImageFile = values[17];
		newAtmel = values[18];
		currentAtmel = values[19];
		eepromImageFile = values[20];
		newEeprom = values[21];
		currentEeprom = values[22];
		kb = values[23];
	}

	public void refreshMountInfo() {
		refreshMountInfo(true);
	}

	/**
	 * Remounts the selected source and reopens the same relative folder on the new mount, then
	 * relists it and highlights lastSelectedElement again. It returns early when no valid entry is
	 * selected. It needs currentFolder and initialFolder from an earlier listing, because
	 * changeLocalPath reads both.
	 */
	public void refreshMountInfo(boolean showDialog) {
		int index = dataSource.getSelectedIndex();

		if (!(index >= 0 && index < infos.length))
			return;

		FSMountInfo mountInfo = infos[index];
		try {
			switch (mountInfo.type) {
			case KFileBrowser.TYPE_NETWORK_SHARE:
			case KFileBrowser.TYPE_LOCAL_FILE:
				currentMount = manager.mountNetShare(mountInfo.sharePath, mountInfo.userName, mountInfo.password,
						this.getApplicationName());
				break;
			case KFileBrowser.TYPE_USB_STORAGE:
				currentMount = manager.mountUSBStorage(this.getApplicationName());
				break;
			case KFileBrowser.TYPE_SDCARD_STORAGE:
				currentMount = manager.mountSDCardStorage(this.getApplicationName());
				break;
			}

			// Computed before initialFolder is overwritten, because changeLocalPath strips the old
			// root from currentFolder.
			File current = changeLocalPath(currentMount.getLocalPath());

			File initial = currentMount.getLocalPath();
			initialFolder = initial;
			currentFolder = current;
		} catch (IOException ioe) {
			LoggerEx.error(ioe.toString(), ioe);
			// On a mount failure the selection is reset, which clears the list and releases the
			// previous mount through stateChanged.
			selectOpened();
		} catch (IllegalStateException ise) {
			LoggerEx.error(ise.toString(), ise);
			selectOpened();
		}

		// This callback runs only when the listing was not stopped; it matches lastSelectedElement
		// against the name column and highlights the first equal row.
		Runnable runnable = new ShowFilesThread(currentFolder, "Current folder", new Runnable() {
			public void run() {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					if (list.getRow(i)[1].toString().equals(lastSelectedElement)) {
						list.setHighlightedRow(i);
						break;
					}
				}
			}
		}, showDialog);
		if (listener != null)
			listener.execute(runnable);
		else
			runnable.run();
	}

	/**
	 * Moves currentFolder from the old root onto newFile by cutting the old root's path length
	 * from its front. For example, with old root /mnt/a, current /mnt/a/music/rock and new root
	 * /mnt/b, the result is /mnt/b/music/rock.
	 */
	private File changeLocalPath(File newFile) {
		String currentFileName = currentFolder.getAbsolutePath();
		currentFileName = currentFileName.substring(initialFolder.getAbsolutePath().length());
		return new File(newFile.getAbsolutePath() + currentFileName);
	}

	/*****************************************************************************
	 * public methods
	 *****************************************************************************/

	/**
	 * Sets mount infos of the data sources.
	 * 
	 * @param infos
	 *            data source mount infos
	 */
	public void setMountsInfo(FSMountInfo[] infos) {
		// Copies names and paths into arrays parallel to infos; initDataSources then adds one box
		// entry per info and asks manager for the plug state of SD and USB entries, so manager
		// must be set first when such entries exist.
		shareNames = new String[infos.length];
		sharePaths = new String[infos.length];
		this.infos = infos;
		for (int i = 0; i < infos.length; i++) {
			shareNames[i] = infos[i].shareName;
			sharePaths[i] = infos[i].sharePath;
		}
		initDataSources();
	}

	public void setFSMountManager(FSMountManager manager) {
		this.manager = manager;
	}

	public void setAtmel(AtmelHandler ahandler) {
		atmel = ahandler;
	}

    public void setFilePreview(boolean b) {
    	this.isFilePreview = b;
	}

    public void setDB(DB db) {
    		this.db = db;
    }

    /*****************************************************************************
	 * creating graphics
	 *****************************************************************************/

	private KPageTitle createPageTitle() {
		title = new KPageTitle("File Browser*", Insets.getInsets(2, 0, 9, 4));
		return title;
	}

	private void initButtons() {
		/**
		 * select box
		 */
		dataSource = new KSelectBox("Data Source*");
		((PComponent) dataSource).setBounds(BUTTON_X, BUTTON_Y, 191, 49);
		// This browser receives the box's change events in stateChanged.
		dataSource.addSelectChangeListener(this);
		((PComponent) this).add(dataSource);

		/**
		 * up folder button
		 */
		upFolder = new KPushButton("Up Folder*", false, true);
		((PComponent) upFolder).setBounds(BUTTON_X, BUTTON_Y + BUTTON_HEIGHT + BUTTON_VERTICAL_GAP, 191, 49);
		// Starts disabled because the first listing is at the mount root; showFiles enables it on
		// descending and disables it again on returning to the root.
		upFolder.setEnabled(false);
		upFolder.addKActionListener(this);
		((PComponent) this).add(upFolder);

		/**
		 * open folder button
		 */
		openFolder = new KPushButton("Open Folder*", false, true);
		((PComponent) openFolder).setBounds(BUTTON_X, BUTTON_Y + (BUTTON_HEIGHT + BUTTON_VERTICAL_GAP) * 2, 191, 49);
		openFolder.addKActionListener(this);
		((PComponent) this).add(openFolder);

		/**
		 * select button
		 */
		select = new KPushButton("Select*", false, true);
		((PComponent) select).setBounds(BUTTON_LAST_X, BUTTON_LAST_Y, 191, 49);
		select.addKActionListener(this);
		select.setLinkButton();
		((PComponent) this).add(select);

		/**
		 * back button
		 */
		back = new KPushButton("Back*", false, true);
		((PComponent) back).setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - BUTTON_HEIGHT - BUTTON_VERTICAL_GAP, 191, 49);
		back.addKActionListener(this);
		((PComponent) this).add(back);

		// The jump label and the up/down pair sit below the three left buttons; the pair is placed
		// at y 296, directly under the label.
		int y = 247;

		jump = new KLabel("Alphabetical jump*");
		((PComponent) jump).setBounds(BUTTON_X, y, 191, 49);
		((PLabel) jump).setHorizontalAlignment(2);
		((PLabel) jump).setVerticalAlignment(3);
		((PComponent) this).add(jump);

		upDown = new UpDownButton(this);
		((PComponent) upDown).setLocation(BUTTON_X, y + BUTTON_HEIGHT);
		upDown.addKActionListener(this);
		((PComponent) this).add(upDown);
	}

	/**
	 * Created by setMp3Mode(false); highlightChanged later resizes this label to fit an image or
	 * back to 191 by 143 for folders.
	 */
	private void showImagePreview() {
		previewText = "No preview available";
		// text preview area
		preview = new KLabel(previewText);
		((PComponent) preview).setBounds(BUTTON_LAST_X, BUTTON_Y, 191, 143);
		((PComponent) this).add(preview);
	}

	/**
	 * Created by setCommisioningMode; fillZipInfo writes its text and highlightChanged toggles its
	 * visibility.
	 */
	private void showZipInfo() {
		zipInfo = new KLabel();
		((PComponent) zipInfo).setBounds(BUTTON_LAST_X, BUTTON_Y, 191, 211);
		zipInfo.setWordwrapLines(0);
		((PLabel) zipInfo).setWordwrap(true);
		((PComponent) this).add(zipInfo);
	}

	/**
	 * Reads the start of file with a single read of at most maxLen bytes, decodes them with the
	 * platform default charset, trims them and returns what follows prefix. It returns null when
	 * the file is empty, when the text does not start with prefix, or when an IOException occurs.
	 * For example, a file beginning with "#BJE-CP-Firmware#2.1" read with that prefix yields
	 * "2.1".
	 */
	private String readString(File file, int maxLen, String prefix) {
		String result = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buf = new byte[maxLen];
			int len = is.read(buf, 0, buf.length);
			is.close();
			is = null;
			if (len < 0) {
				return null;
			}
			result = new String(buf, 0, len).trim();
			if (result.startsWith(prefix)) {
				result = result.substring(prefix.length());
			} else {
				result = null;
			}
		} catch (IOException ioe) {
			LoggerEx.error("IO Exception", ioe);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}

		return result;
	}

	/**
	 * Builds the info text by extension. .zip and .cp files always get the project label and size.
	 * .img, .bin and .epm files must carry their version header; when the header is missing the
	 * text is emptied and select is disabled. Any other extension leaves the text empty and does
	 * not touch select.
	 */
	private void fillZipInfo(File file) {
		String name = file.getName().toLowerCase();
		StringBuffer buff = new StringBuffer();
		if (name.endsWith(".zip") || name.endsWith(".cp")) {
			buff.append(this.panelProjectFile + "\n");
			buff.append(this.size + ": " + getFileSize(file));
		} else if (name.endsWith(".img")) {
			buff.append(this.firmwareImageFile + "\n");
			String version = readString(file, 512, "#BJE-CP-Firmware#");
			if (version != null && version.length() > 0) {
				buff.append(this.newFirmware + ": \n");
				buff.append(version);
				buff.append("\n" + this.size + ": " + getFileSize(file));
				// Reads the running firmware version from a system property; if the property is
				// unset, string concatenation prints "null".
				buff.append("\n\n" + this.currentFirmware + ": " + System.getProperty("bje.cp.fwversion"));
				select.setEnabled(true);
			} else {
				buff.setLength(0);
				select.setEnabled(false);
			}
		} else if (name.endsWith(".bin")) {
			buff.append(this.atmelImageFile + "\n");
			String version = readString(file, 512, "#BJE-ATMEL-Firmware#");
			if (version != null && version.length() > 0) {
				buff.append(this.newAtmel + ": \n");
				buff.append(version);
				buff.append("\n" + this.size + ": " + getFileSize(file, this.kb));
				// The .bin and .epm branches call atmel, so setAtmel must have run before such a
				// file is highlighted.
				buff.append("\n\n" + this.currentAtmel + ": " + atmel.getAtmelVersion());
				select.setEnabled(true);
			} else {
				buff.setLength(0);
				select.setEnabled(false);
			}
		} else if (name.endsWith(".epm")) {
			buff.append(this.eepromImageFile + "\n");
			String version = readString(file, 512, "#BJE-ATMEL-EEPROM#");
			if (version != null && version.length() > 0) {
				buff.append(this.newEeprom + ": \n");
				buff.append(version);
				buff.append("\n" + this.size + ": " + getFileSize(file, this.kb));
				buff.append("\n\n" + this.currentEeprom + ": " + atmel.getEEPROMVersion());
				select.setEnabled(true);
			} else {
				buff.setLength(0);
				select.setEnabled(false);
			}
		}
		zipInfo.setText(buff.toString());
	}
	/**
	 * Divides by 1048576 when range is the mb label and by 1024 otherwise, then rounds to one
	 * decimal place. For example, 1572864 bytes with mb gives 1.5, and 2560 bytes with kb gives
	 * 2.5 (2.5 × 10 = 25, rounded to 25, divided by 10). range must not be null, because it is
	 * dereferenced.
	 */
	private String getFileSize(File file, String range) { // range = mb, kb
		float factor = range.equals(mb) ? 1024 * 1024 : 1024;
		float value = file.length() / (float) factor;
		value *= 10;
		value = Math.round(value);
		value /= 10f;
		String result = value + " " + range;
		return result;
	}

	private String getFileSize(File file) {
		return getFileSize(file, mb);
	}

	/**
	 * Builds four icon and text rows 44 pixels apart inside a hidden panel at the preview
	 * position; highlightChanged makes it visible for .mp3 files. Every row except the last
	 * word-wraps.
	 */
	private void showMP3MetaInfo() {
		metaInfo = new KPanel(null, "meta info");
		((PComponent) metaInfo).setBounds(BUTTON_LAST_X, BUTTON_Y, 191, 211);

		mp3MetaImages = new Image[mp3MetaIcons.length];
		for (int i = 0; i < mp3MetaIcons.length; i++)
			mp3MetaImages[i] = ImageManager.getImage("22_multimedia-info-CP-MC", mp3MetaIcons[i]);

		mp3MetaTextLabels = new KLabel[4];
		mp3MetaImageLabels = new KLabel[4];

		Color foreGround = LookAndFeel.getLFColor("EditField", "Label Color");

		int y = 22;
		for (int i = 0; i < mp3MetaImageLabels.length; i++) {
			mp3MetaImageLabels[i] = new KLabel();
			((PLabel) mp3MetaImageLabels[i]).setIcon(mp3MetaImages[i]);
			((PComponent) mp3MetaImageLabels[i]).setSize(20, 20);
			((PComponent) mp3MetaImageLabels[i]).setLocation(0, y - 20);
			((PComponent) metaInfo).add(mp3MetaImageLabels[i]);
			mp3MetaTextLabels[i] = new KLabel("");
			((PComponent) mp3MetaTextLabels[i]).setBounds(25, (y - 22) + 3, 162, ((i == 4) ? y : y + 22));
			((PLabel) mp3MetaTextLabels[i]).setHorizontalAlignment(2);
			((PLabel) mp3MetaTextLabels[i]).setVerticalAlignment(1);
			((PLabel) mp3MetaTextLabels[i]).setWordwrap(i != mp3MetaImageLabels.length - 1);
			((PComponent) mp3MetaTextLabels[i]).setForeground(foreGround);
			((PComponent) metaInfo).add(mp3MetaTextLabels[i]);
			y += 44;
		}

		((PComponent) metaInfo).setVisible(false);
		((PComponent) this).add(metaInfo);
	}

	/**
	 * Adds one entry per share. SD card and USB entries are enabled only while manager reports the
	 * device plugged; other entries keep the box's default state. The whole box is disabled when
	 * no entry is enabled.
	 */
	private void initDataSources() {
		if (shareNames == null || shareNames.length == 0)
			return;

		dataSource.setText(selectText);
		for (int i = 0; i < shareNames.length; i++) {
			dataSource.addEntry(shareNames[i]);
			if (infos[i].type == TYPE_SDCARD_STORAGE) {
				dataSource.setEntryEnabled(i, manager.isPluggedSDCard());
			} else if (infos[i].type == TYPE_USB_STORAGE) {
				dataSource.setEntryEnabled(i, manager.isPluggedUSB());
			}
		}
		dataSource.setEnabled(dataSource.getEntriesCount(true) > 0);
	}

	/**
	 * Initializes file list
	 */
	private void initList() {
		// The list starts sorted ascending; showFiles sets column 1, the name column, as the sort
		// column on every listing.
		list = new KSelectionList(44);
		((PComponent) list).setLocation(199, 27);

		list.setKListActionListener(this);

		list.setHeaders(new Object[] { "", "Name", "Date", "Selected" });

		list.setAscending(true);

		((PComponent) this).add(list);
	}

	/*****************************************************************************
	 * destroyer
	 *****************************************************************************/
	public void dispose() {
		stopListing = true;

		super.dispose();

		jump = null;
		openFolder = null;

		upDown = null;
		upFolder = null;

		select = null;

		back = null;

		db = null;

		if (currentPreview != null) {
			currentPreview.dispose();
			currentPreview = null;
		}

		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}

		// Releases the mount directly, without waiting on threadCounter as unmountMount does.
		if (currentMount != null) {
			try {
				currentMount.unmount();
			} catch (IOException t) {
				LoggerEx.error(t.toString(), t);
			}
			currentMount = null;
		}

		if (dialogInfo != null) {
			hideNoteDialog();
			dialogInfo = null;
		}

		super.dispose();
	}

	/**
	 * Stores the share key, the folder relative to the mount root (only when shareMounted) and the
	 * highlighted name ("" when none) under the current mode's keys. IOExceptions are logged, not
	 * rethrown.
	 */
	private void saveDB(boolean shareMounted) {
		if (db != null) {
			try {
				db.setValue(share, getSelectedShare(), (byte) 2);

				String selectedFolder = getSelectedFolder();
				if (shareMounted)
					db.setValue(path, selectedFolder, (byte) 2);

				String higlightedName = "";
				int highlightIndex = list.getHighlightedRow();
				if (highlightIndex != -1) {
					Object[] info = list.getRow(highlightIndex);
					if (info != null) {
						higlightedName = info[1].toString();
					}
				}
				db.setValue(highlight, higlightedName, (byte) 2);
			} catch (IOException ioe) {
				LoggerEx.error(ioe.toString(), ioe);
			}
		}
	}

	/**
	 * Returns the first row, scanning from the top, whose name starts (case-insensitively) with
	 * the letter after or before the highlighted row's first letter. It returns -1 when the list
	 * is missing, no row is highlighted or no row matches.
	 */
	private int findNextRow(boolean next) {
		if (list == null)
			return -1;

		int highlighted = list.getHighlightedRow();

		Object[] info = list.getRow(highlighted);
		if (info == null)
			return -1;
		String name = info[1].toString();

		char currentChar = name.charAt(0);
		currentChar = Character.toLowerCase(currentChar);

		char nextChar = findNextLetter(next, currentChar);

		int size = list.size();
		// Keeps stepping letters until some row starts with one. Stepping backward past '0'
		// returns 'z', so a row is always found if any row starts with 0-9 or a-z; otherwise the
		// search ends after one full wrap through '0' and 'z'.
		char startChar = nextChar;
		while (nextChar <= 'z') {
			for (int i = 0; i < size; i++) {
				info = list.getRow(i, false);
				name = info[1].toString();
				char temp = name.charAt(0);
				temp = Character.toLowerCase(temp);

				if (temp == nextChar)
					return i;
			}
			nextChar = findNextLetter(next, nextChar);
			if (nextChar == startChar)
				break;
		}

		return -1;
	}

	/**
	 * Steps through the cycle 0–9 then a–z with wrap-around. For example, 'c' forward gives 'd',
	 * '9' forward gives 'a', 'a' backward gives '9', 'z' forward gives '0', and anything at or
	 * below '0' backward gives 'z'. A character that is neither a digit nor a letter and lies
	 * inside these bounds, such as '_', yields 'a' in either direction.
	 */
	private char findNextLetter(boolean next, char currentChar) {
		char nextChar = 'a';
		if (currentChar <= '0' && !next)
			return 'z';
		else if (currentChar >= 'z' && next)
			return '0';

		boolean isDigit = Character.isDigit(currentChar);

		if (isDigit) {
			if (currentChar == '9' && next)
				nextChar = 'a';
			else
				nextChar = (char) (currentChar + ((next) ? (byte) 1 : -(byte) 1));
		}

		boolean isLetter = Character.isLetter(currentChar);

		if (isLetter) {
			if (currentChar == 'a' && !next)
				nextChar = '9';
			else
				nextChar = (char) (currentChar + ((next) ? (byte) 1 : -(byte) 1));
		}

		return nextChar;
	}

	/**
	 * Refreshes current file list.
	 */
	public void refresh() {
		Runnable runnable = new ShowFilesThread(currentFolder, "Current folder", null);
		if (listener != null)
			listener.execute(runnable);
		else
			runnable.run();
	}

	/**
	 * The title is updated at once on the calling thread, and the callback adjusts buttons after
	 * the listing. Descending enables upFolder and highlights row 0; going back disables upFolder
	 * once the root is reached. With highlightFileName set, folderName is looked up in the new
	 * listing. The root test compares references, so only the same File object as initialFolder
	 * counts as the root here.
	 */
	private void showFiles(final File folder, final String folderName, final boolean back,
			final boolean highlightFileName) {
		Runnable runnable = new ShowFilesThread(folder, folderName, new Runnable() {
			public void run() {
				if (folder != initialFolder) {
					if (back) {
						if (currentFolder.equals(initialFolder)) {
							upFolder.setEnabled(false);
						}
					} else {
						upFolder.setEnabled(true);
						list.setHighlightedRow(0, false);
					}
				} else {
					title.setText(getRootName());
				}

				if (highlightFileName) {
					highlightFileName(folderName);
				}
			}
		});

		if (folder != initialFolder) {
			if (back)
				title.removeLastTitle();
			else
				title.appendTitle(folder.getName());
		} else {
			title.setText(getRootName());
		}

		if (listener != null)
			listener.execute(runnable);
		else
			runnable.run();
	}

	/**
	 * Highlights the first row whose name equals fileName and falls back to row 0 when none does,
	 * including when fileName is null.
	 */
	private void highlightFileName(String fileName) {
		int i;
		Object[] info = null;
		for (i = 0; i < list.size(); i++) {
			info = list.getRow(i);
			if (((FileString) info[1]).toString().equals(fileName)) {
				list.setHighlightedRow(i);
				break;
			}
		}
		if (i == list.size()) {
			list.setHighlightedRow(0, false);
		}
	}

	/**
	 * Falls back to the title string from setStringValues when no box entry is selected.
	 */
	private String getRootName() {
		String temp = dataSource.getSelectedEntry();
		return temp != null ? temp : titleString;
	}

	private void checkExists(File folder, String folderName) throws IllegalArgumentException {
		if (folder == null) {
			throw new IllegalArgumentException("'" + folderName + "' No such file!");
		} else if (!folder.exists()) {
			throw new IllegalArgumentException(folder + " does not exists!");
		}
	}

	/**
	 * Shows file listing to folder manager.
	 * 
	 * @param folder
	 *            source folder
	 * @param folderName
	 *            textual representation of folder
	 * @return <b>false</b> if the listing was stopped
	 */
	private boolean showFiles(File folder, String folderName) {
		// A caller arriving while another listing runs raises stopListing and waits until that
		// listing notifies monitor on its way out, so only one listing fills the list at a time.
		synchronized (monitor) {
			while (isListing) {
				stopListing = true;

				try {
					monitor.wait();
				} catch (InterruptedException ie) {

				}
			}
			stopListing = false;
			isListing = true;
		}

		// Every exit path below calls longTimeOperationStarted(false) to close this bracket.
		if (listener != null)
			listener.longTimeOperationStarted(true);
		list.removeAllData();

		boolean exists = false;
		if (folder != null) {
			exists = folder.exists();
		}
		boolean isFile = false;
		if (exists) {
			isFile = folder.isFile();
		}

		if (exists && !isFile) {
			String[] children = folder.list();
			if (children == null)
				children = new String[0];

			// what is the initial capacity of the vector
			int initialCapacity = children.length / 2;
			// For example, 200 children give capacity 100 and increment 20, while 8 children give
			// the minimums of 10 and 5.
			initialCapacity = initialCapacity < 10 ? 10 : initialCapacity;

			// the increment
			int increment = children.length / 10;
			increment = increment < 5 ? 5 : increment;

			Vector filesInfo = new Vector(initialCapacity, increment);

			for (int i = 0; i < children.length; i++) {

				// Directories get the folder icon and files accepted by the extension filter get
				// the file icon; other names are left out. Once stopListing is set, both filters
				// reject everything, so the scan finishes quickly.
				if (dirsFilter.accept(folder, children[i])) {
					Object[] info = { folderType, new FileString(true, children[i]),
							DateUtils.getDateString(new File(folder, children[i]).lastModified()) };
					filesInfo.addElement(info);
				} else if (fileFilter.accept(folder, children[i])) {
					Object[] info = { fileType, new FileString(false, children[i]),
							DateUtils.getDateString(new File(folder, children[i]).lastModified()) };
					filesInfo.addElement(info);
				}

			}

			if (stopListing) {
				if (listener != null)
					listener.longTimeOperationStarted(false);
				isListing = false;
				synchronized (monitor) {
					monitor.notify();
				}
				return false;
			}

			// flag 12 suppresses repainting while the list is refilled
			boolean avoidRepaint = ((PComponent) list).getFlag(12);
			try {
				((PComponent) list).setFlag(12, true);

				list.setSortingColumn(1);
				list.setAscending(isFirst ? true : list.isAscending());

				list.updateAllData(filesInfo);
			} catch (Exception e) {
				LoggerEx.error(e.toString(), e);
			} finally {
				((PComponent) list).setFlag(12, avoidRepaint);
			}
			isFirst = false;

			if (stopListing) {
				if (listener != null)
					listener.longTimeOperationStarted(false);
				isListing = false;
				synchronized (monitor) {
					monitor.notify();
				}
				return false;
			}

			// don't have any files in this folder
			if (list.size() == 0) {
				openFolder.setEnabled(false);
				// In project export mode select stays enabled even in an empty folder, because
				// getSelected returns the current folder itself there.
				if (this.type != PROJECT_PREVIEW || isImport == true)
					select.setEnabled(false);
				if (this.type == PLAYLIST_PREVIEW)
					select.setEnabled(false);
			} else {
				select.setEnabled(true);
				openFolder.setEnabled(true);
			}

		} else {
			// A missing folder or a plain file is logged, and when a mount is open the failure
			// message matching the source type is shown; both buttons are then disabled.
			String message = "Invalid folder " + (folder != null ? folder.getAbsolutePath() : null) + ", exists=" + exists + ", isFile=" + isFile
					+ " for mount: " + currentMount;
			LoggerEx.error(message, new RuntimeException(message));
			if (currentMount != null) {
				int index = dataSource.getSelectedIndex();
				FSMountInfo info = infos[index];
				boolean isCurrentNetShare = (info.type == TYPE_LOCAL_FILE || info.type == TYPE_NETWORK_SHARE);
				showDialog(isCurrentNetShare ? messageNetShareFailed : messageStorageFailed);
			}
			openFolder.setEnabled(false);
			select.setEnabled(false);
			if (listener != null)
				listener.longTimeOperationStarted(false);
			isListing = false;
			synchronized (monitor) {
				monitor.notify();
			}

			// Returns true here, so the ShowFilesThread callback still runs after a failed
			// listing.
			return true;
		}
		if (listener != null)
			listener.longTimeOperationStarted(false);

		isListing = false;
		// Read before notifying, so a stop request that arrived during this listing makes it
		// report false and skip its callback.
		boolean result = !stopListing;
		synchronized (monitor) {
			monitor.notify();
		}
		return result;
	}

	/**
	 * Returns currentFolder relative to the mount root; for example, /mnt/x/music on a mount at
	 * /mnt/x gives "/music". It returns "" when there is no folder or no mount.
	 */
	private String getSelectedFolder() {
		if (currentFolder != null) {
			String path = currentFolder.getAbsolutePath();
			if (currentMount != null) {
				try {
					String mountPath = currentMount.getLocalPath().getAbsolutePath();
					if (path.startsWith(mountPath)) {
						path = path.substring(mountPath.length());
					}
				} catch (IOException ioe) {
					LoggerEx.error(ioe.toString(), ioe);
				} catch (IllegalStateException ise) {
					LoggerEx.error(ise.toString(), ise);
				}
				return path;
			}
		}
		return "";
	}

	/**
	 * Returns a one-element array with a path relative to the mount root, or to initialFolder when
	 * no mount is open. In project export mode this is the current folder; otherwise it is the
	 * highlighted entry, or "" when nothing is highlighted.
	 */
	public String[] getSelected() {
		// export mode selects the current folder itself
		if (type == PROJECT_PREVIEW && !isImport) {
			String path = currentFolder.getAbsolutePath();
			if (currentMount != null) {
				try {
					String mountPath = currentMount.getLocalPath().getAbsolutePath();
					if (path.startsWith(mountPath)) {
						path = path.substring(mountPath.length());
					}
				} catch (IOException ioe) {
					LoggerEx.error(ioe.toString(), ioe);
				} catch (IllegalStateException ise) {
					LoggerEx.error(ise.toString(), ise);
				}
			} else {
				// Without a mount, the root folder itself is reported as "".
				if (!currentFolder.equals(initialFolder)) {
					String mountPath = initialFolder.getAbsolutePath();
					if (path.startsWith(mountPath))
						path = path.substring(mountPath.length());
				} else {
					path = "";
				}
			}
			return new String[] { path };
		}

		int highlighted = list.getHighlightedRow();
		Object[] info = list.getRow(highlighted);
		if (info == null) {
			return new String[] { "" };
		}
		String name = info[1].toString();
		File temp = new File(currentFolder, name);
		String path = temp.getAbsolutePath();
		if (currentMount != null) {
			try {
				String mountPath = currentMount.getLocalPath().getAbsolutePath();
				if (path.startsWith(mountPath)) {
					path = path.substring(mountPath.length());
				}
			} catch (IOException ioe) {
				LoggerEx.error(ioe.toString(), ioe);
			} catch (IllegalStateException ise) {
				LoggerEx.error(ise.toString(), ise);
			}
		} else {
			String mountPath = initialFolder.getAbsolutePath();
			if (path.startsWith(mountPath))
				path = path.substring(mountPath.length());
		}
		return new String[] { path };
	}

	/**
	 * Produces the key that getDBShareNumber reads back: "SHARE" plus the one-based index for
	 * network and local sources, "usb" for USB, and "sd" for any other type. For example, index 2
	 * of a network share gives "SHARE3". It returns "" when no valid entry is selected.
	 */
	public String getSelectedShare() {
		int index = dataSource.getSelectedIndex();
		if (index >= 0 && index < infos.length) {
			FSMountInfo info = infos[index];
			String result = null;

			if (info != null) {
				if (info.type == TYPE_LOCAL_FILE || info.type == TYPE_NETWORK_SHARE)
					result = "SHARE" + (dataSource.getSelectedIndex() + 1);
				else if (info.type == TYPE_USB_STORAGE)
					result = "usb";
				else
					result = "sd";
			}
			return result != null ? result : "SHARE" + (dataSource.getSelectedIndex() + 1);
		}

		return "";
	}

	/**
	 * Returns the stored relative folder for the current mode, or "" when there is no db, no entry
	 * or a read error.
	 */
	public String getDBPath() {
		if (db != null) {
			try {
				if (db.isPresent(path)) {
					String result = (String) db.getValue(path);
					return result != null ? result : "";
				} else
					return "";
			} catch (IOException ioe) {
				LoggerEx.error(ioe.toString(), ioe);
				return "";
			}
		}
		return "";
	}

	/**
	 * Maps the stored share key back to a box index. "usb" and "sd" resolve to the last info of
	 * that type, or -1 when the device is not plugged. "SHARE3" resolves to 2, and any other value
	 * gives -1.
	 */
	public int getDBShareNumber() {
		if (db != null) {
			try {
				if (db.isPresent(share)) {
					String lastShare = (String) db.getValue(share);
					if ("usb".equalsIgnoreCase(lastShare)) {
						if (!manager.isPluggedUSB())
							return -1;
						else {
							for (int i = infos.length - 1; i >= 0; i--) {
								if (infos[i].type == TYPE_USB_STORAGE)
									return i;
							}
							return -1;
						}
					} else if ("sd".equalsIgnoreCase(lastShare)) {
						if (!manager.isPluggedSDCard())
							return -1;
						else {
							for (int i = infos.length - 1; i >= 0; i--) {
								if (infos[i].type == TYPE_SDCARD_STORAGE)
									return i;
							}
							return -1;
						}
					} else {
						if (!lastShare.toLowerCase().startsWith("share"))
							return -1;
						String number = lastShare.substring(5);
						return Integer.parseInt(number) - 1;
					}
				} else
					return -1;
			} catch (IOException ioe) {
				LoggerEx.error(ioe.toString(), ioe);
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Returns the stored highlighted name for the current mode, or "" on absence or error.
	 */
	public String getDBHighlightedFile() {
		if (db != null) {
			try {
				if (db.isPresent(highlight)) {
					String result = (String) db.getValue(highlight);
					return result != null ? result : "";
				} else
					return "";
			} catch (IOException ioe) {
				LoggerEx.error(ioe.toString(), ioe);
				return "";
			}
		}
		return "";
	}

	/**
	 * Filters file list.
	 * 
	 * @param extensions
	 *            extensions of files that will be shown, if <b>null</b> no files will be shown
	 */
	public void setFilter(String[] extensions) {
		this.extensions = extensions;
	}

	/**
	 * Sets root folder of file manager.
	 * 
	 * @param folder
	 *            folder to be set as root of file manager
	 * @param eventType
	 *            type of the change event that caused the call
	 */
	public void setInitialFolder(File folder, final int eventType) {
		initialFolder = folder;
		currentFolder = initialFolder;

		title.setText(getRootName());

		Runnable runnable = new ShowFilesThread(initialFolder, "Initial Folder", new Runnable() {
			public void run() {
				if (eventType != -2) {
					list.setHighlightedRow(0, false);
					upFolder.setEnabled(false);
				} else {
					highlightFileName(lastSelectedElement);
				}
			}
		});
		if (listener != null)
			listener.execute(runnable);
		else
			runnable.run();
	}

	/**
	 * Creates a fresh preview widget on every call, then switches the database keys to the MP3 or
	 * Image set before restoring the saved selection.
	 */
	public void setMp3Mode(boolean mp3Mode) {
		type = mp3Mode ? MP3_PREVIEW : IMAGE_PREVIEW;

		if (mp3Mode)
			showMP3MetaInfo();
		else
			showImagePreview();

		share[1] = path[1] = highlight[1] = (mp3Mode ? "MP3" : "Image");
		restoreSavedSelection();
	}

	/**
	 * Import lists project, firmware and EEPROM files for selection; export selects the current
	 * folder. The back button is disabled in both cases.
	 */
	public void setCommisioningMode(boolean isImport, String text) {
		type = PROJECT_PREVIEW;
		this.isImport = isImport;
		showZipInfo();
		back.setEnabled(false);
		((AbstractButton) select).setText(text);
		share[1] = path[1] = highlight[1] = (isImport ? "Import" : "Export");
		restoreSavedSelection();
	}

	public void setPlaylistsMode() {
		type = PLAYLIST_PREVIEW;
		share[1] = path[1] = highlight[1] = ("Playlist");
		restoreSavedSelection();
	}

	/**
	 * Import reuses the playlist rules, so select is enabled only on a highlighted file; export
	 * reuses the project export rules, so the current folder is the selection.
	 */
	public void setEnergyMode(boolean isImport, String text) {
		this.isImport = isImport;
		if (isImport) {
			share[1] = path[1] = highlight[1] = ("EnergyImport");
			type = PLAYLIST_PREVIEW;
		} else {
			share[1] = path[1] = highlight[1] = ("EnergyExport");
			type = PROJECT_PREVIEW;
		}
		((AbstractButton) select).setText(text);
		restoreSavedSelection();
	}

	/**
	 * Reopens the saved share, then the saved folder under it. setMode suppresses the failure
	 * dialog while the share is mounted.
	 */
	private void restoreSavedSelection() {
		int index = getDBShareNumber();
		if (index == -1) {
			dataSource.select(-1);
			openFolder.setEnabled(false);
			select.setEnabled(false);
		} else {
			setMode = true;
			String highlightFile = getDBHighlightedFile();
			lastSelectedElement = highlightFile;
			dataSource.select(index);
			// The synthetic event with type -2 mounts the share through stateChanged and asks
			// setInitialFolder to highlight lastSelectedElement.
			stateChanged(new ChangeEvent(dataSource, -2, -2, index));
			String path = getDBPath();
			if (path != null && path.length() > 0) {
				currentFolder = new File(currentFolder, path);
			} else {
				currentFolder = initialFolder;
			}
			// A saved folder that no longer exists falls back to the share root, which the listing
			// started by stateChanged already shows.
			if (currentFolder == initialFolder || currentFolder == null || !currentFolder.exists()) {
				currentFolder = initialFolder;
			} else {
				// Rebuilds the title path from the parent of currentFolder up to the root. For
				// example, root /m and saved path /a/b append "a" here, and showFiles then appends
				// "b".
				Vector titles = new Vector();
				File tempFile = currentFolder.getParentFile();
				while (!tempFile.equals(initialFolder)) {
					titles.add(tempFile.getName());
					tempFile = tempFile.getParentFile();
				}

				for (int i = 0; i < titles.size(); i++) {
					title.appendTitle((String) titles.elementAt(titles.size() - i - 1));
				}

				// This listing replaces the root listing started above; the stop handshake in
				// showFiles ends the earlier one if it is still running.
				showFiles(currentFolder, highlightFile, currentFolder.equals(initialFolder), true);
			}
			setMode = false;
		}
	}

	public void setSerialNumber(String serial) {
		this.serialNumber = serial;
	}

	public void setSelected(String[] files) {
	}

	private Hashtable getMetaForFile(File file) {
		return MP3ID.getMetaInfo(file.getAbsolutePath());
	}

	/**
	 * Each of the four tags is shown with its icon. A missing tag, or one that reads "Unknown"
	 * after trimming (any case), clears both the icon and the text of its row.
	 */
	private void fillMeta(Hashtable meta) {
		String temp = (String) meta.get("artist");
		if (temp == null || temp.trim().equalsIgnoreCase("Unknown")) {
			((PLabel) mp3MetaImageLabels[0]).setIcon(null);
			mp3MetaTextLabels[0].setText("");
		} else {
			((PLabel) mp3MetaImageLabels[0]).setIcon(mp3MetaImages[0]);
			mp3MetaTextLabels[0].setText(temp == null ? "" : temp);
		}

		temp = (String) meta.get("album");
		if (temp == null || temp.trim().equalsIgnoreCase("Unknown")) {
			((PLabel) mp3MetaImageLabels[1]).setIcon(null);
			mp3MetaTextLabels[1].setText("");
		} else {
			((PLabel) mp3MetaImageLabels[1]).setIcon(mp3MetaImages[1]);
			mp3MetaTextLabels[1].setText(temp == null ? "" : temp);
		}

		temp = (String) meta.get("title");
		if (temp == null || temp.trim().equalsIgnoreCase("Unknown")) {
			((PLabel) mp3MetaImageLabels[2]).setIcon(null);
			mp3MetaTextLabels[2].setText("");
		} else {
			((PLabel) mp3MetaImageLabels[2]).setIcon(mp3MetaImages[2]);
			mp3MetaTextLabels[2].setText(temp == null ? "" : temp);
		}

		temp = (String) meta.get("genre");
		if (temp == null || temp.trim().equalsIgnoreCase("Unknown")) {
			((PLabel) mp3MetaImageLabels[3]).setIcon(null);
			mp3MetaTextLabels[3].setText("");
		} else {
			((PLabel) mp3MetaImageLabels[3]).setIcon(mp3MetaImages[3]);
			mp3MetaTextLabels[3].setText(temp == null ? "" : temp);
		}
	}

	/*****************************************************************************
	 * Event handling
	 *****************************************************************************/

	private void buttonReleased(KAction action) {
		PComponent source = action.getSource();

		if (source.equals(upFolder)) {
			String name = currentFolder.getName();
			currentFolder = currentFolder.getParentFile();

			// The folder being left is passed as the name, so it is highlighted in the parent
			// listing.
			showFiles(currentFolder, name, true, true);
		} else if (source.equals(openFolder)) {
			int highlighted = list.getHighlightedRow();
			Object[] info = list.getRow(highlighted);
			if (info == null)
				return;
			String name = info[1].toString();
			currentFolder = new File(currentFolder, name);

			showFiles(currentFolder, name, false, false);
		} else if (source.equals(back)) {
			// Remembers the highlighted name for a later refreshMountInfo, releases the mount and
			// notifies the listeners without saving to DB.
			stopListing = true;

			if (list.size() > 0 && list.getHighlightedRow() != -1) {
				lastSelectedElement = list.getRow(list.getHighlightedRow())[1].toString();
			} else {
				lastSelectedElement = null;
			}
			unmountCurrentMount();
			KAction realAction = new KAction(this, 13);
			fireKActionEvent(realAction);
		} else if (source.equals(select)) {
			stopListing = true;
			if (list.size() > 0) {
				if (list.getHighlightedRow() == -1) {
					lastSelectedElement = null;
				} else {
					lastSelectedElement = list.getRow(list.getHighlightedRow())[1].toString();
				}
			} else {
				lastSelectedElement = null;
			}
			// Saved before unmounting, because saveDB computes the relative path from
			// currentMount, and getSelectedFolder returns "" once the mount is gone.
			saveDB(true);
			unmountCurrentMount();
			KAction realAction = new KAction(this, 5);
			fireKActionEvent(realAction);
		} else if (source.equals(upDown)) {
			if (list.size() == 0)
				return;

			// Direction is inverted for a descending list, so the down button always moves toward
			// rows lower in the list.
			boolean ascending = list.isAscending();
			// action type 12 comes from the down button
			boolean next = ascending ? action.getActionType() == 12 : action.getActionType() != 12;

			int nextRow = findNextRow(next);
			if (nextRow != -1)
				list.setHighlightedRow(nextRow, false);
		}
	}

	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addKActionListener(KActionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeKActionListener(KActionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Delivers each action as a short release to every registered listener, in registration order.
	 */
	private void fireKActionEvent(KAction action) {
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			KActionListener listener = (KActionListener) listeners.elementAt(i);
			listener.releasedShort(action);
		}

	}

	/**
	 * Passed to every mount call made by this browser.
	 */
	private String getApplicationName() {
		return "CP-FILE";
	}

	public String getCurrentFolder() {
		return currentFolder.getName();
	}

	/**
	 * Returns three parallel vectors (is folder, name, is highlighted), with directories first and
	 * then the files accepted by the extension filter. While stopListing is set, the filters
	 * reject every name and the vectors come back empty.
	 */
	public Vector[] getCurrentInfo() {
		Vector isFolder = new Vector();
		Vector name = new Vector();
		Vector isSelected = new Vector();

		File[] children = currentFolder.listFiles(dirsFilter);
		int dirCount = children.length;
		for (int i = 0; i < dirCount; i++) {
			isFolder.add(Boolean.TRUE);
			name.add(children[i].getName());
			isSelected.add(isSelected(children[i].getName()) ? Boolean.TRUE : Boolean.FALSE);
		}
		children = currentFolder.listFiles(fileFilter);
		int fileCount = children.length;
		for (int i = 0; i < fileCount; i++) {
			isFolder.add(Boolean.FALSE);
			name.add(children[i].getName());
			isSelected.add(isSelected(children[i].getName()) ? Boolean.TRUE : Boolean.FALSE);
		}

		Vector[] infoVectors = { isFolder, name, isSelected };
		return infoVectors;
	}

	/**
	 * True only when name equals the name column of the highlighted row.
	 */
	private boolean isSelected(String name) {
		int index = list.getHighlightedRow();
		Object[] info = list.getRow(index);
		if (info == null || info.length < 2 || info[1] == null) {
			return false;
		}
		return name.equals(info[1].toString());
	}

	/**
	 * Called from the ShowFilesThread timer once a listing has taken 1.5 seconds; without a
	 * listener no dialog is shown.
	 */
	private void showNoteDialog() {
		if (listener != null)
			dialogInfo = listener.showNoteDialog("File.Message.LISTING_FILES");
	}

	private void hideNoteDialog() {
		DialogManager.getInstance().hideDialog(dialogInfo);
	}

	/*****************************************************************************
	 * KActionListaner Methods
	 *****************************************************************************/

	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		buttonReleased(action);
	}

	public void releasedShort(KAction action) {
		buttonReleased(action);
	}

	/*****************************************************************************
	 * Other listeners
	 *****************************************************************************/

	/**
	 * Updates preview and buttons for the highlighted list row.
	 **/
	public void highlightChanged(KSelectionList source, int row) {
		Object[] info = list.getRow(row);
		if (info == null || info.length == 0)
			return;

		String name = info[1].toString();
		File temp = new File(currentFolder, name);

		// Throws IllegalArgumentException to the list's caller when the entry no longer exists on
		// disk.
		checkExists(temp, name);

		if (temp.isFile()) {
			if (type == IMAGE_PREVIEW) {
				try {
					if (currentPreview != null) {
						currentPreview.dispose();
					}

					currentPreview = Env.getShared().createImage(temp.getPath());
					if (currentPreview != null) {
						preview.setText("");
						int imgWidth = currentPreview.getWidth();
						int imgHeight = currentPreview.getHeight();

						// Scales the image to the 191-pixel preview width and caps the height at
						// 211. For example, a 382 by 300 image gives factor 0.5 and height 150,
						// while a 100 by 200 image gives 382, capped to 211.
						float factor = 191 / (float) imgWidth;

						int realWidth = 191;
						int realHeight = Math.round(imgHeight * factor);

						int maxHeight = 211;
						realHeight = realHeight > (int) maxHeight ? maxHeight : realHeight;

						((PComponent) preview).setSize(realWidth, realHeight);
					}

					((PComponent) preview).setBackgroundImage(currentPreview);
					((PComponent) preview).setBackgroundImageDrawStyle(5);
				} catch (Exception e) {
					LoggerEx.error(e.toString(), e);
				}
			} else if (type == MP3_PREVIEW) {
				// Only names ending in .mp3 (any case) are read for tags; other files hide the
				// meta panel.
				if (temp.getName().toLowerCase().endsWith(".mp3")) {
					Hashtable meta = getMetaForFile(temp);
					fillMeta(meta);
					((PComponent) metaInfo).setVisible(isFilePreview);
				} else {
					((PComponent) metaInfo).setVisible(false);
				}
			} else if (type == PROJECT_PREVIEW && isImport == true) {
				select.setEnabled(true);
				((PComponent) zipInfo).setVisible(isFilePreview);
				fillZipInfo(temp);
			} else if (type == PLAYLIST_PREVIEW) {
				select.setEnabled(true);
			}
			openFolder.setEnabled(false);
		} else if (temp.isDirectory()) {
			if (type == IMAGE_PREVIEW) {
				if (currentPreview != null) {
					currentPreview.dispose();
				}
				((PComponent) preview).setSize(BUTTON_WIDTH, 143);
				((PComponent) preview).setBackgroundImage(null);
				preview.setText(previewText);
			} else if (type == MP3_PREVIEW) {
				if (metaInfo != null)
					((PComponent) metaInfo).setVisible(false);
			} else if (type == PROJECT_PREVIEW && isImport == true) {
				select.setEnabled(false);
				if (zipInfo != null)
					((PComponent) zipInfo).setVisible(false);
			} else if (type == PLAYLIST_PREVIEW) {
				select.setEnabled(false);
			}
			openFolder.setEnabled(true);
		}
	}

	public void selectionChanged(KSelectionList source, int row, int column, boolean value) {
	}

	/*****************************************************************************
	 * ChangeListener methods
	 *****************************************************************************/

	public void stateChanged(ChangeEvent e) {
		if (!e.getSource().equals(this.dataSource))
			return;
		int old = value;
		value = e.getValue();

		if (value == old)
			return;

		// Asks any running listing to end early, since its folder is about to change or disappear.
		stopListing = true;

		if (value == -1) {
			list.removeAllData();
			openFolder.setEnabled(false);
			upFolder.setEnabled(false);
			select.setEnabled(false);
			if (metaInfo != null)
				((PComponent) metaInfo).setVisible(false);

			if (zipInfo != null)
				((PComponent) zipInfo).setVisible(false);

			unmountMount(old);

			title.setText(getRootName());
			return;
		}

		if (sharePaths == null || sharePaths.length <= value)
			throw new IllegalStateException("No path for entry " + value);

		// The old mount is released before the new one is requested, so at most one mount is held
		// at a time.
		unmountCurrentMount();

		int infoType = infos[value].type;
		try {
			switch (infos[value].type) {
			case KFileBrowser.TYPE_LOCAL_FILE:
			case KFileBrowser.TYPE_NETWORK_SHARE:
				currentMount = manager.mountNetShare(infos[value].sharePath, infos[value].userName,
						infos[value].password, this.getApplicationName());
				break;
			case KFileBrowser.TYPE_USB_STORAGE:
				currentMount = manager.mountUSBStorage(this.getApplicationName());
				break;
			case KFileBrowser.TYPE_SDCARD_STORAGE:
				currentMount = manager.mountSDCardStorage(this.getApplicationName());
				break;
			}

			setInitialFolder(currentMount.getLocalPath(), e.getType());
		} catch (IOException ioe) {
			LoggerEx.error(ioe.toString(), ioe);
			selectOpened();
			// The failure dialog is shown only for user-driven selections, not during
			// restoreSavedSelection.
			if (!setMode) {
				showDialog(infoType == TYPE_NETWORK_SHARE || infoType == TYPE_LOCAL_FILE ? messageNetShareFailed : messageStorageFailed);
			}
		} catch (IllegalStateException ise) {
			LoggerEx.error(ise.toString(), ise);
			selectOpened();
		}
	}

	/**
	 * Releases currentMount after every running listing has finished; mountIndex is only checked
	 * to be a valid info index. New listings return at once while unmounting is true, and the flag
	 * is cleared even when unmount fails.
	 */
	private void unmountMount(int mountIndex) {
		if (currentMount != null) {
			if (!(mountIndex >= 0 && mountIndex < infos.length))
				return;

			synchronized (counterLock) {
				unmounting = true;
			}
			// wait until running listings are finished
			while (threadCounter > 0) {
				// Polls every 20 milliseconds; there is no upper bound on the wait.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					LoggerEx.error(e.toString(), e);
				}
			}

			try {
				currentMount.unmount();
			} catch (IOException t) {
				LoggerEx.error(t.toString(), t);
			} finally {
				unmounting = false;
			}
			currentMount = null;
		}
	}

	private void unmountCurrentMount() {
		unmountMount(dataSource.getSelectedIndex());
	}

	/*****************************************************************************
	 * Private inner classes
	 *****************************************************************************/

	/** file list filter */
	private class Filter implements FilenameFilter {

		/** file type filter allowing only files to be shown */
		public static final byte FILE_FILTER = 0;

		/** dir type filter allowing only folders to be shown */
		public static final byte DIRS_FILTER = 1;

		/** filter type */
		protected byte filterType = FILE_FILTER;

		// reusable file instance
		private File file = null;

		/**
		 * Only the two filter constants are accepted; any other value throws
		 * IllegalArgumentException.
		 */
		public Filter(byte type) {
			if (type != FILE_FILTER && type != DIRS_FILTER) {
				throw new IllegalArgumentException("Illegal filter type");
			}
			filterType = type;
		}

		public boolean accept(File dir, String name) {
			// Rejecting every name while a stop is requested makes a listing in progress finish
			// quickly.
			if (stopListing)
				return false;

			if (filterType == FILE_FILTER) {
				// A null extensions array hides all files; folders are still shown through the
				// directory filter.
				if (extensions == null) {
					return false;
				}

				file = new File(dir, name);
				if (file == null || !file.exists() || file.isDirectory()) {
					return false;
				}

				String extension = null;

				for (int i = 0; i < extensions.length; i++) {

					// In project mode the extensions array only needs at least one entry: export
					// accepts any file, and import accepts .img, .zip, .cp, .bin and .epm (any
					// case) whatever the array contains.
					if (type == PROJECT_PREVIEW) {
						if (!isImport)
							return true;
						else {
							extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
							if ("img".equals(extension))
								return true;
							else if ("zip".equals(extension))
								return true;
							else if ("cp".equals(extension))
								return true;
							else if ("bin".equals(extension))
								return true;
							else if ("epm".equals(extension))
								return true;
							continue;
						}
					} else {
						// Case-insensitive suffix match; for example, "Song.MP3" matches the entry
						// ".mp3".
						if (name.toLowerCase().endsWith(extensions[i].toLowerCase())) {
							return true;
						}
					}
				}
			} else if (filterType == DIRS_FILTER) {
				file = new File(dir, name);
				return file != null && file.exists() && file.isDirectory();
			}
			return false;
		}
	}

	/**
	 * Up&down buttons for alphabetical jumping
	 */
	private static class UpDownButton extends KPanel implements KActionListener, KImages, KSections, KColors {

		/** up button */
		protected KPushButton up;

		/** down button */
		protected KPushButton down;

		private Vector listeners;

		private final KFileBrowser browser;

		/**
		 * A down button at the left and an up button at the right. Each press is re-fired to this
		 * panel's listeners as a new action with type 11 for up and 12 for down.
		 */
		public UpDownButton(KFileBrowser browser) {
			super(null, "Up Down button");
			this.browser = browser;
			((PComponent) this).setSize(BUTTON_WIDTH, 50);
			Color funcLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");
			addFunctionLine(funcLine);
			setFunctionLineHeight(1);
			((PComponent) this).setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
			((PComponent) this).setBackgroundImageDrawStyle(5);

			down = new KPushButton();
			((PComponent) down).setBounds(0, 2, 63, 49);
			down.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_down");
			down.addKActionListener(this);
			((PComponent) this).add(down);

			up = new KPushButton();
			((PComponent) up).setBounds(128, 2, 63, 49);
			up.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_up");
			up.addKActionListener(this);
			((PComponent) this).add(up);

			listeners = new Vector();
		}

		public void setUpEnabled(boolean enabled) {
			up.setEnabled(enabled);
		}

		public void setDownEnabled(boolean enabled) {
			down.setEnabled(enabled);
		}

		public void dispose() {
			up.dispose();
			down.dispose();
			listeners.clear();
			listeners = null;

			super.dispose();
		}

		public void addKActionListener(KActionListener listener) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}

		public void removeKActionListener(KActionListener listener) {
			listeners.remove(listener);
		}

		private void fireKActionEvent(KAction action) {
			if (listeners == null || listeners.size() == 0) {
				return;
			}
			for (int i = 0; i < listeners.size(); i++) {
				KActionListener listener = (KActionListener) listeners.elementAt(i);
				listener.releasedShort(action);
			}

		}

		public void risingEdge(KAction action) {

		}

		public void longPress(KAction action) {

		}

		/**
		 * Long and short releases produce the same action.
		 */
		public void releasedLong(KAction aKAction) {
			KAction realAction = null;

			if (aKAction.getSource().equals(up))
				realAction = new KAction(this, 11);
			else
				realAction = new KAction(this, 12);

			fireKActionEvent(realAction);
		}

		public void releasedShort(KAction aKAction) {
			KAction realAction = null;

			if (aKAction.getSource().equals(up))
				realAction = new KAction(this, 11);
			else
				realAction = new KAction(this, 12);

			fireKActionEvent(realAction);
		}
	}

	/**
	 * One listing run. It counts itself in threadCounter so that unmountMount can wait for it, and
	 * it starts a 1.5-second one-shot timer whose firing shows the note dialog. After the listing
	 * it waits until any dialog that is being shown has been raised, then hides it, and runs the
	 * callback only when the listing was not stopped.
	 */
	public class ShowFilesThread implements Runnable, ActionListener {

		Runnable run;

		File folder;

		String name;

		boolean showDialog = true;

		Timer timer;
		private boolean timerStopped = false;

		private Object threadMonitor = new Object();
		private boolean dialogShowing = false;

		public ShowFilesThread(File folder, String name, Runnable run) {
			this(folder, name, run, true);
		}

		public ShowFilesThread(File folder, String name, Runnable run, boolean showDialog) {
			this.run = run;
			this.folder = folder;
			this.name = name;
			this.showDialog = showDialog;
			// Non-repeating, so the dialog can appear at most once per listing.
			timer = new Timer(1500, this);
			timer.setRepeats(false);

		}

		/**
		 * Returns without listing while a mount is being released; otherwise the thread name is
		 * suffixed with the folder label for the duration of the run.
		 */
		public void run() {
			synchronized (counterLock) {
				if (unmounting)
					return;
				threadCounter++;
			}

			Thread th = Thread.currentThread();
			String oldName = th.getName();
			th.setName(oldName + " FileListing->" + name);
			try {
				if (showDialog) {
					timer.start();
				}
				if (showFiles(folder, name)) {
					if (run != null)
						run.run();
				}
			} finally {
				timer.stop();
				synchronized (counterLock) {
					threadCounter--;
				}
				// timerStopped stops a late timer event from showing the dialog, and waiting on
				// dialogShowing makes sure a dialog being shown right now is hidden afterwards
				// rather than left open.
				synchronized (threadMonitor) {
					timerStopped = true;
					while (dialogShowing == true) {
						try {
							threadMonitor.wait();
						} catch (InterruptedException e) {
							LoggerEx.error("Exception", e);
						}
					}
				}

				if (showDialog) {
					hideNoteDialog();
				}
				
			}
			th.setName(oldName);
		}

		/**
		 * Runs when the timer fires. It shows the note dialog unless the listing has already
		 * finished, then wakes the listing thread that may be waiting to hide it.
		 */
		public void actionPerformed(ActionEvent e) {
			synchronized (threadMonitor) {
				if (timerStopped)
					return;

				dialogShowing = true;
			}
			KFileBrowser.this.showNoteDialog();
			synchronized (threadMonitor) {
				dialogShowing = false;
				threadMonitor.notify();
			}
		}

	}

	/**
	 * Shifts every index by one: caller index 0 maps to box entry 1, and box entry 0 reads back as
	 * -1.
	 */
	public static class ShareSelectBox extends KSelectBox {
		private final KFileBrowser browser;

		public ShareSelectBox(KFileBrowser browser, String text) {
			super(text);
			this.browser = browser;
		}

		public int getSelectedIndex() {
			return super.getSelectedIndex() - 1;
		}

		public void select(int index) {
			super.select(index + 1);
		}

		public void setEntryEnabled(int index, boolean enabled) {
			super.setEntryEnabled(index + 1, enabled);
		}
	}

	/**
	 * Hooks into the hosting application. execute runs listing tasks, longTimeOperationStarted
	 * brackets each listing, and showNoteDialog returns the handle that hideNoteDialog closes.
	 */
	public interface ErrorListener {
		public void showSystemMessage(String text);

		public DialogInfo showNoteDialog(String message);

		public void longTimeOperationStarted(boolean started);

		public void execute(Runnable runnable);
	}

	/**
	 * Enables or disables the first SD card or USB entry when that device is plugged or unplugged.
	 * Unplugging the selected source resets the selection, which clears the list and releases the
	 * mount.
	 */
	public void handleEvent(Event aEvent) {
		String topic = aEvent.getTopic();

		if (topic.equals("com/zennotec/fwh/sdcard-plugged")) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].type == TYPE_SDCARD_STORAGE) {
					dataSource.setEntryEnabled(i, true);
					break;
				}
			}
		} else if (topic.equals("com/zennotec/fwh/sdcard-unplugged")) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].type == TYPE_SDCARD_STORAGE) {
					int index = dataSource.getSelectedIndex();
					dataSource.setEntryEnabled(i, false);
					if (index == i) {
						selectOpened();
					}
					break;
				}
			}
		} else if (topic.equals("com/zennotec/fwh/usb-plugged")) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].type == TYPE_USB_STORAGE) {
					dataSource.setEntryEnabled(i, true);
					break;
				}
			}
		} else if (topic.equals("com/zennotec/fwh/usb-unplugged")) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].type == TYPE_USB_STORAGE) {
					int index = dataSource.getSelectedIndex();
					dataSource.setEntryEnabled(i, false);
					if (index == i) {
						selectOpened();
					}
					break;
				}
			}
		}
		// The box is disabled whenever no entry remains enabled.
		dataSource.setEnabled(dataSource.getEntriesCount(true) > 0);
	}

	/**
	 * Clears the box, shows the select prompt and sends index -1 through stateChanged to empty the
	 * list and release the current mount.
	 */
	private void selectOpened() {
		dataSource.deselect();
		dataSource.setText(selectText);
		stateChanged(new ChangeEvent(dataSource, -1, -1, -1));
	}
}
