package com.zennotec.cp.impl.app.web.portal;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.LoginListener;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Portal settings page with user and password fields, plus master fields that only the user
 * "MASTER_USER" may see and edit.
 */
public class PortalCPWebApplication extends BaseWebApplication 
                                                implements LoginListener {
  // components
  private WTextField userTextField;
  private WTextField pwdTextField;
  private WTextField pwdConfirmTextField;
  private WTextField masterUserTextField;
  private WTextField masterPwdTextField;
  private WTextField masterPwdConfirmTextField;
  private WLabel masterUserLabel;
  private WLabel masterPwdLabel;
  private WLabel masterPwdConfirmLabel;

	/**
	 * Offsets must match the page ids: +9 gives 11609 and +10 gives 11610 for the confirm fields,
	 * and labels +5, +6 and +11 give 11605, 11606 and 11611.
	 */
	public void initComponents(String appType, String webInstanceId) {
    // User
    userTextField = new WTextField(super.startIndex + 1, webInstanceId);
    // An empty user name would lock the user out (the login refuses it), so it is not valid.
    initComponent("USER", "admin", userTextField).setAllowEmpty(false);

    // Password
    pwdTextField = new WTextField(super.startIndex + 2, webInstanceId, true);
    initComponent("PWD", "admin", pwdTextField);

    // Confirm password
    pwdConfirmTextField = new WTextField(super.startIndex + 9, webInstanceId,
                                                                        true);
    // The confirm fields are only there for comparison on submit, so they are kept out of the
    // stored properties.
    WebProperty web = initComponent("PWD_CONFIRM", "admin", 
                                            pwdConfirmTextField);
    // this property shouldn't be persistent
    web.setRealProperty(false);

    // Master User
    masterUserTextField = new WTextField(super.startIndex + 3, webInstanceId);
    initComponent("MASTER_USER", "", masterUserTextField);

    // Master password
    masterPwdTextField = new WTextField(super.startIndex + 4, webInstanceId, 
                                                              true);
    initComponent("MASTER_PWD", "", masterPwdTextField);

    // Master password confirm
    masterPwdConfirmTextField = new WTextField(super.startIndex + 10,
                                                webInstanceId, true);
    web = initComponent("MASTER_PWD_CONFIRM", "", masterPwdConfirmTextField);
    // this property shouldn't be persistent
    web.setRealProperty(false);

    // dummy components
    // place the labels in the proper position
    masterUserLabel = new WLabel(super.startIndex + 5, webInstanceId);
    masterPwdLabel = new WLabel(super.startIndex + 6, webInstanceId);
    masterPwdConfirmLabel = new WLabel(super.startIndex + 11, webInstanceId);

    WebAppActivator.notifyChannel();

    // The listener is registered and the current login is applied at once, so visibility is right
    // before any later login event arrives. getLogin() must not be null here, since userLogged
    // calls equals on it.
    SessionHandler sessionHandler = SessionHandler.getInstance();
    sessionHandler.addLoginListener(this);
    userLogged(sessionHandler.getLogin());
  } 

  /**
   * Copies each stored password into its confirm field so an unchanged form passes the match check
   * in formSubmitted.
   */
  protected void updateDependentComponents() {
    // user changed his password so we'll put in the confirm one
    // local variable cos we are not interested in web's value
    String pwd = getWebStringValue("PWD");
    // If validation rejects the value, the confirm field keeps its previous content.
    try {
      // the components itself are input field by chance
      // WComponent.getValue() returns only the input value!
      ((WInput)pwdConfirmTextField).setValue(pwd);
    } catch(ValidationException ve) {
    }

    // user has changed master password
    // we'll put in the master confirm part
    String masterPwd = getWebStringValue("MASTER_PWD");
    try {
      ((WInput)masterPwdConfirmTextField).setValue(masterPwd);
    } catch(ValidationException ve) {
    }
  }

  /**
   * Rejects the submit when a password differs from its confirmation; otherwise the base class
   * handles it.
   */
  public void formSubmitted(ActionEvent event) {
    // first check the passwords
    String sessionId = ((WebEvent)event).getSessionId();
    boolean validPasswords = true;
    String pwd = getFormValue(pwdTextField, sessionId);
    String pwdConfirm = getFormValue(pwdConfirmTextField, sessionId);

    // pwd must be non-null here, or equals throws.
    if(!pwd.equals(pwdConfirm)) {
      validPasswords = false;
    }

    String masterPwd = getFormValue(masterPwdTextField, sessionId);
    String masterPwdConfirm = getFormValue(masterPwdConfirmTextField,sessionId);
    // A null master password skips the master check entirely.
    if(masterPwd != null) {
      if(!masterPwd.equals(masterPwdConfirm)) {
        validPasswords = false;
      }
    }

    // Missmatched passwords?
    if(!validPasswords) {
      // Returns before super.formSubmitted, so nothing is stored on a mismatch.
      showErrorMsg((byte) 5);
      return;
    }
    super.formSubmitted(event);
  }

  protected void releaseComponents() {
    super.releaseComponents();
    masterUserLabel.release();
    masterPwdLabel.release();
    masterPwdConfirmLabel.release();
    SessionHandler sessionHandler = SessionHandler.getInstance();
    // Pairs with addLoginListener in initComponents so a released instance stops getting login
    // events.
    sessionHandler.removeLoginListener(this);
  }

  public void loggedIn(String user) {
    userLogged(user);
  }

  /**
   * Visibility and enabled state are switched together for every master component, then the
   * channel is notified so the change is pushed out.
   */
  private void userLogged(String user) {
    if(user.equals("MASTER_USER")) {
      // the master has appeared
      // show the proper components and labels
      masterUserLabel.setVisible(true);
      masterPwdLabel.setVisible(true);
      masterPwdConfirmLabel.setVisible(true);
      masterUserTextField.setVisible(true);
      masterPwdTextField.setVisible(true);
      masterPwdConfirmTextField.setVisible(true);
      setEnabled(masterUserTextField, true);
      setEnabled(masterPwdTextField, true);
      setEnabled(masterPwdConfirmTextField, true);
    } else {
      // a normal user - we shall hide the master components
      masterUserLabel.setVisible(false);
      masterPwdLabel.setVisible(false);
      masterPwdConfirmLabel.setVisible(false);
      masterUserTextField.setVisible(false);
      masterPwdTextField.setVisible(false);
      masterPwdConfirmTextField.setVisible(false);
      setEnabled(masterUserTextField, false);
      setEnabled(masterPwdTextField, false);
      setEnabled(masterPwdConfirmTextField, false);
    }
    WebAppActivator.notifyChannel();
  }
}
