/*
 * The JVM's proxy properties are saved when JUnit creates the instance for each test. CP-INTERNET
 * is then created from a configuration whose only varying entry is PROXY_MODE, and the proxy
 * properties and stored mode are checked. The after-method deletes the application and puts the
 * saved properties back, so no test leaves a proxy set for later ones.
 */
package com.zennotec.cp.app.impl.browser;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.browser.InternetService;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * CP-INTERNET (027) as the launcher starts it: its proxy settings become the JVM's proxy.
 */
public class InternetTest {

  /** The JVM's proxy settings, which CP-INTERNET sets and clears for the whole program. */
  private static final String[] PROXY = {"http.proxyEnable", "http.proxyHost", "http.proxyPort", "http.nonProxyHost"};

  /** The JVM's proxy settings as they are now. */
  public static String[] proxySettings() {
    // Holds one entry per name in PROXY, in the same order, with null for a property that is not
    // set.
    String[] saved = new String[PROXY.length];
    for (int i = 0; i < PROXY.length; i++) {
      saved[i] = System.getProperty(PROXY[i]);
    }
    return saved;
  }

  /** Puts back the JVM's proxy settings as they were saved. */
  public static void restoreProxySettings(String[] saved) {
    for (int i = 0; i < PROXY.length; i++) {
      // A null entry is cleared rather than set, since System.setProperty throws
      // NullPointerException on a null value; this also keeps an unset property unset.
      if (saved[i] == null) {
        System.clearProperty(PROXY[i]);
      } else {
        System.setProperty(PROXY[i], saved[i]);
      }
    }
  }

  /**
   * Initialised with each new test instance, so it holds the settings from before the application
   * changes them.
   */
  private final String[] saved = proxySettings();

  private InternetService internet(Object mode) throws Exception {
    Panel.context();
    // The mode goes in as given (a Byte here); the port is stored as the Integer 3128 and comes
    // back as the property string "3128".
    ConfigDBUtils.saveConfig(new String[] {"CP-INTERNET_-1"}, node("CP-INTERNET", "PROXY_MODE", mode,
        "PROXY_HTTP", "proxy.lan", "PROXY_HTTP_PORT", Integer.valueOf(3128), "HOMEPAGE", "http://127.0.0.1/"));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-INTERNET", -1);
    return (InternetService) manager.getApplication("CP-INTERNET", -1);
  }

  @After
  public void stop() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-INTERNET", -1);
    restoreProxySettings(saved);
  }

  @Test
  public void manualProxySetsTheProxyProperties() throws Exception {
    InternetService internet = internet(Byte.valueOf((byte) 4));
    assertTrue(internet.isProxyEnabled());
    assertEquals("http://127.0.0.1/", internet.getHomepage());
    assertEquals("proxy.lan", System.getProperty("http.proxyHost"));
    assertEquals("3128", System.getProperty("http.proxyPort"));
  }

  @Test
  public void detectedProxyIsStoredAsDirect() throws Exception {
    InternetService internet = internet(Byte.valueOf((byte) 2));
    assertFalse(internet.isProxyEnabled());
    assertNull(System.getProperty("http.proxyHost"));
    // The mode saved as 2 is read back from the configuration as 1, and no proxy host is set.
    assertEquals(Byte.valueOf((byte) 1), ((InternetServiceImpl) internet).getObject("PROXY_MODE", null));
  }
}
