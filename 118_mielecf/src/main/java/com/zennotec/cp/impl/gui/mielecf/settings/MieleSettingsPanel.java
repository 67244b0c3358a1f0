/*
 * Shows each Miele control frame with the homebus device UID it is linked to and a derived status,
 * and lets the user link or unlink them. Edits stay in memory as MieleCFListEntry objects in the
 * shared elements array, marked by isModified, until onSaveButtonPressed writes each changed UID
 * back to its appliance. Linking runs a device scan as a long job, then fills a lazily built
 * overlay list on the Qt thread, whose OK button calls doLink. Gateway callbacks (the
 * handleDevice* methods) refresh devices and statuses and marshal repaints to the Qt thread
 * through updateList. getStatus checks every other entry, so any UID change forces a recompute of
 * all statuses.
 */
package com.zennotec.cp.impl.gui.mielecf.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Comparator;
import java.util.Vector;

/**
 * The main panel for the Miele settings.
 */
public class MieleSettingsPanel extends KPanel implements SaveButtonPressHandler, KActionListener, KListActionListener
{
    /** The resource IDs. */
    static final String[]               MIELE_GW_RES_TYPES             = { "CP-MIELE-GW", "CP-SHELL" };
    /**
     * Resource type under which the UID property is written in onSaveButtonPressed.
     */
    static final String[]               MIELE_CF_TYPE                  = { "CP-MIELE" };

    /** Resource identifiers. */
    private final static String         ERR_CONNECTION                 = "Error.Connection";
    /**
     * Keys passed to showErrorDialog, which posts them under the first gateway resource type.
     */
    private final static String         ERR_NO_DEVICES                 = "Error.No.Devices";

    /**
     * Used as-is for header text when no resource provider is available.
     */
    private final static String         RESOURCE_LIST_HEADER_TITLE     = "Settings.List.Header.Title";
    private final static String         RESOURCE_LIST_HEADER_UID       = "Settings.List.Header.UID";
    private final static String         RESOURCE_LIST_HEADER_STATUS    = "Settings.List.Header.Status";
    private final static String         RESOURCE_LIST_HEADER_NAME      = "Settings.List.Header.Name";
    /**
     * Keys of the localized status texts loaded in createOverviewComponents.
     */
    private final static String         RESOURCE_STATUS_NA             = "NA";
    private final static String         RESOURCE_STATUS_ONLINE         = "Online";
    private final static String         RESOURCE_STATUS_OFFLINE        = "Offline";
    private final static String         RESOURCE_STATUS_CONFLICT       = "Conflict";

    private final static String         RESOURCE_BUTTON_LINK           = "Button.Link";
    private final static String         RESOURCE_BUTTON_UNLINK         = "Button.Unlink";

    /** The main panel. */
    private MieleSettingsGUI            parent;

    /** The overview list. */
    KList                               list;

    /** The 'link' button. */
    private KPushButton                 linkButton;

    /** The 'unlink' button. */
    private KPushButton                 unlinkButton;

    /** The list for selecting the Miele device to link. */
    KList                               listLink;


    /** The 'OK' button. */
    private KPushButton                 linkOkButton;

    /** The 'Close' button. */
    private KPushButton                 linkCloseButton;


    /** The items in the list. */
    private MieleCFListEntry[]          elements;

    /** The status strings. */
    private String                      statusUnknown                  = "";
    private String                      statusOnline                   = "";
    private String                      statusOffline                  = "";
    /**
     * getStatus returns one of these field references, and doUnlink tests for a conflict by
     * reference against statusConflict, so entry.status must always come from getStatus or these
     * fields.
     */
    private String                      statusConflict                 = "";

    /**
     * Constructor.
     *
     * @param parent the main panel
     */
    public MieleSettingsPanel(MieleSettingsGUI parent)
    {
        // Must be set before setData, which reads parent.provider.
        this.parent = parent;

        //
        // Create components
        //

        setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow(), 2));

        // Builds the list that setData fills, so it must run first.
        createOverviewComponents();

        //
        // Set the data
        //

        setData();
    }

    /**
     * Release resources.
     *
     * @see com.zennotec.cp.app.gui.basic.KPanel#release()
     */
    @Override
    protected void release()
    {
        // The link list is created only on the first scan, so its fields may still be null here;
        // it is hidden before the reference is dropped.
        super.release();

        list = null;
        linkButton = null;
        unlinkButton = null;

        if (listLink != null)
        {
            listLink.setVisible(false);
            listLink = null;
            linkOkButton = null;
            linkCloseButton = null;
        }

        parent = null;
    }

    /**
     * Create the components for the overview.
     */
    private void createOverviewComponents()
    {
        String header0 = RESOURCE_LIST_HEADER_TITLE;
        String header1 = RESOURCE_LIST_HEADER_UID;
        String header2 = RESOURCE_LIST_HEADER_STATUS;
        String linkString = RESOURCE_BUTTON_LINK;
        String unlinkString = RESOURCE_BUTTON_UNLINK;

        ResourceProvider resProvider = ApplicationLocalizer.getResourceProvider();

        if (resProvider != null)
        {
            statusUnknown = resProvider.getString(MIELE_GW_RES_TYPES, RESOURCE_STATUS_NA);
            statusOnline = resProvider.getString(MIELE_GW_RES_TYPES, RESOURCE_STATUS_ONLINE);
            statusOffline = resProvider.getString(MIELE_GW_RES_TYPES, RESOURCE_STATUS_OFFLINE);
            statusConflict = resProvider.getString(MIELE_GW_RES_TYPES, RESOURCE_STATUS_CONFLICT);

            header0 = resProvider.getString(MIELE_GW_RES_TYPES, header0);
            header1 = resProvider.getString(MIELE_GW_RES_TYPES, header1);
            header2 = resProvider.getString(MIELE_GW_RES_TYPES, header2);

            linkString = resProvider.getString(MIELE_GW_RES_TYPES, linkString);
            unlinkString = resProvider.getString(MIELE_GW_RES_TYPES, unlinkString);
        }

        KListColumn[] columns = new KListColumn[3];

        // The UID and status columns share one cell width and the title column takes the rest;
        // e.g. a cell width of 200 gives 100 and 100, and a 600-wide panel leaves 400 for the
        // title.
        int width1 = (int) GUIConstants.getCellWidth(1) / 2;
        int width2 = (int) GUIConstants.getCellWidth(1) - width1;
        int width0 = (int) getWidth() - width1 - width2;

        columns[0] = new KListColumn(header0, null, width0, false);
        columns[0].setMinWidth(width0);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        // Sorts by appliance name; compareStrings places null names after non-null ones.
        columns[0].setSorter(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareStrings(((MieleCFListEntry) o1).appliance.getName(),
                        ((MieleCFListEntry) o2).appliance.getName());
            }
        });

        columns[1] = new KListColumn(header1, null, width1, false);
        columns[1].setMinWidth(width1);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[1].setSorter(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareStrings(((MieleCFListEntry) o1).uid, ((MieleCFListEntry) o2).uid);
            }
        });

        columns[2] = new KListColumn(header2, null, width2, false);
        columns[2].setMinWidth(width2);
        columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[2].setSorter(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareStrings(((MieleCFListEntry) o1).status, ((MieleCFListEntry) o2).status);
            }
        });

        list = new KList(columns, new MieleCFListRenderer(), true);
        // Leaves room below the list for the link and unlink buttons, which sit in row
        // getLastCellRow() - 1 at cells 0 and 1.
        list.setSize(getWidth(), GUIConstants.getCellHeight(GUIConstants.getLastCellRow() - 1));
        add(list);

        //
        // Link button
        //

        linkButton = new KPushButton(linkString, false, true);
        linkButton.setSizeInCells(1, 1);
        linkButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow() - 1, 0));
        linkButton.addKActionListener(this);
        add(linkButton);

        //
        // Unlink button
        //

        unlinkButton = new KPushButton(unlinkString, false, true);
        unlinkButton.setSizeInCells(1, 1);
        unlinkButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow() - 1, 1));
        unlinkButton.addKActionListener(this);
        add(unlinkButton);
    }

    /**
     * Create components for selecting the Miele device to link.
     */
    final void createLinkComponents()
    {
        // Called lazily from the scan job's Qt runnable; the resulting list holds HomebusDevice
        // objects and starts hidden until showLinkList.
        String header0 = RESOURCE_LIST_HEADER_NAME;
        String header1 = RESOURCE_LIST_HEADER_UID;

        ResourceProvider resProvider = ApplicationLocalizer.getResourceProvider();

        if (resProvider != null)
        {
            header0 = resProvider.getString(MIELE_GW_RES_TYPES, header0);
            header1 = resProvider.getString(MIELE_GW_RES_TYPES, header1);
        }

        KListColumn[] columns = new KListColumn[2];

        // The UID column gets one full cell and the name column takes the rest of the panel width.
        int width1 = (int) GUIConstants.getCellWidth(1);
        int width0 = (int) getWidth() - width1;

        columns[0] = new KListColumn(header0, null, width0, false);
        columns[0].setMinWidth(width0);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[0].setSorter(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareStrings(((HomebusDevice) o1).getName(), ((HomebusDevice) o2).getName());
            }
        });

        columns[1] = new KListColumn(header1, null, width1, false);
        columns[1].setMinWidth(width1);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[1].setSorter(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareStrings(((HomebusDevice) o1).getUID(), ((HomebusDevice) o2).getUID());
            }
        });

        listLink = new KList(columns, new MieleLinkListRenderer(), true);
        // Taller than the overview list so that, once shown and raised by setZValue, it covers the
        // list and the buttons.
        listLink.setSize(getWidth(), GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1));
        // Highlight changes drive setLinkModified, which enables OK only when a different device
        // is highlighted.
        listLink.addKListActionListener(this);
        add(listLink);

        linkOkButton = new KPushButton((String) null, false);
        linkOkButton.setIcon(KSkinManager.getImage("08", "002"));
        linkOkButton.addKActionListener(this);

        linkCloseButton = new KPushButton((String) null, false);
        linkCloseButton.setIcon(KSkinManager.getImage("08", "005"));
        linkCloseButton.addKActionListener(this);

        // Close and OK are placed in the list header instead of being added to the panel directly.
        listLink.setHeaderButtons(new KPushButton[]{linkCloseButton, linkOkButton});

        // The OK button keeps its normal background while disabled and shows the pressed brush
        // while enabled.
        linkOkButton.setDisabledBackgroundBrush(linkOkButton.getBackgroundBrush());
        linkOkButton.setBackgroundBrush(columns[0].getPressedBackgroundBrush());

        listLink.setVisible(false);
    }

    /**
     * Set the data.
     */
    private void setData()
    {
        // Each appliance gets one entry holding its current device and UID; a null array yields an
        // empty list.
        MieleControlFrame[] appliances = parent.provider.getMieleControlFrames();

        if (appliances != null)
        {
            elements = new MieleCFListEntry[appliances.length];

            for (int i = 0; i < appliances.length; i++)
            {
                elements[i] = new MieleCFListEntry();
                elements[i].appliance = appliances[i];
                elements[i].device = appliances[i].getHomebusDevice();
                elements[i].uid = appliances[i].getUID();
                // Starts unmodified because the UID is the one the appliance already holds.
                elements[i].isModified = false;
            }

            // Get status, after all elements have been constructed (conflict detection!)

            for (int i = 0; i < appliances.length; i++)
            {
                elements[i].status = getStatus(elements[i]);
            }
        }
        else
        {
            elements = new MieleCFListEntry[0];
        }

        list.setElements(elements);

        if (elements.length > 0)
        {
            // Sorts by the title column and selects the first row in sorted order, mapping it back
            // to its element index through getChildIndex.
            list.setSortedColumn(0, 1);
            list.setSelectedRow(list.getSortedRows()[0].getChildIndex());
        }
    }

    //
    // KActionListener
    //

    @Override
    public void risingEdge(KAction e)
    {
        // Nothing
    }

    @Override
    public void longPress(KAction e)
    {
        // Nothing
    }

    /**
     * A long press release is handled exactly like a short one.
     */
    @Override
    public void releasedLong(KAction action)
    {
        releasedShort(action);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void releasedShort(KAction action)
    {
        KComponent source = action.getSource();

        // Link and unlink act only when an overview row is selected; otherwise the press is
        // ignored.
        if (source == linkButton && list.getSelectedElement() != null)
        {
            showLinkList((MieleCFListEntry) list.getSelectedElement());
        }
        else if (source == unlinkButton && list.getSelectedElement() != null)
        {
            doUnlink((MieleCFListEntry) list.getSelectedElement());
        }
        else if (source == linkOkButton)
        {
            // OK can only be pressed once setLinkModified has enabled it, meaning the highlighted
            // device differs from the entry's UID.
            hideLinkList();
            doLink((MieleCFListEntry) list.getSelectedElement(), (HomebusDevice) listLink.getSelectedElement());
        }
        else if (source == linkCloseButton)
        {
            hideLinkList();
        }
    }

    /**
     * Display the link list, and scan for new devices.
     *
     * @param entry the Miele control frame entry
     */
    @SuppressWarnings("synthetic-access")
    private void showLinkList(final MieleCFListEntry entry)
    {
        // Without a gateway no scan is possible, so a connection error is posted immediately.
        final MieleGateway mieleGateway = parent.provider.mieleGateway;

        if (mieleGateway == null)
        {
            showErrorDialog(ERR_CONNECTION, false);
            return;
        }

        final String applianceType = entry.appliance.getApplianceType();

        // A false result from executeLongJob is reported as a connection error, the same as a
        // failed scan.
        boolean result = parent.provider.executeLongJob(entry.appliance, new InterruptableJob()
        {
            @Override
            public void run()
            {
                // Runs inside the long job; a null result means a connection error and an empty
                // array means no devices found, which is only a warning.
                final HomebusDevice[] devices = mieleGateway.scanAvailableHomebusDevices(applianceType);

                if (devices == null)
                {
                    showErrorDialog(ERR_CONNECTION, false);
                }
                else if (devices.length == 0)
                {
                    showErrorDialog(ERR_NO_DEVICES, true);
                }
                else
                {
                    // List changes must run on the Qt thread; invokeAndWait keeps the job running
                    // until the list is filled.
                    QCoreApplication.invokeAndWait(new QTRunnable()
                    {
                        @SuppressWarnings("synthetic-access")
                        public void safeRun()
                        {
                            if (listLink == null)
                            {
                                createLinkComponents();
                            }

                            showLinkList();
                            listLink.setElements(devices);

                            // Preselects the device the entry is already linked to, matching UIDs
                            // case-insensitively; the row index is the device's position in the
                            // scanned array.
                            if (entry.uid != null)
                            {
                                for (int i = 0; i < devices.length; i++)
                                {
                                    if (entry.uid.equalsIgnoreCase(devices[i].getUID()))
                                    {
                                        listLink.setSelectedRow(i);
                                        break;
                                    }
                                }
                            }

                            // OK stays disabled until the user highlights a different device.
                            setLinkModified(false);
                        }
                    });
                }
            }

            @Override
            public void interrupt()
            {
                // Nothing
            }
        }, "Scanning available homebus devices: " + applianceType, list);

        if (result == false)
        {
            showErrorDialog(ERR_CONNECTION, false);
        }
    }

    /**
     * Display the link list.
     */
    final void showLinkList()
    {
        listLink.setVisible(true);
        // Raises the panel so the overlay list draws above other items; hideLinkList sets it back
        // to 0.
        setZValue(2.0);
    }

    /**
     * Hide the link list.
     */
    @SuppressWarnings("synthetic-access")
    private void hideLinkList()
    {
        listLink.setVisible(false);
        setZValue(0.0);
    }

    /**
     * Display an error or warning dialog.
     *
     * @param errorKey the resource key
     * @param isWarning true for a warning, false for an error
     */
    final void showErrorDialog(String errorKey, boolean isWarning)
    {
        // Without a notification service the error is silently dropped.
        SystemNotifications sysNotifications = parent.provider.sysNotifications;

        if (sysNotifications != null)
        {
            if (isWarning)
                sysNotifications.postWarning(MIELE_GW_RES_TYPES[0], errorKey);
            else
                sysNotifications.postError(MIELE_GW_RES_TYPES[0], errorKey);
        }
    }

    /**
     * Unlink the Miele control frame.
     *
     * @param entry the Miele control frame entry
     */
    @SuppressWarnings("synthetic-access")
    private void doUnlink(MieleCFListEntry entry)
    {
        // The old status and UID are kept to decide whether a conflict partner needs a status
        // refresh.
        String status = entry.status;
        String uid = entry.uid;

        entry.uid = null;
        entry.device = null;
        entry.status = statusUnknown;
        // Only an entry that was linked counts as changed; unlinking an already unlinked entry
        // leaves isModified false.
        entry.isModified = (uid != null);

        list.updateElement(entry);

        // A conflict means another entry had the same UID; now that this entry's UID is null, the
        // first matching entry is recomputed. E.g. A and B both hold UID X and show Conflict;
        // unlinking A gives A Unknown and recomputes B to Online or Offline from its device.
        if (status == statusConflict && uid != null)
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (uid.equalsIgnoreCase(elements[i].uid))
                {
                    elements[i].status = getStatus(elements[i]);
                    list.updateElement(elements[i]);
                    break;
                }
            }
        }
    }

    /**
     * Link the Miele control frame to the Miele device.
     *
     * @param entry the Miele control frame entry
     * @param device the Miele device
     */
    @SuppressWarnings("synthetic-access")
    private void doLink(MieleCFListEntry entry, HomebusDevice device)
    {
        String uid = entry.uid;

        entry.uid = device.getUID();
        entry.device = device;
        entry.status = getStatus(entry);
        // Compared with the UID held before this call, ignoring case; a previously unlinked entry
        // (null UID) always counts as modified.
        entry.isModified = !entry.uid.equalsIgnoreCase(uid);

        if (entry.isModified)
        {
            // Update all other items, since conflict detection has been updated

            for (int i = 0; i < elements.length; i++)
            {
                // A new UID can create or resolve conflicts for any entry, so every status is
                // recomputed and the whole list repainted.
                elements[i].status = getStatus(elements[i]);
            }

            updateList(null);
        }
        else
        {
            updateList(entry);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.gui.settings.SaveButtonPressHandler#onSaveButtonPressed()
     */
    public void onSaveButtonPressed() throws SaveError
    {
        // Reads the entries from the list; the flag is cleared and the UID, which is null for
        // unlinked entries, is written for each changed entry only.
        Object[] elements = list.getElements();

        for (int i = 0; i < elements.length; i++)
        {
            MieleCFListEntry entry = (MieleCFListEntry) elements[i];

            if (entry != null && entry.isModified)
            {
                entry.isModified = false;
                ((ApplicationService) entry.appliance).setProperty(MIELE_CF_TYPE, "UID", entry.uid);
            }
        }
    }

    /**
     * A Miele gateway device has been updated.
     *
     * @param appliance the Miele control frame
     * @param device the Miele gateway device
     */
    @SuppressWarnings("synthetic-access")
    void handleDeviceUpdated(MieleControlFrame appliance, HomebusDevice device)
    {
        // Skips entries the user has changed but not saved, so a gateway update never overwrites a
        // pending edit; the UID is taken from the appliance.
        boolean update = false;

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i].appliance == appliance && elements[i].isModified == false)
            {
                elements[i].uid = appliance.getUID();
                elements[i].device = device;
                elements[i].status = getStatus(elements[i]);

                update = true;
                break;
            }
        }

        // A new UID for one entry can change the conflict state of others, so all statuses are
        // recomputed.
        if (update)
        {
            // Conflict detection might have changed

            for (int i = 0; i < elements.length; i++)
            {
                elements[i].status = getStatus(elements[i]);
            }

            updateList(null);
        }
    }

    /**
     * Display an updated Miele gateway device.
     *
     * @param element the element, or null to update the entire list
     */
    @SuppressWarnings("synthetic-access")
    private void updateList(final MieleCFListEntry element)
    {
        // May be called from gateway callbacks off the Qt thread; then the repaint is queued with
        // invokeLater instead of run directly. A null element repaints all rows.
        if (KUtils.isQTMainThread())
        {
            if (element == null)
                list.repaintElements();
            else
                list.updateElement(element);
        }
        else
        {
            QCoreApplication.invokeLater(new QTRunnable()
            {
                public void safeRun()
                {
                    if (element == null)
                        list.repaintElements();
                    else
                        list.updateElement(element);
                }
            });
        }
    }

    /**
     * One or more Miele gateway devices have been updated.
     *
     * @param devices the Miele gateway devices
     */
    @SuppressWarnings("synthetic-access")
    void handleDevicesUpdated(HomebusDevice[] devices)
    {
        // Each linked entry gets the device with the same UID, ignoring case, or null if none is
        // found or devices is null; unlinked entries keep their device and status.
        for (int i = 0; i < elements.length; i++)
        {
            String uid = elements[i].uid;

            if (uid != null)
            {
                HomebusDevice device = null;

                if (devices != null)
                {
                    for (int j = 0; j < devices.length; j++)
                    {
                        if (devices[j].getUID().equalsIgnoreCase(uid))
                        {
                            device = devices[j];
                            break;
                        }
                    }
                }

                // With no device the status becomes Unknown unless the entry is in conflict.
                elements[i].device = device;
                elements[i].status = getStatus(elements[i]);
            }
        }

        updateList(null);
    }

    /**
     * A Miele gateway device has been updated.
     *
     * @param device the Miele gateway device
     */
    @SuppressWarnings("synthetic-access")
    void handleDeviceUpdated(HomebusDevice device)
    {
        // There is no break here, so every entry holding this UID is updated, including entries in
        // conflict.
        String uid = device.getUID();

        for (int i = 0; i < elements.length; i++)
        {
            if (uid.equalsIgnoreCase(elements[i].uid))
            {
                elements[i].device = device;
                elements[i].status = getStatus(elements[i]);
                updateList(elements[i]);
            }
        }
    }

    /**
     * Get the status of the device.
     *
     * @param entry the Miele control frame entry
     * @return the status
     */
    @SuppressWarnings("synthetic-access")
    private String getStatus(MieleCFListEntry entry)
    {
        // A UID shared with any other entry, ignoring case, always yields Conflict, whatever the
        // device reports.
        String uid = entry.uid;

        if (uid != null)
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] != entry && uid.equalsIgnoreCase(elements[i].uid))
                {
                    return statusConflict;
                }
            }
        }

        if (entry.device != null)
        {
            HomebusDevice device = entry.device;
            Vector infos = device.getInfoLines();

            // Scans info lines from last to first, so the latest "status" line with a non-null raw
            // value decides; e.g. lines [status "2", status "1"] give Online from "1".
            for (int i = infos.size(); i-- > 0;)
            {
                InfoLine il = (InfoLine) infos.elementAt(i);

                if ("status".equals(il.getType()))
                {
                    String raw = il.getRaw();

                    if (raw != null)
                    {
                        return isOnline(raw) ? statusOnline : statusOffline;
                    }
                }
            }
        }

        // Reached when no device is attached or no usable status line exists.
        return statusUnknown;
    }

    /**
     * Check if the appliance is online, based on the given raw status string.
     *
     * @param raw the raw status
     * @return true if online
     */
    private static boolean isOnline(String raw)
    {
        // Only the first character counts: "0..." or "1..." mean online, any other first character
        // means offline.
        int status = raw.charAt(0);
        return (status == '0' || status == '1');
    }

    //
    // KListActionListener
    //

    @Override
    public void highlightChanged(KList source, int row, Object element)
    {
        // OK is enabled when the highlighted device's UID differs, ignoring case, from the UID of
        // the entry selected in the overview list.
        if (element != null)
        {
            HomebusDevice device = (HomebusDevice) element;
            setLinkModified(device.getUID().equalsIgnoreCase(((MieleCFListEntry) list.getSelectedElement()).uid) ? false
                    : true);
        }
        else
        {
            setLinkModified(false);
        }
    }

    @Override
    public void selectionChanged(KList source, int row, int column, Object element, boolean value)
    {
        // Nothing
    }

    /**
     * Set the link modified state.
     *
     * @param isModified true is the selection is modified, false otherwise
     */
    final void setLinkModified(boolean isModified)
    {
        // The overview's first column supplies the brushes; Close shows the pressed brush while
        // nothing is changed and the normal brush once a different device is highlighted.
        linkOkButton.setEnabled(isModified);

        KListColumn column = list.getColumn(0);

        linkCloseButton.setBackgroundBrush(isModified ? column.getBackgroundBrush() : column
                .getPressedBackgroundBrush());
    }

    /**
     * Compare strings.
     *
     * @param s1 the first string
     * @param s2 the second string
     * @return the compare result
     */
    private static int compareStrings(String s1, String s2)
    {
        // Nulls sort after all non-null strings and equal each other; e.g. ("a", null) gives -1
        // and (null, null) gives 0.
        if (s1 == null)
            return s2 == null ? 0 : 1;

        if (s2 == null)
            return -1;

        return s1.compareTo(s2);
    }
}
