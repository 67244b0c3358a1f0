/*
 * Shows a dialog for an incoming mobile pairing request and reports which numbered mobile set the
 * user picks. getMobileSet resets the shared selected field, fills the widgets on the Qt thread
 * through setInfo, arms a timer, shows the dialog and then returns selected. The button listener
 * and the timer callback are the other two writers of selected: an accept press stores a 1-based
 * set number, while the left push or a timeout store -1. Each of them then hides the dialog.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;

public class PairingRequestDialog extends CustomBaseDialog implements TimerListener {

	private static final String MOBILE_SET_PREFIX = "SET";
	private static final String MOBILE_SET_NAME = ".NAME";
	
	private static final String DIALOG_TITLE = "Dialog.TITLE";
	private static final String IP_ADDRESS_LABEL = "IP_ADDRESS";
	private static final String DEVICE_ID_LABEL = "DEVICE_ID";
	private static final String PIN_CODE_LABEL = "PIN_CODE";
	private static final String MOBILE_SET_LABEL = "MOBILE_SET";
	
	private static final String BUTTON_ACCEPT = "Button.Accept";
	
	private final int INFO_PADDING = KUtils.is9Inch() ? 12 : 15;
	private final int H_PADDING = KUtils.is9Inch() ? 8 : 10;
	private final int V_PADDING = KUtils.is9Inch() ? 5 : 10;
	
	private final QSizeF FULL_CELL_SIZE = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 2);
	private final int ROW_HEIGHT = (int) GUIConstants.getCellSize(2, 1).height();
	/**
	 * Height left for caption text in a row after taking away one button height and four vertical
	 * paddings; with V_PADDING 10 that is ROW_HEIGHT minus the button height minus 40.
	 */
	private final int TEXT_HEIGHT = (int) (ROW_HEIGHT - GUIConstants.getApplicationButtonSize().height() - 4 * V_PADDING);
	/**
	 * Half of the full cell width after one horizontal gap, for example a width of 400 with
	 * H_PADDING 10 gives (400 - 10) / 2 = 195.
	 */
	private final int CELL_WITH = ((int) FULL_CELL_SIZE.width() - H_PADDING) / 2;

	private final QColor VALUE_COLOR = KSkinManager.getColor("EditField", "Foreground");
	private final QFont VALUE_FONT = KSkinManager.getFont("EditField", "Font");
	
	private final QSizeF DIALOG_SIZE = GUIConstants.getCellSize(7, 3);
	private final QSizeF CONTENT_SIZE = GUIConstants.getCellSize(5, 2);
	  
	private final ApplicationLocalizer localizer;
	
	private KLabel ipAddress;
	private KLabel deviceID;
	private KLabel pinCode;
	KSelectbox mobileSetSelect;
	
	/**
	 * Result slot shared by getMobileSet, the timer callback and the button listener: -1 means no
	 * set was chosen, otherwise it holds a 1-based set number.
	 */
	int selected;
	
	/**
	 * initDialog runs first so that headerTitle exists before its text is set.
	 */
	public PairingRequestDialog(ApplicationLocalizer localizer) {
	    super("PairingRequestDialog");
	    this.localizer = localizer;
	    initDialog();
	    headerTitle.setText(localizer.getTitle());
	    addButtonsListeners();
	    setZValue(26);
    }
	
	/**
	 * Resetting selected first means a dialog closed without an accept yields -1. dialogTimeout is
	 * given in seconds and scaled to milliseconds, so 30 becomes 30000. The result is whatever
	 * selected holds once showDialog returns.
	 */
	public int getMobileSet(final MobileDeviceInfo info, final int maxMobileSets, int dialogTimeout) {
		selected = -1;
		QCoreApplication.invokeAndWait(new QTRunnable() {
			public void safeRun() {
				setInfo(info, maxMobileSets);
			}
		});
		TimerRef.notifyAfter(this, dialogTimeout * 1000, 1);
		Activator.sendEventAdminEvent("com/zennotec/shell/appswitchoperation/started", null);
		showDialog();
		return selected;
	}
	
	/**
	 * On expiry, if the dialog still exists, the request counts as unanswered: selected becomes -1
	 * and the dialog is hidden. After disposal the callback does nothing.
	 */
	public void timer(int timerID) {
		if (!isDisposed()) {
			selected = -1;
			hideDialog();
		}
	}
	
	/**
	 * The select box is cleared and refilled on each call, with names looked up under SET1.NAME,
	 * SET2.NAME and so on. A maxMobileSets of 3 gives three entries, and 0 leaves the box empty.
	 */
	public void setInfo(MobileDeviceInfo info, int maxMobileSets) {
		ipAddress.setText(info.getHost());
		deviceID.setText(info.getDeviceId());
		pinCode.setText(info.getPinCode());
		headerInfo.setText(DateUtils.getCurrentTime(false));
		mobileSetSelect.removeAllElements();
		for (int i = 0; i < maxMobileSets; i++) {
			String name = localizer.getLocalizedProperty(MOBILE_SET_PREFIX+ (i + 1) + MOBILE_SET_NAME);
			mobileSetSelect.addElement(name);
		}
	}
	
	protected QSizeF getDialogSize() {
	    return DIALOG_SIZE;
    }

	protected int getButtonsCount() {
	    return 2;
    }
	
	protected int getHeaderTitleMaxWidth() {
		return (int) (DIALOG_SIZE.width() - HEADER_INFO_MAX_WIDTH - HEADER_XOFFSET - INFO_PADDING);
	}

	/**
	 * Only button 1 gets a text; button 0 is shown through the icon from getButtonIcon.
	 */
	protected String getButtonText(int buttonNumber) {
		if (buttonNumber == 1) {
			return localizer.getLocalizedProperty(BUTTON_ACCEPT);
		}
		return null;
	}

	/**
	 * The content panel is centred horizontally. Rows 1 to 4 hold the address, device ID, PIN and
	 * mobile set pairs. The parent setup runs last, after the fields that setInfo writes to have
	 * been assigned.
	 */
	protected void initCustomContentUI(KPanel parent) {
		KPanel mainPanel = new KPanel();
		mainPanel.setSize(CONTENT_SIZE);
		mainPanel.setPos((DIALOG_SIZE.width() - CONTENT_SIZE.width()) / 2, 0);
		parent.add(mainPanel);
		
		KLabel title = new KLabel(localizer.getLocalizedProperty(DIALOG_TITLE));
		title.setSize(GUIConstants.getCellSize(1, 2));
		title.setPos(0, V_PADDING);
		title.setHorizontalAlignment(KLabel.ALIGNMENT_HCENTER);
		mainPanel.add(title);
		
		ipAddress = createValueLabel();
		addCell(mainPanel, localizer.getLocalizedProperty(IP_ADDRESS_LABEL), ipAddress, 1);
		
		deviceID = createValueLabel();
		addCell(mainPanel, localizer.getLocalizedProperty(DEVICE_ID_LABEL), deviceID, 2);
		
		pinCode = createValueLabel();
		addCell(mainPanel, localizer.getLocalizedProperty(PIN_CODE_LABEL), pinCode, 3);
		
		mobileSetSelect = new KSelectbox();
		mobileSetSelect.setForeground(VALUE_COLOR);
		addCell(mainPanel, localizer.getLocalizedProperty(MOBILE_SET_LABEL), mobileSetSelect, 4);
		
		super.initCustomContentUI(parent);
	}
	
	protected KMultipartImage getButtonIcon(int buttonNumber) {
		if (buttonNumber == 0) {
			return KSkinManager.getImage("11", "102");
		}
		return null;
	}
	
	/**
	 * Puts the caption in column 0 and the input in column 1 of the row; both get the application
	 * button size, which replaces the size set in getLabel.
	 */
	private final void addCell(KPanel mainPanel, String title, KComponent input, int row) {
		KLabel label = getLabel(title);
		label.setPos(GUIConstants.getCellLocation(row, 0));
		label.setSize(GUIConstants.getApplicationButtonSize());
		mainPanel.add(label);
		
		input.setPos(GUIConstants.getCellLocation(row, 1));
		input.setSize(GUIConstants.getApplicationButtonSize());
		mainPanel.add(input);
	}
	
	private KLabel getLabel(String text) {
		KLabel label = new KLabel(text);
		label.setSize(CELL_WITH, TEXT_HEIGHT);
		label.setHorizontalAlignment(KLabel.ALIGNMENT_LEFT);
		return label;
	}
	
	private KLabel createValueLabel() {
		KLabel label = new KLabel();
		label.setForeground(VALUE_COLOR);
		label.setFont(VALUE_FONT);
		return label;
	}
	
	private void addButtonsListeners() {
		addKActionListener(new KActionAdapter() {
			public void releasedShort(KAction action) {
				// action type 6 leaves the request without a mobile set
				if (action.getActionType() == KAction.ACTION_PUSH_LEFT) {
					selected = -1;
				} else {
					// Select box positions start at 0, so the first entry becomes mobile set 1.
					selected = mobileSetSelect.getSelection() + 1;
				}
				hideDialog();
			}
			// A long press is handled exactly like a short one.
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
		});
	}
}
