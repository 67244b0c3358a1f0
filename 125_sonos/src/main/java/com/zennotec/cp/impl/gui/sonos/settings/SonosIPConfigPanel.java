/*
 * Settings panel that lets the user edit the IP address of each Sonos room. The constructor copies
 * each room's localized name and current address into roomsConfigs. initItems then builds a list
 * of room names beside a push button that shows the highlighted room's address. Pressing the
 * button opens an IPv4 entry dialog from a worker thread, and the entered address is stored unless
 * another room already uses it, in which case a warning is posted. Nothing reaches the
 * SonosManager until onSaveButtonPressed, which deactivates it and reactivates it with the edited
 * configurations.
 */
package com.zennotec.cp.impl.gui.sonos.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.dialogs.IPv4EntryDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.sonos.RoomConfiguration;
import com.zennotec.cp.app.sonos.SonosManager;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.impl.gui.sonos.Activator;
import com.zennotec.cp.impl.gui.sonos.Logger;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * SonosIPConfigPanel - for configuring the IP addresses of the Rooms.
 */
public class SonosIPConfigPanel extends KControlPanel implements
        SaveButtonPressHandler, KActionListener {
    private static final String TAG = "[SonosIPConfigPanel]: ";

    /**
     * List elements are already KLabel objects, so the renderer returns the element itself for any
     * column. Any other element type would fail the cast.
     */
    private static final KListRenderer LIST_RENDERER = new KListRenderer() {
        public KScrollableComponent getCellComponent(KList list,
                Object element, int column) {
            return (KLabel) element;
        }
    };

    /**
     * The second inset value is 8 on 9-inch screens and 10 otherwise. It is applied to every room
     * label in the list.
     */
    private final KInsets LIST_INSETS = new KInsets(0,
            KUtils.is9Inch() ? 8 : 10, 0, 0);

    private static final KInsets TEXT_INSETS_9 = new KInsets(0, 12, 3, 12);
    private static final KInsets TEXT_INSETS_12 = new KInsets(0, 15, 5, 15);

    private static final KInsets BUTTON_INSETS_9 = new KInsets(0, 12, 18, 44);
    private static final KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 56);
    /**
     * Right-to-left variants are built from the left-to-right insets by passing their right and
     * left fields in each other's constructor positions. The 12-inch variant below is built the
     * same way.
     */
    private static final KInsets BUTTON_INSETS_9_RTL = new KInsets(
            BUTTON_INSETS_9.top, BUTTON_INSETS_9.right, BUTTON_INSETS_9.bottom,
            BUTTON_INSETS_9.left);
    private static final KInsets BUTTON_INSETS_12_RTL = new KInsets(
            BUTTON_INSETS_12.top, BUTTON_INSETS_12.right,
            BUTTON_INSETS_12.bottom, BUTTON_INSETS_12.left);

    /**
     * H_PADDING is subtracted once before the two-cell width is halved into CELL_WITH. For
     * example, a 410-wide area on a 12-inch screen gives (410 - 10) / 2 = 200. V_PADDING shortens
     * the list below HEIGHT.
     */
    protected final int H_PADDING = KUtils.is9Inch() ? 8 : 10;
    protected final int V_PADDING = KUtils.is9Inch() ? 5 : 10;

    // Size of the full cell area
    protected final QSizeF FULL_CELL_SIZE = GUIConstants.getCellSize(
            GUIConstants.getLastCellRow() + 1, 2);

    // Width of each cell
    protected final int CELL_WITH = ((int) FULL_CELL_SIZE.width() - H_PADDING) / 2;

    // Total height available to lay out elements
    protected final int HEIGHT = (int) (FULL_CELL_SIZE.height() - GUIConstants
            .getApplicationButtonSize().height());

    /**
     * These are created in initItems. button and okText stay null when there are no rooms.
     */
    KList items = null;
    KPushButton button;
    IPv4EntryDialog dialog;
    private String okText;
    /**
     * Row last reported by highlightChanged. showDialog reads it to decide which room the dialog
     * edits.
     */
    private int highlightedRow = 0;

    private SonosManager sonos;
    private ApplicationLocalizer localizer;
    /**
     * Working copy of each room's name and address, indexed like the manager's rooms. The dialog
     * edits it, and it is handed to the manager only on save.
     */
    private RoomConfiguration[] roomsConfigs;

    /**
     * Main constructor.
     */
    public SonosIPConfigPanel(BundleContext bc, ApplicationService sonos,
            ApplicationLocalizer loc, ApplicationContext appCtx) {
        super("sonos-ip-config");

        this.sonos = (SonosManager) sonos;
        localizer = loc;

        // Room names come from localizer keys numbered from one, so index 0 reads ROOM1.NAME. The
        // address comes from the manager's room at the same index.
        roomsConfigs = new RoomConfiguration[this.sonos.getRoomCount()];
        for (int q = 0; q < this.sonos.getRoomCount(); q++) {
            final String key = "ROOM" + (q + 1) + ".NAME";
            final String name = localizer.getLocalizedProperty(key);
            roomsConfigs[q] = new RoomConfiguration(name, this.sonos.getRoom(q)
                    .getIpAddress());
        }

        initItems();
    }

    @Override
    protected void release() {
        super.release();
    }

    /**
     * Initializes and populates the list control.
     */
    private void initItems() {
        // Create the list control
        items = new KList(new KListColumn[] { new KListColumn(
                localizer.getLocalizedProperty("SonosIPConfig.display_name")) },
                LIST_RENDERER, true);
        // The list fills the first column and the full height less V_PADDING. The button is placed
        // separately in column 1 by addCell.
        items.setBounds(getColumnX(0), 0.0, CELL_WITH, HEIGHT - V_PADDING);

        // Add it
        add(items);

        // Add the items
        KLabel[] elements = new KLabel[roomsConfigs.length];
        for (int q = 0; q < roomsConfigs.length; q++) {
            elements[q] = new KLabel(roomsConfigs[q].getName(), LIST_INSETS,
                    ALIGNMENT_LEFT);
        }

        items.addElements(elements);

        // Each highlight change updates highlightedRow and the button text, keeping them in step.
        items.addKListActionListener(new KListActionListener() {
            public void selectionChanged(KList source, int row, int column,
                    Object element, boolean state) {
                // On click - list element selected
                // Not used here.
            }

            public void highlightChanged(KList source, int row, Object element) {
                // On scroll/etc - show the IP address of the highlighted room
                highlightedRow = row;
                updateIPButton(row);
            }
        });

        // The button and its label are built only when there is at least one room, because
        // updateIPButton(0) reads roomsConfigs[0].
        if (items.getElementsCount() > 0) {
            items.setSelectedRow(0);

            okText = localizer.getLocalizedProperty("Button.OK");
            boolean isRTL = isRTL();

            button = new KPushButton((String) null, false, true);
            button.setSizeInCells(1, 1);
            button.setHorizontalAlignment(ALIGNMENT_LEFT);
            button.setVerticalAlignment(ALIGNMENT_BOTTOM);
            button.setVerticalArrangement(false);

            KLabeledComponent buttonWithLabel = new KLabeledComponent(button,
                    localizer.getLocalizedProperty("ip.config.button.text"),
                    1);

            // The button's label gets text insets chosen by screen size.
            final KLabel label = (KLabel) buttonWithLabel.getLabel();
            label.setTextInsets(KUtils.is9Inch() ? TEXT_INSETS_9
                    : TEXT_INSETS_12);

            button.setInsets(KUtils.is9Inch() ? (isRTL ? BUTTON_INSETS_9_RTL
                    : BUTTON_INSETS_9) : (isRTL ? BUTTON_INSETS_12_RTL
                    : BUTTON_INSETS_12));

            final KMultipartImage icon = KSkinManager.getImage("06", "115");
            button.setAdditionalIcon(icon);
            // In right-to-left layouts the icon's x is the right inset. Otherwise it is the width
            // minus half of (right inset + icon width); for example, width 100, inset 56 and icon
            // 20 give 100 - 38 = 62. The y value centres the icon vertically.
            int iconX = isRTL ? button.getInsets().right
                    : (int) (button.getWidth() - (button.getInsets().right + icon
                            .getWidth()) / 2);
            int iconY = (int) (button.getHeight() - icon.getHeight()) / 2;
            button.setAdditionalIconPos(new KPoint(iconX, iconY));
            button.setFont(KSkinManager.getFont("PushButton", "Font"));

            // Shows room 0's address to match the selection above, before any highlight event
            // arrives.
            updateIPButton(0);

            // releasedShort checks the action source, so only this button opens the dialog.
            button.addKActionListener(this);
            addCell(buttonWithLabel, 1, 0);
        }

    }

    /**
     * Puts the component so its bottom edge meets the bottom of a one-row control frame at the
     * given cell. For example, frame top 300, frame height 80 and component height 60 give y = 300
     * + 80 - 60 = 320.
     */
    private void addCell(KComponent input, int column, int row) {
        QPointF location = GUIConstants.getControlFrameLocation(row, column);
        input.setPos(location.x(), location.y()
                + GUIConstants.getControlFrameHeight(1) - input.getHeight());
        this.add(input);
    }

    /**
     * Shows the IP address of the given room on the button.
     *
     * @param roomId
     *            The index of the room.
     */
    private void updateIPButton(int roomId) {
        // The button is re-enabled on every highlight change. roomId must be a valid index into
        // roomsConfigs.
        button.setEnabled(true);
        button.setText(roomsConfigs[roomId].getIpAddress());
    }

    /**
     * Compares ipStr with every other room's address using String.equals. A match posts the
     * warning key and leaves the stored address unchanged. Because index itself is skipped, giving
     * a room its own current address is not a conflict.
     */
    final void updateRoomConfig(int index, String ipStr) {
        boolean isConflict = false;
        for (int i = 0; i < roomsConfigs.length; i++) {
            if (i != index) {
                if (roomsConfigs[i].getIpAddress().equals(ipStr)) {
                    isConflict = true;
                    break;
                }
            }
        }

        if (isConflict) {
            postWarning("ip.change.warning.message");
        } else {
            roomsConfigs[index].setIpAddress(ipStr);

        }
    }

    /*
     * Public interface - SaveButtonPressHandler.
     */
    public void onSaveButtonPressed() throws SaveError {
        // Deactivating first means the manager is started again with the whole edited array.
        sonos.deactivate();
        sonos.activate(roomsConfigs);
    }

    /*
     * Public interface - KActionListner.
     */
    public void risingEdge(KAction action) {
    }

    /**
     * Long and short releases both open the dialog.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        KComponent source = action.getSource();
        if (source == button) {
            showDialog();
        }
    }

    public void longPress(KAction action) {
    }

    /** Creates and shows the dialog */
    private void showDialog() {
        // The dialog instance is fetched and titled once, then reused for later presses. Only its
        // address is reset on each open.
        if (dialog == null) {
            dialog = IPv4EntryDialog.getInstance();
            dialog.setHeaderTitle(localizer
                    .getLocalizedProperty("ip.config.button.text"));
            dialog.setOkButtonText(okText);
        }

        // The button text holds the current address, which is parsed back into four bytes to
        // prefill the dialog.
        String text = button.getText();
        final int roomIndex = highlightedRow;
        dialog.setAddress(str2ByteArr(text));
        // The dialog is shown from a new thread, so this method returns at once. The button update
        // is posted with invokeLater, so the widget is changed on the Qt event thread.
        new Thread(new Runnable() {
            public void run() {
                dialog.showDialog(true);
                if (dialog != null) {
                    byte[] addr = dialog.getAddress();
                    final String text = byteArr2Str(addr);
                    // Uses the row highlighted when the dialog opened.
                    updateRoomConfig(roomIndex, text);
                    QCoreApplication.invokeLater(new QTRunnable() {
                        public void safeRun() {
                            if (button != null) {
                                button.setText(text);
                                button.setTransparent(false);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Splits the text at its first three dots and parses each field as a decimal int, keeping only
     * the low 8 bits; a field of 200 becomes the byte -56. Null or blank text yields null. Text
     * with fewer than three dots throws StringIndexOutOfBoundsException, and a non-numeric field
     * throws NumberFormatException.
     */
    private byte[] str2ByteArr(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        } else {
            String field1 = text.substring(0, text.indexOf("."));
            text = text.substring(text.indexOf(".") + 1);
            String field2 = text.substring(0, text.indexOf("."));
            text = text.substring(text.indexOf(".") + 1);
            String field3 = text.substring(0, text.indexOf("."));
            text = text.substring(text.indexOf(".") + 1);
            String field4 = text;

            return new byte[] { (byte) Integer.parseInt(field1),
                    (byte) Integer.parseInt(field2),
                    (byte) Integer.parseInt(field3),
                    (byte) Integer.parseInt(field4) };
        }
    }

    /* package */final String byteArr2Str(byte[] byteArrAddress) {
        // A null array gives a single space, which str2ByteArr turns back into null because it
        // trims to empty. Otherwise each byte is masked with 0xFF so it prints as 0 to 255, and
        // the values are joined with dots; the byte -56 prints as 200.
        if (byteArrAddress == null) {
            return " ";
        } else {
            StringBuffer builder = new StringBuffer();
            for (int i = 0; i < byteArrAddress.length; i++) {
                if (i > 0) {
                    builder.append('.');
                }
                builder.append(String.valueOf(0xFF & byteArrAddress[i]));
            }
            return builder.toString();
        }
    }

    // /////////////// UTILITY METHODS ////////////////////

    private int getColumnX(int column) {
        // Returns the x of the cell in the first row at the given column.
        return (int) GUIConstants.getCellLocation(0, column).x();
    }

    // Posts a system warning with the given message key
    private void postWarning(String message) {
        // The lookup goes through the context saved by Activator, so the bundle must already be
        // started.
        final BundleContext bc = Activator.getBc();
        ServiceReference warnServiceRef = bc.getServiceReference(SystemNotifications.class.getName());
        try {

            SystemNotifications sNotifs = warnServiceRef != null ? (SystemNotifications) bc.getService(warnServiceRef) : null;
            if (sNotifs == null) {
                Logger.error(Logger.DEFAULT_LEVEL, "SystemNotifications service not available!");
                return;
            }

            // The warning is posted under the CP-SONOS application type, with the message key
            // passed as given and the current time.
            sNotifs.postWarning("CP-SONOS", message, null, System.currentTimeMillis());

        } finally {
            // The reference is released in finally, which also covers the early return when the
            // service is unavailable.
            if (warnServiceRef != null) {
                bc.ungetService(warnServiceRef);
            }
        }

    }

}
