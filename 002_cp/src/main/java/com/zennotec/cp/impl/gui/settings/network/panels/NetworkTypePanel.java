/*
 * Settings panel with three radio buttons choosing no network, wired LAN or WLAN. The constructor
 * reads the stored type from the configuration, defaulting to LAN, toggles the matching button,
 * and tells the save handler whether the Savables with ids 2 and 3 take part in the next save.
 * Each radio press handled in mapActionEvent updates networkType, the highlight, those
 * participation flags and the enabled state of the WLAN and IP settings rows. On save the chosen
 * type is written back as a Byte under WLAN_LAN and, unless it is no network, an update event is
 * sent through EventAdmin.
 */
package com.zennotec.cp.impl.gui.settings.network.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KRadioGroup;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.impl.gui.settings.network.Savable;
import com.zennotec.cp.impl.gui.settings.network.SaveHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class NetworkTypePanel extends KActionPanel implements
        SaveButtonPressHandler, Savable {

    /**
     * The same key is used for the stored Byte value and for the Integer property of the update
     * event.
     */
    public static final String NETWORK_TYPE_CONFIG_PROPERTY = "WLAN_LAN";

    // values of networkType
    public static final byte NETWORK_TYPE_NO_LAN = 1;
    public static final byte NETWORK_TYPE_LAN = 2;
    public static final byte NETWORK_TYPE_WLAN = 3;
    public static final byte DEFAULT_NETWORK_TYPE = NETWORK_TYPE_LAN;

    private static final String RADIO_NO_LAN = "NETWORK_SETTINGS.RADIO.NO_LAN";
    private static final String RADIO_LAN = "NETWORK_SETTINGS.RADIO.LAN";
    private static final String RADIO_WLAN = "NETWORK_SETTINGS.RADIO.WLAN";

    private SaveHandler saveHandler;

    private KRadioButton noNetworkButton;

    private KRadioButton lanButton;

    private KRadioButton wlanButton;

    private TreeRow wlanSettingsTreeRow;

    private TreeRow ipSettingsTreeRow;

    private final BundleContext bc;

    private byte networkType;

    private boolean participating = true;

    /**
     * Constructor
     * 
     * @param handler
     *            the save handler
     */
    public NetworkTypePanel(SaveHandler handler, BundleContext bc,
            CPConfigurable networkConfiguration,
            ApplicationLocalizer localizer, TreeRow wlanSettingsTreeRow,
            TreeRow ipSettingsTreeRow) {
        super("NetworkTypePanel");
        saveHandler = handler;
        this.bc = bc;
        this.wlanSettingsTreeRow = wlanSettingsTreeRow;
        this.ipSettingsTreeRow = ipSettingsTreeRow;

        setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow(), 2));

        KRadioGroup networkTypeGroup = new KRadioGroup();

        Byte value = (Byte) networkConfiguration.getConfig().getProperty(
                NETWORK_TYPE_CONFIG_PROPERTY);
        // A missing property falls back to LAN; a stored value that is not a Byte would fail in
        // the cast above.
        networkType = value != null ? value.byteValue() : DEFAULT_NETWORK_TYPE;

        // The row arguments 1 to 3 become cell rows 0 to 2 in addRadioButton, stacking the buttons
        // top to bottom.
        noNetworkButton = addRadioButton(networkTypeGroup, localizer
                .getLocalizedProperty(RADIO_NO_LAN), 1,
                networkType == NETWORK_TYPE_NO_LAN);
        lanButton = addRadioButton(networkTypeGroup, localizer
                .getLocalizedProperty(RADIO_LAN), 2,
                networkType == NETWORK_TYPE_LAN);
        wlanButton = addRadioButton(networkTypeGroup, localizer
                .getLocalizedProperty(RADIO_WLAN), 3,
                networkType == NETWORK_TYPE_WLAN);

        // No LAN turns off both ids 2 and 3, LAN turns on only 2, WLAN turns on both; a stored
        // value matching no case, such as 7, leaves the handler's flags as they were.
        // mapActionEvent repeats this mapping, so the two must stay in step.
        switch (networkType) {
        case NETWORK_TYPE_NO_LAN:
            saveHandler.setParticipating(2, false);
            saveHandler.setParticipating(3, false);
            break;
        case NETWORK_TYPE_LAN:
            saveHandler.setParticipating(2, true);
            saveHandler.setParticipating(3, false);
            break;
        case NETWORK_TYPE_WLAN:
            saveHandler.setParticipating(2, true);
            saveHandler.setParticipating(3, true);
            break;
        }

        // Only the WLAN row is set here; the IP row's enabled state is first changed when a button
        // is pressed.
        wlanSettingsTreeRow.setEnabled(networkType == NETWORK_TYPE_WLAN);
    }

    /**
     * Release the Panel
     */
    protected void release() {
        // mapActionEvent checks the tree rows for null after this, but setButtonsNotHighlighted
        // uses the buttons without a check.
        noNetworkButton = null;
        lanButton = null;
        wlanButton = null;
        wlanSettingsTreeRow = null;
        ipSettingsTreeRow = null;
        super.release();
    }

    public int getType() {
        return 0;
    }

    public byte getNetworkType() {
        return networkType;
    }

    public void onSaveButtonPressed() throws SaveError {
        saveHandler.performSave();
    }

    /**
     * Only kType 0 coming from a radio button is handled, and the method returns null in every
     * case.
     */
    protected KAction mapActionEvent(int kType, KAction action) {

        if ((kType == 0)
                && (action.getSource() instanceof KRadioButton)) {

            // Clearing all three highlights first leaves only the pressed button highlighted.
            setButtonsNotHighlighted();

            // What was pressed...
            KRadioButton button;
            button = (KRadioButton) action.getSource();

            // Matched by identity against the buttons made in the constructor; a radio source that
            // is none of them keeps networkType but still clears the highlights and reapplies the
            // row states.
            if (button == noNetworkButton) {
                networkType = NETWORK_TYPE_NO_LAN;
                noNetworkButton.setHighlighted(true);
                saveHandler.setParticipating(2, false);
                saveHandler.setParticipating(3, false);
            } else if (button == lanButton) {
                networkType = NETWORK_TYPE_LAN;
                lanButton.setHighlighted(true);
                saveHandler.setParticipating(2, true);
                saveHandler.setParticipating(3, false);
            } else if (button == wlanButton) {
                networkType = NETWORK_TYPE_WLAN;
                wlanButton.setHighlighted(true);
                saveHandler.setParticipating(2, true);
                saveHandler.setParticipating(3, true);
            }
            if (wlanSettingsTreeRow != null) {
                wlanSettingsTreeRow.setEnabled(networkType == NETWORK_TYPE_WLAN);
            }
            if (ipSettingsTreeRow != null) {
                // The IP row is enabled for both LAN and WLAN, while the WLAN row above is enabled
                // only for WLAN.
                ipSettingsTreeRow.setEnabled(networkType != NETWORK_TYPE_NO_LAN);
            }
        }
        return null;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Savable Interface
    // ///////////////////////////////////////////////////////////////////////

    public int getId() {
        // This panel's id is 1, next to ids 2 and 3 whose participation it switches in the save
        // handler.
        return 1;
    }

    public boolean isParticipating() {
        return participating;
    }

    public void setParticipating(boolean b) {
        participating = b;
    }

    public boolean isValid() {
        // Always valid
        return true;
    }

    public void save(ConfigNode configRoot) {
        // The event is sent before the property is written to configRoot, so listeners should read
        // the new type from the event properties.
        if (networkType != NETWORK_TYPE_NO_LAN) {
            fireNetworkUpdateEvent();
        }
        configRoot.setProperty(NETWORK_TYPE_CONFIG_PROPERTY, new Byte(
                networkType));
    }

    // //////////////////////////////////////////////////////////
    // Private Methods
    // /////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    private void fireNetworkUpdateEvent() {
        // With no EventAdmin service registered, no event is sent and the save still writes the
        // property.
        ServiceReference ref = bc.getServiceReference(
                EventAdmin.class.getName());
        EventAdmin admin = ref != null
                ? (EventAdmin) bc.getService(ref)
                : null;
        if (admin != null) {
            Hashtable properties = new Hashtable();
            // The byte is widened to an Integer here, so WLAN is sent as 3 while the configuration
            // keeps a Byte.
            properties.put(NETWORK_TYPE_CONFIG_PROPERTY,
                    new Integer(networkType));
            Event event = new Event("com/zennotec/net/update",
                    properties);
            admin.sendEvent(event);
        }
    }

    /**
     * Add a Radiobuton
     * 
     * @param rbGroup
     *            the radio group
     * @param text
     *            the text
     * @param row
     *            the row
     * @param toggled
     *            is this radiobutton toggled
     * @return the KRadioButton
     */
    private KRadioButton addRadioButton(KRadioGroup rbGroup, String text,
            int row, boolean toggled) {
        KRadioButton kb = new KRadioButton(text, true, false);
        kb.setPos(GUIConstants.getCellLocation(row - 1, 0));
        kb.setGroup(rbGroup);
        kb.setToggled(toggled);
        // The initial highlight follows the toggled state, so the stored network type starts
        // highlighted.
        kb.setHighlighted(toggled);
        kb.setHighlightInList(true);
        add(kb);
        // The panel listens to its own buttons, which routes presses into mapActionEvent.
        kb.addKActionListener(this);
        return kb;
    }

    // set all the buttons in the button box off
    private void setButtonsNotHighlighted() {
        noNetworkButton.setHighlighted(false);
        lanButton.setHighlighted(false);
        wlanButton.setHighlighted(false);
    }
}
