/*
 * Edits IPv4 network settings with a DHCP mode selectbox and five IPv4 inputs, each prefilled from
 * the configuration or a built-in default. The selectbox listener records the mode and shows or
 * hides cells. Visibility in turn decides what save writes, while isValid checks addresses only in
 * manual mode. As a Savable registered with the shared SaveHandler, the panel takes part in a save
 * only while participating. Pressing save runs the handler's performSave, which covers every
 * participating panel.
 */
package com.zennotec.cp.impl.gui.settings.network.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.gui.settings.utils.SettingsGUICell;
import com.zennotec.cp.impl.gui.settings.network.Savable;
import com.zennotec.cp.impl.gui.settings.network.SaveHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;

import org.osgi.framework.BundleContext;

public class IPSettingsPanel extends BaseSettingsPanel implements SaveButtonPressHandler, Savable
{
    /**
     * Keys in the network ConfigNode, read through getConfigProperty and written by save.
     */
    private static final String SECONDARY_DNS_CONFIG_PROPERTY = "SEC_DNS";
    private static final String PRIMARY_DNS_CONFIG_PROPERTY = "PRIM_DNS";
    private static final String DHCP_CONFIG_PROPERTY = "DHCP";

    private static final String IP_ADDR_CONFIG_PROPERTY = "IP_ADDR";
    private static final String SUBNETMASK_CONFIG_PROPERTY = "SUBNETMASK";
    private static final String GATEWAY_CONFIG_PROPERTY = "GATEWAY";

    public static final String TREE_PATH = "Network/IP Settings";
    public static final String DHCP_TITLE = "NETWORK_SETTINGS.DHCP";
    /**
     * Passed to getSelectBox as the key prefix together with an option count of 3.
     */
    public static final String DHCP_OPTION = "NETWORK_SETTINGS.DHCP.";
    public static final String IP_ADDRESS = "NETWORK_SETTINGS.IP.ADDRESS";
    public static final String SUBNET_MASK = "NETWORK_SETTINGS.IP.SUBNET_MASK";
    public static final String DEFAULT_GATEWAY = "NETWORK_SETTINGS.IP.DEFAULT_GATEWAY";
    public static final String PRIMARY_DNS = "NETWORK_SETTINGS.IP.PRIMARY_DNS";
    public static final String SECONDARY_DNS = "NETWORK_SETTINGS.IP.SECONDARY_DNS";
    /**
     * Keys passed to postWarning when validation fails.
     */
    public static final String WRONG_IPADDRESS = "Network.WRONG_IP";
    public static final String WRONG_NETMASK = "Network.WRONG_MASK";
    public static final String WRONG_GATEWAY = "Network.WRONG_GW";

    /**
     * Selectbox indices; the stored DHCP byte is index plus one, so index 2 is stored as 3.
     */
    private static final int NO_DHCP_OPTION = 0;
    private static final int OBTAIN_IP_OPTION = 1;
    private static final int OBTAIN_IP_DNS_OPTION = 2;

    private static final String OK_BUTTON = "Button.OK";

    private SaveHandler saveHandler;

    private SettingsGUICell primaryDNSCell;
    private SettingsGUICell secondaryDNSCell;
    private SettingsGUICell ipAdressCell;
    private SettingsGUICell subnetMaskCell;
    private SettingsGUICell defaultGatewayCell;

    /**
     * Changed only by the selectbox listener; it decides isValid's path and the DHCP value written
     * by save.
     */
    private int dhcpType;

    private IPv4Input ipAddressInput;
    private IPv4Input primaryDNSInput;
    private IPv4Input secondaryDNSInput;

    private IPv4Input subnetMaskInput;
    private IPv4Input defaultGatewayInput;

    private KSelectbox dhcpSelectBox;
    private final String okButtonText;

    /**
     * False until setParticipating; while false, SaveHandler neither validates nor saves this
     * panel.
     */
    private boolean participating;


    public IPSettingsPanel(SaveHandler saveHandler, BundleContext bc,
            CPConfigurable networkConfiguration, ApplicationLocalizer localizer)
    {
        super(bc, networkConfiguration, localizer);
        this.saveHandler = saveHandler;
        this.okButtonText = localizer.getLocalizedProperty(OK_BUTTON);

        this.dhcpSelectBox = getDHCPSelect(localizer);
        // The trailing numbers put DHCP, IP address and subnet mask at first index 0 and the two
        // DNS cells and the gateway at 1.
        addCell(localizer.getLocalizedProperty(DHCP_TITLE), dhcpSelectBox, 0, 0);

        String caption = localizer.getLocalizedProperty(PRIMARY_DNS);
        primaryDNSInput = getIPButton(caption, getIPValue(PRIMARY_DNS_CONFIG_PROPERTY), false);
        primaryDNSCell = addCell(caption, primaryDNSInput, 1, 0);

        caption = localizer.getLocalizedProperty(IP_ADDRESS);
        ipAddressInput = getIPButton(caption, getIPValue(IP_ADDR_CONFIG_PROPERTY), false);
        ipAdressCell = addCell(caption, ipAddressInput, 0, 1);

        caption = localizer.getLocalizedProperty(SECONDARY_DNS);
        secondaryDNSInput = getIPButton(caption, getIPValue(SECONDARY_DNS_CONFIG_PROPERTY),
                false);
        secondaryDNSCell = addCell(caption, secondaryDNSInput, 1, 1);

        caption = localizer.getLocalizedProperty(SUBNET_MASK);
        // The subnet mask is the only input created with the mask flag set.
        subnetMaskInput = getIPButton(caption, getIPValue(SUBNETMASK_CONFIG_PROPERTY), true);
        subnetMaskCell = addCell(caption, subnetMaskInput, 0, 2);

        caption = localizer.getLocalizedProperty(DEFAULT_GATEWAY);
        defaultGatewayInput = getIPButton(caption, getIPValue(GATEWAY_CONFIG_PROPERTY), false);
        defaultGatewayCell = addCell(caption, defaultGatewayInput, 1, 2);
        
        // The DHCP property is read as a Byte and shifted down by one, so a stored 1 selects
        // NO_DHCP_OPTION; when it is absent, OBTAIN_IP_DNS_OPTION is selected. This runs after
        // every cell exists, so a listener fired by the selection finds the cells it toggles.
        Byte dhcpValue = (Byte) getConfigProperty(DHCP_CONFIG_PROPERTY);
        dhcpSelectBox.setSelection(dhcpValue != null ? dhcpValue.byteValue() - 1 : OBTAIN_IP_DNS_OPTION);
    }

    /**
     * Closes and drops every input and cell; isValid and save dereference these fields and must
     * not run afterwards.
     */
    protected void release() {
        ipAddressInput.close();
        ipAddressInput = null;

        primaryDNSInput.close();
        primaryDNSInput = null;

        secondaryDNSInput.close();
        secondaryDNSInput = null;

        subnetMaskInput.close();
        subnetMaskInput = null;

        defaultGatewayInput.close();
        defaultGatewayInput = null;

        primaryDNSCell = null;
        secondaryDNSCell = null;
        ipAdressCell = null;
        subnetMaskCell = null;
        defaultGatewayCell = null;
        dhcpSelectBox = null;

        super.release();
    }

    /**
     * Returns null for every action type.
     */
    protected KAction mapActionEvent(int kType, KAction action)
    {
        return null;
    }

    private KSelectbox getDHCPSelect(ApplicationLocalizer localizer)
    {
        // Three options, matching the three index constants.
        KSelectbox dhcpSelect = getSelectBox(DHCP_OPTION, 3);
        dhcpSelect.addKChangeListener(new KChangeListener()
        {
            public void stateChanged(KChangeEvent e)
            {
                // Index 0 shows all cells, 1 shows only the DNS cells, and 2 hides all cells; any
                // other value changes no visibility.
                dhcpType = e.getValue();
                if (dhcpType == NO_DHCP_OPTION)
                {
                    showAllCells();
                } else if (dhcpType == OBTAIN_IP_OPTION)
                {
                    showDNSCells();
                }   // OBTAIN_IP_DNS_OPTION
                else if (dhcpType == OBTAIN_IP_DNS_OPTION)
                {
                    hideAllCells();
                }
            }
        });
        return dhcpSelect;
    }

    private void showAllCells()
    {
        primaryDNSCell.setVisible(true);
        secondaryDNSCell.setVisible(true);
        ipAdressCell.setVisible(true);
        subnetMaskCell.setVisible(true);
        defaultGatewayCell.setVisible(true);
    }

    private void hideAllCells()
    {
        primaryDNSCell.setVisible(false);
        secondaryDNSCell.setVisible(false);
        ipAdressCell.setVisible(false);
        subnetMaskCell.setVisible(false);
        defaultGatewayCell.setVisible(false);
    }

    private void showDNSCells()
    {
        primaryDNSCell.setVisible(true);
        secondaryDNSCell.setVisible(true);
        ipAdressCell.setVisible(false);
        subnetMaskCell.setVisible(false);
        defaultGatewayCell.setVisible(false);
    }

    /**
     * SaveHandler.setParticipating matches this id to reach the panel.
     */
    public int getId()
    {
        return IP_SETTINGS;
    }

    public boolean isParticipating()
    {
        return participating;
    }

    public void setParticipating(boolean participating)
    {
        this.participating = participating;
    }

    public boolean isValid()
    {
        // Both DHCP modes pass without reading any input.
        if (dhcpType == OBTAIN_IP_OPTION || dhcpType == OBTAIN_IP_DNS_OPTION)
            return true;

        // Manual mode checks in order: IP parse, netmask parse and validate, IP against netmask,
        // then gateway. It stops at the first failure with that step's warning.
        IPAddress ipAddress = null;
        IPAddress gateway = null;
        Netmask netmask = null;

        try
        {
            ipAddress = new IPAddress(ipAddressInput.getText());
        }
        catch (Exception ex)
        {
            postWarning(WRONG_IPADDRESS);
            return false;
        }

        try
        {
            netmask = new Netmask(subnetMaskInput.getText());
            netmask.validate();
        }
        catch (Exception ex)
        {
            postWarning(WRONG_NETMASK);
            return false;
        }

        try
        {
            ipAddress.matchesNetmask(netmask);
        }
        catch (Exception ex)
        {
            // not matching netmask and ipaddress
            postWarning(WRONG_IPADDRESS);
            return false;
        }

        try
        {
            String dg = defaultGatewayInput.getText();
            // An empty or null gateway is optional and passes; a non-empty one must parse and pass
            // validation against the IP address and netmask.
            if (dg == null || dg.equals(""))
                return true;
            gateway = new IPAddress(dg);
            netmask.validate(ipAddress, gateway);
        }
        catch (Exception ex)
        {
            postWarning(WRONG_GATEWAY);
            return false;
        }
        return true;
    }
    
    
    private String getIPValue(String key)
    {
        String ip = (String) getConfigProperty(key);
        if (ip == null || ip.length() == 0)
            ip = getDefaultIPValues(key);
        return ip;
    }

    private String getDefaultIPValues(String key)
    {
        if (IP_ADDR_CONFIG_PROPERTY.equals(key))
        {
            return "192.168.1.100";
        } else if (SUBNETMASK_CONFIG_PROPERTY.equals(key))
        {
            return "255.255.255.0";
        } else if (GATEWAY_CONFIG_PROPERTY.equals(key))
        {
            return null;
        } else if (PRIMARY_DNS_CONFIG_PROPERTY.equals(key))
        {
            return null;
        } else if (SECONDARY_DNS_CONFIG_PROPERTY.equals(key))
        {
            return null;
        }
        return null;
    }

    public void save(ConfigNode configRoot)
    {
        // Stores the index plus one, the inverse of the constructor's minus one; OBTAIN_IP_OPTION
        // (1) is stored as 2.
        configRoot.setProperty(DHCP_CONFIG_PROPERTY, new Byte((byte) (dhcpType + 1)));

        String value = null;

        // Only visible fields are written, so in OBTAIN_IP_DNS_OPTION mode only DHCP changes and
        // stored addresses stay in the node untouched.
        if (ipAdressCell.isVisible())
        {
            value = ipAddressInput.getText();
            configRoot.setProperty(IP_ADDR_CONFIG_PROPERTY, value);
        }

        if (subnetMaskCell.isVisible())
        {
            value = subnetMaskInput.getText();
            configRoot.setProperty(SUBNETMASK_CONFIG_PROPERTY, value);
        }

        // An empty gateway removes the key instead of storing an empty string.
        if (defaultGatewayCell.isVisible())
        {
            value = defaultGatewayInput.getText();
            if (value != null && value.length() > 0)
                configRoot.setProperty(GATEWAY_CONFIG_PROPERTY, value);
            else
                configRoot.remove(GATEWAY_CONFIG_PROPERTY);
        }

        if (primaryDNSCell.isVisible())
        {
            value = primaryDNSInput.getText();
            if (value != null && value.length() > 0)
                configRoot.setProperty(PRIMARY_DNS_CONFIG_PROPERTY, value);
            else
                configRoot.remove(PRIMARY_DNS_CONFIG_PROPERTY);
        }

        if (secondaryDNSCell.isVisible())
        {
            value = secondaryDNSInput.getText();
            if (value != null && value.length() > 0 && !"0.0.0.0".equals(value))
            {
                configRoot.setProperty(SECONDARY_DNS_CONFIG_PROPERTY, value);
            }
            else
            {
                configRoot.removeProperty(SECONDARY_DNS_CONFIG_PROPERTY);
            }
        }
    }

    private IPv4Input getIPButton(String caption, String ip, boolean mask)
    {
        return new IPv4Input(caption, okButtonText, ip, mask);
    }

    /**
     * Saves through the shared handler, so every participating panel is written; any invalid
     * participant aborts the whole save after its warning is posted.
     */
    public void onSaveButtonPressed() throws SaveError
    {
        saveHandler.performSave();
    }
}
