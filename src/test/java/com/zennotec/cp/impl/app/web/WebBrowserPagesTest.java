/*
 * create deletes any instance -1 of the type, saves a configuration holding only the root node and
 * creates the instance again; each test logs in, checks that the page has its field, posts the
 * form and reads the value back. @After deletes that instance and hands back the proxy settings
 * captured when this test object was built.
 */
package com.zennotec.cp.impl.app.web;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.impl.browser.InternetTest;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The internet page (084, CP-INTERNET) and the bookmarks page (070, CP-BROWSER's bookmarks),
 * through the launcher and real HTTP.
 */
public class WebBrowserPagesTest {

  private String type;
  /**
   * JUnit makes one object per test method, so the settings are captured before each test and
   * handed back in stop.
   */
  private final String[] proxy = InternetTest.proxySettings();

  private ApplicationService create(String type) throws Exception {
    this.type = type;
    Panel.context();
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    // Deleting first keeps an instance left by an earlier test from standing in for the new one.
    manager.deleteApplication(type, -1);
    ConfigDBUtils.saveConfig(new String[] {type + "_-1"}, node(type));
    manager.createApplication(type, -1);
    return manager.getApplication(type, -1);
  }

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication(type, -1);
    InternetTest.restoreProxySettings(proxy);
  }

  /** The proxy typed in on the page is stored in CP-INTERNET's configuration. */
  @Test
  public void theProxyIsStored() throws Exception {
    ApplicationService internet = create("CP-INTERNET");
    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/internet?iId=-1").body;
    assertTrue(page, page.contains("name=\"PROXY_HTTP_PORT\""));
    b.post("/wgui/main", "cId", "11499", "iId", "-1", "eId", "200",
        "PROXY_MODE", "4", "PROXY_HTTP", "proxy.lan", "PROXY_HTTP_PORT", "3128");
    assertEquals("proxy.lan", internet.getConfig().getProperty("PROXY_HTTP"));
    // The port is posted as text and expected back as an Integer.
    assertEquals(Integer.valueOf(3128), internet.getConfig().getProperty("PROXY_HTTP_PORT"));
  }

  /** The choice of the sites' mobile versions on the bookmarks page is stored for CP-BROWSER. */
  @Test
  public void theMobileVersionChoiceIsStored() throws Exception {
    ApplicationService browser = create("CP-BROWSER");
    Browser b = new Browser().login("admin", "admin");
    String page = b.get("/web/apps/bookmarks?iId=-1").body;
    assertTrue(page, page.contains("name=\"PREFER_WEBSITE_MOBILE_VERSION\""));
    b.post("/wgui/main", "cId", "64099", "iId", "-1", "eId", "200", "PREFER_WEBSITE_MOBILE_VERSION", "true");
    // The text "true" is expected back as Boolean.TRUE.
    assertEquals(Boolean.TRUE, browser.getConfig().getProperty("PREFER_WEBSITE_MOBILE_VERSION"));
  }
}
