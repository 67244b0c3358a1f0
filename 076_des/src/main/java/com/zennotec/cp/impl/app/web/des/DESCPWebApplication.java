/*
 * Builds the widgets behind the des settings form: two volume text fields limited to 0..100 with
 * default 100, a user-level combo box, and two auto-updating checkboxes whose defaults are true
 * and false. Each widget is bound to a named setting through the inherited init helpers. Change
 * events get the base handling first and then trigger WebAppActivator.notifyChannel.
 */
package com.zennotec.cp.impl.app.web.des;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;

public class DESCPWebApplication extends BaseWebApplication {

    private WTextField ringtoneTextField;

    private WTextField callTextField;

    private WCheckBox activatePinOnTopCheckbox;

    private WCheckBox activateScreenSaverCheckbox;

    /**
     * Each widget id is startIndex plus an offset; with startIndex 65000 that gives 65001, 65002,
     * 65003, 65015 and 65016, the ids the page renders. An exception at any step is logged, and
     * the widgets after it are not built.
     */
    public void initComponents(String appType, String webInstanceId) {
        try {
            ringtoneTextField = new WTextField(startIndex + 1, webInstanceId);
            ((WResource) ringtoneTextField).setTooltip("[0..100]");
            initIntegerComponent("RINGTONE_VOLUME", new Byte((byte)100), 0, 100, ringtoneTextField);
            callTextField = new WTextField(startIndex + 2, webInstanceId);
            ((WResource) callTextField).setTooltip("[0..100]");
            initIntegerComponent("CALL_VOLUME", new Byte((byte)100), 0, 100, callTextField);
            // userLevelComboBox is declared in the base class, not here.
            userLevelComboBox = new WComboBox(startIndex + 3, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 5);
            activatePinOnTopCheckbox = new WCheckBox(startIndex + 15, webInstanceId);
            ((WInput) activatePinOnTopCheckbox).setAutoUpdate(true);
            initTextComponent("ACTIVATE_PIN_ON_TOP", Boolean.TRUE, activatePinOnTopCheckbox);
            activateScreenSaverCheckbox = new WCheckBox(startIndex + 16, webInstanceId);
            ((WInput) activateScreenSaverCheckbox).setAutoUpdate(true);
            initTextComponent("ACTIVATE_SCREEN_SAVER", Boolean.FALSE, activateScreenSaverCheckbox);
        } catch (Exception e) {
            Logger.error("Error in initComponents!", e);
        }
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // The base handling runs before the channel is notified, so the notification follows the
        // processed change.
        super.stateChanged(event);
        WebAppActivator.notifyChannel();
    }
}
