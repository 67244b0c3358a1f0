/*
 * Lets the user choose who receives a newly recorded voice message, then either save that choice
 * or discard the message. The constructor builds a side column first: an icon, a wrapped info
 * label, and a Cancel/Save button pair. It then builds a checkbox list of addressees beside that
 * column. setAddressees fills the list and the info label from a message. The list's change
 * listener keeps Save enabled only while something is checked. The button handlers pass the
 * checked addressees or the discard request to the VoiceMessageControl.
 */
package com.zennotec.cp.impl.gui.voicemsg.view;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.impl.gui.voicemsg.view.list.AddresseesList;
import com.zennotec.cp.impl.gui.voicemsg.view.list.AddresseesListData;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QLine;

/**
 * <code>SelectAddresseesPanel</code> allows user to select addressees and
 * cancel new message. 
 */
@SuppressWarnings("serial")
public class SelectAddresseesPanel extends  KPanel {

    private static final String CANCEL_ICON = "102";
    private static final String SAVE_ICON = "114";
    /**
     * Left text inset for the info label: 8 on 9-inch screens, 10 otherwise.
     */
    private final KInsets TEXT_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);
    private KPushButton cancelButton, saveButton;
    AddresseesList addresseesList;
    final VoiceMessageControl control;
    private final ApplicationLocalizer localizer;

    public SelectAddresseesPanel(VoiceMessageControl control, ApplicationLocalizer localizer) {
        super();
        this.control = control;
        this.localizer = localizer;
        setSize(GUIConstants.getApplicationPageSize());
        
        // The button panel is built before the list, so cancelButton and saveButton already exist
        // when the list's change listener first fires.
        KControlPanel panel = getButtonsPanel();
        panel.setPos(GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn()));
        add(panel);
        
        addresseesList = new AddresseesList(localizer, getSelectionChangedListener());
        // The list spans every row and every column up to the last one; the last column holds the
        // button panel.
        addresseesList.setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow() +1, GUIConstants.getLastCellColumn()));
        add(addresseesList);
        
    }

    @Override
    protected void release() {
    	// Clears the widget references before the base release runs.
    	cancelButton = null;
    	saveButton = null;
    	addresseesList = null;
        super.release();        
    }

    /**
     * Adds an extra listener to both buttons alongside the ones already registered in
     * addButtonsListeners; the view uses this to return to its message list after either button is
     * pressed.
     */
    public void addButtonsListener(KActionListener listener) {
        cancelButton.addKActionListener(listener);
        saveButton.addKActionListener(listener);
    }    

    public void setAddressees(VoiceMessage message) {
        setMessageInfo(message);
        boolean hasSelected = false;
        // Rebuilds the list from scratch on each call, so entries from a previously shown message
        // do not remain.
        addresseesList.removeAllElements();
        // first entry is the "all" header row
        addresseesList.addElement(new AddresseesListData(0, localizer.getLocalizedProperty("HEADER.ALL"), false, true));
        // Names are indexed by addressee ID, and index 0 is skipped because ID 0 is the "all" row.
        // For example, with four names and message IDs {2}, rows 1 to 3 are added and only row 2
        // is checked.
        String[] names = control.getAddresantNames();
        int[] addressantIDs = message.getaAdressants();
        for (int i = 1; i < names.length; i++) {
            boolean isSelected = false;
            // Linear search of the message's IDs; an empty ID array leaves every row unchecked.
            for (int j = 0; j < addressantIDs.length; j++) {
                if (addressantIDs[j] == i) {
                    isSelected = true;
                    hasSelected = true;
                    break;
                }
            }
            addresseesList.addElement(new AddresseesListData(i, names[i], isSelected));
        }
        // Save starts enabled only if the message already had at least one listed addressee.
        saveButton.setEnabled(hasSelected);        
        addresseesList.setSortedColumn(0, 1);
    }
    
    private void setMessageInfo(VoiceMessage message) {
        String time = DateUtils.getDateString(message.getTimestamp()).toString();
        // Converts milliseconds to whole seconds with truncation, so 7500 ms becomes 7 and is
        // shown as "07".
        int duration = (int)(message.getLength()/1000L);
        // messageInfoLabel is created in getButtonsPanel, so this is valid only after the
        // constructor has run.
        messageInfoLabel.setText(localizer.getLocalizedProperty("TEXT.INFO", new Object[] {time, VoiceMessageView.formatDuration(duration)}));
    }
    
    private KChangeListener getSelectionChangedListener() {
        return new KChangeListener() {           

            @Override
            public void stateChanged(KChangeEvent event) {
                // On every check change, Save is enabled only while at least one row is checked,
                // and the highlight moves from Cancel to Save. The "all" row is then refreshed so
                // it matches the individual rows.
                boolean hasChecked = addresseesList.hasChecked();
                cancelButton.setHighlighted(false);
                saveButton.setEnabled(hasChecked);
                saveButton.setHighlighted(true);
                addresseesList.updateAllCheckbox();
            }
        };
    }
    
    private KControlPanel getButtonsPanel() {
        KControlPanel panel = new KControlPanel("SelectAddresseesButtonsPanel", true);
        // The column is one cell wide and spans all rows; the icon, label and buttons are all
        // sized from this value.
        QSizeF size = GUIConstants.getCellSize(GUIConstants.getLastCellRow() +1,1);
        panel.setSize(size);
        
        KLabel icon = new KLabel(KSkinManager.getSkinImage("06", "151"));
        icon.setSize(size.width(), size.width());
        panel.add(icon);
        
        QPointF buttonsPosition = GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), 0);
        // Each button takes half the column width minus one pixel. For a 200-wide column, middle
        // is 100, Cancel starts at the cell's x, and Save starts at 101, leaving the separator
        // line between them.
        QSizeF buttonsSize = new QSizeF(size.width()/2.0 - 1, GUIConstants.getCellHeight(1)); 
        
        int middle = (int)(size.width()/2.0);
        panel.setSeparator(new QLine(
                middle,
                (int)buttonsPosition.y(),
                middle,
                (int)(buttonsPosition.y() + buttonsSize.height())));

        cancelButton = new KPushButton(null);
        cancelButton.setIcon(KSkinManager.getImage("06", CANCEL_ICON));
        cancelButton.setSize(buttonsSize);
        cancelButton.setTransparent(false);
        // Cancel begins highlighted; the selection listener moves the highlight to Save once the
        // user changes a checkbox.
        cancelButton.setHighlighted(true);
        cancelButton.setPos(buttonsPosition);
        panel.add(cancelButton);
        
        saveButton = new KPushButton(null);
        saveButton.setIcon(KSkinManager.getImage("06", SAVE_ICON));
        saveButton.setSize(buttonsSize);
        saveButton.setPos(middle + + 1, buttonsPosition.y());
        saveButton.setTransparent(false);
        // Save stays disabled until setAddressees or a checkbox change finds a selected addressee.
        saveButton.setEnabled(false);
        panel.add(saveButton);        
        
        addButtonsListeners();
        
        messageInfoLabel = new KLabel();
        messageInfoLabel.setTextInsets(TEXT_INSETS);
        messageInfoLabel.setForeground(KSkinManager.getColor("Defaults", "Disabled foreground"));
        messageInfoLabel.setWordwrap(true);
        messageInfoLabel.setPos(0d, icon.getHeight());
        // The label fills the vertical space between the icon and the button row.
        messageInfoLabel.setSize(panel.getWidth(), panel.getHeight() - icon.getHeight() - buttonsSize.height());
        panel.add(messageInfoLabel);
        return panel;
    }
    /**
     * Info line showing the message time and duration; created in getButtonsPanel and filled by
     * setMessageInfo.
     */
    private KLabel messageInfoLabel;
    
    private void addButtonsListeners() {
        cancelButton.addKActionListener(new KActionAdapter() {
            
            @Override
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            @Override
            public void releasedShort(KAction action) {
                control.discardNewMessage();
            }
        });

        saveButton.addKActionListener(new KActionAdapter() {
            
            @Override
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            @Override
            public void releasedShort(KAction action) {
                // The selected addressees are handed to the control before assignMessage, so the
                // assignment uses the current checkbox state.
                control.setMessageAddressants(addresseesList.getSelectedAddresants());
                control.assignMessage();
            }
        });
        
    }

}
