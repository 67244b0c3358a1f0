/*
 * Creates the simulation setting widgets for one displayed instance and registers each one with
 * its property key, default value and limits. Each widget id is startIndex plus a fixed offset, so
 * the ids line up with the ones the Sim page renders. It subscribes to the shell-initialised and
 * PIN-config topics and rebuilds the user-level choices when the shell-initialised topic arrives.
 */
package com.zennotec.cp.impl.app.web.sim;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Web application for the presence simulation settings: active flag, timeout check,
 * timeout value and user level.
 */
public class SimCPWebApplication extends BaseWebApplication {
    private WCheckBox activeCheckBox;
    private WTextField timeoutTextField;
    private WCheckBox timeoutCheckBox;
    private String webInstanceId;

    @Override
    public void initComponents(String appPid, final String displayInstanceIdentifier) {
        this.webInstanceId = displayInstanceIdentifier;

        // Initialise the components
        try {
            // With the activator's startIndex of 11300 this id is 11301, the active checkbox id on
            // the page.
            this.activeCheckBox = new WCheckBox(this.startIndex + 1, displayInstanceIdentifier);
            initTextComponent("ACTIVE", new Boolean(false),
                    this.activeCheckBox);

            this.timeoutCheckBox = new WCheckBox(this.startIndex + 2, displayInstanceIdentifier);
            final WebProperty timeoutCheckWeb = initTextComponent("TIMEOUT_CHECK", new Boolean(false),
                    this.timeoutCheckBox);
            timeoutCheckWeb.setControlCheckBox(true);

            this.timeoutTextField = new WTextField(this.startIndex + 3, displayInstanceIdentifier);
            ((WResource) this.timeoutTextField).setTooltip("[1..1440]");
            // Integer property with default 2, accepted only within 1..1440, the same range the
            // tooltip shows.
            WebProperty timeoutWeb = initIntegerComponent("TIMEOUT", new Integer(2), 1, 1440,
                    this.timeoutTextField);
            timeoutWeb.setControlInput(true);

            this.userLevelComboBox = new WComboBox(this.startIndex+4, displayInstanceIdentifier);
            // The combo box id is startIndex+4 (11304), but its options are filled using
            // startIndex+7; the update on SHELL_INITED passes the same +7.
            initUserLevelComboBox(this.userLevelComboBox, this.startIndex+7);

            WebAppActivator.notifyChannel();
        } catch (ValidationException ve) {
            // A validation failure is only logged: widgets after the failing step stay unassigned
            // and notifyChannel is not called.
            Logger.error("ValidationException in initComponents!", ve);
        }
    }

    @Override
    protected void releaseComponents() {
        super.releaseComponents();
    }

    @Override
    protected String[] getAdditionalConfigTopic() {
        return new String[] {BaseWebApplication.SHELL_INITED, BaseWebApplication.CP_PIN_CONFIG};
    }

    @Override
    protected void additionalConfigurationUpadated(String topic) {
        // Only SHELL_INITED is handled here; CP_PIN_CONFIG and any other topic go to the base
        // handler.
        if (topic.equals(BaseWebApplication.SHELL_INITED))
            updateUserLevelComboBox(this.userLevelComboBox, this.startIndex + 7);
        else
            super.additionalConfigurationUpadated(topic);
    }
}
