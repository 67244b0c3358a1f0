/*
 * Drives a web form for wired and wireless network settings. initComponents builds the combo boxes
 * and text fields at fixed offsets from startIndex and binds each one to a property key with a
 * default. updateDependentComponents and stateChanged then enable or disable fields from the DHCP,
 * WLAN mode and encryption choices: the first works from stored values, the second from the
 * event's session. formSubmitted runs a cross-field check of IP address, subnet mask and gateway
 * through IPAddress and Netmask, and passes the submit to the base class only when that check
 * succeeds. The component fields are assigned only in initComponents, and every other method here
 * works on them.
 */
package com.zennotec.cp.impl.app.web.network;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.IPValidator;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class NetworkCPWebApplication  extends BaseWebApplication {
    
    /**
     * Wired settings: the DHCP combo decides which of the five address fields below are editable.
     */
    private WComboBox dhcpComboBox;
    private WTextField ipAddressTextField;
    private WTextField subnetmaskTextField;
    private WTextField gatewayTextField;
    private WTextField primDNSTextField;
    private WTextField secDNSTextField;
    /**
     * Wireless settings: the WLAN mode combo gates SSID and encryption, and the encryption combo
     * gates the algorithm combo; the key field is never enabled or disabled anywhere here.
     */
    private WComboBox wlanLanComboBox;
    private WTextField wlanSSIDTextField;
    private WComboBox wlanEncryptionComboBox;
    private WComboBox wlanAlgComboBox;
    private WTextField wlanKeyTextField;
    
    /**
     * Creates every component and registers it under its property key; each combo's option range
     * is passed both to createComboboxItems and to initIntegerComponent, so the two must stay in
     * step.
     */
    public void initComponents(String appType, String webInstanceId) {
        try {
            // Example: with startIndex 12600, menuStart is 12601, so the DHCP combo takes 12601,
            // its items start at 12602, and the IP, mask, gateway, primary and secondary DNS
            // fields take 12605 to 12609.
            int menuStart = startIndex + 1;
            //DHCP
            dhcpComboBox = new WComboBox(menuStart, webInstanceId);
            ((WInput) dhcpComboBox).setAutoUpdate(true);
            createComboboxItems(dhcpComboBox, resourceType, menuStart + 1, webInstanceId, "$option_dhcp_", 1, 3);
            // DHCP accepts 1 to 3 and defaults to 3, under which updateDependentComponents
            // disables all five address fields.
            initIntegerComponent("DHCP", new Byte((byte) 3), 1, 3, dhcpComboBox);

            //start validators
            int[] ipAllowed = new int[] { 1, 223, 0, 255, 0, 255, 0, 255 };
            IPValidator ipValidator = new IPValidator(ipAllowed);
            
            //IP address
            //index: menuStart + 4
            ipAddressTextField = new WTextField(menuStart + 4, webInstanceId);
            ipAddressTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            WebProperty ipAddressWeb = initComponent("IP_ADDR", "192.168.1.100", ipAddressTextField, ipValidator);
            // Among the text fields, only the IP address, subnet mask, SSID and key are marked as
            // not allowed to be empty.
            ipAddressWeb.setAllowEmpty(false);
            
            //SubNet mask
            //index: menuStart + 5
            subnetmaskTextField = new WTextField(menuStart + 5, webInstanceId);
            subnetmaskTextField.setTooltip("<0-255>.<0-255>.<0-255>.<0-255>");
            // The mask does not use ipValidator, whose first-octet range of 1 to 223 would reject
            // the default 255.255.255.0.
            WebProperty subnetmaskWeb = initComponent("SUBNETMASK", "255.255.255.0", subnetmaskTextField, (byte) 2);
            subnetmaskWeb.setAllowEmpty(false);
            
            //Gateway
            //index: menuStart + 6
            gatewayTextField = new WTextField(menuStart + 6, webInstanceId);
            gatewayTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            // Gateway defaults to empty, and an empty gateway makes validateNetSettings skip the
            // gateway checks.
            initComponent("GATEWAY", "", gatewayTextField, ipValidator);

            //Pri DNS
            //index: menuStart + 7
            primDNSTextField = new WTextField(menuStart + 7, webInstanceId);
            primDNSTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            initComponent("PRIM_DNS", "", primDNSTextField, ipValidator);
            
            //Sec DNS
            //index: menuStart + 8
            secDNSTextField = new WTextField(menuStart + 8, webInstanceId);
            secDNSTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            //the same initializer
            initComponent("SEC_DNS", "", secDNSTextField, ipValidator);
            
            //WLAN LAN ON/OFF
            menuStart += 9;
            wlanLanComboBox = new WComboBox(menuStart, webInstanceId);
            ((WInput) wlanLanComboBox).setAutoUpdate(true);
            createComboboxItems(wlanLanComboBox, resourceType, menuStart + 1, webInstanceId, "$option_wlan_lan_", 1, 3);
            // WLAN mode accepts 1 to 3 and defaults to 2, which disables SSID, encryption and
            // algorithm.
            initIntegerComponent("WLAN_LAN", new Byte((byte) 2), 1, 3, wlanLanComboBox);
            
            //SSID
            menuStart += 4;
            wlanSSIDTextField = new WTextField(menuStart, webInstanceId);
            WebProperty wlanSSIDWeb = initComponent("WLAN_SSID", "", wlanSSIDTextField);
            wlanSSIDWeb.setAllowEmpty(false);
            
            //Encryption
            menuStart += 2;
            wlanEncryptionComboBox = new WComboBox(menuStart, webInstanceId);
            ((WInput) wlanEncryptionComboBox).setAutoUpdate(true);
            createComboboxItems(wlanEncryptionComboBox, resourceType, menuStart + 1, webInstanceId, "$option_wlan_encryption_", 1, 4);
            // Encryption accepts 1 to 4 and defaults to 1, under which the algorithm combo stays
            // disabled.
            initIntegerComponent("WLAN_ENCRYPTION", new Byte((byte) 1), 1, 4, wlanEncryptionComboBox);
            
            //Algorithms
            menuStart += 10;
            wlanAlgComboBox = new WComboBox(menuStart, webInstanceId);
            ((WInput) wlanAlgComboBox).setAutoUpdate(true);
            createComboboxItems(wlanAlgComboBox, resourceType, menuStart + 1, webInstanceId, "$option_wlan_alg_", 1, 2);
            initIntegerComponent("WLAN_ALG", new Byte((byte) 1), 1, 2, wlanAlgComboBox);
            
            //Key (index just below the algorithms combo box)
            menuStart -= 1;
            wlanKeyTextField = new WTextField(menuStart, webInstanceId);
            WebProperty wlanKey = initComponent("WLAN_KEY", "key.txt", wlanKeyTextField);
            wlanKey.setAllowEmpty(false);
            
            WebAppActivator.notifyChannel();
            
        } catch (ValidationException ex) {
            // If any initializer throws ValidationException, the components after it stay
            // unassigned and the channel notification above is skipped.
            Logger.error("Error in initComponents!", ex);
        }
    }

    
    /**
     * Sets enablement from the stored property values rather than from an event, with the same
     * rules as stateChanged but without a session id; values outside the listed cases leave the
     * fields as they are.
     */
    public void updateDependentComponents() {
        //ethernet config
        byte dhcp = getWebByteValue("DHCP");
        // Mode 1 enables all five fields, 2 locks IP, mask and gateway but leaves the DNS fields
        // editable, and 3 locks all five.
        switch (dhcp) {
            case 1:
                //manual
                setEnabled(ipAddressTextField, true);
                setEnabled(subnetmaskTextField, true);
                setEnabled(gatewayTextField, true);
                setEnabled(primDNSTextField, true);
                setEnabled(secDNSTextField, true);
                break;
            case 2:
                //auto IP
                setEnabled(ipAddressTextField, false);
                setEnabled(subnetmaskTextField, false);
                setEnabled(gatewayTextField, false);
                setEnabled(primDNSTextField, true);
                setEnabled(secDNSTextField, true);
                break;
            case 3:
                //auto IP and DNS
                setEnabled(ipAddressTextField, false);
                setEnabled(subnetmaskTextField, false);
                setEnabled(gatewayTextField, false);
                setEnabled(primDNSTextField, false);
                setEnabled(secDNSTextField, false);
                break;
            default:
                break;
        }
        //WLAN config
        byte lan_wlan = getWebByteValue("WLAN_LAN");
        // Modes 1 and 2 lock SSID, encryption and algorithm alike; only mode 3 opens them, and
        // even then the algorithm combo opens only for encryption 3 or 4.
        switch (lan_wlan) {
            case 1:
                //wifi disabled -> disable all components
                setEnabled(wlanSSIDTextField, false);
                setEnabled(wlanEncryptionComboBox, false);
                setEnabled(wlanAlgComboBox, false);
                break;
            case 2:
                //auto WLAN
                setEnabled(wlanSSIDTextField, false);
                setEnabled(wlanEncryptionComboBox, false);
                setEnabled(wlanAlgComboBox, false);
                break;
            case 3:
                //manual WLAN conf
                setEnabled(wlanSSIDTextField, true);
                setEnabled(wlanEncryptionComboBox, true);
                byte lan_wlan_encryption = this.getWebByteValue("WLAN_ENCRYPTION");
                switch (lan_wlan_encryption) {
                    case 1:
                        //none
                        setEnabled(wlanAlgComboBox, false);
                        break;
                    case 2:
                        //WEP
                        setEnabled(wlanAlgComboBox, false);
                        break;
                    case 3:
                        //WPA-PSK
                        setEnabled(wlanAlgComboBox, true);
                        break;
                    case 4:
                        //WPA2-PSK
                        setEnabled(wlanAlgComboBox, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        //MUST remove invalid value icons!
        validate("IP_ADDR", null);
        validate("SUBNETMASK", null);
        validate("GATEWAY", null);
        validate("PRIM_DNS", null);
        validate("SEC_DNS", null);
        validate("WLAN_SSID", null);
        validate("WLAN_KEY", null);
    }

    /**
     * Reacts to a change in one session. Events from invalid sessions are dropped before the base
     * class sees them; otherwise the base handler runs and only the changed combo's dependents are
     * updated for that session.
     */
    public void stateChanged(ChangeEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        super.stateChanged(event);
        WComponent cmp = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        String value = event.getValue();
        //ethernet config
        if (cmp == dhcpComboBox) {
            // The event value is the selected option number; a non-numeric value makes
            // Byte.parseByte throw NumberFormatException, which is not caught here.
            byte dhcp = Byte.parseByte(value);
            switch (dhcp) {
                case 1:
                    //manual
                    setEnabled(ipAddressTextField, true, sessionId);
                    setEnabled(subnetmaskTextField, true, sessionId);
                    setEnabled(gatewayTextField, true, sessionId);
                    setEnabled(primDNSTextField, true, sessionId);
                    setEnabled(secDNSTextField, true, sessionId);
                    break;
                case 2:
                    //auto IP
                    setEnabled(ipAddressTextField, false, sessionId);
                    setEnabled(subnetmaskTextField, false, sessionId);
                    setEnabled(gatewayTextField, false, sessionId);
                    setEnabled(primDNSTextField, true, sessionId);
                    setEnabled(secDNSTextField, true, sessionId);
                    break;
                case 3:
                    //auto IP and DNS
                    setEnabled(ipAddressTextField, false, sessionId);
                    setEnabled(subnetmaskTextField, false, sessionId);
                    setEnabled(gatewayTextField, false, sessionId);
                    setEnabled(primDNSTextField, false, sessionId);
                    setEnabled(secDNSTextField, false, sessionId);
                    break;
                default:
                    break;
            }
        } else if (cmp == wlanLanComboBox) {
            byte lan_wlan = Byte.parseByte(value);
            switch (lan_wlan) {
                case 1:
                    //wifi disabled -> disable all components
                    setEnabled(wlanSSIDTextField, false, sessionId);
                    setEnabled(wlanEncryptionComboBox, false, sessionId);
                    setEnabled(wlanAlgComboBox, false, sessionId);
                    break;
                case 2:
                    //auto WLAN
                    setEnabled(wlanSSIDTextField, false, sessionId);
                    setEnabled(wlanEncryptionComboBox, false, sessionId);
                    setEnabled(wlanAlgComboBox, false, sessionId);
                    break;
                case 3:
                    //manual WLAN conf
                    setEnabled(wlanSSIDTextField, true, sessionId);
                    setEnabled(wlanEncryptionComboBox, true, sessionId);
                    // The event carries only the WLAN mode, so the current encryption choice is
                    // read from the form for this session; if it is null, the algorithm combo is
                    // locked.
                    String wlanEncryptionStr = getFormValue(wlanEncryptionComboBox, sessionId);
                    if (wlanEncryptionStr != null) {
                        byte lan_wlan_encryption = Byte.parseByte(wlanEncryptionStr);
                        switch (lan_wlan_encryption) {
                            case 1:
                                //none
                                setEnabled(wlanAlgComboBox, false, sessionId);
                                break;
                            case 2:
                                //WEP
                                setEnabled(wlanAlgComboBox, false, sessionId);
                                break;
                            case 3:
                                //WPA-PSK
                                setEnabled(wlanAlgComboBox, true, sessionId);
                                break;
                            case 4:
                                //WPA2-PSK
                                setEnabled(wlanAlgComboBox, true, sessionId);
                                break;
                            default:
                                break;
                        }
                    } else {
                        setEnabled(wlanAlgComboBox, false, sessionId);
                    }
                    break;
                default:
                    break;
            }
        } else if (cmp == wlanEncryptionComboBox) {
            byte lan_wlan_encryption = Byte.parseByte(value);
            switch (lan_wlan_encryption) {
                case 1:
                    //none
                    setEnabled(wlanAlgComboBox, false, sessionId);
                    break;
                case 2:
                    //WEP
                    setEnabled(wlanAlgComboBox, false, sessionId);
                    break;
                case 3:
                    //WPA-PSK
                    setEnabled(wlanAlgComboBox, true, sessionId);
                    break;
                case 4:
                    //WPA2-PSK
                    setEnabled(wlanAlgComboBox, true, sessionId);
                    break;
                default:
                    break;
            }
        }
        //MUST remove invalid value icons!
        validate("IP_ADDR", sessionId);
        validate("SUBNETMASK", sessionId);
        validate("GATEWAY", sessionId);
        validate("PRIM_DNS", sessionId);
        validate("SEC_DNS", sessionId);
        validate("WLAN_SSID", sessionId);
        validate("WLAN_KEY", sessionId);
        WebAppActivator.notifyChannel();
    }

    /**
     * The base formSubmitted is called only when the session is valid and the address, mask and
     * gateway pass the combined check; otherwise the submit stops here.
     */
    public void formSubmitted(ActionEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        String sessionId = ((WebEvent) event).getSessionId();
        if (!isValidNetSettings(sessionId)) {
            return;
        }
        super.formSubmitted(event);
    }

    /**
     * Returns true when any of the three form values is null, because the check is then skipped.
     * Otherwise the three fields are marked valid or invalid together, and on failure the code
     * picks which field gets focus and which message is shown; for example, code 7 focuses the
     * mask and shows Network.WRONG_MASK.
     */
    private boolean isValidNetSettings(String sessionId) {
        boolean valid = true;
        String ip = getFormValue(ipAddressTextField,sessionId);
        String mask = getFormValue(subnetmaskTextField,sessionId);
        String gatewayValue = getFormValue(gatewayTextField, sessionId);
        if (ip != null && mask != null && gatewayValue != null) {
            byte code = validateNetSettings(ip, mask, gatewayValue);
            if (code != 0) {
                valid = false;
                this.setInvalidValue("IP_ADDR");
                this.setInvalidValue("SUBNETMASK");
                this.setInvalidValue("GATEWAY");
                if (code == 6) {
                    ipAddressTextField.requestFocus();
                    this.showErrorMsg("SYSTEM", "Network.WRONG_IP");
                } else if (code == 7) {
                    subnetmaskTextField.requestFocus();
                    this.showErrorMsg("SYSTEM", "Network.WRONG_MASK");
                } else if (code == 8) {
                    gatewayTextField.requestFocus();
                    this.showErrorMsg("SYSTEM", "Network.WRONG_GW");
                }
                // The channel is notified only on failure, after the markers, focus and message
                // are set.
                WebAppActivator.notifyChannel();
            } else {
                this.setValidValue("IP_ADDR");
                this.setValidValue("SUBNETMASK");
                this.setValidValue("GATEWAY");
            }
        }
        return valid;
    }

    // returns 0 if valid, 6 for a wrong IP, 7 for a wrong mask, 8 for a wrong gateway
    private byte validateNetSettings(String ip, String mask, String gatewayValue) {
        // The empty IP is tested first, so an empty IP and an empty mask together give 6.
        if ("".equals(ip)) { return 6; }
        if ("".equals(mask)) { return 7; }
        // A null or empty gateway takes the shorter path, with only the IP and mask checks.
        boolean hasGateway = gatewayValue != null && !"".equals(gatewayValue);
        if (hasGateway) {
            IPAddress ipAddress = null;
            Netmask netmask = null;
            IPAddress gateway = null;
            try {
                ipAddress = new IPAddress(ip);
            } catch (Exception ex) {
                return 6;
            }
            try {
                netmask = new Netmask(mask);
            } catch (Exception ex) {
                return 7;
            }
            try {
                gateway = new IPAddress(gatewayValue);
            } catch (Exception ex) {
                return 8;
            }
            try {
                netmask.validate();
            } catch (Exception ex) {
                return 7;
            }
            try {
                // Returns 6 when the IP address throws against the mask, so the error lands on the
                // IP field.
                ipAddress.matchesNetmask(netmask);
            } catch (Exception ex) {
                return 6;
            }
            try {
                // Checks the gateway against the IP and mask; a throw here is reported as a wrong
                // gateway.
                netmask.validate(ipAddress, gateway);
            } catch (Exception ex) {
                return 8;
            }
        } else {
            // Same IP and mask steps as the gateway path, in the same order and with the same
            // codes.
            IPAddress ipAddress = null;
            Netmask netmask = null;
            try {
                ipAddress = new IPAddress(ip);
            } catch (Exception ex) {
                return 6;
            }
            try {
                netmask = new Netmask(mask);
            } catch (Exception ex) {
                return 7;
            }
            try {
                netmask.validate();
            } catch (Exception ex) {
                return 7;
            }
            try {
                ipAddress.matchesNetmask(netmask);
            } catch (Exception ex) {
                return 6;
            }
        }
        // Reached only when no step threw.
        return 0;
    }
}
