/*
 * Backs the proxy settings form with a mode combo box and three text fields (PROXY_HTTP,
 * PROXY_HTTP_PORT, PROXY_HTTP_EX), each bound to a named property with a default. Component ids
 * are offsets from startIndex; with 11400 they are 11402 and 11407 to 11409, the ids the page
 * renders. The text fields are enabled only for mode "4". This is applied both in
 * updateDependentComponents and on each change event of the combo box, and PROXY_HTTP is
 * revalidated after either.
 */
package com.zennotec.cp.impl.app.web.internet;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class BrowserCPWebApplication extends BaseWebApplication {

    private WComboBox proxyModeComboBox;
    private WTextField proxyHttpTextField;
    private WTextField proxyHttpPortTextField;
    private WTextField proxyHttpExTextField;

    public void initComponents(String appType, String webInstanceId) {
        try {
            // proxy modes: "1" = direct connection, "4" = via HTTP proxy
            proxyModeComboBox = new WComboBox(startIndex + 2, webInstanceId);
            String[] proxyModesArr = { "1", "4" };
            createComboboxItems(proxyModeComboBox, resourceType, startIndex + 3, webInstanceId, "$proxy_mode_option",
                    proxyModesArr, proxyModesArr);
            // Mode defaults to byte 1 and is limited to the range 1 to 4.
            initIntegerComponent("PROXY_MODE", new Byte((byte) 1), 1, 4, proxyModeComboBox);
            proxyModeComboBox.setAutoUpdate(true);

            proxyHttpTextField = new WTextField(startIndex + 7, webInstanceId);
            WebProperty prop = initComponent("PROXY_HTTP", "", proxyHttpTextField);
            // An empty host fails validation; the validate("PROXY_HTTP", ...) calls below re-check
            // this rule.
            prop.setAllowEmpty(false);

            proxyHttpPortTextField = new WTextField(startIndex + 8, webInstanceId);
            proxyHttpPortTextField.setTooltip("[1..65535]");
            // Port defaults to 8080 and is limited to 1..65535, as the tooltip states.
            initIntegerComponent("PROXY_HTTP_PORT", new Integer(8080), 1, 65535, proxyHttpPortTextField);

            proxyHttpExTextField = new WTextField(startIndex + 9, webInstanceId);
            initComponent("PROXY_HTTP_EX", "", proxyHttpExTextField);
        } catch (ValidationException e) {
            Logger.error("Error in initComponents!", e);
        }
    }

    public void updateDependentComponents() {
        boolean bEnableProxiesServer = false;
        byte connectionMode = getWebByteValue("PROXY_MODE");

        // Only mode 4 enables the proxy fields; mode 1 or any other value leaves them disabled.
        if (connectionMode == 4) {
            bEnableProxiesServer = true;
        }

        setEnabled(proxyHttpTextField, bEnableProxiesServer);
        setEnabled(proxyHttpPortTextField, bEnableProxiesServer);
        setEnabled(proxyHttpExTextField, bEnableProxiesServer);

        // Passes no session id here, while stateChanged passes the event's session.
        validate("PROXY_HTTP", null);
    }

    public void stateChanged(ChangeEvent event) {
        super.stateChanged(event);
        WComponent newValue = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        if (newValue == proxyModeComboBox) {
            // The event's value decides: "4" enables the three fields and "1" disables them, for
            // the event's session only.
            String oldValue = event.getValue();
            boolean bEnableProxiesServer = "4".equals(oldValue);
            setEnabled(proxyHttpTextField, bEnableProxiesServer, sessionId);
            setEnabled(proxyHttpPortTextField, bEnableProxiesServer, sessionId);
            setEnabled(proxyHttpExTextField, bEnableProxiesServer, sessionId);
        }

        validate("PROXY_HTTP", sessionId);
        // Runs for every change event, not only changes of the mode combo box.
        WebAppActivator.notifyChannel();
    }
}
