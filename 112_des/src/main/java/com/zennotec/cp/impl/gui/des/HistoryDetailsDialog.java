package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.BaseDialog;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QPixmap;

/**
 * The dialog to display a history snapshot of a station.
 */
public class HistoryDetailsDialog extends CustomBaseDialog implements KActionListener {

    //dimension constants
    /** the size of the dialog. */
    protected final QSizeF SIZE = is9Inch ? new QSizeF(400, 370) : new QSizeF(680, 609);
    /** the position of the dialog. */
    protected final QPointF POS = is9Inch ? new QPointF(200, 39) : new QPointF(300, 74);

    /** index for the previous snapshot button. */
    private static final int PREV_SNAPSHOT_INDEX = 0;
    /** index for the next snapshot button. */
    private static final int NEXT_SNAPSHOT_INDEX = 2;
    /** index for the ok (close) button. */
    private static final int OK_BTN_INDEX = 1;


    //fields
    /** the currently displayed snapshot. */
    private int currentSnapshot = 0;
    /** the array of snapshots. */
    private String[] snapShots;
    /** the station name. */
    private String stationName;
    /** a reference to the label containing the image. */
    private KLabel imageLabel;


    /**
     * constructor.
     */
    protected HistoryDetailsDialog() {
        super("HistoryDetailsDialog");

        initDialog();
    }



    /**
     * shows the dialog with the desired information.
     * @param event the event.
     */
    public void showDialog(DESHistoryEvent event) {
        // Every new event starts at its first snapshot, whatever was shown before.
        currentSnapshot = 0;
        snapShots     = event.getAllSnapshots();
        stationName   = event.getStationName();
        // Must follow the field assignments, since both branches read stationName and snapShots.
        updateForSnapshots();
        headerInfo.setText(DateUtils.getDateTimeStamp(event.getTimestamp(), true));

        showDialog(false);
    }



    /**
     * updates the dialog for the snapshot displayed.
     */
    private void updateForSnapshots() {
        // A null or empty array shows a localized text instead of an image and disables both
        // navigation buttons.
        if (snapShots == null || snapShots.length == 0) {
            handleZeroSnapshots();
        } else {
            adjustSnapshot();
        }
    }



    /**
     * should be executed when there are no snapshots.
     */
    private void handleZeroSnapshots() {
        headerTitle.setText(stationName);
        footerPanel.getChild(PREV_SNAPSHOT_INDEX).setEnabled(false);
        footerPanel.getChild(NEXT_SNAPSHOT_INDEX).setEnabled(false);
        imageLabel.setText(GUIImpl.localizer.getLocalizedProperty("Label.NoSnapshots"));
    }



    /**
     * loads and adjusts the currently selected snapshot.
     */
    private void adjustSnapshot() {
        // Title reads "name N(M)" with N one-based, e.g. the third of five gives "name 3(5)".
        headerTitle.setText(new StringBuffer()
                .append(stationName)
                .append(' ')
                .append(currentSnapshot+1)
                .append('(')
                .append(snapShots.length)
                .append(')').toString()
        );
        footerPanel.getChild(PREV_SNAPSHOT_INDEX).setEnabled(currentSnapshot != 0);
        // Disabled on the last snapshot; with one snapshot both buttons end up disabled.
        footerPanel.getChild(NEXT_SNAPSHOT_INDEX).setEnabled((currentSnapshot + 1) != snapShots.length);
        // The array entries are used as image file paths; a path that fails to load gives a null
        // pixmap and the previous icon stays on the label.
        QPixmap image = new QPixmap(snapShots[currentSnapshot]);
        if (!image.isNull()) {
            int ww = (int) imageLabel.getWidth();
            int hh = (int) imageLabel.getHeight();
            // Scaled to the label's exact size without keeping the aspect ratio, so the image
            // fills the content area.
            image = image.scaled(ww, hh);
            imageLabel.setIcon(image);
        }
    }


    /**
     * returns the max width the header title can be.
     * @return the max width in pixels
     */
    @Override
    protected int getHeaderTitleMaxWidth() {
        // Header title gets the dialog width minus the info area and a horizontal offset on each
        // side.
        return (int) (SIZE.width() - getHeaderInfoMaxWidth() - (2 * HEADER_XOFFSET));
    }



    /**
     * creates a new dialog button.
     * @param text the text for the button.
     * @param image the icons for the button.
     * @param isSingleButton <code>true</code> if this is the only button in the dialog.
     * @param buttonIndex the index of the button.
     * @param l KActionListener to be added to the created button.
     * @return the button.
     */
    @Override
    protected KPushButton createDialogButton(final String text, final KMultipartImage image,
                                             final boolean isSingleButton, final int buttonIndex,
                                             final KActionListener l) {
        // Passes no listener to the base class and registers this dialog instead, so every button
        // press, including OK, goes through releasedShort.
        final KPushButton button = super.createDialogButton(text, image, isSingleButton, buttonIndex, null);
        button.addKActionListener(this);
        return button;
    }



    /**
     * initializes the custom content UI.
     * @param parent the content panel.
     */
    protected void initCustomContentUI(final KPanel parent) {
        imageLabel = new KLabel();
        // The label takes the whole content panel; its size is later the target size for scaled
        // snapshots.
        imageLabel.setSize(parent.getSize());
        imageLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        imageLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        parent.add(imageLabel);
    }



    /**
     * returns the size of the dialog.
     * @return the size of the dialog
     */
    protected QSizeF getDialogSize() {
        return SIZE;
    }


    /**
     * returns the position for the dialog.
     * @return the position
     */
    public QPointF getDialogPosition() {
        return POS;
    }


    /**
     * returns the number of buttons in the dialog.
     * @return the number of buttons
     */
    protected int getButtonsCount() {
        // Three buttons: previous at index 0, OK at 1, next at 2, matching the index constants.
        return 3;
    }


    /**
     * returns the text for the button.
     * @param buttonNumber the button index.
     * @return button text
     */
    protected String getButtonText(final int buttonNumber) {
        // Only the OK button has text; the navigation buttons show only icons.
        if (buttonNumber == OK_BTN_INDEX) {
            return GUIImpl.localizer.getLocalizedProperty("Button.OK");
        }
        return null;
    }


    /**
     * returns the icon for the button.
     * @param buttonNumber the button index.
     * @return icon
     */
    protected KMultipartImage getButtonIcon(final int buttonNumber) {
        if (buttonNumber == PREV_SNAPSHOT_INDEX) {
            return KSkinManager.getImage("06", "100");
        } else if (buttonNumber == NEXT_SNAPSHOT_INDEX) {
            return KSkinManager.getImage("06", "101");
        }
        return null;
    }





    // - K ACTION LISTENER METHODS ---------------------------------------------------

    public void risingEdge(final KAction action) {

    }

    public void longPress(final KAction action) {

    }

    /**
     * A long release acts the same as a short one.
     */
    public void releasedLong(final KAction action) {
        releasedShort(action);
    }

    public void hideDialog() {
        // Clears both text and icon so the next showDialog does not briefly show content from the
        // last event.
        imageLabel.setText(null);
        imageLabel.setIcon((QPixmap) null);
        super.hideDialog();
    }


    public void releasedShort(final KAction action) {
        if (action.getSource() == footerPanel.getChild(PREV_SNAPSHOT_INDEX)) {
            // Wraps backwards, e.g. index 0 of 3 gives (0+3-1)%3 = 2; adding the length first
            // keeps the operand non-negative so % never yields -1. Only reached while the button
            // is enabled, so snapShots is non-empty here.
            currentSnapshot = (((currentSnapshot + snapShots.length) - 1) % snapShots.length);
            adjustSnapshot();
        } else if (action.getSource() == footerPanel.getChild(NEXT_SNAPSHOT_INDEX)) {
            // Wraps forward, e.g. index 2 of 3 gives 0, although the next button is disabled on
            // the last snapshot.
            currentSnapshot = ((currentSnapshot + 1) % snapShots.length);
            adjustSnapshot();
        } else if (action.getSource() == footerPanel.getChild(OK_BTN_INDEX)) {
            hideDialog();
        }
    }




} //end HistoryDetailsDialog
