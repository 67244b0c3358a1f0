/*
 * Shows camera archive items one at a time in a dialog. showDialog stores the array and the
 * starting index, and adjustSnapshot shows the current item's file name as the header, enables the
 * previous and next buttons only where another item exists, and fills the label with the item's
 * snapshot scaled to the label's size. The base dialog builds three footer buttons through
 * getButtonsCount, getButtonText and getButtonIcon. createDialogButton sends their actions to this
 * dialog, and releasedShort steps the index or hides the dialog. Every element must be a
 * CameraArchiveItem.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QPixmap;

import java.io.ByteArrayInputStream;

public class CameraArchiveDialog extends CustomBaseDialog implements
        KActionListener {

    /*
     * Dialog Constants
     */
    protected final QSizeF SIZE = is9Inch ? new QSizeF(400, 370) : new QSizeF(
            680, 609);
    protected final QPointF POS = is9Inch ? new QPointF(200, 39)
            : new QPointF(300, 74);

    /**
     * Footer child indices, with OK in the middle between previous and next. The button callbacks
     * and the enable logic both look buttons up by these positions.
     */
    private static final int PREV_SNAPSHOT_INDEX = 0;
    private static final int NEXT_SNAPSHOT_INDEX = 2;
    private static final int OK_BTN_INDEX = 1;

    /*
     * Fields
     */
    private int currentItem;
    /**
     * Stored as Object[] and cast to CameraArchiveItem each time an item is shown, so another
     * element type fails with a ClassCastException when it is reached.
     */
    private Object[] items;
    private KLabel imageLabel;
    private ApplicationLocalizer localizer;

    /*
     * Constructor
     */
    protected CameraArchiveDialog(final ApplicationLocalizer localizer) {
        super("CameraArchiveDialog");
        this.localizer = localizer;
        initDialog();
    }

    /*
     * KDialog methods
     */
    protected void release() {
        // Drops the item array, label and localizer after the base release so the dialog no longer
        // holds them.
        super.release();
        items = null;
        imageLabel = null;
        localizer = null;
    }

    
    public void hideDialog() {
        // Clears both the image and the error text, so a hidden dialog keeps no snapshot on its
        // label.
        imageLabel.setText(null);
        imageLabel.setIcon((QPixmap) null);
        super.hideDialog();
    }

    /*
     * Dialog methods
     */
    public void showDialog(final Object[] items, final int selection) {
        // The selection must be a valid index into a non-empty array. An empty array fails in
        // adjustSnapshot before the dialog is shown.
        this.items = items;
        this.currentItem = selection;
        adjustSnapshot();
        showDialog(false);
    }

    private void adjustSnapshot() {
        final CameraArchiveItem item = (CameraArchiveItem) items[currentItem];
        headerTitle.setText(item.getFileName());
        // With 3 items, index 0 disables only previous and index 2 disables only next. Because of
        // this, the increments in releasedShort stay within the array.
        footerPanel.getChild(PREV_SNAPSHOT_INDEX).setEnabled(currentItem > 0);
        footerPanel.getChild(NEXT_SNAPSHOT_INDEX).setEnabled(
                currentItem < items.length - 1);
        // A null snapshot, or bytes that load into no pixmap or a null pixmap, falls through to
        // the error text branch.
        final byte[] snapshot = item.getSnapshot();

        QPixmap pixmap = null;
        if (snapshot != null) {
            pixmap = KSkinManager
                    .loadPixmapFromStream(new ByteArrayInputStream(snapshot));
        }

        // scale image if it's loaded
        if (pixmap != null && !pixmap.isNull()) {
            // set scaled image on label
            final QSizeF lsize = imageLabel.getSize();
            final int ww = (int) lsize.width();
            final int hh = (int) lsize.height();
            // QPixmap.scaled(int, int) ignores the aspect ratio by default, so the snapshot is
            // stretched to exactly fill the label.
            pixmap = pixmap.scaled(ww, hh);
            imageLabel.setIcon(pixmap);
            imageLabel.setText(null);
        } else {
            // cannot browse the file
            imageLabel.setText(localizer
                    .getLocalizedProperty("Error.Archive.Browse"));
            imageLabel.setIcon((QPixmap) null);
        }
    }

    protected KPushButton createDialogButton(final String text,
            final KMultipartImage image, final boolean isSingleButton,
            final int buttonIndex, final KActionListener listener) {
        // Passes null instead of the given listener and then adds this dialog, so every footer
        // button reports to releasedShort whatever listener the caller supplied.
        final KPushButton button = super.createDialogButton(text, image,
                isSingleButton, buttonIndex, null);
        button.addKActionListener(this);
        return button;
    }

    protected void initCustomContentUI(final KPanel parent) {
        imageLabel = new KLabel();
        // The label takes the content panel's size, and adjustSnapshot scales snapshots to that
        // size.
        imageLabel.setSize(parent.getSize());
        imageLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        imageLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        imageLabel.setWordwrap(true);
        imageLabel.setWordwrapLines(-1); // unlimited
        parent.add(imageLabel);
    }

    protected QSizeF getDialogSize() {
        return SIZE;
    }

    public QPointF getDialogPosition() {
        return POS;
    }

    protected int getButtonsCount() {
        return 3;
    }

    protected String getButtonText(final int buttonNumber) {
        // Only the middle button gets text; the previous and next buttons are icon-only.
        return buttonNumber == OK_BTN_INDEX ? localizer
                .getLocalizedProperty("Button.OK") : null;
    }

    protected KMultipartImage getButtonIcon(final int buttonNumber) {
        if (buttonNumber == PREV_SNAPSHOT_INDEX) {
            return KSkinManager.getImage("06", "100");
        } else if (buttonNumber == NEXT_SNAPSHOT_INDEX) {
            return KSkinManager.getImage("06", "101");
        }
        return null;
    }

    /*
     * KActionListener methods
     */
    public void risingEdge(final KAction action) {
        /* do nothing */
    }

    public void longPress(final KAction action) {
        /* do nothing */
    }

    /**
     * A long release is handled the same way as a short one, so holding a button still steps or
     * closes once.
     */
    public void releasedLong(final KAction action) {
        releasedShort(action);
    }

    public void releasedShort(final KAction action) {
        final KComponent source = action.getSource();
        // Identifies the button by comparing the action source by identity with the footer child
        // at each fixed index.
        if (source == footerPanel.getChild(PREV_SNAPSHOT_INDEX)) {
            currentItem--;
            adjustSnapshot();
        } else if (source == footerPanel.getChild(NEXT_SNAPSHOT_INDEX)) {
            currentItem++;
            adjustSnapshot();
        } else if (source == footerPanel.getChild(OK_BTN_INDEX)) {
            hideDialog();
        }
    }
}
