/*
 * Builds the user-level combo box for one web instance and then calls
 * WebAppActivator.notifyChannel; getAdditionalConfigTopic names one extra configuration topic,
 * CP_PIN_CONFIG, for the base class.
 */
package com.zennotec.cp.impl.app.web.scenes;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.validator.ValidationException;

public class ScenesCPWebApplication extends BaseWebApplication
{

    @Override
    public void initComponents(String appType, String webInstanceId)
    {
        try
        {

            // Ids are offsets from startIndex. With a base of 12200, as the activator sets, the
            // box gets 12211, the same id the Scenes page gives its combo box, and the init call
            // gets 12202.
            userLevelComboBox = new WComboBox(startIndex + 11, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 2);
            WebAppActivator.notifyChannel();
        }
        catch (ValidationException ex)
        {
            // The ValidationException is only logged, not rethrown, so notifyChannel is skipped
            // and the box may be left unassigned or partly set up.
            Logger.error("Error in initComponents!", ex);
        }

    }

    @Override
    protected String[] getAdditionalConfigTopic()
    {
        return new String[] { BaseWebApplication.CP_PIN_CONFIG };
    }

}
