/*
 * Builds the user-level combo box for one web instance, with ids offset from the inherited
 * startIndex, and adds the PIN configuration topic to the extra config topics it reports.
 */
package com.zennotec.cp.impl.app.web.irda;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.validator.ValidationException;

public class IrdaCPWebApplication extends BaseWebApplication {

    public void initComponents(String appType, String webInstanceId) {
        try {
            // If startIndex is 12500, as the activator sets, the combo gets id 12511, the id the
            // page's combobox tag uses.
            userLevelComboBox = new WComboBox(startIndex + 11, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 2);
            WebAppActivator.notifyChannel();
        } catch (ValidationException e) {
            // A validation failure is only logged, so notifyChannel is skipped and initComponents
            // returns normally.
            Logger.error("Error in initComponents!", e);
        }
    }

    protected String[] getAdditionalConfigTopic() {
        return new String[] { CP_PIN_CONFIG };
    }
}
