/*
 * Holds the browser proxy and display settings behind the Browser page. initComponents creates
 * each widget with an id offset from startIndex and binds it to a named property with a default
 * and a range. updateDependentComponents and stateChanged then enable the host, port and exception
 * fields only while PROXY_MODE is 4, and revalidate PROXY_HTTP. With startIndex 11400, the ids
 * 11402 and 11407 to 11411 match those the page renders.
 */
package com.zennotec.cp.impl.app.web.browser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class BrowserCPWebApplication extends BaseWebApplication
{
    private WComboBox proxyModeComboBox;
    private WTextField proxyHttpTextField;
    private WTextField proxyHttpPortTextField;
    private WTextField proxyHttpExTextField;
    private WCheckBox activatePinOnTopCheckbox;
    private WCheckBox activateScreenSaverCheckbox;

    /**
     * Stops at the first ValidationException, which leaves every component created after the
     * failing call null.
     */
    public void initComponents(String appType, final String webInstanceId) {
        try {
            proxyModeComboBox=new WComboBox(startIndex+2, webInstanceId);
            String[] values = {"1", "4"};
            // The option keys start at startIndex+3, and the same array serves as both value
            // lists.
            createComboboxItems(proxyModeComboBox,resourceType,startIndex+3,webInstanceId,"$proxy_mode_option",
                                values,values);
            // The default is a Byte, matching getWebByteValue in updateDependentComponents, and
            // the range is 1 to 4.
            initIntegerComponent("PROXY_MODE",new Byte((byte) 1),
                    1,4, proxyModeComboBox);
            proxyModeComboBox.setAutoUpdate(true);

            proxyHttpTextField = new WTextField(startIndex + 7, webInstanceId);
            WebProperty proxyHttpWeb=initComponent("PROXY_HTTP","",proxyHttpTextField);
            // The host must not be empty, unlike PROXY_HTTP_EX below, which sets no such rule.
            proxyHttpWeb.setAllowEmpty(false);

            proxyHttpPortTextField = new WTextField(startIndex+8, webInstanceId);
            proxyHttpPortTextField.setTooltip("[1..65535]");
            // Defaults to 8080, and the range of 1 to 65535 matches the tooltip.
            initIntegerComponent("PROXY_HTTP_PORT",new Integer(8080),
                                 1,65535,proxyHttpPortTextField);

            proxyHttpExTextField = new WTextField(startIndex + 9, webInstanceId);
            this.initComponent("PROXY_HTTP_EX","", proxyHttpExTextField);

            activatePinOnTopCheckbox = new WCheckBox(startIndex + 10, webInstanceId);
            activatePinOnTopCheckbox.setAutoUpdate(true);
            this.initTextComponent("ACTIVATE_PIN_ON_TOP",Boolean.TRUE, activatePinOnTopCheckbox);
            
            activateScreenSaverCheckbox = new WCheckBox(startIndex + 11, webInstanceId);
            activateScreenSaverCheckbox.setAutoUpdate(true);
            this.initTextComponent("ACTIVATE_SCREEN_SAVER",Boolean.FALSE, activateScreenSaverCheckbox);
        } catch (ValidationException e) {
            Logger.error("Error in initComponents!",e);
        }
    }

    public void updateDependentComponents() {
        boolean enabled=false;
        // Uses the stored mode and the overloads without a session, whereas stateChanged uses the
        // event's value and session; mode 1, the default, disables the fields.
        byte proxyMode=getWebByteValue("PROXY_MODE");
        // the proxy fields only apply to the manual proxy mode
        if (proxyMode == 4) {
            enabled = true;
        }
        setEnabled(proxyHttpTextField,enabled);
        setEnabled(proxyHttpPortTextField,enabled);
        setEnabled(proxyHttpExTextField,enabled);

        validate("PROXY_HTTP",null);
    }


    public void stateChanged(ChangeEvent event) {
        super.stateChanged(event);
        // Both casts assume every event is a WebEvent.
        WComponent cmp=((WebEvent)event).getWComponent();
        String sessionId=((WebEvent)event).getSessionId();

        if (cmp==proxyModeComboBox) {
            String setValue=event.getValue();
            // Compares the string value, so selecting "1" disables the three fields.
            boolean enabled= "4".equals(setValue);
            setEnabled(proxyHttpTextField,enabled,sessionId);
            setEnabled(proxyHttpPortTextField,enabled,sessionId);
            setEnabled(proxyHttpExTextField,enabled,sessionId);
        }
        // Runs for a change on any component, not only the mode combobox.
        validate("PROXY_HTTP",sessionId);
        WebAppActivator.notifyChannel();
    }

}
