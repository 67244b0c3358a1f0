/*
 * Clears the web portal's configuration, saves a CP-MAIL account, creates instance -1 and sends
 * the inited event; the test then logs in, checks that the page shows the saved account name,
 * posts new account data and reads ACCOUNT_NAME back. @After deletes the CP-MAIL instance.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The e-mail page (078) of the account of CP-MAIL, through the launcher and real HTTP.
 */
public class WebEMailTest {

  private static CPConfigurable configurable(String appType) throws Exception {
    // The filter picks services by their appType property; getServiceReferences gives null when
    // none match, and refs[0] then throws.
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=" + appType + ")");
    // Takes the first reference when several match.
    return (CPConfigurable) Panel.context().getService(refs[0]);
  }

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-MAIL", -1);
  }

  @Test
  public void savedAccountIsStoredInTheConfiguration() throws Exception {
    Panel.context();
    configurable("CP-WEBPORTAL").setConfig(null);
    ConfigNode config = new ConfigNode();
    config.setName("CP-MAIL");
    config.setProperty("POP3_SERVER", "127.0.0.1");
    config.setProperty("POP3_PORT", new Integer(1));
    config.setProperty("SMTP_SERVER", "127.0.0.1");
    config.setProperty("ACCOUNT_NAME", "old@home.net");
    config.setProperty("USER_ID", "old");
    ConfigDBUtils.saveConfig(new String[] {"CP-MAIL_-1"}, config);
    Panel.service(ApplicationManager.class).createApplication("CP-MAIL", -1);
    Panel.service(EventAdmin.class).sendEvent(new Event("com/zennotec/shell/inited", (Dictionary) null));

    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/email?iId=-1").body;
    // The match includes the attribute order, so the field must be rendered as a text input whose
    // value is the saved account name.
    assertTrue(page, page.contains("name=\"ACCOUNT_NAME\" class=\"text\" value=\"old@home.net\""));

    // Several fields are posted, but only ACCOUNT_NAME is checked afterwards.
    b.post("/wgui/main", "cId", "32099", "iId", "-1", "eId", "200", "POP3_SERVER", "127.0.0.1",
        "ACCOUNT_NAME", "panel@home.net", "USER_ID", "panel", "USER_PASSWORD", "secret");
    assertEquals("panel@home.net",
        Panel.service(ApplicationManager.class).getApplication("CP-MAIL", -1).getConfig().getProperty("ACCOUNT_NAME"));
  }
}
