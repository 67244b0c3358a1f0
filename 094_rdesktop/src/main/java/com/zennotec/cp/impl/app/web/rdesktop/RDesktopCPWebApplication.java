/*
 * Backs a remote desktop form holding an on/off checkbox, a user name and a password with its
 * confirmation. initComponents binds each widget to a property, and updateDependentComponents
 * refills the confirmation from the stored password. formSubmitted checks the session, then that
 * the passwords match, then that both use printable ASCII, and only then passes the event to the
 * base handler.
 */
package com.zennotec.cp.impl.app.web.rdesktop;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class RDesktopCPWebApplication extends BaseWebApplication {

    private WCheckBox desktopActiveCheckBox;

    private WTextField desktopUserTextField;

    private WTextField desktopPwdTextField;

    private WTextField desktopPwdConfirmTextField;

    /**
     * this method initializes all components used from this web app (checkbox, textfields)
     * and the properties bound to them.
     */
    public void initComponents(String appType, String instanceId) {
        // Widget ids run from startIndex + 1 to + 4; if startIndex holds the activator's 51000,
        // they are 51001 to 51004, the ids the page gives its checkbox and text fields.
        desktopActiveCheckBox = new WCheckBox(startIndex + 1, instanceId);
        initTextComponent("DESKTOP_ACTIVE", new Boolean(false), desktopActiveCheckBox);
        desktopUserTextField = new WTextField(startIndex + 2, instanceId);
        initTextComponent("DESKTOP_USER", "", desktopUserTextField);
        desktopPwdTextField = new WTextField(startIndex + 3, instanceId, true);
        initTextComponent("DESKTOP_PWD", "", desktopPwdTextField);
        desktopPwdConfirmTextField = new WTextField(startIndex + 4, instanceId, true);
        // Unlike the other three, the confirmation is bound through initComponent, and its
        // property is marked with setRealProperty(false).
        WebProperty pwdConfirm = initComponent("DESKTOP_PWD_CONFIRM", "", desktopPwdConfirmTextField);
        pwdConfirm.setRealProperty(false);

        WebAppActivator.notifyChannel();
    }

    /**
     * Copies the stored password into the password confirmation field.
     */
    protected void updateDependentComponents() {
        // Copying the stored password into the confirmation means an untouched form holds equal
        // values and passes the match check in formSubmitted.
        String pwd = getWebStringValue("DESKTOP_PWD");
        try {
            ((WInput) desktopPwdConfirmTextField).setValue(pwd);
        } catch (ValidationException ve) {
        }
    }

    public void formSubmitted(ActionEvent event) {
        // Events from an invalid session are dropped before any form value is read; a message is
        // printed only when debug is on.
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        String sessionId = ((WebEvent) event).getSessionId();
        String userId = getFormValue(desktopUserTextField, sessionId);
        String pwd = getFormValue(desktopPwdTextField, sessionId);
        boolean validPasswords = true;
        String pwdConfirm = getFormValue(desktopPwdConfirmTextField, sessionId);
        // The match is tested first, so "abc" against "abd" gives error 5 and neither field's
        // characters are checked.
        if (!pwd.equals(pwdConfirm)) {
            validPasswords = false;
        }
        if (!validPasswords) {
            showErrorMsg((byte) 5);
            return;
        }

        // The user name is checked before the password, so at most one message shows.
        if (!validateChars(userId)) {
            showErrorMsg(resourceType, "username.error");
            
        } else if (!validateChars(pwd)) {
            showErrorMsg(resourceType, "password.error");
            
        } else {
            super.formSubmitted(event);
        }             
    }
    
    private boolean validateChars(String value) {
        if (value == null || value.length() == 0) {
            return true;            
        }
        int code;
        // Null or empty passes; otherwise every char must lie in 0x20 to 0x7f inclusive, so
        // "user1" passes while a tab (0x09) or 'ü' (0xFC) fails.
        for (int i = 0; i < value.length(); i++) {
            code = value.charAt(i);
            if (code < 0x20 || code > 0x7f) {
                return false;
            }
        }
        return true;
    }

}
