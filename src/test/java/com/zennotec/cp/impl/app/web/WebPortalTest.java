/*
 * Tests login, sessions and the portal settings page of the web portal over real HTTP through
 * Browser. Before each test, the CP-WEBPORTAL configurable gets a null configuration, so every
 * test starts from the admin/admin login and a password changed by one test does not carry into
 * the next. Browser does not follow redirects, so tests check status codes and Location headers: a
 * refused login or a request without a session shows up as a 302 to /web/login.
 */
package com.zennotec.cp.impl.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The web portal (014) and its portal settings page (092) through the launcher and real HTTP:
 * login, the application tree, changing the portal password, and the rules they rest on.
 */
public class WebPortalTest {

  /**
   * The portal settings page with iId -1; the tree must also link to exactly this string.
   */
  private static final String PORTAL = "/web/settings/portal?iId=-1";

  /** Each test starts from the default portal user and password (admin, admin). */
  @Before
  public void defaultPortalConfig() throws Exception {
    BundleContext bc = Panel.context();
    // The filter selects the configurable registered with appType CP-WEBPORTAL, and the first
    // match gets the reset.
    ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-WEBPORTAL)");
    ((CPConfigurable) bc.getService(refs[0])).setConfig(null);
  }

  @Test
  public void loginWithTheRightPassword() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // A good login answers with a redirect whose Location ends in /web/main.
    assertTrue(b.location, b.location.endsWith("/web/main"));
    assertEquals(200, b.get("/web/main").status);
    assertTrue(b.body.contains("src=\"/web/tree\""));
  }

  /** The login gives the session a new id: the id the browser had before is not logged in. */
  @Test
  public void theLoginGivesANewSessionId() throws Exception {
    Browser b = new Browser().get("/web/login");
    // A second Browser takes the cookie from before the login and keeps it while b gets a new one.
    Browser before = new Browser();
    before.cookie = b.cookie;
    b.login("admin", "admin");
    assertEquals(200, b.get("/web/main").status);
    assertFalse(b.cookie, b.cookie.equals(before.cookie));
    before.get("/web/main");
    // The old session id gets a 302 back to the login page.
    assertEquals(302, before.status);
    assertTrue(before.location, before.location.endsWith("/web/login"));
  }

  @Test
  public void loginWithAWrongPasswordGoesBackToTheLogin() throws Exception {
    Browser b = new Browser().login("admin", "wrong");
    assertTrue(b.location, b.location.endsWith("/web/login"));
    b.get("/web/main");
    assertEquals(302, b.status);
    assertTrue(b.location.endsWith("/web/login"));
  }

  @Test
  public void treeListsTheBuiltApplications() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // This request redirects to the tree page.
    b.get("/wgui/main?cId=10007&eId=100");
    assertTrue(b.location, b.location.endsWith("/web/tree"));
    // The message argument runs first and fetches the tree into b.body, which the condition then
    // searches for the link to the portal page.
    assertTrue(b.get("/web/tree").body, b.body.contains("href=\"" + PORTAL + "\""));
  }

  @Test
  public void portalPageChangesThePassword() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    assertTrue(b.get(PORTAL).body, b.body.contains("name=\"PWD\""));
    // The response does not redirect; it returns a script that points the content frame back at
    // PORTAL.
    b.post("/wgui/main", "cId", "11699", "iId", "-1", "eId", "200",
        "USER", "admin", "PWD", "secret", "PWD_CONFIRM", "secret");
    assertTrue(b.body, b.body.contains("top.main.content.location='" + PORTAL + "'"));
    // Fresh Browsers without a cookie: the old password is refused and the new one is accepted.
    assertTrue(new Browser().login("admin", "admin").location.endsWith("/web/login"));
    assertTrue(new Browser().login("admin", "secret").location.contains("/web/main"));
  }

  @Test
  public void emptyUserNameIsRefused() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    b.post("/wgui/main", "cId", "11699", "iId", "-1", "eId", "200",
        "USER", "", "PWD", "admin", "PWD_CONFIRM", "admin");
    String page = b.get(PORTAL).body;
    // Cuts the page from the USER input to its closing > and checks that its value is still admin.
    String userField = page.substring(page.indexOf("name=\"USER\""));
    assertTrue(userField, userField.substring(0, userField.indexOf('>')).contains("value=\"admin\""));
    assertTrue(new Browser().login("admin", "admin").location.contains("/web/main"));
  }

  @Test
  public void passwordsThatDoNotMatchAreNotStored() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    b.post("/wgui/main", "cId", "11699", "iId", "-1", "eId", "200",
        "USER", "admin", "PWD", "one", "PWD_CONFIRM", "two");
    // Neither of the mismatched passwords is stored; the old one still logs in.
    assertTrue(new Browser().login("admin", "one").location.endsWith("/web/login"));
    assertTrue(new Browser().login("admin", "admin").location.contains("/web/main"));
  }

  @Test
  public void requestsWithoutLoginGoToTheLogin() throws Exception {
    Browser b = new Browser().get("/web/content");
    assertEquals(302, b.status);
    assertTrue(b.location.endsWith("/web/login"));
    // The root path redirects to /web.
    assertTrue(b.get("/").location.endsWith("/web"));
    assertTrue(b.get("/web/login").body.contains("name=\"password\""));
  }

  @Test
  public void anExpiredSessionIsLoggedOut() throws Exception {
    Browser b = new Browser().login("admin", "admin");
    // Right after the login, the current session is the new one; 1 s of allowed idle time is well
    // under the 2.5 s sleep.
    SessionHandler.getInstance().getCurrentSession().setMaxInactiveInterval(1);
    Thread.sleep(2500);
    b.get("/web/main");
    assertTrue(b.location, b.location.endsWith("/web/login"));
    // The request on the expired session also leaves no current session.
    assertNull(SessionHandler.getInstance().getCurrentSession());
  }
}
