/*
 * Displays the trusted mobile devices in a select box and shows details of the chosen one in an
 * info panel, which also holds an unpair button. `refreshDeviceIDs` posts work to the Qt thread.
 * That work reloads the IDs from the mobile application into `deviceIDs`, refills the select box
 * in the same order and shows the first device. The select box, the unpair button and the
 * selection listener all turn a box index into an ID through `deviceIDs`, so that array and the
 * box entries must stay in step. Refresh and unpair run as wait-dialog jobs, and unpairing only
 * happens after the confirmation dialog's right button is pressed.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.ConfirmationInfo;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QColor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The GUI panel which displays settings for mobile device connectivity.
 */
public class MobileSettingsPanel extends BaseSettingsPanel
{

    private static final String DEVICES = "SETTINGS.DEVICES";
    private static final String CONNECTED = "SETTINGS.CONNECTED";
    private static final String CONNECTED_TRUE = "SETTINGS.CONNECTED.TRUE";
    private static final String CONNECTED_FALSE = "SETTINGS.CONNECTED.FALSE";
    private static final String LAST_CONNECTED = "SETTINGS.LAST_CONNECTION";
    private static final String VALIDITY = "SETTINGS.VALIDITY";
    private static final String UNPAIR = "SETTINGS.BUTTON.UNPAIR";
    private static final String UNPAIR_CONFIRM = "SETTINGS.UNPAIR.CONFIRM";
    private static final String BUTTON_ACCEPT = "Button.Accept";
    private static final String MOBILE_SET = "MOBILE_SET";
    private static final String MOBILE_SET_PREFIX = "SET";
    private static final String MOBILE_SET_NAME = ".NAME";
    /**
     * Not final because `release` sets it to null; it colours every value label created by
     * `addInfoLabel`.
     */
    private QColor VALUE_COLOR = KSkinManager.getColor("EditField", "Foreground");
    /**
     * Height of one info grid row, enough for a title line and a value line, each with padding;
     * for example, a text height of 20 and padding of 4 give 48.
     */
    private final int INFO_CELL_HEIGHT = (TEXT_HEIGHT + V_PADDING) * 2;
    private final MobileApplication mobileApplication;
    final ApplicationContext applicationContext;
    KSelectbox mobileDevicesSelect;
    private KLabel connectedLabel;
    private KLabel mobileSetLabel;
    private KLabel lastConnectionLabel;
    private KLabel validityLabel;
    private KPushButton unpairButton;
    private KPanel infoPanel;
    /**
     * Parallel to the select box entries: index i in the box is `deviceIDs[i]`. It is replaced as
     * a whole on each refresh and stays null until the first refresh runs on the Qt thread.
     */
    String[] deviceIDs;
    /**
     * Kept so that `release` can hide a confirmation dialog that is still open.
     */
    private ConfirmationInfo dialogInfo;

    /**
     * Creates a new instance.
     * @param bc the OSGi bundle context to use
     * @param applicationContext the {@link ApplicationContext} to use
     */
    public MobileSettingsPanel(BundleContext bc, ApplicationContext applicationContext)
    {
        super(bc, applicationContext.getApplicationService(), applicationContext.getApplicationService().getLocalizer());
        this.applicationContext = applicationContext;
        // The application service must implement `MobileApplication`, or this cast throws a
        // `ClassCastException`.
        this.mobileApplication = (MobileApplication) this.applicationContext.getApplicationService();

        // The refresh button sits in column 1 of the first row, next to the device select box in
        // column 0.
        addCell(getRefreshButton(), 1, 0);

        // create infopanel
        infoPanel = new KPanel();

        // The info panel starts one row down, below the select row, and fills the rest of the full
        // cell.
        infoPanel.setPos(0, ROW_HEIGHT);
        infoPanel.setSize(FULL_CELL_SIZE.width(), FULL_CELL_SIZE.height() - ROW_HEIGHT);
        add(infoPanel);

        // Builds a 2×2 grid of title/value pairs; the arguments are column then row.
        connectedLabel = addInfoLabel(CONNECTED, 0, 0);
        mobileSetLabel = addInfoLabel(MOBILE_SET, 1, 0);
        lastConnectionLabel = addInfoLabel(LAST_CONNECTED, 0, 1);
        validityLabel = addInfoLabel(VALIDITY, 1, 1);

        unpairButton = new KPushButton(this.localizer.getLocalizedProperty(UNPAIR), false, true);
        // Anchors the unpair button to the bottom edge of the info panel.
        unpairButton.setPos(0, infoPanel.getHeight() - GUIConstants.getApplicationButtonSize().height());
        unpairButton.setSize(GUIConstants.getCellSize(1, 2));
        unpairButton.setHighlighted(true);
        addUnpairButtonListener();

        infoPanel.add(unpairButton);

        // Stays hidden until `setSelectedDevice` receives a non-null ID.
        infoPanel.setVisible(false);

        // Select mobile devices
        mobileDevicesSelect = new KSelectbox();
        addCell(this.localizer.getLocalizedProperty(DEVICES), mobileDevicesSelect, 0, 0);

        addMobileDevicesSelectChangeListener();

        // Only queues the first load on the Qt thread, so `deviceIDs` is still null when the
        // constructor returns.
        refreshDeviceIDs();
    }

    // --------------------------------------------------------------------
    // Override protected methods
    // --------------------------------------------------------------------
    protected void release()
    {
        mobileDevicesSelect = null;
        connectedLabel = null;
        mobileSetLabel = null;
        lastConnectionLabel = null;
        validityLabel = null;
        unpairButton = null;
        infoPanel = null;
        VALUE_COLOR = null;

        // Hides any confirmation that is still pending, so its listener cannot act on a released
        // panel.
        if (dialogInfo != null)
        {
            DialogManager.getInstance().hideDialog(dialogInfo);
            dialogInfo = null;
        }

        super.release();
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------

    /**
     * Creates a info label (with a title)
     */
    private KLabel addInfoLabel(String titleKey, int column, int row)
    {
        // The x position starts at the column's left edge plus padding; the y position is row ×
        // `INFO_CELL_HEIGHT`, so row 1 begins one full info row down.
        int x = getColumnX(column) + H_PADDING;
        int y = row * INFO_CELL_HEIGHT;

        KLabel label = getLabel(this.localizer.getLocalizedProperty(titleKey));
        label.setPos(x, y);
        infoPanel.add(label);

        // The value label starts empty and is filled by `setSelectedDevice`. It is indented by one
        // more `H_PADDING` and placed under its title with half the vertical padding.
        KLabel input = getLabel(null);
        input.setPos(x + H_PADDING, y + label.getHeight() + (V_PADDING / 2));
        input.setForeground(VALUE_COLOR);
        infoPanel.add(input);

        return input;
    }

    /**
     * A null ID hides the panel. Any other ID is looked up in the mobile application and its
     * details are written into the four value labels. The lookup result is used without a null
     * check.
     */
    final void setSelectedDevice(String deviceID)
    {
        if (deviceID == null)
        {
            // No device to show
            infoPanel.setVisible(false);
        }
        else
        {
            MobileDeviceInfo info = this.mobileApplication.getTrustedMobileDeviceInfo(deviceID);

            connectedLabel.setText((info.isConnected() == true) ? this.localizer.getLocalizedProperty(CONNECTED_TRUE) : this.localizer.getLocalizedProperty(CONNECTED_FALSE));
            // The localization key is built from the set index; for example, index 2 gives the key
            // "SET2.NAME".
            mobileSetLabel.setText(this.localizer.getLocalizedProperty(MOBILE_SET_PREFIX + info.getMobileSetIndex() + MOBILE_SET_NAME));
            lastConnectionLabel.setText(DateUtils.getDateTimeStamp(info.getLastConnectedTimestamp(), true));
            validityLabel.setText(DateUtils.getDateTimeStamp(info.getValidityEndTimestamp(), true));

            infoPanel.setVisible(true);
        }
    }

    private void addMobileDevicesSelectChangeListener()
    {
        mobileDevicesSelect.addKChangeListener(new KChangeListener()
		{

			public void stateChanged(KChangeEvent event)
			{
                // The event value is the box index, which maps to an ID through the parallel
                // `deviceIDs` array.
                MobileSettingsPanel.this.setSelectedDevice(MobileSettingsPanel.this.deviceIDs[event.getValue()]);
            }
        });
    }

    /**
     * Creates a button and sets its image.
     */
    private KPushButton getRefreshButton()
    {
        final KPushButton refreshButton = getButton(null);
        // Frame 1 of the skin image is the normal icon and frame 2 the disabled icon.
        KMultipartImage images = KSkinManager.getImage("06", "116");
        refreshButton.setIcon(images.getFrame(1));
        refreshButton.setDisabledIcon(images.getFrame(2));
        refreshButton.addKActionListener(new KActionAdapter()
		{

			public void releasedShort(KAction action)
			{
                // The visual change to the button is queued on the Qt thread, not made from the
                // listener directly.
                QCoreApplication.invokeLater(new QTRunnable()
				{

					public void safeRun()
					{
                        refreshButton.setTransparent(false);
                    }
                });
                // The job only calls `refreshDeviceIDs`, which itself posts the actual reload back
                // to the Qt thread.
                InterruptableJob job = new InterruptableJob()
				{

					public void run()
					{
                        MobileSettingsPanel.this.refreshDeviceIDs();
                    }

					public void interrupt()
					{
                        // Not interruptable
                    }
                };
                MobileSettingsPanel.this.applicationContext.jobWaitDialog(job, 0, "RefreshMobileDevices", "Refresh Mobile Devices", MobileSettingsPanel.this);
            }

			public void releasedLong(KAction action)
			{
                // A long press does the same as a short press.
                releasedShort(action);
            }
        });
        return refreshButton;
    }

    /**
     * Adds the listener which asks for confirmation to un-pair the selected device.
     */
    private void addUnpairButtonListener()
    {
        unpairButton.addKActionListener(new KActionAdapter()
		{

			public void releasedShort(KAction action)
			{
                // Reads the current selection index and maps it to an ID through `deviceIDs`; this
                // relies on the box and the array still matching.
                String deviceID = MobileSettingsPanel.this.deviceIDs[MobileSettingsPanel.this.mobileDevicesSelect.getSelection()];
                MobileSettingsPanel.this.showUnpairConfimationDialog(deviceID);
            }

			public void releasedLong(KAction action)
			{
                releasedShort(action);
            }
        });
    }

    /**
     * Presents the user a dialog for confirming un-pairing a device
     * @param deviceID the un-pairing device's ID
     */
    final void showUnpairConfimationDialog(final String deviceID)
    {
        // A new dialog description is built on each request and replaces the stored reference. The
        // service must also be a `DefaultCPConfigurable` so that its type can be passed in.
        this.dialogInfo = new ConfirmationInfo(((DefaultCPConfigurable) this.applicationContext.getApplicationService()).getType());
        dialogInfo.setListener(new KActionAdapter()
		{

			public void releasedShort(KAction action)
			{
                // Only the right button, labelled with the accept text, triggers unpairing; any
                // other action does nothing here.
                if (action.getActionType() == KAction.ACTION_PUSH_RIGHT)
                {
                    MobileSettingsPanel.this.unpairDevice(deviceID);
                }
            }

			public void releasedLong(KAction action)
			{
                releasedShort(action);
            }
        });
        dialogInfo.setTitle(this.localizer.getTitle());
        dialogInfo.setLeftButtonIcon(KSkinManager.getImage("11", "102"));
        dialogInfo.setRightButtonText(this.localizer.getLocalizedProperty(BUTTON_ACCEPT));
        // The device ID is passed as the parameter of the localized confirmation message.
        dialogInfo.setMessage(this.localizer.getLocalizedProperty(UNPAIR_CONFIRM, new Object[]
                {
                    deviceID
                }));

        DialogManager.getInstance().showDialog(this.dialogInfo);
    }

    /**
     * Un-pairs a device by its ID
     *
     * @param deviceID a device ID
     */
    final void unpairDevice(final String deviceID)
    {
        InterruptableJob job = new InterruptableJob()
		{

			public void run()
			{
                // The device is deleted first, then the list is reloaded so the removed ID
                // disappears from the box and from `deviceIDs`.
                MobileSettingsPanel.this.mobileApplication.deleteTrustedMobileDevice(deviceID);
                MobileSettingsPanel.this.refreshDeviceIDs();
            }

			public void interrupt()
			{
                // Not interruptable
            }
        };
        this.applicationContext.jobWaitDialog(job, 0, "UnpairDevice", "Unpair Device", this);
    }

    /**
     * Refreshes the list of trusted IDs from Mobile Application on the Qt thread
     * and repopulates {@link MobileSettingsPanel#mobileDevicesSelect}
     */
    final void refreshDeviceIDs()
    {
        QCoreApplication.invokeLater(new QTRunnable()
		{

			public void safeRun()
			{
                // The box is cleared before new IDs are fetched. An empty result hides the info
                // panel; otherwise every ID is added in array order and the first one is shown.
                MobileSettingsPanel.this.mobileDevicesSelect.removeAllElements();
                MobileSettingsPanel.this.deviceIDs = MobileSettingsPanel.this.getTrustedDeviceIDs();
                if (MobileSettingsPanel.this.deviceIDs.length == 0)
                {
                    // No trusted devices left
                    MobileSettingsPanel.this.setSelectedDevice(null);
                }
                else
                {
                    for (int i = 0; i < MobileSettingsPanel.this.deviceIDs.length; i++)
                    {
                        MobileSettingsPanel.this.mobileDevicesSelect.addElement(MobileSettingsPanel.this.deviceIDs[i]);
                    }
                    MobileSettingsPanel.this.setSelectedDevice(MobileSettingsPanel.this.deviceIDs[0]);
                }
            }
        });
    }

    /**
     * Gets the trusted device IDs from {@link MobileApplication}
     *
     * @return array a array containing trusted device IDs.
     */
    final String[] getTrustedDeviceIDs()
    {
        Enumeration deviceIDs = this.mobileApplication.getTrustedDeviceIds();
        if (deviceIDs == null)
        {
            // A null enumeration becomes an empty array, so the refresh takes its "no devices"
            // branch.
            return new String[0];
        }
        else
        {
            List list = Collections.list(deviceIDs);
            // Each element must be a `String`, or storing it into the typed array throws an
            // `ArrayStoreException`.
            return (String[]) list.toArray(new String[list.size()]);
        }
    }
}
